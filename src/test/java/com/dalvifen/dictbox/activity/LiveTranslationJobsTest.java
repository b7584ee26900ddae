/*
 * Robolectric tests drive the live-translation switch of LiveTranslationActivity, once with the
 * overlay permission granted and once without it. They check three results of each click: the
 * service Intents recorded on the application shadow, the enabled and requested flags in the app
 * preferences, and whether the floating options group shows. The first test passes the recorded
 * start Intent to a real ServiceFloating and checks that it posts a foreground notification. The
 * second test checks that a refused permission opens a dialog instead of starting the service, and
 * that a new screen opened after the grant starts it.
 */
package com.dalvifen.dictbox.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.PrefKeys;
import com.dalvifen.dictbox.service.ServiceFloating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

/** H4: live translation's switch starts and stops the floating service. */
@RunWith(RobolectricTestRunner.class)
public class LiveTranslationJobsTest {

    @Test
    public void switchStartsAndStopsTheFloatingService() {
        ShadowSettings.setCanDrawOverlays(true);
        LiveTranslationActivity activity = Robolectric.buildActivity(LiveTranslationActivity.class).setup().get();
        // Service starts are recorded on the application's shadow, not the activity's, so they are
        // read from there. getNextStartedService removes the oldest recorded Intent, so each call
        // returns the next start in order.
        ShadowApplication app = shadowOf(DictBoxApp.getInstance());
        assertEquals(View.GONE, activity.floatingGroup.getVisibility());

        activity.liveSwitch.performClick();
        // This is the Intent the activity sent when the switch was turned on; it is reused below
        // to build the service.
        Intent started = app.getNextStartedService();
        assertEquals(ServiceFloating.class.getName(), started.getComponent().getClassName());
        assertTrue(DictBoxApp.getPreferences().optBoolean(PrefKeys.LIVE_TRANSLATION_ENABLED));
        assertEquals(View.VISIBLE, activity.floatingGroup.getVisibility());
        // The floating group is only visible while the switch is on, so its checkbox is clicked
        // after the switch.
        activity.enableCheckBox.performClick();
        assertTrue(DictBoxApp.getPreferences().optBoolean(PrefKeys.LIVE_TRANSLATION_OPTION));

        // The Intent runs the service: it goes to the foreground.
        ServiceController<ServiceFloating> service = Robolectric.buildService(ServiceFloating.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        activity.liveSwitch.performClick();
        // Turning the switch off sends a start Intent that carries the stop extra and also a stop
        // request. Both are consumed here, one after the other.
        assertTrue(app.getNextStartedService().getBooleanExtra(PrefKeys.EXTRA_STOP_SERVICE, false));
        assertEquals(ServiceFloating.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertFalse(DictBoxApp.getPreferences().optBoolean(PrefKeys.LIVE_TRANSLATION_ENABLED));
        assertEquals(View.GONE, activity.floatingGroup.getVisibility());
        // Destroys the built service so its foreground state does not carry into later tests.
        service.destroy();
    }

    @Test
    public void withoutOverlayPermissionTheSwitchAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        LiveTranslationActivity activity = Robolectric.buildActivity(LiveTranslationActivity.class).setup().get();
        // With overlays refused, the click shows the dialog and records the request in
        // preferences, but starts no service.
        activity.liveSwitch.performClick();
        assertTrue(activity.permissionDialog.isShowing());
        assertTrue(DictBoxApp.getPreferences().optBoolean(PrefKeys.LIVE_TRANSLATION_REQUESTED));
        assertEquals(null, shadowOf(DictBoxApp.getInstance()).getNextStartedService());

        // Granted in the settings: back on the screen the switch turns on and the service starts.
        ShadowSettings.setCanDrawOverlays(true);
        // The grant happens before the positive button is pressed, so the screen built afterwards
        // finds the permission in place.
        activity.permissionDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handler runs from the main looper; idling runs it before the started
        // activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", shadowOf(activity).getNextStartedActivity().getAction());
        // A new screen is built, as when the user returns from settings. The test expects its
        // setup alone to turn the switch on and start the service, using the requested flag that
        // was kept from the refused attempt.
        Robolectric.buildActivity(LiveTranslationActivity.class).setup();
        assertEquals(ServiceFloating.class.getName(), shadowOf(DictBoxApp.getInstance()).getNextStartedService().getComponent().getClassName());
        assertTrue(DictBoxApp.getPreferences().optBoolean(PrefKeys.LIVE_TRANSLATION_ENABLED));
    }
}
