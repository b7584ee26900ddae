// Stand-in for Google's sign-in screen: answers at once with the one local user.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent account = new Intent();
        account.putExtra("id", "local-user");
        account.putExtra("idToken", "local-user-token");
        account.putExtra("email", "user@localhost");
        account.putExtra("name", "Local User");
        setResult(RESULT_OK, account);
        finish();
    }
}
