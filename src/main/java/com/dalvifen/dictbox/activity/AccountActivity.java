/*
 * Shows the signed-in Google account and lets the user log in or out, handing both actions to the
 * FirebaseManager singleton. The activity registers itself as the manager's auth callback only
 * just before starting a sign-in or sign-out. When one completes, onSignedIn or onSignedOut shows
 * the reported id, sets the manager's syncing flag, clears the callback and recomputes which
 * controls are visible. The sign-in result arrives through onActivityResult, which passes it back
 * to the manager. After a successful sign-in the user is offered a jump to BackupSyncActivity.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.FirebaseManager;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictboxxth.R;

public class AccountActivity extends BaseActivity implements  FirebaseManager.AuthCallback{


    Button loginButton;
    Button logoutButton;
    RelativeLayout topContainer;

    /**
     * Sets the email text to whatever id the manager reports, then drops the callback so later
     * auth events no longer reach this screen. updateLoginViews reads the manager's current user
     * id, so the manager is expected to have cleared it before calling this.
     */
    @Override
    public void onSignedOut(String userId) {
        TextView email = (TextView) findViewById(R.id.user_email);
        email.setText(userId);
        FirebaseManager.getInstance().syncing = true;
        FirebaseManager.getInstance().setAuthCallback(null);
        updateLoginViews();
    }

    /**
     * Same steps as onSignedOut, followed by the auto-backup prompt. The prompt is shown only
     * after a sign-in, never after a sign-out.
     */
    @Override
    public void onSignedIn(String userId) {
        TextView email = (TextView) findViewById(R.id.user_email);
        email.setText(userId);
        FirebaseManager.getInstance().syncing = true;
        FirebaseManager.getInstance().setAuthCallback(null);
        updateLoginViews();
        showAutoBackupPrompt();
    }

    /**
     * Yes hides the logout button and opens BackupSyncActivity, where auto backup can be switched
     * on. No only dismisses the dialog and leaves the preference unchanged.
     */
    private void showAutoBackupPrompt() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        logoutButton.setVisibility(View.GONE);
                        Intent intent = new Intent(AccountActivity.this, BackupSyncActivity.class);
                        startActivity(intent);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this);
        builder
                .setMessage("Auto backup keeps your words on the cloud and sync it to all devices. Enable it now ?")
                .setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getText(R.string.no), dialogClickListener).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // Any exception from the superclass's result handling is swallowed so that the sign-in
        // result below is still forwarded.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){

        }
        // A null intent is not passed to the manager, so a result with no data leaves the screen
        // as it was.
        if (data != null) {
            FirebaseManager.getInstance().handleSignInResult(this, requestCode, data);
        }
    }

    /**
     * Null and empty ids both count as signed out. The callback is set before the flow starts so
     * the manager can report the outcome to this activity.
     */
    void startLogin(){
        if(FirebaseManager.getInstance().getUserId() == null || FirebaseManager.getInstance().getUserId().length() == 0) {
            FirebaseManager.getInstance().setAuthCallback(this);
            FirebaseManager.getInstance().startGoogleSignIn(this);
        }
    }

    /**
     * Only the offline case gives feedback. Any other failure leaves the screen silently
     * unchanged.
     */
    @Override
    public void onSignInFailed(String message) {
        if(!ApiUtils.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Auto backup is switched off before signing out, so after a later login it stays off until
     * the user enables it again.
     */
    void logout(){
        DictBoxApp.putPreference(PrefKeys.AUTO_BACKUP, false);
        FirebaseManager.getInstance().setAuthCallback(this);
        FirebaseManager.getInstance().signOut(this);
    }

    /**
     * Signed out (null or empty id) shows the login container and hides logout. Signed in does the
     * reverse.
     */
    void updateLoginViews(){
        if(FirebaseManager.getInstance().getUserId() == null || FirebaseManager.getInstance().getUserId().length() == 0){
            topContainer.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        }else{
            topContainer.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);




        TextView email = (TextView) findViewById(R.id.user_email);
        // If no user id exists, the email text keeps its layout default.
        if(FirebaseManager.getInstance().getUserId() != null){
            email.setText(FirebaseManager.getInstance().getUserId());
        }
        // The Google client is initialised on every create, before either button can start a
        // sign-in.
        FirebaseManager.getInstance().initGoogleClient(this);

        loginButton = (Button) findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        logoutButton =(Button) findViewById(R.id.btnLogout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });



        topContainer = (RelativeLayout) findViewById(R.id.topViewContainer);

        updateLoginViews();
    }
    @Override
    protected void onDestroy() {
        // Clears the callback so the singleton does not keep calling a destroyed activity.
        FirebaseManager.getInstance().setAuthCallback(null);
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DictEntry entry)  {

    }


    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
