// Stand-in for Google Play services.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.Map;

public final class Games
{
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
	public static final String ACTION_SHOW_QUESTS = "com.google.android.gms.games.SHOW_QUESTS";
	public static final Api<GamesOptions> API = new Api<>();
	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Events Events = new Events();
	public static final Quests Quests = new Quests();
	public static final Requests Requests = new Requests();
	public static final Snapshots Snapshots = new Snapshots();

	public static final class GamesOptions
	{
		public static Builder builder()
		{
			return new Builder();
		}

		public static final class Builder
		{
			/**
			 * This stub ignores the flag, unlike Play services, where it decides whether a
			 * connecting popup is shown.
			 */
			public Builder setShowConnectingPopup(boolean show)
			{
				return this;
			}

			public GamesOptions build()
			{
				return new GamesOptions();
			}
		}
	}

	public static class Players
	{
		public String getCurrentPlayerId(GoogleApiClient client)
		{
			return client.getPlayerId();
		}

		public Player getCurrentPlayer(GoogleApiClient client)
		{
			return new Player(client.getPlayerId());
		}
	}

	public static class Achievements
	{
		public void unlock(GoogleApiClient client, String id)
		{
			GamesServer.player(client.getPlayerId()).unlocked.add(id);
		}

		/**
		 * In this stub, steps only add up and never unlock the achievement, unlike Play services,
		 * which unlocks it once the achievement's total steps are reached.
		 */
		public void increment(GoogleApiClient client, String id, int numSteps)
		{
			Map<String, Integer> steps = GamesServer.player(client.getPlayerId()).steps;
			steps.put(id, steps.getOrDefault(id, 0) + numSteps);
		}

		// Raises the steps to numSteps; more steps are kept.
		public void setSteps(GoogleApiClient client, String id, int numSteps)
		{
			Map<String, Integer> steps = GamesServer.player(client.getPlayerId()).steps;
			steps.put(id, Math.max(steps.getOrDefault(id, 0), numSteps));
		}

		public Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent(ACTION_SHOW_ACHIEVEMENTS);
		}
	}

	// Each leaderboard keeps the player's best score.
	public static class Leaderboards
	{
		/**
		 * This stub keeps only one all-time best per leaderboard, unlike Play services, which also
		 * keeps daily and weekly bests.
		 */
		public void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			Map<String, Long> best = GamesServer.player(client.getPlayerId()).bestScores;
			best.put(leaderboardId, Math.max(best.getOrDefault(leaderboardId, Long.MIN_VALUE), score));
		}

		public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
		{
			return getAllLeaderboardsIntent(client).setAction(ACTION_SHOW_LEADERBOARD).putExtra("leaderboard_id", leaderboardId);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			return new Intent(ACTION_SHOW_LEADERBOARDS);
		}
	}

	// A quest on an event completes when the event's count reaches its milestone's target.
	public static class Events
	{
		public void increment(GoogleApiClient client, String eventId, int numSteps)
		{
			GamesServer.PlayerData data = GamesServer.player(client.getPlayerId());
			int count = data.eventCounts.getOrDefault(eventId, 0) + numSteps;
			data.eventCounts.put(eventId, count);
			for (Quest quest : GamesServer.quests)
			{
				Quest.Milestone milestone = quest.getCurrentMilestone();
				if (quest.getEventId().equals(eventId) && count >= milestone.getTarget() && data.completed.add(quest.getQuestId() + "/" + milestone.getMilestoneId()) && client.questListener != null)
					client.questListener.onQuestCompleted(quest);
			}
		}
	}

	public static class Quests
	{
		public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener)
		{
			client.questListener = listener;
		}

		public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors)
		{
			return new Intent(ACTION_SHOW_QUESTS).putExtra("quest_selectors", questSelectors);
		}

		// Claims a completed milestone.
		public void claim(GoogleApiClient client, String questId, String milestoneId)
		{
			GamesServer.PlayerData data = GamesServer.player(client.getPlayerId());
			if (data.completed.contains(questId + "/" + milestoneId))
				data.claimed.add(questId + "/" + milestoneId);
		}
	}
}
