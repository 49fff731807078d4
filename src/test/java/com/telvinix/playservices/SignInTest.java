/*
 * Checks how the game's Play services wrapper handles sign-in, using the stubbed client and the
 * in-memory Games server. With no device account, connect fails and hands back an ACTION_SIGN_IN
 * screen, which the test answers on request 9001. Only the first refusal of that screen is
 * retried. Result codes from the sign-in screen and from games screens are passed on to the game
 * as a failure or as a sign-out. Once the player is signed out, no call opens a screen or a
 * dialog, and no call stores anything for the player on the server.
 */
package com.telvinix.playservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignInTest extends GameTestBase
{
	@Test
	public void withoutAccountTheSignInScreenOpensAndOnlyTheFirstRefusalIsRetried()
	{
		startGame(null);
		// GoogleApiClient.connect found no account of type com.google, so its failure listener
		// received a resolution holding an ACTION_SIGN_IN intent, and that intent is the screen
		// started for request 9001.
		Intent screen = nextScreen(9001);
		assertEquals(GoogleApiClient.ACTION_SIGN_IN, screen.getAction());
		answer(screen, Activity.RESULT_CANCELED, null);
		// The retry finds no account and has no screen left to show: a failure with no sign-in error.
		assertEquals(Arrays.asList("7 onSignInFailed[0]", "7 onSignInFailed[-1]"), events());
		assertFalse(mWrapper.isSignedIn());

		mWrapper.signIn();
		// A second refusal adds a single failure with code 0 and no retry, so the list grows from
		// two events to three.
		answer(nextScreen(9001), Activity.RESULT_CANCELED, null);
		assertEquals(3, events().size());
		assertEquals("7 onSignInFailed[0]", lastEvent());

		mWrapper.signIn();
		screen = nextScreen(9001);
		// The account is added before the screen answers OK, so the connect that follows the
		// answer finds it.
		addAccount(PLAYER);
		answer(screen, Activity.RESULT_OK, null);
		assertEquals("7 onSignInSucceeded[]", lastEvent());
		assertTrue(mWrapper.isSignedIn());
	}

	@Test
	public void signInScreenResultCodesReachTheGame()
	{
		startGame(null);
		// 1234 is not one of the GamesActivityResultCodes, and the check shows that such a code is
		// still passed on unchanged.
		for (int code : new int[] { GamesActivityResultCodes.RESULT_APP_MISCONFIGURED, GamesActivityResultCodes.RESULT_LICENSE_FAILED, 1234 })
		{
			// Discards the screen still pending from the previous start, so that nextScreen reads
			// the screen this signIn opens.
			shadowOf(mGame).getNextStartedActivityForResult();
			mWrapper.signIn();
			answer(nextScreen(9001), code, null);
			assertEquals("7 onSignInFailed[" + code + "]", lastEvent());
		}
	}

	@Test
	public void reconnectRequiredFromAGamesScreenSignsOut()
	{
		startSignedIn();
		mWrapper.showAchievements();
		answer(nextScreen(RC_UNUSED), GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertEquals("7 onSignOutSucceeded[]", lastEvent());
		assertFalse(mWrapper.isSignedIn());
	}

	@Test
	public void badLifetimeKeepsMinusOneAndNoSnapshotScopeFailsCloudLoad()
	{
		addAccount(PLAYER);
		startGame("telvinix_plain");
		mWrapper.sendGift("A gift", "x");
		// The default of 0 makes a missing lifetime extra fail the check instead of passing as -1.
		assertEquals(-1, nextScreen(4722).getIntExtra("lifetime", 0));

		// Snapshots.open answers STATUS_API_NOT_CONNECTED when the client was built without
		// Drive.API, and the game is expected to report that as a failed load.
		mWrapper.cloudLoad();
		assertEquals("7 onCloudLoadFailed[]", lastEvent());
	}

	@Test
	public void signedOutCallsReachNoService()
	{
		startSignedIn();
		mWrapper.signOut();
		mWrapper.initCloudSaves(Collections.singletonMap("progress", "save.dat"));
		mWrapper.unlockAchievement("achievement_first_win");
		mWrapper.submitScore("leaderboard_high_score", 10);
		mWrapper.share("Hi");
		mWrapper.sendGift("A gift", "x");
		mWrapper.cloudSave();

		// Every call made after signOut must stop before it reaches a screen or GamesServer, so
		// PLAYER's data stays empty. GamesServer.player creates empty data for a player it has not
		// seen.
		assertNull(shadowOf(mGame).getNextStartedActivity());
		assertNull(ShadowDialog.getLatestDialog());
		GamesServer.PlayerData data = GamesServer.player(PLAYER);
		assertTrue(data.unlocked.isEmpty() && data.bestScores.isEmpty() && data.snapshots.isEmpty());
	}
}
