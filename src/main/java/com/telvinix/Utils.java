/*
 * Looks up the game's resources by type and name instead of by generated id, for code that only
 * knows the names at run time.
 */
package com.telvinix;

import android.content.Context;

public class Utils
{
	// Returns the value of the game's string resource with the given name.
	public static String getStringResource(Context context, String name)
	{
		return context.getString(getResourceId(context, "string", name));
	}

	/**
	 * Returns 0 when the package has no resource of that type and name, and getString or
	 * openRawResource then throws.
	 */
	public static int getResourceId(Context context, String type, String name)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
