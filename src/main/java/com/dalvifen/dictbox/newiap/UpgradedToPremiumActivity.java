/*
 * Connects three buttons to the shared BillingManager: subscribe to the default plan, buy the
 * "onenoads" product once, or restore earlier purchases. The status line is read again from
 * DictBoxApp.isUpgraded() each time the screen resumes. It is also read again when a DictEntry
 * whose word is "REMOVE_ADS" arrives on EventBus, which the activity listens to only between
 * onStart and onStop.
 */
package com.dalvifen.dictbox.newiap;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import app.billing.BillingManager;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.DictEntry;
import com.dalvifen.dictboxxth.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The premium screen that BaseActivity.openPremiumScreen opens: the subscription plan and the
 * one-time purchase, each bought through BillingManager, and a restore of earlier purchases. The
 * status line shows what billing recorded.
 */
public class UpgradedToPremiumActivity extends BaseActivity {
    BillingManager billingManager;
    TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgraded_to_premium);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The app owns this manager, so purchases started here are handled by the same object the
        // rest of the app uses.
        billingManager = DictBoxApp.getInstance().getPurchaseManager();
        statusText = findViewById(R.id.textStatus);
        Button subscribe = findViewById(R.id.btnSubscribe);
        // The plan name is filled into the button's format string.
        subscribe.setText(getString(R.string.text_subscribe_plan, billingManager.getPlanName()));
        // The activity is passed to the manager's subscribe and purchase calls.
        subscribe.setOnClickListener(v -> billingManager.subscribe(this, billingManager.getDefaultSku()));
        findViewById(R.id.btnBuyOnce).setOnClickListener(v -> billingManager.purchase(this, "onenoads"));
        findViewById(R.id.btnRestore).setOnClickListener(v -> billingManager.restorePurchases(true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This registration pairs with the unregister in onStop. Events posted while the activity
        // is stopped are missed, which is why onResume reads the status again.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        showStatus();
    }

    /**
     * MAIN delivers the event on the UI thread, because showStatus changes a view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DictEntry entry) {
        // Other DictEntry events on the bus are ignored.
        if ("REMOVE_ADS".equals(entry.word)) {
            showStatus();
        }
    }

    void showStatus() {
        statusText.setText(DictBoxApp.isUpgraded() ? R.string.text_premium_active : R.string.text_premium_inactive);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
