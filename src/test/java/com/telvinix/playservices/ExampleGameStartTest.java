/*
 * Smoke test of the whole path, from activity start through sign-in, a leaderboard screen, a cloud
 * load, sign-out and a second sign-in, asserting on the events the game records.
 */
package com.telvinix.playservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the example game with a Google account on the device: it signs in by itself. Then a few of
 * the game's calls, with what they show.
 */
public class ExampleGameStartTest extends GameTestBase
{
	@Test
	public void start()
	{
		startSignedIn();
		// The first event is the sign-in, since the account was on the device before the activity
		// started.
		assertEquals("7 onSignInSucceeded[]", events().get(0));
		assertTrue(mWrapper.isSignedIn());
		System.out.println("player: " + mWrapper.getPlayerId() + " (" + mWrapper.getPlayerDisplayName() + ")");
		mWrapper.showLeaderboard("leaderboard_high_score");
		// Leaderboard screens are started with request code RC_UNUSED.
		System.out.println("screen: " + nextScreen(RC_UNUSED).getExtras());
		mWrapper.cloudLoad();

		mWrapper.signOut();
		assertEquals("7 onSignOutSucceeded[]", lastEvent());
		assertFalse(mWrapper.isSignedIn());
		mWrapper.signIn();
		assertEquals("7 onSignInSucceeded[]", lastEvent());
		assertTrue(mWrapper.isSignedIn());
	}
}
