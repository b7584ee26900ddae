/*
 * Lets the user turn the floating live translation service on or off, store that choice, and ask
 * for the overlay permission the service needs. The action-bar switch is the central control. Its
 * listener writes LIVE_TRANSLATION_ENABLED when the permission is held, or
 * LIVE_TRANSLATION_REQUESTED when it is not, and starts or stops ServiceFloating. onResume
 * reconciles the switch with the permission and the stored preferences, and several paths change
 * the switch through setChecked so that its listener does the real work. A separate checkbox only
 * stores LIVE_TRANSLATION_OPTION, and its container is shown only while the switch is on.
 */
package com.dalvifen.dictbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.service.ServiceFloating;
import com.dalvifen.dictboxxth.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveTranslationActivity extends BaseActivity {
    SwitchCompat liveSwitch;
    Button demoButton, tryButton;
    /**
     * Holds the most recent dialog built by showPermissionDialog.
     */
    AlertDialog permissionDialog;
    /**
     * Container of the option checkbox. It is visible exactly when the switch is checked.
     */
    ViewGroup floatingGroup;
    CheckBox enableCheckBox;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_translation);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        floatingGroup = (ViewGroup) findViewById(R.id.checkBoxGroup);
        enableCheckBox = (CheckBox) findViewById(R.id.checkBox);

        // The checkbox starts from the stored option, which is false when absent. It is set before
        // the listener is attached, so restoring it writes nothing back.
        if (DictBoxApp.getPreferences().optBoolean(PrefKeys.LIVE_TRANSLATION_OPTION, false)) {
            enableCheckBox.setChecked(true);
        }
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // Each toggle is stored and saved at once; a JSONException is only logged.
                    DictBoxApp.getPreferences().put(PrefKeys.LIVE_TRANSLATION_OPTION, isChecked);
                    DictBoxApp.getInstance().savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

         // The custom action bar replaces the title with a layout that holds the switch, stretched
         // to full width.
         actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            final View customActionBar = getLayoutInflater().inflate(R.layout.actionbar_live_translation, null);
            liveSwitch = (SwitchCompat) customActionBar.findViewById(R.id.switchButton);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionBar.setCustomView(customActionBar, layout);
        }

        // CompoundButton calls this only when the checked state actually changes, so setChecked
        // with the current value does nothing.
        liveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With permission, the state is stored as LIVE_TRANSLATION_ENABLED and turning on
                // starts the service. Without permission, only LIVE_TRANSLATION_REQUESTED is
                // stored and turning on opens the permission dialog. In that case the switch stays
                // on until the dialog is cancelled or the next resume.
                if (DictBoxApp.hasOverlayPermission()) {
                    try {
                        DictBoxApp.getPreferences().put(PrefKeys.LIVE_TRANSLATION_ENABLED, isChecked);
                        DictBoxApp.getInstance().savePreferences();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isChecked) {
                        LiveTranslationActivity.this.startFloatingService();
                    }
                } else
                {
                    try {
                        DictBoxApp.getPreferences().put(PrefKeys.LIVE_TRANSLATION_REQUESTED, isChecked);
                        DictBoxApp.getInstance().savePreferences();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (isChecked)
                        showPermissionDialog();
                }
              // Whatever the permission, turning off always stops the service and hides the option
              // group, and turning on always shows it.
              if (!isChecked) {
                  stopFloatingService();
                  floatingGroup.setVisibility(View.GONE);
              }
              else
                floatingGroup.setVisibility(View.VISIBLE);
            }
        });

        demoButton = (Button) findViewById(R.id.btnDemo);
        demoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openDemoVideo();
            }
        });
        tryButton = (Button) findViewById(R.id.btnTryInChrome);
        tryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the switch is already on, the browser opens directly.
                if (liveSwitch.isChecked())
                {
                    Intent gotoChrome = new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.wikipedia.org"));
                    startActivity(gotoChrome);
                }
                else
                {
                    // With permission, the service is started, and setChecked(true) then fires the
                    // switch listener. The listener saves LIVE_TRANSLATION_ENABLED and starts the
                    // service again before the browser opens.
                    if (DictBoxApp.hasOverlayPermission()) {
                        startFloatingService();
                        liveSwitch.setChecked(true);
                        Intent gotoChrome = new Intent(Intent.ACTION_VIEW, Uri.parse("https://en.wikipedia.org"));
                        startActivity(gotoChrome);
                    }
                    else {

                        try {
                            // Without permission, the request is remembered so that
                            // syncSwitchState can turn the switch on once permission is granted.
                            // The switch itself is left off, and no browser opens.
                            DictBoxApp.getPreferences().put(PrefKeys.LIVE_TRANSLATION_REQUESTED, true);
                            DictBoxApp.getInstance().savePreferences();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        showPermissionDialog();
                    }

                }
            }
        });
    }

    /**
     * Both dialog buttons share one listener, which branches on the button value it is given.
     */
    private void showPermissionDialog() {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        return;
                    // The positive button opens the system overlay-permission screen for this
                    // package, using request code 106.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + LiveTranslationActivity.this.getPackageName()));
                        LiveTranslationActivity.this.startActivityForResult(intent, 106);
                        return;
                    // If the permission is still missing, unchecking the switch fires its listener,
                    // which stops the service and hides the option group.
                    case DialogInterface.BUTTON_NEGATIVE:
                        if(!DictBoxApp.hasOverlayPermission())
                        {
                            liveSwitch.setChecked(false);
                        }
                        return;
                }
            }
        };
        // Not cancelable, so the dialog closes only through one of its two buttons.
        this.permissionDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.text_ask_live_translation_permission)).setTitle("").setPositiveButton(getString(R.string.text_go_to_settings), dialogClickListener).setCancelable(false).setNegativeButton(getString(R.string.cancel),dialogClickListener).show();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without the permission, the switch is forced off on every resume. If it was on, its
        // listener stores LIVE_TRANSLATION_REQUESTED as false and stops the service.
        if (!DictBoxApp.hasOverlayPermission())
        {
            liveSwitch.setChecked(false);
            floatingGroup.setVisibility(View.GONE);
        }
        else
            syncSwitchState();
    }
    void openDemoVideo() {
        JSONObject jsonObject = DictBoxApp.getAppSettingsJson();
        String url = jsonObject.optString("and-live-translate-video","https://youtu.be/9_LHfim0yiE");
        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
        startActivity(intent);
    }
    /**
     * Brings the switch in line with the stored preferences. It is only called when the overlay
     * permission is held.
     */
    void syncSwitchState()
    {
        // Once ENABLED exists, it decides the switch: true starts the service and checks the
        // switch, false unchecks it.
        if (DictBoxApp.getPreferences().has(PrefKeys.LIVE_TRANSLATION_ENABLED)) {
            if (DictBoxApp.getPreferences().optBoolean(PrefKeys.LIVE_TRANSLATION_ENABLED, false) == true && DictBoxApp.hasOverlayPermission()) {
                startFloatingService();
                liveSwitch.setChecked(true);
            }
            else
            {
                liveSwitch.setChecked(false);
            }
        }
        else
        {
            // When ENABLED is absent, a pending request plus a granted permission turns the
            // feature on for the first time. For example, the user taps the switch, grants the
            // permission in settings and comes back. ENABLED is written true, and setChecked(true)
            // fires the listener, which starts the service. If the switch is already checked the
            // listener would not fire, so the service is started directly.
            if (DictBoxApp.hasOverlayPermission() && DictBoxApp.getPreferences().optBoolean(PrefKeys.LIVE_TRANSLATION_REQUESTED, false)==true) {
                try {
                    DictBoxApp.getPreferences().put(PrefKeys.LIVE_TRANSLATION_ENABLED, true);
                    DictBoxApp.getInstance().savePreferences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(liveSwitch.isChecked())
                {
                    startFloatingService();
                }
                else
                {
                    liveSwitch.setChecked(true);
                }
            }
        }
        // Visibility follows the final switch state, whichever branch ran.
        if(liveSwitch.isChecked())
            floatingGroup.setVisibility(View.VISIBLE);
        else
            floatingGroup.setVisibility(View.GONE);
    }

    void startFloatingService()
    {
        Intent intent = new Intent(getApplicationContext(), ServiceFloating.class);
        startService(intent);
    }

    /**
     * Sends one more start command carrying EXTRA_STOP_SERVICE, then calls stopService on the same
     * service class.
     */
    void stopFloatingService()
    {
        Intent intent = new Intent(getApplicationContext(), ServiceFloating.class);
        Bundle args = new Bundle();
        args.putBoolean(PrefKeys.EXTRA_STOP_SERVICE, true);
        intent.putExtras(args);
        startService(intent);
        stopService(new Intent(getApplicationContext(), ServiceFloating.class));
    }
}
