// Stand-in for Google Play services: the Games servers, keeping each player's data in memory.
package com.google.android.gms.games;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.snapshot.Snapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GamesServer
{
	public static final String EXTRA_REQUEST_IDS = "request_ids";

	public static final class PlayerData
	{
		public final Map<String, Integer> steps = new HashMap<>();
		public final Set<String> unlocked = new HashSet<>();
		public final Map<String, Long> bestScores = new HashMap<>();
		public final Map<String, Integer> eventCounts = new HashMap<>();
		// "questId/milestoneId" of the milestones completed and of those claimed.
		public final Set<String> completed = new HashSet<>();
		public final Set<String> claimed = new HashSet<>();
		public final Map<String, Snapshot> snapshots = new HashMap<>();
		// Snapshots committed over a newer version, by conflict id, oldest first.
		public final Map<String, Snapshot> conflicts = new LinkedHashMap<>();
		public final List<GameRequest> inbox = new ArrayList<>();
		// Ids of the requests that arrived while no request listener was registered.
		public final ArrayList<String> undelivered = new ArrayList<>();
		public GoogleApiClient client;
	}

	// Quests defined on the service.
	public static final List<Quest> quests = new ArrayList<>();
	private static final Map<String, PlayerData> sPlayers = new HashMap<>();
	private static final Map<String, GameRequest> sRequests = new HashMap<>();
	private static long sClock;

	public static synchronized PlayerData player(String playerId)
	{
		return sPlayers.computeIfAbsent(playerId, id -> new PlayerData());
	}

	public static synchronized void reset()
	{
		quests.clear();
		sPlayers.clear();
		sRequests.clear();
	}

	public static synchronized long now()
	{
		return sClock = Math.max(System.currentTimeMillis(), sClock + 1);
	}

	/**
	 * Another player sends a gift or a wish: it reaches the recipient's inbox and their request
	 * listener, or their next connection when none is registered.
	 */
	public static synchronized GameRequest sendRequest(String senderId, String recipientId, int type, byte[] data)
	{
		GameRequest request = new GameRequest(UUID.randomUUID().toString(), new Player(senderId), type, data);
		sRequests.put(request.getRequestId(), request);
		PlayerData recipient = player(recipientId);
		recipient.inbox.add(request);
		if (recipient.client != null && recipient.client.requestListener != null)
			recipient.client.requestListener.onRequestReceived(request);
		else
			recipient.undelivered.add(request.getRequestId());
		return request;
	}

	public static synchronized GameRequest request(String requestId)
	{
		return sRequests.get(requestId);
	}

	// Opens the player's connection: the hint holds the ids of the requests not yet delivered.
	public static Bundle connect(GoogleApiClient client)
	{
		PlayerData data = player(client.getPlayerId());
		data.client = client;
		Bundle hint = new Bundle();
		hint.putStringArrayList(EXTRA_REQUEST_IDS, new ArrayList<>(data.undelivered));
		data.undelivered.clear();
		return hint;
	}

	public static void disconnect(GoogleApiClient client)
	{
		PlayerData data = player(client.getPlayerId());
		if (data.client == client)
			data.client = null;
	}
}
