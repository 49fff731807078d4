// Stand-in for Google Play services: the display name is the account name up to its '@'.
package com.google.android.gms.games;

public class Player
{
	private String mPlayerId;

	public Player(String playerId)
	{
		mPlayerId = playerId;
	}

	public String getPlayerId()
	{
		return mPlayerId;
	}

	public String getDisplayName()
	{
		int at = mPlayerId.indexOf('@');
		return at < 0 ? mPlayerId : mPlayerId.substring(0, at);
	}
}
