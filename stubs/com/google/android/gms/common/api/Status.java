// Stand-in for Google Play services.
package com.google.android.gms.common.api;

public class Status
{
	private int mStatusCode;

	public Status(int statusCode)
	{
		mStatusCode = statusCode;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	/**
	 * This stub counts only code 0 as success, unlike Play services, where any code at or below 0
	 * is a success.
	 */
	public boolean isSuccess()
	{
		return mStatusCode == 0;
	}
}
