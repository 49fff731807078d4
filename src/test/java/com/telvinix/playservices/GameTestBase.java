/*
 * Shared Robolectric setup for the game tests: each test starts with a reset fake GamesServer,
 * adds a Google account, launches ExampleGameActivity through its whole start-up, then checks the
 * recorded events and the screens the game started. waitFor drives the main looper so results
 * posted from background work can arrive.
 */
package com.telvinix.playservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.GamesServer;
import com.telvinix.example.ExampleGameActivity;

import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase
{
	/**
	 * The name holds a non-ASCII character; GamesTest expects the part before the @ as the display
	 * name.
	 */
	static final String PLAYER = "Zoë@example.com";
	static final String FRIEND = "friend@example.com";
	/**
	 * Request code expected on screens the game starts without caring about their result.
	 */
	static final int RC_UNUSED = 5001;
	ExampleGameActivity mGame;
	PlayServicesWrapper mWrapper;

	@Before
	public void resetServer()
	{
		// The fake server's state carries over between tests, so it is cleared before each one.
		GamesServer.reset();
	}

	static Account addAccount(String name)
	{
		Account account = new Account(name, "com.google");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
		return account;
	}

	void startGame(String config)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class);
		if (config != null)
			intent.putExtra("config", config);
		// setup() runs create, start and resume, so sign-in has already been tried by the time the
		// wrapper is looked up.
		mGame = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup().get();
		mWrapper = mGame.getPlayServices();
	}

	void startSignedIn()
	{
		addAccount(PLAYER);
		startGame(null);
	}

	List<String> events()
	{
		return mGame.mEvents;
	}

	String lastEvent()
	{
		return events().get(events().size() - 1);
	}

	// The next screen that the game started, which must be for this request code.
	Intent nextScreen(int requestCode)
	{
		// Polls, since some screens are started only after background work completes.
		waitFor(() -> shadowOf(mGame).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(mGame).getNextStartedActivityForResult();
		// Screens are taken one at a time in start order, so a screen left over from an earlier
		// step breaks this check.
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	void answer(Intent screen, int resultCode, Intent data)
	{
		// Delivers the result to the activity's onActivityResult as if the screen had returned it.
		shadowOf(mGame).receiveResult(screen, resultCode, data);
	}

	// Runs the main looper until the condition holds, while background tasks go on.
	static void waitFor(BooleanSupplier condition)
	{
		// At most 500 rounds of 10 ms, about five seconds, before the final assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); ++i)
		{
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(10000000);
		}
		assertTrue(condition.getAsBoolean());
	}
}
