/*
 * Dialog fragment for Dropbox backup settings, with a switch, a day-interval stepper, and
 * backup-now and restore buttons. The interval is read from and written to the app preferences
 * under NUMBER_DAY_BACKUP_SCHEDULE. Switch changes and button presses are only forwarded to the
 * optional BackupDialogListener, which setListener must supply before the user acts. Both buttons
 * close the dialog after notifying.
 */
package app.flashcard;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.dalvifen.dictbox.ApiUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictboxxth.R;

import org.json.JSONException;

public class BackupDialog extends androidx.fragment.app.DialogFragment {

    String logTag = "BackupDialog";
    BackupDialogListener listener;
    /**
     * Must be set before the view is created; when false the switch opens unchecked whatever the
     * stored BACKUP_ENABLED value.
     */
    public boolean switchEnabled;
    int dayInterval = 1;
    TextView dayCountText;
    ImageButton plusButton;
    ImageButton minusButton;
    Button backupNowButton;
    Button restoreButton;
    SwitchCompat backupSwitch;

    /**
     * Falls back to 3 days when the preferences lookup throws JSONException, so callers always get
     * a number.
     */
    public static int getBackupScheduleDays() {
        try {
            return DictBoxApp.getPreferences().getInt("NUMBER_DAY_BACKUP_SCHEDULE");
        } catch (JSONException e) {
            e.printStackTrace();
            return 3;
        }
    }

    /**
     * Writes the interval and saves preferences at once, so every stepper click is persisted; a
     * JSONException is only printed and nothing is saved.
     */
    public void setBackupScheduleDays(int interval) {
        try {
            DictBoxApp.getPreferences().put("NUMBER_DAY_BACKUP_SCHEDULE", interval);
            DictBoxApp.getInstance().savePreferences();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setTitle("Backup With Dropbox");
        View view = inflater.inflate(R.layout.backup_dialog, container, false);

        // Setup switch button state
        backupSwitch = (SwitchCompat) view.findViewById(R.id.switchButton);
        // The initial state is set before the change listener is attached below, so these
        // setChecked calls do not reach onBackupToggled.
        backupSwitch.setChecked(isBackupEnabled());
        if (!this.switchEnabled) {
            backupSwitch.setChecked(false);
        }

        backupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onBackupSwitchChanged(isChecked);
            }
        });

        // Setup day count UI
        dayCountText = (TextView) view.findViewById(R.id.tv_NotifyBackupValue);
        plusButton = (ImageButton) view.findViewById(R.id.btnPlus);
        minusButton = (ImageButton) view.findViewById(R.id.btnMinus);

        // The shown count and both stepper bounds work from this cached copy of the stored value.
        dayInterval = getBackupScheduleDays();
        dayCountText.setText(dayInterval + " " + getString(R.string.text_day_backup));

        minusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The lower bound is 1 day: at 1 a minus click does nothing, while from 3 one
                // click gives 2, which is saved and shown with the day label.
                if (dayInterval > 1) {
                    dayInterval = dayInterval - 1;
                    setBackupScheduleDays(dayInterval);
                    dayCountText.setText(dayInterval + " " + getString(R.string.text_day_backup));
                }

            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The upper bound is PrefKeys.maxBackupScheduleDays; a stored value already at or
                // above it cannot be raised.
                if (dayInterval < PrefKeys.maxBackupScheduleDays) {
                    dayInterval = dayInterval + 1;
                    setBackupScheduleDays(dayInterval);
                    dayCountText.setText(dayInterval + " " + getString(R.string.text_day_backup));
                }

            }
        });

        backupNowButton = (Button) view.findViewById(R.id.btnBackupNow);
        backupNowButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (listener != null) {
                    listener.onBackupNowRequested();
                }
                // The dialog closes even when no listener is set, and the request is then dropped.
                dismiss();
            }
        });

        restoreButton = (Button) view.findViewById(R.id.btnRestore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (listener != null) {
                    listener.onRestoreRequested();
                }
                dismiss();
            }
        });

        return view;
    }

    @Override public void onResume() {
        Window window = getDialog().getWindow();
        float wideWidth = ApiUtils.dpToPx(400f);
        // screenType 0 gets a 300dp wide window and any other value gets 400dp, converted to
        // pixels and truncated to int; the height follows the content.
        int width = (int) (ApiUtils.screenType == 0 ? ApiUtils.dpToPx(300f) : wideWidth);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    /**
     * Does not write BACKUP_ENABLED itself; the new state only reaches the listener, if one is
     * set.
     */
    public void onBackupSwitchChanged(boolean isOn) {
        if (listener != null) {
            listener.onBackupToggled(isOn);
        }
    }

    /**
     * Reads BACKUP_ENABLED, defaulting to false when the key is absent.
     */
    public static boolean isBackupEnabled() {
        return DictBoxApp.getPreferences().optBoolean("BACKUP_ENABLED", false);
    }

    public void setListener(BackupDialogListener listener) {
        this.listener = listener;
    }

    public interface BackupDialogListener {
        void onBackupToggled(boolean enabled);

        void onRestoreRequested();

        void onBackupNowRequested();
    }
}
