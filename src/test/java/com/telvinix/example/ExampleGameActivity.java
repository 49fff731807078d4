/*
 * Plays the game's side in tests: the activity is both the GameActivity and the GameCallback
 * handed to TelvinixTools. onCreate parses the chosen raw XML resource, passes its root element to
 * TelvinixTools.init and only then forwards onCreate. Later lifecycle calls and activity results
 * go to the tools as well. Each event is printed and appended to mEvents as one line that the
 * tests compare.
 */
package com.telvinix.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telvinix.GameActivity;
import com.telvinix.GameCallback;
import com.telvinix.Utils;
import com.telvinix.playservices.PlayServicesWrapper;
import com.telvinix.tools.TelvinixTools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The example game: builds TelvinixTools from its config, the raw resource that the "config" extra
 * names, and prints each event it receives.
 */
public class ExampleGameActivity extends Activity implements GameActivity, GameCallback
{
	/**
	 * Every event line begins with this id, as in "7 onSignInSucceeded[]".
	 */
	public static final int TOOLS_ID = 7;
	/**
	 * Public so tests can read and clear the recorded events directly.
	 */
	public final List<String> mEvents = new ArrayList<>();
	private TelvinixTools mTools;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Defaults to the raw resource named telvinix; tests pass another name, such as
		// telvinix_plain, through the extra.
		String config = getIntent().hasExtra("config") ? getIntent().getStringExtra("config") : "telvinix";
		mTools = new TelvinixTools(this, TOOLS_ID);
		// An unknown name gives resource id 0, so openRawResource throws and the failure ends up
		// in the catch below.
		try (InputStream in = getResources().openRawResource(Utils.getResourceId(this, "raw", config)))
		{
			mTools.init(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		}
		catch (Exception e)
		{
			// Any parse, resource or wrapper-creation failure stops the activity's creation.
			throw new RuntimeException(e);
		}
		// Runs after init, so every wrapper exists to receive onCreate.
		mTools.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mTools.onStart();
	}

	@Override
	protected void onStop()
	{
		// Wrappers stop before the activity's own onStop, the reverse of the order in onStart.
		mTools.onStop();
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		mTools.handleActivityResult(requestCode, resultCode, data);
	}

	public PlayServicesWrapper getPlayServices()
	{
		// Null when the config names no PlayServicesWrapper.
		return mTools.getWrapper(PlayServicesWrapper.class);
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	@Override
	public GameCallback getCallback()
	{
		return this;
	}

	@Override
	public void postToMainThread(Runnable task)
	{
		runOnUiThread(task);
	}

	@Override
	public void onEvent(int toolsId, String name, Object... args)
	{
		// Arrays.toString gives "[]" for no arguments, so a sign-in becomes "7
		// onSignInSucceeded[]".
		String event = toolsId + " " + name + Arrays.toString(args);
		System.out.println("game event: " + event);
		mEvents.add(event);
	}
}
