// Stand-in for Google Play services.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult
{
	private Intent mResolution;

	public ConnectionResult(Intent resolution)
	{
		mResolution = resolution;
	}

	public boolean hasResolution()
	{
		return mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode)
	{
		// Unlike the library, this starts a plain Intent, not a PendingIntent.
		activity.startActivityForResult(mResolution, requestCode);
	}
}
