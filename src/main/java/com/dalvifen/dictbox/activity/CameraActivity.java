/*
 * Shows the camera layout; onCreate does nothing beyond that and the base class setup.
 */
package com.dalvifen.dictbox.activity;

import android.os.Bundle;

import com.dalvifen.dictbox.BaseActivity;
import com.dalvifen.dictboxxth.R;

public class CameraActivity extends BaseActivity {
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
	}
}
