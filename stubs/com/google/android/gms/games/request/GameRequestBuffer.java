// Stand-in for Google Play services.
package com.google.android.gms.games.request;

import java.util.List;

public class GameRequestBuffer
{
	private List<GameRequest> mRequests;

	public GameRequestBuffer(List<GameRequest> requests)
	{
		mRequests = requests;
	}

	public int getCount()
	{
		return mRequests.size();
	}
}
