/*
 * Answers the system account manager for this app's accounts: adding one returns an intent for
 * LoginActivity, and the other operations throw UnsupportedOperationException.
 */
package com.garlatra.helpers.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garlatra.activities.user.LoginActivity;

/**
 * Adding an account from the system's settings opens LoginActivity. The app asks for nothing else,
 * so the other operations are answered as unsupported.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

	/**
	 * The context the LoginActivity intent is built against.
	 */
	private final Context mContext;

	public AccountAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
							 String[] requiredFeatures, Bundle options) {
		// The bundle carries only KEY_INTENT, so the account manager starts LoginActivity instead
		// of receiving an account; the response, requested types, features and options are not
		// used.
		Bundle result = new Bundle();
		result.putParcelable(AccountManager.KEY_INTENT, new Intent(mContext, LoginActivity.class));
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Callers get this exception thrown back rather than an error bundle.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
							   Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
									Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		throw new UnsupportedOperationException();
	}
}
