// Stand-in for Google Play services.
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;

public class GameRequest
{
	public static final int TYPE_GIFT = 1;
	public static final int TYPE_WISH = 2;
	private String mRequestId;
	private Player mSender;
	private int mType;
	private byte[] mData;

	public GameRequest(String requestId, Player sender, int type, byte[] data)
	{
		mRequestId = requestId;
		mSender = sender;
		mType = type;
		mData = data;
	}

	public String getRequestId()
	{
		return mRequestId;
	}

	public Player getSender()
	{
		return mSender;
	}

	public int getType()
	{
		return mType;
	}

	public byte[] getData()
	{
		return mData;
	}
}
