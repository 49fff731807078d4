/*
 * Owns the list of wrappers and forwards every lifecycle call and activity result to each of them
 * in config order. init must run before the lifecycle methods, since wrappers exist only after it.
 * Each wrapper is built by reflection, then its init and load run before it joins the list. The
 * wait dialog is shared by all wrappers and only touched on the UI thread.
 */
package com.telvinix.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Created by the game's activity. Builds the wrappers that the game's config names and hands the
 * activity's lifecycle calls and results on to them.
 */
public class TelvinixTools
{
	private static final String CLASS = "class";
	private GameActivity mGameActivity;
	private int mId;
	/**
	 * Filled by init in the order of the config's children; every forwarding loop follows that
	 * order.
	 */
	private List<TelvinixWrapper> mWrappers = new ArrayList<TelvinixWrapper>();
	/**
	 * Created on the first show and reused afterwards.
	 */
	private Dialog mWaitDialog;

	public TelvinixTools(GameActivity gameActivity, int id)
	{
		mGameActivity = gameActivity;
		mId = id;
	}

	public int getId()
	{
		return mId;
	}

	// Creates, initialises and loads a wrapper for each child of config that names its class.
	public void init(Node config) throws TelvinixException
	{
		NodeList childNodes = config.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); ++i)
		{
			Node child = childNodes.item(i);
			// Text and comment nodes have no attributes, so they are skipped just like elements
			// without a class attribute.
			Node className = child.getAttributes() == null ? null : child.getAttributes().getNamedItem(CLASS);
			if (className == null)
				continue;

			TelvinixWrapper wrapper;
			try
			{
				// The named class needs a public constructor taking exactly (GameActivity,
				// TelvinixTools); a class that isn't a TelvinixWrapper fails the cast with a
				// ClassCastException, which this catch doesn't cover.
				wrapper = (TelvinixWrapper) Class.forName(className.getNodeValue()).getConstructor(GameActivity.class, TelvinixTools.class).newInstance(mGameActivity, this);
			}
			catch (ReflectiveOperationException e)
			{
				// A missing class or constructor ends the whole init; wrappers already added stay
				// in the list.
				throw new TelvinixException("Can't create " + className.getNodeValue(), e);
			}
			// The wrapper joins the list only after both init and load succeed, so a
			// TelvinixException from either leaves it out and stops the loop.
			wrapper.init(child);
			wrapper.load();
			mWrappers.add(wrapper);
		}
	}

	/**
	 * Returns the first wrapper in config order that is an instance of type, subclasses included,
	 * or null if there is none.
	 */
	public <T> T getWrapper(Class<T> type)
	{
		for (TelvinixWrapper wrapper : mWrappers)
		{
			if (type.isInstance(wrapper))
				return type.cast(wrapper);
		}
		return null;
	}

	public void onCreate(Bundle savedInstanceState)
	{
		for (TelvinixWrapper wrapper : mWrappers)
			wrapper.onCreate(savedInstanceState);
	}

	public void onStart()
	{
		for (TelvinixWrapper wrapper : mWrappers)
			wrapper.onStart();
	}

	public void onStop()
	{
		for (TelvinixWrapper wrapper : mWrappers)
			wrapper.onStop();
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent intent)
	{
		for (TelvinixWrapper wrapper : mWrappers)
			wrapper.handleActivityResult(requestCode, resultCode, intent);
	}

	// Shows a wait dialog on the game's activity, from any thread.
	public void showWaitActivity()
	{
		// Read on the calling thread so the dialog is built for that activity even when the task
		// runs later.
		final Activity activity = mGameActivity.getActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (mWaitDialog == null)
				{
					mWaitDialog = new Dialog(activity);
					mWaitDialog.setContentView(new ProgressBar(activity));
					// Not cancelable, so only hideWaitActivity closes it.
					mWaitDialog.setCancelable(false);
				}
				mWaitDialog.show();
			}
		});
	}

	public void hideWaitActivity()
	{
		mGameActivity.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Hiding before any show does nothing; both methods post through the same
				// UI-thread queue, so a hide posted after a show runs after it.
				if (mWaitDialog != null)
					mWaitDialog.dismiss();
			}
		});
	}
}
