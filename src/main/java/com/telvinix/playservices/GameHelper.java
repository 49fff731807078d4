/*
 * Connects one GoogleApiClient for the APIs chosen by bit flags and reports sign-in success or
 * failure to a listener. setup must run first, since it builds the client that every other method
 * uses. onStart connects unless a sign-in screen is pending, and onStop disconnects. A failed
 * connection with a resolution starts the sign-in screen under RC_SIGN_IN, and the activity must
 * pass that screen's result to onActivityResult, which either connects again or records the result
 * code as the sign-in error. Automatic sign-in screens are counted and capped, while a sign-in the
 * user asked for ignores the cap.
 */
package com.telvinix.playservices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.plus.Plus;
import com.telvinix.diag.Log;

import java.util.ArrayList;

/**
 * Builds the Google API client for the requested APIs and signs the player in, showing the
 * sign-in screen when the connection needs it.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public interface GameHelperListener
	{
		void onSignInFailed();

		void onSignInSucceeded();
	}

	public static class SignInFailureReason
	{
		private int mActivityResultCode;

		SignInFailureReason(int activityResultCode)
		{
			mActivityResultCode = activityResultCode;
		}

		public int getActivityResultCode()
		{
			return mActivityResultCode;
		}
	}

	/**
	 * Bit flags combined with | for requestedClients; for example CLIENT_GAMES | CLIENT_SNAPSHOT
	 * is 9 and adds both the Games and the Drive API.
	 */
	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_SNAPSHOT = 8;
	/**
	 * Request code of the sign-in screen; onActivityResult ignores results that carry any other
	 * code.
	 */
	static final int RC_SIGN_IN = 9001;
	private static final String TAG = "GameHelper";

	private Activity mActivity;
	private int mRequestedClients;
	private Games.GamesOptions mGamesApiOptions;
	private Plus.PlusOptions mPlusApiOptions;
	private int mMaxAutoSignInAttempts = 3;
	/**
	 * Counts only the sign-in screens started without the user asking; nothing in this class
	 * resets it, so once it reaches the cap, failures without a user request go straight to
	 * onSignInFailed.
	 */
	private int mAutoSignInAttempts = 0;
	/**
	 * When false, onStart leaves the client disconnected; signOut clears it and
	 * beginUserInitiatedSignIn sets it again.
	 */
	private boolean mConnectOnStart = true;
	private boolean mDebugLog = false;
	/**
	 * While set, a failed connection shows the sign-in screen whatever the attempt count; cleared
	 * once the connection succeeds or the screen returns a failure.
	 */
	private boolean mUserInitiated = false;
	/**
	 * True from starting the sign-in screen until its result arrives, so the onStart that runs
	 * when the activity returns to the front doesn't start a second connection meanwhile.
	 */
	private boolean mExpectingResolution = false;
	private GameHelperListener mListener;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Null unless the last sign-in screen returned something other than RESULT_OK; each connect
	 * clears it.
	 */
	private SignInFailureReason mSignInError;
	/**
	 * Requests taken from the last successful connection's hint; null before the first connection.
	 */
	private ArrayList<GameRequest> mRequests;

	/**
	 * Only stores its arguments; no client exists until setup, so calling onStart or connect
	 * before setup would use a null client.
	 */
	public GameHelper(Activity activity, int requestedClients)
	{
		mActivity = activity;
		mRequestedClients = requestedClients;
	}

	public void setMaxAutoSignInAttempts(int max)
	{
		mMaxAutoSignInAttempts = max;
	}

	public void setConnectOnStart(boolean connectOnStart)
	{
		mConnectOnStart = connectOnStart;
	}

	public void enableDebugLog(boolean enabled)
	{
		mDebugLog = enabled;
	}

	public void setGamesApiOptions(Games.GamesOptions options)
	{
		mGamesApiOptions = options;
	}

	public void setPlusApiOptions(Plus.PlusOptions options)
	{
		mPlusApiOptions = options;
	}

	/**
	 * Builds but doesn't connect the client, with this helper as both its connection and failure
	 * listener. The option setters take effect only if called before this, since the options are
	 * read only here.
	 */
	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mRequestedClients & CLIENT_GAMES) != 0)
			builder.addApi(Games.API, mGamesApiOptions);
		if ((mRequestedClients & CLIENT_PLUS) != 0)
			builder.addApi(Plus.API, mPlusApiOptions);
		if ((mRequestedClients & CLIENT_SNAPSHOT) != 0)
			builder.addApi(Drive.API, null);
		mGoogleApiClient = builder.build();
	}

	public void onStart(Activity activity)
	{
		// Keeps the newest activity, because the sign-in screen is started from mActivity.
		mActivity = activity;
		if (mConnectOnStart && !mGoogleApiClient.isConnected() && !mExpectingResolution)
			connect();
	}

	public void onStop()
	{
		disconnect();
	}

	/**
	 * Disconnecting first makes the following connect start a fresh attempt, with the sign-in
	 * error cleared.
	 */
	public void reconnectClient()
	{
		disconnect();
		connect();
	}

	/**
	 * Marks the attempt as user-driven so the cap is skipped, and turns connecting on start back
	 * on after a signOut.
	 */
	public void beginUserInitiatedSignIn()
	{
		mConnectOnStart = true;
		mUserInitiated = true;
		connect();
	}

	/**
	 * Clears mConnectOnStart before disconnecting, so the next onStart doesn't sign the player in
	 * again.
	 */
	public void signOut()
	{
		mConnectOnStart = false;
		disconnect();
	}

	public void disconnect()
	{
		mGoogleApiClient.disconnect();
	}

	public boolean isSignedIn()
	{
		// The null check lets this be asked before setup has built the client.
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}

	public GoogleApiClient getApiClient()
	{
		return mGoogleApiClient;
	}

	public SignInFailureReason getSignInError()
	{
		return mSignInError;
	}

	// Requests handed over with the connection.
	public ArrayList<GameRequest> getRequests()
	{
		return mRequests;
	}

	private void connect()
	{
		debugLog("Connecting");
		// Cleared before each attempt, so getSignInError only ever describes the latest screen
		// result.
		mSignInError = null;
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("Connected");
		// From here on, failures count against the automatic cap again.
		mUserInitiated = false;
		// The connection hint can carry game requests handed over at sign-in; they are kept for
		// getRequests.
		mRequests = Games.Requests.getGameRequestsFromBundle(connectionHint);
		mListener.onSignInSucceeded();
	}

	// Shows the sign-in screen when the user asked, or while automatic attempts are left; else
	// sign-in fails with no sign-in error.
	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// With the default cap of 3 and no user request, the first three failures that have a
		// resolution each start the screen and the fourth calls onSignInFailed.
		if (result.hasResolution() && (mUserInitiated || mAutoSignInAttempts < mMaxAutoSignInAttempts))
		{
			debugLog("Starting the sign-in screen");
			// Screens the user asked for don't use up automatic attempts.
			if (!mUserInitiated)
				++mAutoSignInAttempts;
			mExpectingResolution = true;
			result.startResolutionForResult(mActivity, RC_SIGN_IN);
		}
		else
		{
			// getSignInError returns null here, since connect cleared it and no screen result was
			// recorded.
			mListener.onSignInFailed();
		}
	}

	// RESULT_OK from the sign-in screen connects again; any other result fails sign-in with it.
	public void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		if (requestCode != RC_SIGN_IN)
			return;

		// Cleared so the next onStart may connect again.
		mExpectingResolution = false;
		if (responseCode == Activity.RESULT_OK)
		{
			connect();
		}
		else
		{
			// The next failure is automatic again and counts toward the cap.
			mUserInitiated = false;
			mSignInError = new SignInFailureReason(responseCode);
			mListener.onSignInFailed();
		}
	}

	/**
	 * Writes only when enableDebugLog(true) has been called.
	 */
	private void debugLog(String message)
	{
		if (mDebugLog)
			Log.d(TAG, message);
	}
}
