// Stand-in for Google Play services.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare
{
	public static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

	public static class Builder
	{
		private Intent mIntent = new Intent(Intent.ACTION_SEND);

		public Builder(Activity activity)
		{
		}

		public Builder setType(String type)
		{
			mIntent.setType(type);
			return this;
		}

		public Builder setContentUrl(Uri uri)
		{
			mIntent.putExtra(EXTRA_CONTENT_URL, uri);
			return this;
		}

		public Builder setText(CharSequence text)
		{
			mIntent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Builder addStream(Uri uri)
		{
			// A second stream replaces the first; the library sends several with
			// ACTION_SEND_MULTIPLE.
			mIntent.putExtra(Intent.EXTRA_STREAM, uri);
			return this;
		}

		public Intent getIntent()
		{
			return mIntent;
		}
	}
}
