/*
 * Hosts a single overlay fragment in a swipe-to-dismiss activity that can appear over the lock
 * screen, and speaks dictionary entries on request. onCreate sets the window flags, attaches the
 * fragment under the "overlay" tag, allows swiping from the right edge and starts a TTS data check
 * through TtsManager. onActivityResult and onInit forward their callbacks to that same manager.
 * Between onStart and onStop the activity listens on the default EventBus for DictEntry events.
 * onDestroy shuts the TTS down, and finish clears the lock-screen flag before closing.
 */
package com.dalvifen.dictbox.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.flashcard.OverlayFragmentFactory;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import com.dalvifen.dictbox.TtsManager;
import com.dalvifen.dictbox.model.DictEntry;

import d8.SwipeBackActivity;

import org.greenrobot.eventbus.ThreadMode;

public class OverlayActivity extends SwipeBackActivity implements TextToSpeech.OnInitListener {

    TtsManager ttsManager;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Show over the lock screen with the wallpaper behind the window
        Window window = getWindow();
        // Both flags are added in a single bitwise OR.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER);
        // Clear the translucent status bar flag
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        // Removes one bit from the existing flags and keeps all the others.
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        getWindow().setAttributes(attributes);
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        // Reuse the overlay fragment if it already exists
        FragmentManager fm = getFragmentManager();
        String fragmentTag = OverlayFragmentTag.OVERLAY.getLabel();
        // After the activity is recreated, the restored fragment is found here and reused. replace
        // then swaps whatever sits in the content view for it, so only one overlay fragment stays
        // attached.
        Fragment overlayFragment = fm.findFragmentByTag(fragmentTag);
        if(null == overlayFragment){
            overlayFragment = OverlayFragmentFactory.create();
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, overlayFragment, fragmentTag);
        ft.commit();



        // Swipe-back gestures are tracked only from the right edge.
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_RIGHT);
        this.ttsManager = new TtsManager();
        // The activity is passed twice. The check's answers arrive through onActivityResult and
        // onInit, which is why both methods forward to this same manager.
        this.ttsManager.checkTtsData(true, this, this);
    }

    /**
     * Keeps the fragment tag in one place, so the lookup and the replace in onCreate use the same
     * string.
     */
    private enum OverlayFragmentTag {
        OVERLAY("overlay");

        private String label;

        OverlayFragmentTag(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    @Override
    public void finish() {
        // Clearing the flag is attempted, but any failure is ignored so closing always goes ahead.
        try {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } catch (Exception e) {
        }
        // On API 21 and later finishAndRemoveTask also removes the task from recents; older
        // releases use a plain finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.finishAndRemoveTask();
        } else {
            super.finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A failure in the superclass handler is swallowed so the TTS check result is still
        // forwarded.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }
        if (this.ttsManager != null) {
            this.ttsManager.onTtsCheckResult(requestCode, resultCode, data, this, this);
        }
    }

    @Override
    public void onInit(int status) {
        if (this.ttsManager != null) {
            this.ttsManager.onTtsInit(status);
        }
    }

    @Override
    protected void onDestroy() {
        TtsManager ttsManager2 = this.ttsManager;
        if (ttsManager2 != null) {
            // Shuts the manager down before the superclass teardown.
            ttsManager2.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerEventBus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterEventBus();
    }

    public void registerEventBus() {
        // Unregistering first stops a repeated register call from failing when this activity is
        // already subscribed.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().register(this);
    }

    public void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread. Only entries whose word is TRY_PLAY_OFFLINE are acted on:
     * their phonetic and meaning fields are passed to speak with true, and all other entries are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(DictEntry dictEntry) {
        if (dictEntry.word.equals("TRY_PLAY_OFFLINE")) {
            if (this.ttsManager != null) {
                this.ttsManager.speak(dictEntry.phonetic, dictEntry.meaning, true);
            }
        }
    }


}
