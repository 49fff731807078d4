// Stand-in for Google Play services.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus
{
	public static final Api<PlusOptions> API = new Api<>();

	public static final class PlusOptions
	{
		public static Builder builder()
		{
			return new Builder();
		}

		public static final class Builder
		{
			/**
			 * This stub ignores the activity types, unlike Play services.
			 */
			public Builder addActivityTypes(String... activityTypes)
			{
				return this;
			}

			public PlusOptions build()
			{
				return new PlusOptions();
			}
		}
	}
}
