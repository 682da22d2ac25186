// Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in account as the sign-in screen
// answered it; only its server auth code is carried.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String serverAuthCode;

    GoogleSignInAccount(String serverAuthCode) {
        this.serverAuthCode = serverAuthCode;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
