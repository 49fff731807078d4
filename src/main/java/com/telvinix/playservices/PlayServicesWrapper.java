/*
 * Connects the game's activity to Google Play Games and Google+ through a GameHelper and reports
 * outcomes to a PlayServicesCallback. init reads an XML config node to set logging, the test
 * account, the request lifetime and the scope mask. onCreate must come after init, because it
 * builds the GameHelper from that mask; onStart, onStop and handleActivityResult then forward
 * lifecycle events to it. Most public actions first check isSignedIn and then post the Games API
 * call or the UI intent to the main thread. Cloud saves pack the files listed by initCloudSaves
 * into one JSON object stored in a single named snapshot, and cloudLoad unpacks that object back
 * into the same files.
 */
package com.telvinix.playservices;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.OnRequestReceivedListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telvinix.GameActivity;
import com.telvinix.TelvinixException;
import com.telvinix.Utils;
import com.telvinix.diag.Log;
import com.telvinix.tools.CloudSave;
import com.telvinix.tools.TelvinixTools;
import com.telvinix.tools.TelvinixWrapper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class establishes Google+ connection and launches all its services.
 * Specifically, the following google+ services are integrated:
 * -Gifts. Provides functions to send gifts to and receive gifts from other users.
 * -Game Services. Provides wrappers to access Achievements, Leaderboards, Quests and Events.
 * -Social Stuff. Provides functions to share.
 * -Cloud save. Saves and loads data from Google Cloud.
 */
public class PlayServicesWrapper extends TelvinixWrapper implements GameHelper.GameHelperListener, CloudSave
{
	private static final String TAG = "TelvinixGooglePlayWrapper";

	/**
	 * Request code for the share, achievements and leaderboard screens. handleActivityResult has
	 * no case for it, so those results only reach GameHelper and the superclass.
	 */
	private static final int RC_UNUSED = 5001;
	private static final int APP_STATE_KEY = 0;
	/**
	 * Both cloudLoad and cloudSave open this one snapshot name, so every save replaces the same
	 * cloud slot.
	 */
	private static final String SNAPSHOT_NAME = "test_save";
	/**
	 * Gift and wish payloads are encoded with this charset in showGiftsActivity and decoded with
	 * it in handleInboxRequests. It maps each character from 0 to 255 to one byte, so strings in
	 * that range round-trip. Changing only one side would corrupt payloads.
	 */
	private static final Charset CHARSET_ISO_8859_1 = Charset.forName("ISO-8859-1");
	/**
	 * Used for the snapshot JSON in both directions and for decoding quest reward data.
	 */
	private static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");
	// Max number of attempts to resolve snapshot conflicts.
	static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 3;
	/**
	 * Created only in onCreate. isSignedIn and every method that calls it dereference this field,
	 * so none of them may run before onCreate.
	 */
	private GameHelper mGameHelper;
	/**
	 * Allows exactly one automatic reconnect after the first sign-in screen returns a non-OK
	 * result. The flag is cleared by that retry, by a successful sign-in, or by a user-initiated
	 * signIn.
	 */
	private boolean mReconnectOnFirstLogin = true;
	/**
	 * Maps each cloud-save key to a file name inside the app's files directory. It is read from
	 * AsyncTask background threads via createSaveObject and from snapshot callbacks, and it is
	 * replaced by initCloudSaves.
	 */
	private Map<String, String> mSaves = new ConcurrentHashMap<String, String>();
	/**
	 * Registered in onSignInSucceeded. It decodes the current milestone's reward bytes as UTF-8
	 * and passes the quest id, milestone id, reward and name to the callback. Any exception is
	 * printed, and the callback is then skipped.
	 */
	private QuestUpdateListener mQuestUpdateListener = new QuestUpdateListener()
	{
		@Override
		public void onQuestCompleted(Quest quest)
		{
			Log.i(TAG, "Quest completed. " + quest.getName());
			try
			{
				String reward = new String(quest.getCurrentMilestone().getCompletionRewardData(), CHARSET_UTF_8);
				String name = quest.getName();

				Log.i(TAG, "Reward: " + reward);
				mCallback.onQuestCompleted(quest.getQuestId(), quest.getCurrentMilestone().getMilestoneId(), reward, name);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Passed as the lifetime argument to getSendIntent. The request_lifetime attribute overrides
	 * it; it stays -1 when that attribute is absent or not an integer.
	 */
	private int mRequestLifetime = -1;
	/**
	 * Only gift and wish requests trigger the callback, and the callback gets no request details.
	 * Removed requests are ignored.
	 */
	private OnRequestReceivedListener mRequestListener = new OnRequestReceivedListener()
	{
		@Override
		public void onRequestReceived(GameRequest request)
		{
			if (request.getType() == GameRequest.TYPE_GIFT || request.getType() == GameRequest.TYPE_WISH)
			{
				mCallback.onRequestReceived();
			}
		}

		@Override
		public void onRequestRemoved(String requestId)
		{
		}
	};

	private PlayServicesCallback mCallback;
	/**
	 * Of these request codes, only SHOW_REQUEST_ACTIVITY_CODE has a case in handleActivityResult,
	 * where the inbox result is turned into gift and wish callbacks.
	 */
	static final private int SHOW_REQUEST_ACTIVITY_CODE = 7722;
	static final private int SHOW_QUESTS_ACTIVITY_CODE = 7822;
	static final private int GIFT_REQUEST_ACTIVITY_CODE = 4722;

	// Bit mask of the client APIs requested from GameHelper (1 - games, 2 - plus, 8 - snapshots).
	private int mScope = 0;
	/**
	 * Element names matched against the config node's children in init, and the attribute read
	 * from the games element.
	 */
	private static final String GAMES = "games";
	private static final String PLUS = "plus";
	private static final String SNAPSHOT = "snapshot";

	/**
	 * Gates most logging here and GameHelper's debug log. It must be set by init before onCreate
	 * to reach the GameHelper.
	 */
	private boolean mWriteLog = false;
	private static final String WRITE_LOG = "write_log";
	/**
	 * Replaced by the test_account config attribute; only resetAchievements uses it, to request an
	 * OAuth token.
	 */
	private String mTestAccount = "tester@mail.example";
	private static final String TEST_ACCOUNT = "test_account";
	private static final String REQUEST_LIFETIME = "request_lifetime";

	public PlayServicesWrapper(GameActivity gameActivity, TelvinixTools marketingTools)
	{
		super(gameActivity, marketingTools);
		// The callback wrapper is built from the activity's callback plus the tools' id, so every
		// event reported here goes through it.
		mCallback = new PlayServicesCallback(gameActivity.getCallback(), marketingTools.getId());
	}

	public String getPlayerId()
	{
		// Requires a connected client; mGameHelper must already exist, which only happens after
		// onCreate.
		return Games.Players.getCurrentPlayerId(mGameHelper.getApiClient());
	}

	/**
	 * Returns the display name of the current player.
	 */
	public String getPlayerDisplayName()
	{
		return Games.Players.getCurrentPlayer(mGameHelper.getApiClient()).getDisplayName();
	}

	@Override
	public void handleActivityResult(int requestCode, int responseCode, Intent intent)
	{
		// Runs before the request-code switch, so a reconnect-required result from any screen
		// signs the player out and reports it.
		if (responseCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
		{
			mGameHelper.disconnect();
			mCallback.onSignOutSucceeded();
		}

		switch (requestCode)
		{
		case SHOW_REQUEST_ACTIVITY_CODE:
			// A cancelled inbox screen or a missing intent carries no accepted requests, so
			// nothing is forwarded.
			if (responseCode == Activity.RESULT_OK && intent != null)
			{
				handleInboxRequests(Games.Requests.getGameRequestsFromInboxResponse(intent));
			}
			break;
		default:
			// nothing to do here
			break;
		}

		// GameHelper must see every result, including its own sign-in resolution codes, before the
		// first-login retry logic below.
		mGameHelper.onActivityResult(requestCode, responseCode, intent);
		// Example: the first sign-in screen returns RESULT_CANCELED with RC_SIGN_IN. The flag is
		// cleared and reconnectClient runs once. A second failure does not retry.
		if (mReconnectOnFirstLogin && (requestCode == GameHelper.RC_SIGN_IN) && (responseCode != Activity.RESULT_OK))
		{
			mReconnectOnFirstLogin = false;
			mGameHelper.reconnectClient();
		}

		super.handleActivityResult(requestCode, responseCode, intent);
	}

	/**
	 * Blocks on await until the load completes, so the calling thread waits. PendingResult.await
	 * must not be called on the main thread. Returns false when not signed in.
	 */
	public boolean hasRequests()
	{
		boolean has = false;
		if (isSignedIn())
		{
			Requests.LoadRequestsResult result = getRequestsPendingResult().await();
			has = hasRequests(result);
		}
		return has;
	}

	/**
	 * Non-blocking form of hasRequests. It reports only when gifts or wishes are pending; an empty
	 * result and a signed-out state report nothing.
	 */
	public void hasRequestsAsync()
	{
		if (isSignedIn())
		{
			PendingResult<Requests.LoadRequestsResult> pendingResult = getRequestsPendingResult();
			pendingResult.setResultCallback(new ResultCallback<Requests.LoadRequestsResult>()
			{
				@Override
				public void onResult(Requests.LoadRequestsResult result)
				{
					if (hasRequests(result))
					{
						mCallback.onRequestReceived();
					}
				}
			});
		}
	}

	/**
	 * A null result gives false; otherwise the result is true unless both the gift and the wish
	 * buffers are null or empty. Example: 0 gifts and 2 wishes gives true.
	 */
	private boolean hasRequests(Requests.LoadRequestsResult result)
	{
		boolean has = true;
		if (result != null)
		{
			GameRequestBuffer giftBuf = result.getRequests(GameRequest.TYPE_GIFT);
			GameRequestBuffer wishBuf = result.getRequests(GameRequest.TYPE_WISH);
			if ((giftBuf == null || giftBuf.getCount() <= 0) && (wishBuf == null || wishBuf.getCount() <= 0))
			{
				has = false;
			}
		}
		else
		{
			has = false;
		}
		return has;
	}

	private PendingResult<Requests.LoadRequestsResult> getRequestsPendingResult()
	{
		// Inbound gifts and wishes, sorted with the soonest expiring first.
		return Games.Requests.loadRequests(mGameHelper.getApiClient(), 0, GameRequest.TYPE_GIFT | GameRequest.TYPE_WISH, 0);
	}

	/**
	 * The key is the name of a string resource, and Utils.getStringResource resolves it to the
	 * achievement id. Does nothing when signed out. submitEvent, submitScore, unlockAchievement
	 * and setAchievementStep follow the same pattern.
	 */
	public void incrementAchievement(final String key, final int count)
	{
		if (isSignedIn())
		{
			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					Games.Achievements.increment(mGameHelper.getApiClient(), Utils.getStringResource(getGameActivity().getActivity(), key), count);
				}
			});

		}
	}

	/**
	 * Unlike incrementAchievement, setSteps sends the absolute step count, not a delta.
	 */
	public void setAchievementStep(final String key, final int count)
	{
		if (isSignedIn())
		{
			if (mWriteLog)
				Log.d(TAG, String.format("Send achievement step '%s' with amount '%d'", key, count));

			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					Games.Achievements.setSteps(mGameHelper.getApiClient(), Utils.getStringResource(getGameActivity().getActivity(), key), count);
				}
			});
		}
	}

	/**
	 * Example: a node with child elements games (snapshot="true") and plus yields CLIENT_GAMES,
	 * CLIENT_SNAPSHOT and CLIENT_PLUS in mScope. Text children have names such as #text, so they
	 * match neither branch. The mask takes effect only if init runs before the first onCreate.
	 */
	@Override
	public void init(Node node) throws TelvinixException
	{
		NamedNodeMap attrs = node.getAttributes();
		Node attr = attrs.getNamedItem(WRITE_LOG);
		if (attr != null)
		{
			mWriteLog = Boolean.parseBoolean(attr.getNodeValue());
		}

		attr = attrs.getNamedItem(TEST_ACCOUNT);
		if (attr != null)
		{
			mTestAccount = attr.getNodeValue();
		}

		attr = attrs.getNamedItem(REQUEST_LIFETIME);
		if (attr != null)
		{
			try
			{
				// On a parse failure the previous value, -1 by default, is kept.
				mRequestLifetime = Integer.parseInt(attr.getNodeValue());
			}
			catch (NumberFormatException nfe)
			{
				Log.e(TAG, "Error with getting request's lifetime occured. Defualt value used.");
			}
		}

		NodeList childNodes = node.getChildNodes();
		for (int i = 0; i < childNodes.getLength(); ++i)
		{
			Node child = childNodes.item(i);
			String subNodeName = child.getNodeName();
			// The snapshot flag is read only on the games element and is honoured only when it
			// parses as true.
			if (subNodeName.equals(GAMES))
			{
				mScope |= GameHelper.CLIENT_GAMES;
				if (mWriteLog)
					Log.i(TAG, "Adding games API");

				NamedNodeMap childAttrs = child.getAttributes();
				Node snapshotNode = childAttrs.getNamedItem(SNAPSHOT);
				if (snapshotNode != null)
				{
					boolean snapshotEnabled = Boolean.parseBoolean(snapshotNode.getNodeValue());
					if (snapshotEnabled)
						mScope |= GameHelper.CLIENT_SNAPSHOT;

					if (mWriteLog)
						Log.i(TAG, "Adding snapshot API");
				}
			}
			if (subNodeName.equals(PLUS))
			{
				mScope |= GameHelper.CLIENT_PLUS;
				if (mWriteLog)
					Log.i(TAG, "Adding plus API");
			}
		}
	}

	public boolean isSignedIn()
	{
		return mGameHelper.isSignedIn();
	}

	@Override
	public void load() throws TelvinixException
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The helper is built once, so a later init cannot change its scope or logging. setup and
		// reconnectClient still run on every onCreate.
		if (mGameHelper == null)
		{
			mGameHelper = new GameHelper(getGameActivity().getActivity(), mScope);
			// Limits automatic sign-in to one attempt; later attempts go through signIn or the
			// first-login retry.
			mGameHelper.setMaxAutoSignInAttempts(1);
			mGameHelper.setConnectOnStart(true);
			mGameHelper.enableDebugLog(mWriteLog);
			mGameHelper.setGamesApiOptions(Games.GamesOptions.builder()
			        .setShowConnectingPopup(true)
			        .build());
			
			mGameHelper.setPlusApiOptions(Plus.PlusOptions.builder()
                    .addActivityTypes(
                            "http://schemas.google.com/AddActivity",
                            "http://schemas.google.com/CreateActivity")
                    .build());
		}

		mGameHelper.setup(this);
		mGameHelper.reconnectClient();
	}

	@Override
	public void onSignInFailed()
	{
		String failText = "";
		// Stays -1 when GameHelper recorded no sign-in error. The mapped text is only logged; the
		// callback receives the raw code.
		int errorCode = -1;
		if (mGameHelper.getSignInError() != null)
		{
			errorCode = mGameHelper.getSignInError().getActivityResultCode();
			switch (errorCode)
			{
			case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
				failText = "RESULT_APP_MISCONFIGURED";
				break;
			case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
				failText = "LICENSE_CHECK_FAILED";
				break;
			case Activity.RESULT_CANCELED:
				failText = "CANCELED";
				break;
			default:
				failText = String.valueOf(mGameHelper.getSignInError().getActivityResultCode());
				break;
			}
		}

		Log.d(TAG, "Failed: " + failText);
		mCallback.onSignInFailed(errorCode);
	}

	@Override
	public void onSignInSucceeded()
	{
		// Clears the flag so a later failed sign-in screen does not trigger the automatic
		// reconnect.
		mReconnectOnFirstLogin = false;
		mCallback.onSignInSucceeded();

		// Listeners are registered on every success, including the repeat triggered by signIn when
		// already signed in.
		Games.Requests.registerRequestListener(mGameHelper.getApiClient(), mRequestListener);
		Games.Quests.registerQuestUpdateListener(mGameHelper.getApiClient(), mQuestUpdateListener);

		// Requests delivered with the sign-in itself are handled here, the same way as inbox
		// results.
		if (mGameHelper.getRequests() != null && mGameHelper.getRequests().size() > 0)
		{
			handleInboxRequests(mGameHelper.getRequests());
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		mGameHelper.onStart(getGameActivity().getActivity());
	}

	public void onStop()
	{
		// Superclass first, then the helper, mirroring onStart.
		super.onStop();
		mGameHelper.onStop();
	}

	/**
	 * The payload is sent as ISO-8859-1 bytes; the receiver decodes it the same way in
	 * handleInboxRequests.
	 */
	public void sendGift(String description, String payload)
	{
		if (isSignedIn())
		{
			showGiftsActivity(false, description, payload);
		}
	}

	/**
	 * Shares this app's store page, built from the package name, with the given text. The intent
	 * is started on the main thread.
	 */
	public void share(String text)
	{
		if (isSignedIn())
		{
			final PlusShare.Builder builder = new PlusShare.Builder(getGameActivity().getActivity());
			builder.setType("text/plain");
			String uri = "https://play.google.com/store/apps/details?id=" + getGameActivity().getActivity().getPackageName();
			builder.setContentUrl(Uri.parse(uri));
			builder.setText(text);
			if (mWriteLog)
				Log.i(TAG, "Sharing " + uri);

			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{

					getGameActivity().getActivity().startActivityForResult(builder.getIntent(), RC_UNUSED);
				}
			});
		}
	}
	
	/**
	 * The text is a format string: the first %s receives the game link and the second the
	 * publisher search link. Example: "Play %s, more at %s". More than two placeholders make
	 * String.format throw MissingFormatArgumentException.
	 */
	public void shareWithLinks(String text)
	{
		if (isSignedIn())
		{
            String gameLink = "https://play.google.com/store/apps/details?id=" + getGameActivity().getActivity().getPackageName();
            String allGamesLink = "https://play.google.com/store/search?q=Sample+Games+Studio&c=apps";
			final PlusShare.Builder builder = new PlusShare.Builder(getGameActivity().getActivity());
			builder.setType("text/plain");
			builder.setContentUrl(Uri.parse(gameLink));
			builder.setText(String.format(text, gameLink, allGamesLink));
			if (mWriteLog)
				Log.i(TAG, "Sharing " + gameLink);

			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{

					getGameActivity().getActivity().startActivityForResult(builder.getIntent(), RC_UNUSED);
				}
			});
		}
	}

	/**
	 * fileName is parsed as a URI, and its MIME type comes from the ContentResolver. The URI is
	 * attached as a stream instead of a content URL.
	 */
	public void shareImage(String text, String fileName)
	{
		if (isSignedIn())
		{
			final PlusShare.Builder builder = new PlusShare.Builder(getGameActivity().getActivity());
			Uri uri = Uri.parse(fileName);
			final ContentResolver cr = getGameActivity().getActivity().getContentResolver();
			String type = cr.getType(uri);
			builder.setText(text);
			builder.addStream(uri);
			builder.setType(type);
			if (mWriteLog)
				Log.i(TAG, "Sharing " + fileName);

			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					getGameActivity().getActivity().startActivityForResult(builder.getIntent(), RC_UNUSED);
				}
			});
		}
	}

	public void showAchievements()
	{
		if (isSignedIn())
		{
			if (mWriteLog)
				Log.i(TAG, "Showing achievements");

			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					getGameActivity().getActivity().startActivityForResult(Games.Achievements.getAchievementsIntent(mGameHelper.getApiClient()), RC_UNUSED);
				}
			});
		}
	}

	public void showLeaderboard(final String key)
	{
		if (isSignedIn())
		{
			if (mWriteLog)
				Log.i(TAG, "Showing " + key + " leaderboard");

			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					getGameActivity().getActivity().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGameHelper.getApiClient(), Utils.getStringResource(getGameActivity().getActivity(), key)), RC_UNUSED);
				}
			});
		}
	}

	public void showLeaderboards()
	{
		if (isSignedIn())
		{
			if (mWriteLog)
				Log.i(TAG, "Showing leaderboards");

			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					getGameActivity().getActivity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGameHelper.getApiClient()), RC_UNUSED);
				}
			});
		}
	}

	/**
	 * Uses the activity's runOnUiThread, not the callback's postToMainThread used by most other
	 * screens.
	 */
	public void showQuestsActivity()
	{
		if (isSignedIn())
		{
			final Activity activity = getGameActivity().getActivity();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Quest selectors shown in the quests screen.
					int[] questSelectors = {3, 4, 101, 102, 2, 1};
					Intent intent = Games.Quests.getQuestsIntent(
					            mGameHelper.getApiClient(),
					            questSelectors);

					  activity.startActivityForResult(intent, SHOW_QUESTS_ACTIVITY_CODE);
				}
			});
		}
	}

	/**
	 * The result comes back through handleActivityResult under SHOW_REQUEST_ACTIVITY_CODE and is
	 * passed to handleInboxRequests.
	 */
	public void showRequestsActivity()
	{
		if (isSignedIn())
		{
			final Activity activity = getGameActivity().getActivity();
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					activity.startActivityForResult(Games.Requests.getInboxIntent(mGameHelper.getApiClient()), SHOW_REQUEST_ACTIVITY_CODE);
				}
			});
		}
	}

	/**
	 * Does nothing before onCreate. When already signed in, it replays onSignInSucceeded, which
	 * registers the listeners again and reports success again. It always clears the first-login
	 * retry flag.
	 */
	public void signIn()
	{
		if (mGameHelper != null)
		{
			if (isSignedIn())
				onSignInSucceeded();
			else
				mGameHelper.beginUserInitiatedSignIn();

			mReconnectOnFirstLogin = false;
		}
	}

	public void signOut()
	{
		// Success is reported right after the helper's signOut call, without waiting for any
		// result.
		mGameHelper.signOut();
		mCallback.onSignOutSucceeded();
	}

	public void submitEvent(final String eventId, final int count)
	{
		if (isSignedIn())
		{
			Log.i(TAG, "Submit event: " + eventId + " " + count);
			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					Games.Events.increment(mGameHelper.getApiClient(), Utils.getStringResource(getGameActivity().getActivity(), eventId), count);
				}
			});
		}
	}

	public void submitScore(final String key, final int score)
	{
		if (isSignedIn())
		{
			Log.i(TAG, "Submit score: " + key + " " + score);
			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					Games.Leaderboards.submitScore(mGameHelper.getApiClient(), Utils.getStringResource(getGameActivity().getActivity(), key), score);
				}
			});
		}
	}

	public void unlockAchievement(final String key)
	{
		if (isSignedIn())
		{
			Log.i(TAG, "Unlock achievement: " + key);
			getGameActivity().getCallback().postToMainThread(new Runnable()
			{
				@Override
				public void run()
				{
					Games.Achievements.unlock(mGameHelper.getApiClient(), Utils.getStringResource(getGameActivity().getActivity(), key));
				}
			});
		}
	}

	public void wishGift(String description, String payload)
	{
		if (isSignedIn())
		{
			showGiftsActivity(true, description, payload);
		}
	}

	// Passes received gift and wish requests to the callback.
	private void handleInboxRequests(ArrayList<GameRequest> requestList)
	{
		// Gifts report their sender's player id and wishes do not. Other request types are
		// skipped. Payload bytes are decoded with ISO-8859-1, matching showGiftsActivity.
		if (requestList != null)
		{
			for (GameRequest request : requestList)
			{
				String requestId = request.getRequestId();
				String sender = request.getSender().getPlayerId();
				String payload = new String(request.getData(), CHARSET_ISO_8859_1);

				if (request.getType() == GameRequest.TYPE_GIFT)
				{
					mCallback.onGiftRequestHandled(requestId, payload, sender);
				}
				else if (request.getType() == GameRequest.TYPE_WISH)
				{
					mCallback.onWishRequestHandled(requestId, payload);
				}
			}
		}
	}

	/**
	 * No sign-in check here. The single id is wrapped in a list because acceptRequests takes a
	 * list.
	 */
	public void acceptRequest(final String requestId)
	{
		getGameActivity().getCallback().postToMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<String> requests = new ArrayList<String>();
				requests.add(requestId);
				Games.Requests.acceptRequests(mGameHelper.getApiClient(), requests);
			}
		});
	}

	/**
	 * The ids match those passed to onQuestCompleted by mQuestUpdateListener. Like acceptRequest,
	 * there is no sign-in check.
	 */
	public void claimQuest(final String questId, final String milestoneId)
	{
		getGameActivity().getCallback().postToMainThread(new Runnable()
		{
			@Override
			public void run()
			{
				Games.Quests.claim(mGameHelper.getApiClient(), questId, milestoneId);
			}
		});
	}

	private void showGiftsActivity(final boolean wishAction, final String description, final String payload)
	{
		// The icon is the drawable resource named icon, and mRequestLifetime sets the request
		// lifetime. The result arrives with GIFT_REQUEST_ACTIVITY_CODE, which has no case in
		// handleActivityResult.
		final Activity activity = getGameActivity().getActivity();
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				byte[] giftData = payload.getBytes(CHARSET_ISO_8859_1);

				Intent intent = Games.Requests.getSendIntent(mGameHelper.getApiClient(), (wishAction ? GameRequest.TYPE_WISH : GameRequest.TYPE_GIFT), giftData, mRequestLifetime, BitmapFactory.decodeResource(activity.getResources(), Utils.getResourceId(activity, "drawable", "icon")), description);
				activity.startActivityForResult(intent, GIFT_REQUEST_ACTIVITY_CODE);
			}
		});

	}

	public void resetAchievements()
	{
		if (isSignedIn())
		{
			// OAuth scope string for the games service; GoogleAuthUtil.getToken needs it in this
			// oauth2: prefixed form.
			String scope = "oauth2:https://www.googleapis.com/auth/games";
			new ResetterTask(getGameActivity().getActivity(), mTestAccount, scope).execute((Void) null);
		}
	}

	/**
	 * Reset achievements. Only for test purpose. Test account should be set in the config xml.
	 */
	private class ResetterTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Fields are set once by the constructor and read in doInBackground.
		 */
		public Context mContext;
		public String mAccountName;
		public String mScope;

		public ResetterTask(Context context, String accountName, String scope)
		{
			mContext = context;
			mAccountName = accountName;
			mScope = scope;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// getToken blocks, which is one reason this work runs in doInBackground. The token
				// is appended to the reset URL as a query parameter.
				String token = GoogleAuthUtil.getToken(mContext, mAccountName, mScope);
				HttpClient httpclient = new DefaultHttpClient();

				String url = "https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + token;
				HttpPost httppost = new HttpPost(url);

				// Make HTTP Request
				HttpResponse response = httpclient.execute(httppost);
				// Response headers and body are only logged; the outcome is not passed to the
				// callback.
				for (Header header : response.getAllHeaders())
				{
					Log.e(TAG, "Header. Name: " + header.getName() + ", Value: " + header.getValue());
				}
				// getContentLength returns -1 when the length is unknown, so the body is read
				// unless the length is exactly 0.
				if (response.getEntity().getContentLength() != 0)
				{
					StringBuilder stringBuilder = new StringBuilder();

					try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()), 65728))
					{
						String line = null;
						while ((line = reader.readLine()) != null)
						{
							stringBuilder.append(line);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					catch (Exception e)
					{
						e.printStackTrace();

					}
					Log.e(TAG, "FINAL RESULT: " + stringBuilder.toString());
				}
				Log.w(TAG, "Reset achievements done.");
			}
			catch (Exception e)
			{
				// Any failure, including token errors, ends here, and onPostExecute still runs.
				Log.e(TAG, "Failed to reset: " + e.getMessage(), e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Opens the achievements screen whether or not the reset worked; showAchievements
			// checks sign-in again.
			showAchievements();
		}
	}

	/**
	 * Downloads game data from the cloud.
	 * 
	 * @param forcePreCollected
	 *            if true, the loaded data is written to temporary (.tmp) files.
	 */
	public void cloudLoad(final boolean forcePreCollected)
	{
		// The wait screen is shown first, and the callback hides it after its success and failure
		// branches. Nothing happens when signed out.
		if (isSignedIn())
		{
			getTelvinixTools().showWaitActivity();
			// createIfNotFound is false, so a missing snapshot produces a failure status and
			// onCloudLoadFailed.
			PendingResult<Snapshots.OpenSnapshotResult> res = Games.Snapshots.open(mGameHelper.getApiClient(), SNAPSHOT_NAME, false);
			ResultCallback<Snapshots.OpenSnapshotResult> callback = new ResultCallback<Snapshots.OpenSnapshotResult>()
			{

				@Override
				public void onResult(Snapshots.OpenSnapshotResult result)
				{
					if (result.getStatus().isSuccess())
					{
						byte[] data;
						try
						{
							data = result.getSnapshot().getSnapshotContents().readFully();
							// The contents are already read fully and loading changes nothing, so
							// the snapshot is discarded, not committed.
							Games.Snapshots.discardAndClose(mGameHelper.getApiClient(), result.getSnapshot());
							String json = new String(data, CHARSET_UTF_8);

							Gson gson = new Gson();
							JsonObject saveObject = gson.fromJson(json, JsonObject.class);
							// Gson returns null for empty input. Throwing IOException sends that
							// case down the same failure path as a read error.
							if (saveObject == null)
								throw new IOException("Empty snapshot");
							String path = getGameActivity().getActivity().getFilesDir() + "//";
							// Only keys present both in mSaves and in the JSON are written; other
							// files stay unchanged. Example: mapping progress to save.dat with
							// forcePreCollected true writes the files-directory file save.dat.tmp.
							for (Map.Entry<String, String> entry : mSaves.entrySet())
							{
								if (!saveObject.has(entry.getKey()))
									continue;
								String name = path + entry.getValue() + (forcePreCollected ? ".tmp" : "");
								byte[] bytes = saveObject.get(entry.getKey()).getAsString().getBytes(CHARSET_UTF_8);
								try (DataOutputStream out = new DataOutputStream(new FileOutputStream(name)))
								{
									out.write(bytes);
								}
							}

							Log.e(TAG, "Snapshot loaded");
							mCallback.onCloudLoadSuccessful();
						}
						catch (IOException e)
						{
							Log.e(TAG, "Can't read data from snapshot");
							e.printStackTrace();
							mCallback.onCloudLoadFailed();
						}
					}
					else
					{
						mCallback.onCloudLoadFailed();
						Log.e(TAG, "Can't load snapshot");
					}
					getTelvinixTools().hideWaitActivity();
				}
			};
			res.setResultCallback(callback);
		}
	}

	@Override
	public void cloudLoad()
	{
		// Writes straight over the live save files, not the .tmp copies.
		cloudLoad(false);
	}

	/**
	 * Uploads game data to the cloud.
	 */
	@Override
	public void cloudSave()
	{
		// Opens the snapshot in a background task, settles conflicts in onPostExecute, then
		// commits in writeSnapshot's task. The wait screen is shown in onPreExecute and hidden
		// either after the commit or on an open error.
		if (isSignedIn())
		{
			AsyncTask<Void, Void, Snapshots.OpenSnapshotResult> openTask = new AsyncTask<Void, Void, Snapshots.OpenSnapshotResult>()
			{
				@Override
				protected void onPreExecute()
				{
					getTelvinixTools().showWaitActivity();
				}

				@Override
				protected Snapshots.OpenSnapshotResult doInBackground(Void... params)
				{

					// createIfNotFound is true, so the first save creates the snapshot.
					Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mGameHelper.getApiClient(), SNAPSHOT_NAME, true).await();
					Snapshot snapshot = result.getSnapshot();
					// A snapshot returned without contents is closed and opened once more; the
					// second result is used as is.
					if (snapshot != null && snapshot.getSnapshotContents() == null)
					{
						Games.Snapshots.discardAndClose(mGameHelper.getApiClient(), snapshot);
						result = Games.Snapshots.open(mGameHelper.getApiClient(), SNAPSHOT_NAME, true).await();
					}
					return result;
				}

				protected void onPostExecute(Snapshots.OpenSnapshotResult result)
				{
					Snapshot toWriteSnapshot = processSnapshotOpenResult(result, 0);

					if (toWriteSnapshot != null)
					{
						Log.v(TAG, "Write snapshot.");
						writeSnapshot(toWriteSnapshot);
					}
					else
					{
						Log.e(TAG, "Error opening snapshot: " + result.toString());
						getTelvinixTools().hideWaitActivity();
					}
				}
			};
			openTask.execute();
		}
	}

	/**
	 * retryCount is raised before the check. Example: call 0 becomes 1, resolves and recurses; 1
	 * becomes 2, resolves and recurses; 2 becomes 3, resolves, and 3 < 3 is false, so null is
	 * returned. Status codes not listed also return null.
	 */
	Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, int retryCount)
	{
		Snapshot toWrite = null;
		int status = result.getStatus().getStatusCode();
		++retryCount;
		Log.v(TAG, "Save Result status: " + status);

		switch (status)
		{
		case 0: // OK
		case 4002: // snapshot contents unavailable
			toWrite = result.getSnapshot();
			break;
		case 4004: // snapshot conflict
			// There was a conflict. If retryCount is less than the max
			// number, then we resolve the conflict.
			Snapshot snapshot = result.getSnapshot();
			Snapshot conflictSnapshot = result.getConflictingSnapshot();
			// Resolve between conflicts by selecting the newest of the
			// conflicting snapshots.
			Snapshot resolvedSnapshot = snapshot;
			// Equal timestamps keep the first snapshot.
			if (snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp())
			{
				resolvedSnapshot = conflictSnapshot;
			}
			// Resolve the conflict
			Snapshots.OpenSnapshotResult resolveResult = Games.Snapshots.resolveConflict(mGameHelper.getApiClient(), result.getConflictId(), resolvedSnapshot).await();

			if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES)
			{
				toWrite = processSnapshotOpenResult(resolveResult, retryCount);
			}
			else
			{
				// Failed, log error
				Log.e(TAG, "Could not resolve snapshot conflicts");
			}
			break;
		}
		return toWrite;
	}

	/**
	 * The JSON is built in the background from the files as they are at commit time. It returns
	 * false when the snapshot has no contents or the commit status fails.
	 */
	private void writeSnapshot(Snapshot snapshot)
	{
		AsyncTask<Snapshot, Void, Boolean> asyncCommitSnapshot = new AsyncTask<Snapshot, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Snapshot... params)
			{
				Boolean committed = true;

				Snapshot snapshot = params[0];
				String json = createSaveObject().toString();
				byte[] data = json.getBytes(CHARSET_UTF_8);

				// Decodes the bytes back and compares them with the JSON to catch text that does
				// not survive UTF-8 encoding; the check only logs, and only when logging is on.
				if (mWriteLog && !new String(data, CHARSET_UTF_8).equals(json))
					Log.e(TAG, String.format("JSON bytes error: size=%d", data.length));

				if (snapshot.getSnapshotContents() == null)
				{
					Log.e(TAG, "ERROR! SNAPSHOT CONTENT IS EMPTY");
					committed = false;
				}
				else
				{
					snapshot.getSnapshotContents().writeBytes(data);
					// Keeps the existing metadata, stamps the description with the current time
					// and sets played time to 0.
					SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().fromMetadata(snapshot.getMetadata()).setDescription("Modified data at: " + Calendar.getInstance().getTime()).setPlayedTimeMillis(0).build();

					Snapshots.CommitSnapshotResult commitResult = Games.Snapshots.commitAndClose(mGameHelper.getApiClient(), snapshot, metadataChange).await();
					if (!commitResult.getStatus().isSuccess())
					{
						committed = false;
					}
				}
				return committed;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				if (result)
					Log.w(TAG, "Shanpshot commited.");
				else
					Log.w(TAG, "Failed to commit Snapshot.");
					
				getTelvinixTools().hideWaitActivity();
			}

		};

		asyncCommitSnapshot.execute(snapshot);
	}

	/**
	 * Collect all game data to one object.
	 * 
	 * @return Recollected game data.
	 */
	public JsonObject createSaveObject()
	{
		// Adds one string property per mSaves key, holding that file's full text. A missing or
		// unreadable file is stored as an empty string rather than skipped. An empty map yields
		// {}.
		JsonObject saveObject = new JsonObject();
		String path = getGameActivity().getActivity().getFilesDir() + "//";
		for (Map.Entry<String, String> entry : mSaves.entrySet())
		{
			String fileName = path + entry.getValue();
			File file = new File(fileName);
			String fileData = "";
			try
			{
				fileData = FileUtils.readFileToString(file, CHARSET_UTF_8);
			}
			catch (IOException e)
			{
				Log.e(TAG, "Can't read data from file: " + fileName);
				e.printStackTrace();
			}

			saveObject.addProperty(entry.getKey(), fileData);
		}

		return saveObject;
	}

	/**
	 * Retrieves keys for cloud save.
	 */
	@Override
	public void initCloudSaves(final Map<String, String> map)
	{
		// Replaces the whole mapping rather than merging. Keys become JSON property names and
		// values become file names in the files directory.
		mSaves.clear();
		mSaves.putAll(map);
		if (mWriteLog)
		{
			Log.v(TAG, "Init cloud saves:");
			for (Map.Entry<String, String> entry : mSaves.entrySet())
			{
				Log.v(TAG, String.format("%s : %s", entry.getKey(), entry.getValue()));
			}
		}
	}
}
