// Stand-in for Google Play services.
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener
{
	void onRequestReceived(GameRequest request);

	void onRequestRemoved(String requestId);
}
