/*
 * Tests the cloud-save flow against the fake GamesServer: saving gathers the mapped files into one
 * JSON snapshot named test_save, loading writes it back, and conflicting commits go through
 * processSnapshotOpenResult. Each test signs in through the example game first. The save helper
 * waits on the wait dialog that cloudSave shows, so it returns only once the background save is
 * done.
 */
package com.telvinix.playservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CloudSaveTest extends GameTestBase
{
	private File mSave;
	private File mPrefs;

	/**
	 * One file holds a non-ASCII character to check that UTF-8 survives the round trip; the keys
	 * progress and settings map to the two files.
	 */
	private void startWithSaves() throws Exception
	{
		startSignedIn();
		mSave = new File(mGame.getFilesDir(), "save.dat");
		mPrefs = new File(mGame.getFilesDir(), "prefs.txt");
		FileUtils.writeStringToFile(mSave, "level=3", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(mPrefs, "sound=ön", StandardCharsets.UTF_8);
		mWrapper.initCloudSaves(Map.of("progress", "save.dat", "settings", "prefs.txt"));
	}

	/**
	 * cloudSave must show the wait dialog at once, which the assertion checks; the dialog being
	 * hidden again is how the test knows the background save finished.
	 */
	private void save()
	{
		mWrapper.cloudSave();
		final Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		waitFor(() -> !wait.isShowing());
	}

	/**
	 * Reads the whole snapshot body as UTF-8 text.
	 */
	private static String contents(Snapshot snapshot)
	{
		return new String(snapshot.getSnapshotContents().readFully(), StandardCharsets.UTF_8);
	}

	@Test
	public void cloudSaveCommitsTheMappedFilesAsJson() throws Exception
	{
		startWithSaves();
		save();
		// The snapshot body is one JSON object with a string field per save key holding that
		// file's text, so two keys give size 2.
		JsonObject saved = new Gson().fromJson(contents(GamesServer.player(PLAYER).snapshots.get("test_save")), JsonObject.class);
		assertEquals(2, saved.size());
		assertEquals("level=3", saved.get("progress").getAsString());
		assertEquals("sound=ön", saved.get("settings").getAsString());
	}

	@Test
	public void cloudLoadWritesTheSnapshotBack() throws Exception
	{
		startWithSaves();
		mWrapper.cloudLoad();
		// Nothing was saved yet, so loading fails.
		assertEquals("7 onCloudLoadFailed[]", lastEvent());
		// A snapshot with no body yet.
		Games.Snapshots.open(GamesServer.player(PLAYER).client, "test_save", true);
		// Clearing first proves that the empty snapshot gives exactly one failure event and no
		// success.
		events().clear();
		mWrapper.cloudLoad();
		assertEquals("[7 onCloudLoadFailed[]]", events().toString());

		save();
		FileUtils.writeStringToFile(mSave, "level=9", StandardCharsets.UTF_8);
		// With true, the saved text lands in a .tmp file beside each mapped file, while the file
		// itself keeps its local text.
		mWrapper.cloudLoad(true);
		assertEquals("level=3", FileUtils.readFileToString(new File(mSave.getPath() + ".tmp"), StandardCharsets.UTF_8));
		assertEquals("level=9", FileUtils.readFileToString(mSave, StandardCharsets.UTF_8));
		// A save added since the snapshot leaves its file alone.
		mWrapper.initCloudSaves(Map.of("progress", "save.dat", "settings", "prefs.txt", "music", "music.txt"));
		mWrapper.cloudLoad();
		assertEquals("7 onCloudLoadSuccessful[]", lastEvent());
		// The earlier save held level=3, so the local level=9 is overwritten.
		assertEquals("level=3", FileUtils.readFileToString(mSave, StandardCharsets.UTF_8));
		assertEquals("sound=ön", FileUtils.readFileToString(mPrefs, StandardCharsets.UTF_8));
		// Loading also ends with the wait dialog hidden.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cloudSaveWithoutSavedGamesEndsTheWait()
	{
		addAccount(PLAYER);
		startGame("telvinix_plain");
		// Passes only if cloudSave shows the dialog and hides it again even with this config.
		save();
	}

	// Commits of snapshots opened at the same version: all but the first become conflicts.
	private static void commitConcurrently(GoogleApiClient client, String... data)
	{
		// Opening every copy before any commit makes all of them start from the same version, so
		// the first commit wins and each later one conflicts.
		Snapshot[] opened = new Snapshot[data.length];
		for (int i = 0; i < data.length; ++i)
			opened[i] = Games.Snapshots.open(client, "test_save", true).await().getSnapshot();
		for (int i = 0; i < data.length; ++i)
		{
			opened[i].getSnapshotContents().writeBytes(data[i].getBytes(StandardCharsets.UTF_8));
			Games.Snapshots.commitAndClose(client, opened[i], new SnapshotMetadataChange.Builder().build());
		}
	}

	@Test
	public void openResultGivesTheSnapshotToWrite()
	{
		startSignedIn();
		GoogleApiClient client = GamesServer.player(PLAYER).client;
		Snapshot opened = Games.Snapshots.open(client, "test_save", true).await().getSnapshot();
		// Status codes 0 and 4002, with no conflicting snapshot, both give the opened snapshot
		// back unchanged.
		assertSame(opened, mWrapper.processSnapshotOpenResult(new Snapshots.OpenSnapshotResult(new Status(0), opened, null, null), 0));
		assertSame(opened, mWrapper.processSnapshotOpenResult(new Snapshots.OpenSnapshotResult(new Status(4002), opened, null, null), 0));
		// Opening a missing name without create fails, and the result is null.
		assertNull(mWrapper.processSnapshotOpenResult(Games.Snapshots.open(client, "missing", false).await(), 0));

		// The conflicting commit is the newer one.
		commitConcurrently(client, "older", "newer");
		// With two concurrent commits, resolving keeps the text of the newer one.
		assertEquals("newer", contents(mWrapper.processSnapshotOpenResult(Games.Snapshots.open(client, "test_save", true).await(), 0)));

		commitConcurrently(client, "a", "b", "c", "d", "e");
		// With five concurrent commits resolving doesn't finish: the result is null and the server
		// still holds one conflict.
		assertNull(mWrapper.processSnapshotOpenResult(Games.Snapshots.open(client, "test_save", true).await(), 0));
		assertEquals(1, GamesServer.player(PLAYER).conflicts.size());
	}
}
