// Stand-in for Google Sign-In's result: the signed-in account, or none.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

/**
 * Pairs an account with the status that alone decides isSuccess; the account is null when sign-in
 * failed.
 */
public class GoogleSignInResult implements Result {
    final GoogleSignInAccount account;
    final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public boolean isSuccess() {
        return status.isSuccess();
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
