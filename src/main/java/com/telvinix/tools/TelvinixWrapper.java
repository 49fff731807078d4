/*
 * Base for each tool that TelvinixTools builds: keeps the game activity and the owning tools,
 * requires init and load, and gives empty lifecycle hooks for subclasses to override.
 */
package com.telvinix.tools;

import android.content.Intent;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;

import org.w3c.dom.Node;

public abstract class TelvinixWrapper
{
	private GameActivity mGameActivity;
	private TelvinixTools mTelvinixTools;

	public TelvinixWrapper(GameActivity gameActivity, TelvinixTools telvinixTools)
	{
		mGameActivity = gameActivity;
		mTelvinixTools = telvinixTools;
	}

	public GameActivity getGameActivity()
	{
		return mGameActivity;
	}

	public TelvinixTools getTelvinixTools()
	{
		return mTelvinixTools;
	}

	/**
	 * Called by TelvinixTools.init before load, with the config element that named this class.
	 */
	public abstract void init(Node node) throws TelvinixException;

	public abstract void load() throws TelvinixException;

	public void onCreate(Bundle savedInstanceState)
	{
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}

	/**
	 * Receives every activity result whatever its request code, so subclasses must check the code
	 * themselves.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent intent)
	{
	}
}
