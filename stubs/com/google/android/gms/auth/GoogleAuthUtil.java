// Stand-in for Google Play services: tokens come from the device's accounts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountsException;
import android.accounts.AuthenticatorException;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.IOException;

public final class GoogleAuthUtil
{
	public static String getToken(Context context, String accountName, String scope) throws IOException, AccountsException
	{
		String token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, GoogleApiClient.ACCOUNT_TYPE), scope, true);
		// A null token raises AuthenticatorException in this stub, unlike Play services, which
		// throws GoogleAuthException.
		if (token == null)
			throw new AuthenticatorException("No token for " + accountName);
		return token;
	}
}
