// Stand-in for Play services' GoogleSignIn: no accounts service. Nobody is signed in at first; the
// sign-in screen's answer names the account in EXTRA_ACCOUNT_NAME, and that account stays signed in
// for this run until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    /** The extra of the sign-in screen's result data that carries the chosen account's name. */
    public static final String EXTRA_ACCOUNT_NAME = "com.google.android.gms.auth.ACCOUNT_NAME";

    /** Status codes of a sign-in that did not happen. */
    static final int SIGN_IN_REQUIRED = 4;
    static final int SIGN_IN_CANCELLED = 12501;

    static GoogleSignInAccount account;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = (data == null) ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED));
        }
        account = new GoogleSignInAccount(name);
        return Task.forResult(account);
    }
}
