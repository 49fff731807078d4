// Stand-in for Google Play services.
package com.google.android.gms.common.api;

public class PendingResult<R>
{
	private R mResult;

	public PendingResult(R result)
	{
		mResult = result;
	}

	public R await()
	{
		return mResult;
	}

	public void setResultCallback(ResultCallback<R> callback)
	{
		// Calls back at once, unlike the library, which posts the callback.
		callback.onResult(mResult);
	}
}
