// Stand-in for Google Play services.
package com.google.android.gms.games.snapshot;

public class Snapshot
{
	public static class Contents
	{
		private byte[] mData;

		Contents(byte[] data)
		{
			mData = data;
		}

		/**
		 * Unlike the library's readFully, this throws no IOException.
		 */
		public byte[] readFully()
		{
			return mData.clone();
		}

		/**
		 * The library's writeBytes returns whether the write succeeded.
		 */
		public void writeBytes(byte[] data)
		{
			mData = data.clone();
		}
	}

	public static class Metadata
	{
		String mDescription;
		long mPlayedTime;
		private long mLastModified;

		Metadata(String description, long playedTime, long lastModified)
		{
			mDescription = description;
			mPlayedTime = playedTime;
			mLastModified = lastModified;
		}

		public long getLastModifiedTimestamp()
		{
			return mLastModified;
		}
	}

	final String mName;
	final int mVersion;
	private Contents mContents;
	private Metadata mMetadata;

	Snapshot(String name, int version, byte[] data, Metadata metadata)
	{
		mName = name;
		mVersion = version;
		mContents = new Contents(data);
		mMetadata = metadata;
	}

	public Contents getSnapshotContents()
	{
		return mContents;
	}

	public Metadata getMetadata()
	{
		return mMetadata;
	}
}
