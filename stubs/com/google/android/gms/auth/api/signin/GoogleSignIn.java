// Stand-in for Google Sign-In's GoogleSignIn entry point.
// The sign-in screen is opened with GoogleSignInClient.getSignInIntent() (action ACTION_SIGN_IN,
// extra EXTRA_SERVER_CLIENT_ID). The screen answers as an activity result: a signed-in answer is
// RESULT_OK with the account's server auth code in the extra EXTRA_SERVER_AUTH_CODE.
// getSignedInAccountFromIntent reads that extra; a null intent or one without a code (cancelled,
// empty) gives a failed Task holding the real ApiException with status CANCELED.
// getLastSignedInAccount returns the account last signed in here, until signOut.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.auth.stub.SERVER_CLIENT_ID";
    public static final String EXTRA_REQUEST_EMAIL = "com.google.android.gms.auth.stub.REQUEST_EMAIL";
    public static final String EXTRA_SERVER_AUTH_CODE = "com.google.android.gms.auth.stub.SERVER_AUTH_CODE";

    private static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String code = data == null ? null : data.getStringExtra(EXTRA_SERVER_AUTH_CODE);
        if (code == null || code.isEmpty()) {
            // Every missing code fails with CommonStatusCodes.CANCELED here; the library reports a
            // user cancelling as GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "Sign-in cancelled")));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(code);
        setLastSignedInAccount(account);
        return Tasks.forResult(account);
    }

    /**
     * The context is ignored; the account lives only in this static field, not in storage as in
     * the library.
     */
    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }

    static synchronized void setLastSignedInAccount(GoogleSignInAccount account) {
        lastSignedInAccount = account;
    }
}
