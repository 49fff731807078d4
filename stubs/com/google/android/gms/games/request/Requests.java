// Stand-in for Google Play services.
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.GamesServer;

import java.util.ArrayList;
import java.util.List;

public class Requests
{
	public static final String ACTION_SHOW_INBOX = "com.google.android.gms.games.SHOW_REQUEST_INBOX";
	public static final String ACTION_SEND = "com.google.android.gms.games.SEND_REQUEST";

	public interface LoadRequestsResult
	{
		// The loaded requests of the type, or null when that type was not loaded.
		GameRequestBuffer getRequests(int type);
	}

	/**
	 * This stub ignores the direction and the sort order and always returns the player's inbox in
	 * the order the requests arrived, unlike Play services, which can load outbound requests and
	 * sort them as asked.
	 */
	public PendingResult<LoadRequestsResult> loadRequests(GoogleApiClient client, int requestDirection, final int types, int sortOrder)
	{
		final List<GameRequest> inbox = new ArrayList<>(GamesServer.player(client.getPlayerId()).inbox);
		return new PendingResult<>(type ->
		{
			if ((types & type) == 0)
				return null;
			List<GameRequest> requests = new ArrayList<>();
			for (GameRequest request : inbox)
			{
				if (request.getType() == type)
					requests.add(request);
			}
			return new GameRequestBuffer(requests);
		});
	}

	public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener)
	{
		client.requestListener = listener;
	}

	public void acceptRequests(GoogleApiClient client, List<String> requestIds)
	{
		GamesServer.PlayerData data = GamesServer.player(client.getPlayerId());
		data.inbox.removeIf(request -> requestIds.contains(request.getRequestId()));
		data.undelivered.removeAll(requestIds);
	}

	// The inbox screen answers with the ids of the requests that the player chose.
	public Intent getInboxIntent(GoogleApiClient client)
	{
		return new Intent(ACTION_SHOW_INBOX);
	}

	public ArrayList<GameRequest> getGameRequestsFromInboxResponse(Intent response)
	{
		return getGameRequestsFromBundle(response.getExtras());
	}

	public ArrayList<GameRequest> getGameRequestsFromBundle(Bundle bundle)
	{
		ArrayList<GameRequest> requests = new ArrayList<>();
		ArrayList<String> ids = bundle == null ? null : bundle.getStringArrayList(GamesServer.EXTRA_REQUEST_IDS);
		if (ids != null)
		{
			for (String id : ids)
				requests.add(GamesServer.request(id));
		}
		return requests;
	}

	public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int requestLifetimeDays, Bitmap icon, String description)
	{
		return new Intent(ACTION_SEND).putExtra("type", type).putExtra("data", data).putExtra("lifetime", requestLifetimeDays).putExtra("icon", icon).putExtra("description", description);
	}
}
