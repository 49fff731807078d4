/*
 * Receives what the tools hand back to the game: tasks to run on the main thread, and named events
 * tagged with the tools' id.
 */
package com.telvinix;

public interface GameCallback
{
	// Runs the task on the app's main thread.
	void postToMainThread(Runnable task);

	// Receives the event name of the tools with the given id, with the event's arguments.
	void onEvent(int toolsId, String name, Object... args);
}
