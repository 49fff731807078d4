// Stand-in for Google Play services.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange
{
	String mDescription;
	long mPlayedTime;

	public static class Builder
	{
		private SnapshotMetadataChange mChange = new SnapshotMetadataChange();

		public Builder fromMetadata(Snapshot.Metadata metadata)
		{
			mChange.mDescription = metadata.mDescription;
			mChange.mPlayedTime = metadata.mPlayedTime;
			return this;
		}

		public Builder setDescription(String description)
		{
			mChange.mDescription = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long playedTime)
		{
			mChange.mPlayedTime = playedTime;
			return this;
		}

		public SnapshotMetadataChange build()
		{
			return mChange;
		}
	}
}
