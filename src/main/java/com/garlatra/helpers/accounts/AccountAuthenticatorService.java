package com.garlatra.helpers.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system this app's AccountAuthenticator, which owns the account type User keeps the
 * password under, so that the app may add its accounts and read their passwords.
 */
public class AccountAuthenticatorService extends Service {

	private AccountAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
