/*
 * Tests requests and sharing through PlayServicesWrapper: sending gifts and wishes opens the send
 * screen, requests sent through the fake server reach the game as events, picks made in the inbox
 * become handled events, and the share calls start ACTION_SEND screens with text, a link or an
 * image.
 */
package com.telvinix.playservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.games.GamesServer;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.request.GameRequest;
import com.google.android.gms.games.request.GameRequestBuffer;
import com.google.android.gms.games.request.Requests;
import com.google.android.gms.plus.PlusShare;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RequestsTest extends GameTestBase
{
	@Test
	public void giftsAndWishesOpenTheSendScreen()
	{
		startSignedIn();
		mWrapper.sendGift("A gift", "café");
		Intent screen = nextScreen(4722);
		assertEquals(GameRequest.TYPE_GIFT, screen.getIntExtra("type", 0));
		// The payload's bytes are its ISO-8859-1 encoding, one byte per character.
		assertArrayEquals("café".getBytes(StandardCharsets.ISO_8859_1), screen.getByteArrayExtra("data"));
		assertEquals(7, screen.getIntExtra("lifetime", 0));
		assertNotNull(screen.getParcelableExtra("icon"));
		assertEquals("A gift", screen.getStringExtra("description"));

		mWrapper.wishGift("A wish", "more");
		assertEquals(GameRequest.TYPE_WISH, nextScreen(4722).getIntExtra("type", 0));
	}

	@Test
	public void receivedRequestsReachTheGame()
	{
		startSignedIn();
		assertFalse(mWrapper.hasRequests());
		// Bytes 0xE9 and 0xFF lie outside ASCII; read one byte per character they become é and ÿ,
		// as the handled event below shows.
		byte[] giftData = { 'c', (byte) 0xE9, (byte) 0xFF };
		String gift = GamesServer.sendRequest(FRIEND, PLAYER, GameRequest.TYPE_GIFT, giftData).getRequestId();
		// A request that arrives while signed in fires onRequestReceived at once.
		assertEquals("7 onRequestReceived[]", lastEvent());
		String wish = GamesServer.sendRequest(FRIEND, PLAYER, GameRequest.TYPE_WISH, new byte[] { 'w' }).getRequestId();
		assertTrue(mWrapper.hasRequests());
		events().clear();
		mWrapper.hasRequestsAsync();
		// The async check reports pending requests as one more onRequestReceived event.
		assertEquals(Collections.singletonList("7 onRequestReceived[]"), events());

		mWrapper.showRequestsActivity();
		Intent inbox = nextScreen(7722);
		assertEquals(Requests.ACTION_SHOW_INBOX, inbox.getAction());
		// The inbox result lists the chosen request ids; each becomes one handled event in that
		// order, a gift with its sender and a wish without.
		answer(inbox, Activity.RESULT_OK, new Intent().putStringArrayListExtra(GamesServer.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList(gift, wish))));
		assertEquals(Arrays.asList("7 onRequestReceived[]", "7 onGiftRequestHandled[" + gift + ", céÿ, " + FRIEND + "]", "7 onWishRequestHandled[" + wish + ", w]"), events());

		mWrapper.acceptRequest(gift);
		mWrapper.acceptRequest(wish);
		// Accepting both removes them, so nothing is pending any more.
		assertFalse(mWrapper.hasRequests());
	}

	@Test
	public void requestArrivedWhileSignedOutIsHandedOverAtSignIn()
	{
		startSignedIn();
		mWrapper.signOut();
		// Sent while signed out, so no onRequestReceived event follows and the sign-out stays the
		// last event.
		String gift = GamesServer.sendRequest(FRIEND, PLAYER, GameRequest.TYPE_GIFT, new byte[] { 'g' }).getRequestId();
		assertEquals("7 onSignOutSucceeded[]", lastEvent());
		mWrapper.signIn();
		// The request comes with the new connection and is handled straight away.
		assertEquals("7 onGiftRequestHandled[" + gift + ", g, " + FRIEND + "]", lastEvent());
	}

	@Test
	public void hasRequestsOnlyWithAGiftOrAWish() throws Exception
	{
		startSignedIn();
		// The private overload is reached by reflection so it can be fed hand-made results.
		Method hasRequests = PlayServicesWrapper.class.getDeclaredMethod("hasRequests", Requests.LoadRequestsResult.class);
		hasRequests.setAccessible(true);
		GameRequestBuffer none = new GameRequestBuffer(Collections.<GameRequest>emptyList());
		GameRequestBuffer one = new GameRequestBuffer(Collections.singletonList(new GameRequest("r", new Player(FRIEND), GameRequest.TYPE_GIFT, new byte[0])));
		// A null result, and one whose buffers are null or empty, count as no requests; a
		// non-empty gift or wish buffer counts.
		assertFalse((Boolean) hasRequests.invoke(mWrapper, (Object) null));
		assertFalse((Boolean) hasRequests.invoke(mWrapper, (Requests.LoadRequestsResult) type -> null));
		assertFalse((Boolean) hasRequests.invoke(mWrapper, (Requests.LoadRequestsResult) type -> none));
		assertTrue((Boolean) hasRequests.invoke(mWrapper, (Requests.LoadRequestsResult) type -> type == GameRequest.TYPE_GIFT ? one : none));
		assertTrue((Boolean) hasRequests.invoke(mWrapper, (Requests.LoadRequestsResult) type -> type == GameRequest.TYPE_WISH ? one : null));
	}

	@Test
	public void sharingStartsTheShareScreens()
	{
		startSignedIn();
		String gameLink = "https://play.google.com/store/apps/details?id=com.telvinix.example";
		mWrapper.share("Hi");
		Intent screen = nextScreen(RC_UNUSED);
		assertEquals(Intent.ACTION_SEND, screen.getAction());
		assertEquals("Hi", screen.getStringExtra(Intent.EXTRA_TEXT));
		// The game's store link goes in as the content URL extra.
		assertEquals(Uri.parse(gameLink), screen.getParcelableExtra(PlusShare.EXTRA_CONTENT_URL));

		mWrapper.shareWithLinks("Play %s, more at %s");
		// Each %s is filled in order: first the game's store link, then a store search for the
		// developer.
		assertEquals("Play " + gameLink + ", more at https://play.google.com/store/search?q=Sample+Games+Studio&c=apps", nextScreen(RC_UNUSED).getStringExtra(Intent.EXTRA_TEXT));

		mWrapper.shareImage("Look", "content://com.telvinix.example.shots/1.png");
		screen = nextScreen(RC_UNUSED);
		// The image share leaves the MIME type unset.
		assertNull(screen.getType());
		assertEquals(Uri.parse("content://com.telvinix.example.shots/1.png"), screen.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Look", screen.getStringExtra(Intent.EXTRA_TEXT));
	}
}
