// Stand-in for Google Play services: connects when the device has a Google account; the player is that account.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.request.OnRequestReceivedListener;

import java.util.HashSet;
import java.util.Set;

public class GoogleApiClient
{
	public static final String ACCOUNT_TYPE = "com.google";
	public static final String ACTION_SIGN_IN = "com.google.android.gms.SIGN_IN";

	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private GoogleApiClient mClient;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			mClient = new GoogleApiClient(context, callbacks, failedListener);
		}

		/**
		 * This stub drops the options, unlike Play services, which applies them to the API.
		 */
		public <O> Builder addApi(Api<O> api, O options)
		{
			mClient.mApis.add(api);
			return this;
		}

		public GoogleApiClient build()
		{
			return mClient;
		}
	}

	// Listeners registered on this connection; the Games servers call them.
	public OnRequestReceivedListener requestListener;
	public QuestUpdateListener questListener;
	private Context mContext;
	private ConnectionCallbacks mCallbacks;
	private OnConnectionFailedListener mFailedListener;
	private Set<Api<?>> mApis = new HashSet<>();
	private String mPlayerId;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
	{
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	/**
	 * Here connect calls its callbacks before it returns, unlike Play services, where connect
	 * returns at once and the callbacks come later.
	 */
	public void connect()
	{
		Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
		if (accounts.length == 0)
		{
			mFailedListener.onConnectionFailed(new ConnectionResult(new Intent(ACTION_SIGN_IN)));
			return;
		}
		mPlayerId = accounts[0].name;
		mCallbacks.onConnected(GamesServer.connect(this));
	}

	public void disconnect()
	{
		if (mPlayerId != null)
			GamesServer.disconnect(this);
		mPlayerId = null;
		requestListener = null;
		questListener = null;
	}

	public boolean isConnected()
	{
		return mPlayerId != null;
	}

	public boolean hasApi(Api<?> api)
	{
		return mApis.contains(api);
	}

	public String getPlayerId()
	{
		if (mPlayerId == null)
			throw new IllegalStateException("GoogleApiClient is not connected");
		return mPlayerId;
	}
}
