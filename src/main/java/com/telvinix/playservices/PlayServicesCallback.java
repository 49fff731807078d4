/*
 * Turns each sign-in, request, quest and cloud-load outcome into exactly one GameCallback.onEvent
 * call tagged with the id given at construction, with the method's arguments passed on in their
 * order. The example game formats these events as text, which is what the tests compare.
 */
package com.telvinix.playservices;

import com.telvinix.GameCallback;

// Hands PlayServicesWrapper's events to the game: each method becomes onEvent(id, "<its name>", args).
public class PlayServicesCallback
{
	private GameCallback mGameCallback;
	private int mId;

	public PlayServicesCallback(GameCallback gameCallback, int id)
	{
		mGameCallback = gameCallback;
		mId = id;
	}

	public void onSignInSucceeded()
	{
		mGameCallback.onEvent(mId, "onSignInSucceeded");
	}

	/**
	 * The int goes through the varargs as one boxed Integer argument.
	 */
	public void onSignInFailed(int errorCode)
	{
		mGameCallback.onEvent(mId, "onSignInFailed", errorCode);
	}

	public void onSignOutSucceeded()
	{
		mGameCallback.onEvent(mId, "onSignOutSucceeded");
	}

	public void onRequestReceived()
	{
		mGameCallback.onEvent(mId, "onRequestReceived");
	}

	/**
	 * The game receives the arguments in this order: request id, payload, then sender id; a wish
	 * carries no sender.
	 */
	public void onGiftRequestHandled(String requestId, String payload, String senderId)
	{
		mGameCallback.onEvent(mId, "onGiftRequestHandled", requestId, payload, senderId);
	}

	public void onWishRequestHandled(String requestId, String payload)
	{
		mGameCallback.onEvent(mId, "onWishRequestHandled", requestId, payload);
	}

	/**
	 * The order is quest id, milestone id, reward text, then quest name, as the quest test
	 * expects.
	 */
	public void onQuestCompleted(String questId, String milestoneId, String reward, String name)
	{
		mGameCallback.onEvent(mId, "onQuestCompleted", questId, milestoneId, reward, name);
	}

	public void onCloudLoadSuccessful()
	{
		mGameCallback.onEvent(mId, "onCloudLoadSuccessful");
	}

	public void onCloudLoadFailed()
	{
		mGameCallback.onEvent(mId, "onCloudLoadFailed");
	}
}
