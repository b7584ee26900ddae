/*
 * Lets the user sign in with Google, turn auto backup on or off, and restore words from the cloud,
 * using the FirebaseManager singleton. Auto backup and restore are both gated on
 * DictBoxApp.isUpgraded(); when it is false, a dialog offers the premium screen. Restore progress
 * is shared through the manager's restoring flag. This screen sets the flag before calling
 * loadRemoteWords and re-reads it when a DictEntry whose word is BACKUP_FINISH arrives over
 * EventBus. Auth callbacks follow a set-then-clear pattern: register before signing in or out,
 * clear once a result arrives.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.google.android.gms.common.SignInButton;
import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.FirebaseManager;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictboxxth.R;

public class BackupSyncActivity extends BaseActivity implements FirebaseManager.AuthCallback {


    SignInButton signInButton;
    AppCompatButton signOutButton;
    AppCompatButton restoreButton;

    SwitchCompat toolbarSwitch;
    TextView toolbarText;
    TextView explainText;

    RelativeLayout restoreContainer;
    ProgressBar restoreProgressBar;

    SwitchCompat autoBackupSwitch;

    /**
     * Unchecking the switch fires its change listener when it was on, which writes AUTO_BACKUP
     * false, so signing out also turns auto backup off.
     */
    @Override
    public void onSignedOut(String userId) {
        TextView email = (TextView) findViewById(R.id.user_email);
        email.setText(userId);
        autoBackupSwitch.setChecked(false);
        updateLoginViews();
        FirebaseManager.getInstance().syncing = true;

        FirebaseManager.getInstance().setAuthCallback(null);
    }

    /**
     * No switch change happens on sign-in, so the stored auto-backup preference decides the
     * restore container's visibility.
     */
    @Override
    public void onSignedIn(String userId) {
        TextView email = (TextView) findViewById(R.id.user_email);
        email.setText(userId);
        updateLoginViews();
        FirebaseManager.getInstance().syncing = true;
        FirebaseManager.getInstance().setAuthCallback(null);

        DictBoxApp.logEvent("user_login", 1.0);


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        try {
            super.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){

        }
        if (data != null) {
            FirebaseManager.getInstance().handleSignInResult(this, requestCode, data);
        }
    }

    void startLogin(){
        if(FirebaseManager.getInstance().getUserId() == null || FirebaseManager.getInstance().getUserId().length() == 0) {
            FirebaseManager.getInstance().setAuthCallback(this);
            FirebaseManager.getInstance().startGoogleSignIn(this);
        }
    }

    /**
     * Unchecking the switch here also runs its listener, which stores AUTO_BACKUP false if the
     * switch had been on.
     */
    @Override
    public void onSignInFailed(String message) {
        autoBackupSwitch.setChecked(false);
        if(!ApiUtils.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
        }

        DictBoxApp.logEvent("user_login_fail", 1.0);
    }



    /**
     * Checks run in this order: network, upgrade, signed-in, not already restoring. When no user
     * is signed in, the method returns with no message.
     */
    private void startRestore(){

        if(!ApiUtils.isNetworkAvailable()) {
            Toast.makeText(this, "Please Connect to Internet", Toast.LENGTH_SHORT).show();
            return;
        }

        if(!DictBoxApp.isUpgraded()){
            showInstallProDialog();
            return;
        }

        if(FirebaseManager.getInstance().getUserId() != null && FirebaseManager.getInstance().getUserId().length() > 0){
            if(FirebaseManager.getInstance().restoring){
                Toast.makeText(this, "Please wait a second! Your data is restoring!", Toast.LENGTH_SHORT).show();
                return;
            }
            restoreButton.setEnabled(false);
            // The flag is set before the load starts, so a second tap hits the restoring check
            // above. It is not cleared here; clearing it is left to the manager before or when
            // BACKUP_FINISH arrives.
            FirebaseManager.getInstance().restoring = true;
            updateLoginViews();
            updateRestoreState();
            FirebaseManager.getInstance().loadRemoteWords(null);
        }
    }

    /**
     * The button is driven by the shared restoring flag. A screen opened while a restore is still
     * running therefore shows the progress bar and a disabled button.
     */
    private void updateRestoreState(){
        if(FirebaseManager.getInstance().restoring ){
            if(restoreProgressBar != null && restoreButton != null) {
                restoreProgressBar.setVisibility(View.VISIBLE);
                restoreButton.setEnabled(false);
            }
        }else{
            if(restoreProgressBar != null && restoreButton != null) {
                restoreProgressBar.setVisibility(View.GONE);
                restoreButton.setEnabled(true);
            }
        }
    }
    /**
     * The restore section follows the switch, not the stored preference.
     */
    private void updateRestoreVisibility(){
        if (autoBackupSwitch.isChecked()){
            restoreContainer.setVisibility(View.VISIBLE);
        }else{
            restoreContainer.setVisibility(View.GONE);
        }
    }

    /**
     * When signed in, the container is first made visible and then updateRestoreVisibility may
     * hide it again. The final state follows the switch.
     */
    private void updateLoginViews(){
        if(FirebaseManager.getInstance().getUserId() == null || FirebaseManager.getInstance().getUserId().length() ==0){
            restoreContainer.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
            signOutButton.setVisibility(View.GONE);
            explainText.setText(getString(R.string.text_sync_not_login));
            autoBackupSwitch.setVisibility(View.GONE);
        }else{
            restoreContainer.setVisibility(View.VISIBLE);
            updateRestoreVisibility();

            signInButton.setVisibility(View.GONE);
            signOutButton.setVisibility(View.VISIBLE);

            explainText.setText(getString(R.string.text_sync_tip));
            autoBackupSwitch.setVisibility(View.VISIBLE);

        }
    }

    /**
     * isUpgraded is read again after checkProInstalled, and the dialog is skipped when it now
     * reports true.
     */
    private void showInstallProDialog(){

        DictBoxApp.getInstance().checkProInstalled();


        DictBoxApp.getInstance();
        if(DictBoxApp.isUpgraded()){
            return;
        }


        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        onInstallProConfirmed();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:

                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(BackupSyncActivity.this);
        builder.setMessage(getString(R.string.backup_sync_ask_install_pro_version))
                .setPositiveButton(getResources().getText(R.string.yes), dialogClickListener)
                .setNegativeButton(getResources().getText(R.string.no), dialogClickListener).show();


    }

    void onInstallProConfirmed(){
        openPremiumScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_sync);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            View customView = getLayoutInflater().inflate(R.layout.actionbar_live_translation, null);

            toolbarSwitch = (SwitchCompat) customView.findViewById(R.id.switchButton);
            toolbarSwitch.setVisibility(View.GONE);

            toolbarText = (TextView) customView.findViewById(R.id.tvText);
            actionBar.setCustomView(customView,
                    new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        toolbarText.setText(getString(R.string.backup_sync));

        explainText = (TextView) findViewById(R.id.txtExplain);

        autoBackupSwitch = (SwitchCompat) findViewById(R.id.switchAutoBackup);

        // The switch state is set before the listener is attached, so loading it neither writes
        // the preference nor starts remote sync.
        if(DictBoxApp.getPreferences().optBoolean(PrefKeys.AUTO_BACKUP, false)){
            autoBackupSwitch.setChecked(true);
        }else{
            autoBackupSwitch.setChecked(false);
        }
        autoBackupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling while upgraded stores the preference, starts remote sync and shows
                // restore. Enabling while not upgraded unchecks the switch, which re-enters this
                // listener with false and stores AUTO_BACKUP false, then shows the upgrade prompt.
                if(isChecked){

                    DictBoxApp.getInstance();
                    if(DictBoxApp.isUpgraded()){
                        DictBoxApp.putPreference(PrefKeys.AUTO_BACKUP, true);
                        FirebaseManager.getInstance().initRemoteSync(false);
                        updateRestoreVisibility();
                    }else {
                        autoBackupSwitch.setChecked(false);
                        showInstallProDialog();
                    }
                }else{
                    DictBoxApp.putPreference(PrefKeys.AUTO_BACKUP, false);
                    updateRestoreVisibility();
                }


               }
        });



        signInButton = (SignInButton) findViewById(R.id.btnLogin);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLogin();
            }
        });

        signOutButton =(AppCompatButton)  findViewById(R.id.btnLogout);
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DictBoxApp.logEvent("user_login_button_click", 1.0);
                // The callback is set before signOut so that onSignedOut can reset the switch and
                // views.
                FirebaseManager.getInstance().setAuthCallback(BackupSyncActivity.this);

                FirebaseManager.getInstance().signOut(BackupSyncActivity.this);
            }
        });

        TextView email = (TextView) findViewById(R.id.user_email);
        if(FirebaseManager.getInstance().getUserId() != null){
            email.setText(FirebaseManager.getInstance().getUserId());
        }
        // The Google client is initialised before any button can start a sign-in.
        FirebaseManager.getInstance().initGoogleClient(this);

        restoreContainer = (RelativeLayout) findViewById(R.id.restoreContainer);
        restoreProgressBar = (ProgressBar) findViewById(R.id.soundProgressBarRestore);

        restoreButton = (AppCompatButton) findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRestore();
            }
        });

        // Restore state is applied first, so a restore already in progress shows its progress bar
        // when the screen opens.
        updateRestoreState();
        updateLoginViews();
    }
    @Override
    protected void onDestroy() {
        FirebaseManager.getInstance().setAuthCallback(null);
        super.onDestroy();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DictEntry entry)  {
      // Only the BACKUP_FINISH entry is acted on. The button is enabled first, but
      // updateRestoreState disables it again if the manager's restoring flag is still true.
      if(entry.word.equals("BACKUP_FINISH")){
          if(restoreButton != null){
              restoreButton.setEnabled(true);
          }

          updateRestoreState();
      }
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




    @Override
    protected void onStart() {
        super.onStart();
        // Finish events are received only between onStart and onStop. An event sent while the
        // screen is stopped does not update these views.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


}
