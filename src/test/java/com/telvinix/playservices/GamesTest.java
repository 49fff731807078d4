/*
 * Tests the games calls of PlayServicesWrapper against the fake GamesServer: resource names such
 * as achievement_first_win resolve to the service ids the server stores, and each show call starts
 * the matching screen.
 */
package com.telvinix.playservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.quest.Quest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class GamesTest extends GameTestBase
{
	@Test
	public void playerIdAndNameAreTheAccountsUnchanged()
	{
		startSignedIn();
		// The player id is the account name itself.
		assertEquals(PLAYER, mWrapper.getPlayerId());
		// The display name is the account name's part before the @, non-ASCII included.
		assertEquals("Zoë", mWrapper.getPlayerDisplayName());
	}

	@Test
	public void achievementsReachTheServiceUnderTheirResourceIds()
	{
		startSignedIn();
		mWrapper.unlockAchievement("achievement_first_win");
		mWrapper.incrementAchievement("achievement_collector", 2);
		mWrapper.incrementAchievement("achievement_collector", 3);
		// Trace: collector gets 2 then 3, giving 5 steps; setting first_win's step to 4 replaces
		// its count instead of adding to it.
		mWrapper.setAchievementStep("achievement_first_win", 4);
		mWrapper.showAchievements();

		GamesServer.PlayerData data = GamesServer.player(PLAYER);
		// The single unlock is stored once under its service id.
		assertEquals(Arrays.asList("CgkIach001"), Arrays.asList(data.unlocked.toArray()));
		// TreeMap sorts the keys so the printed map is stable.
		assertEquals("{CgkIach001=4, CgkIach002=5}", new TreeMap<>(data.steps).toString());
		assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, nextScreen(RC_UNUSED).getAction());
	}

	@Test
	public void resetAchievementsUsesTheTestAccountsTokenThenShowsAchievements()
	{
		String scope = "oauth2:https://www.googleapis.com/auth/games";
		// The token is stored under a second account, not the player's, and the reset is expected
		// to use it from there.
		AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(addAccount("tester@mail.example"), scope, "tester-token");
		startSignedIn();
		mWrapper.resetAchievements();

		assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, nextScreen(RC_UNUSED).getAction());
		// With the token, the POST was made: done, or failed on the Google host that can't be reached here.
		assertTrue(ShadowLog.getLogsForTag("TelvinixGooglePlayWrapper").stream().anyMatch(item -> item.msg.equals("Reset achievements done.") || item.msg.startsWith("Failed to reset: www.googleapis.com")));
	}

	@Test
	public void leaderboardsKeepEachBestScore()
	{
		startSignedIn();
		mWrapper.submitScore("leaderboard_high_score", 100);
		// The lower 50 doesn't replace 100, since the server keeps each leaderboard's best score.
		mWrapper.submitScore("leaderboard_high_score", 50);
		mWrapper.submitScore("leaderboard_fastest", 30);
		assertEquals(Long.valueOf(100), GamesServer.player(PLAYER).bestScores.get("CgkIlb001"));
		assertEquals(Long.valueOf(30), GamesServer.player(PLAYER).bestScores.get("CgkIlb002"));

		mWrapper.showLeaderboard("leaderboard_fastest");
		Intent screen = nextScreen(RC_UNUSED);
		assertEquals(Games.ACTION_SHOW_LEADERBOARD, screen.getAction());
		// The screen carries the service id, not the resource name.
		assertEquals("CgkIlb002", screen.getStringExtra("leaderboard_id"));
		mWrapper.showLeaderboards();
		assertEquals(Games.ACTION_SHOW_LEADERBOARDS, nextScreen(RC_UNUSED).getAction());
	}

	@Test
	public void questCompletesWhenItsEventReachesTheTarget()
	{
		// One milestone needing 3 on its event; the reward bytes are UTF-8 text with non-ASCII
		// characters, to check that they are decoded.
		GamesServer.quests.add(new Quest("quest1", "Chasse à l'œuf", "CgkIev001", new Quest.Milestone("milestone1", 3, "50 gemmes ✓".getBytes(StandardCharsets.UTF_8))));
		startSignedIn();
		mWrapper.submitEvent("event_coins", 2);
		// 2 of 3 isn't enough yet, so the only event is still the sign-in.
		assertEquals(1, events().size());
		mWrapper.submitEvent("event_coins", 1);
		// The third point completes the quest; the arguments are quest id, milestone id, reward
		// text and quest name.
		assertEquals("7 onQuestCompleted[quest1, milestone1, 50 gemmes ✓, Chasse à l'œuf]", lastEvent());

		mWrapper.claimQuest("quest1", "milestone1");
		assertTrue(GamesServer.player(PLAYER).claimed.contains("quest1/milestone1"));
		mWrapper.showQuestsActivity();
		// The quests screen uses request code 7822.
		Intent screen = nextScreen(7822);
		assertEquals(Games.ACTION_SHOW_QUESTS, screen.getAction());
		assertArrayEquals(new int[] { 3, 4, 101, 102, 2, 1 }, screen.getIntArrayExtra("quest_selectors"));
	}
}
