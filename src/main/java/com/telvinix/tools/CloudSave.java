/*
 * Contract for copying the game's save files to and from a cloud snapshot, keyed by name.
 */
package com.telvinix.tools;

import java.util.Map;

public interface CloudSave
{
	void cloudLoad();

	void cloudSave();

	// Maps each save key to a file name under the game's files dir.
	void initCloudSaves(Map<String, String> map);
}
