/*
 * Lets the game give the tools its activity and the callback that receives their events.
 */
package com.telvinix;

import android.app.Activity;

// Implemented by the game: hands the tools its activity and the callback that receives their events.
public interface GameActivity
{
	Activity getActivity();

	GameCallback getCallback();
}
