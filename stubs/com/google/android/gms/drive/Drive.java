// Stand-in for Google Play services.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

public final class Drive
{
	public static final Api<Void> API = new Api<>();
}
