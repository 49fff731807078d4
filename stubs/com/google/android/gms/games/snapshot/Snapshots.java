// Stand-in for Google Play services: a commit over a newer version is kept as a conflict, which the
// next open reports until it is resolved.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.GamesServer;

import java.util.Map;
import java.util.UUID;

public class Snapshots
{
	public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
	// The client was built without the saved games API.
	public static final int STATUS_API_NOT_CONNECTED = 17;

	public static class OpenSnapshotResult
	{
		private Status mStatus;
		private Snapshot mSnapshot;
		private Snapshot mConflictingSnapshot;
		private String mConflictId;

		public OpenSnapshotResult(Status status, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId)
		{
			mStatus = status;
			mSnapshot = snapshot;
			mConflictingSnapshot = conflictingSnapshot;
			mConflictId = conflictId;
		}

		public Status getStatus()
		{
			return mStatus;
		}

		public Snapshot getSnapshot()
		{
			return mSnapshot;
		}

		public Snapshot getConflictingSnapshot()
		{
			return mConflictingSnapshot;
		}

		public String getConflictId()
		{
			return mConflictId;
		}
	}

	public interface CommitSnapshotResult
	{
		Status getStatus();
	}

	public synchronized PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfMissing)
	{
		if (!client.hasApi(Drive.API))
			return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_API_NOT_CONNECTED), null, null, null));

		GamesServer.PlayerData data = GamesServer.player(client.getPlayerId());
		Snapshot current = data.snapshots.get(name);
		if (current == null && createIfMissing)
			data.snapshots.put(name, current = new Snapshot(name, 0, new byte[0], new Snapshot.Metadata("", 0, GamesServer.now())));
		if (current == null)
			return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_SNAPSHOT_NOT_FOUND), null, null, null));
		for (Map.Entry<String, Snapshot> conflict : data.conflicts.entrySet())
		{
			if (conflict.getValue().mName.equals(name))
				return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_SNAPSHOT_CONFLICT), copy(current, current.mVersion), conflict.getValue(), conflict.getKey()));
		}
		return new PendingResult<>(new OpenSnapshotResult(new Status(0), copy(current, current.mVersion), null, null));
	}

	public synchronized PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change)
	{
		GamesServer.PlayerData data = GamesServer.player(client.getPlayerId());
		Snapshot current = data.snapshots.get(snapshot.mName);
		Snapshot committed = new Snapshot(snapshot.mName, current.mVersion + 1, snapshot.getSnapshotContents().readFully(), new Snapshot.Metadata(change.mDescription, change.mPlayedTime, GamesServer.now()));
		boolean conflict = snapshot.mVersion != current.mVersion;
		if (conflict)
			data.conflicts.put(UUID.randomUUID().toString(), committed);
		else
			data.snapshots.put(snapshot.mName, committed);
		// Only a status comes back; the library's commit result also carries the committed
		// snapshot's metadata.
		return new PendingResult<>(() -> new Status(conflict ? STATUS_SNAPSHOT_CONFLICT : 0));
	}

	// Each open hands out a copy, so nothing is held open here.
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot)
	{
	}

	// Ends the conflict with the chosen snapshot as the newest version, then opens the snapshot again.
	public synchronized PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot)
	{
		GamesServer.PlayerData data = GamesServer.player(client.getPlayerId());
		data.conflicts.remove(conflictId);
		data.snapshots.put(snapshot.mName, copy(snapshot, data.snapshots.get(snapshot.mName).mVersion + 1));
		return open(client, snapshot.mName, false);
	}

	private static Snapshot copy(Snapshot snapshot, int version)
	{
		return new Snapshot(snapshot.mName, version, snapshot.getSnapshotContents().readFully(), snapshot.getMetadata());
	}
}
