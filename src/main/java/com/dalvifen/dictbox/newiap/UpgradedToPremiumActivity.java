package com.dalvifen.dictbox.newiap;

import android.os.Bundle;

import com.dalvifen.dictbox.BaseActivity;

/**
 * The premium screen that BaseActivity.openPremiumScreen opens.
 */
public class UpgradedToPremiumActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
