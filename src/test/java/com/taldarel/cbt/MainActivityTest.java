/*
 * Robolectric tests drive MainActivity through launch, offline start, the location permission
 * prompt, GPS radius checks, the continue button, PIN logout, and back and pause handling. Each
 * test builds a fresh activity through start, which can grant fine location before setup so the
 * activity sees the permission while it is created. The helpers feed simulated GPS fixes into the
 * shadow LocationManager, and dialog clicks idle the main looper so queued work has run before
 * assertions. Dialog checks read ShadowDialog's latest dialog, so each assertion relies on the
 * dialog just opened being the most recent one.
 */
package com.taldarel.cbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The activity is expected to load this URL at launch and again when the continue button is
     * pressed; tests compare it with the shadow WebView's last loaded URL.
     */
    private static final String AUTH = "https://www.exam-portal.example/EXAM_PATH_PLACEHOLDER/auth";
    /**
     * Centre point for simulated fixes; fix moves only the latitude, so its offset alone sets the
     * distance from this point.
     */
    private static final double TARGET_LAT = -6.738524;
    private static final double TARGET_LON = 108.577661;

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The grant has to come before setup, because setup runs create, start and resume. Without it
     * the activity requests the permission with request code 1.
     */
    private ActivityController<MainActivity> start(boolean granted) {
        if (granted) shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private View panel(MainActivity activity) {
        return activity.findViewById(R.id.layout_petunjuk);
    }

    private WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview_cbt);
    }

    /**
     * Robolectric's shadow ActivityManager tracks this state as the activity calls startLockTask
     * and stopLockTask.
     */
    private int lockTaskState() {
        return ((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).getLockTaskModeState();
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling after the click lets work posted by the button handler (finishing, unpinning, a new
     * dialog) run before the test asserts.
     */
    private void click(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Grants the permission as the system would after the prompt, and answers request 1. */
    private MainActivity grantAfterPrompt(boolean gpsOn) {
        // The activity is started without the permission so that it issues request 1. The
        // permission is then granted on the shadow application before the callback, so a
        // permission check inside the callback also passes. The GPS provider state is set first
        // because the callback decides whether to show the GPS-off dialog.
        MainActivity activity = start(false).get();
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * One degree of latitude is about 111 km, so an offset of 0.0027 is about 300 m, inside the
     * 500 m radius named in the refusal dialog, and 0.0046 is about 511 m, outside it.
     */
    private void fix(MainActivity activity, double latOffset) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(TARGET_LAT + latOffset);
        location.setLongitude(TARGET_LON);
        location.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to registered listeners, and idling runs any work the
        // activity posts in response.
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchSecuresPinsAndLoadsTheExam() {
        MainActivity activity = start(false).get();
        // FLAG_SECURE is one bit among the window flags, so it is masked out rather than compared
        // directly.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        int ui = activity.getWindow().getDecorView().getSystemUiVisibility();
        // The test uses exact equality, so any extra system UI flag set by the activity would fail
        // it.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN, ui);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
        WebSettings settings = webView(activity).getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.supportZoom());
        assertEquals(AUTH, shadowOf(webView(activity)).getLastLoadedUrl());
        // The instruction panel stays hidden at launch until a location fix has been accepted.
        assertEquals(View.GONE, panel(activity).getVisibility());
    }

    @Test
    public void linksStayInTheWebViewAndCertificateErrorsCancel() {
        WebView webView = webView(start(false).get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A true result means the client took over the navigation, and the last loaded URL shows
        // it loaded the link in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.exam-portal.example/soal/2"));
        assertEquals("https://www.exam-portal.example/soal/2", shadowOf(webView).getLastLoadedUrl());
        // The handler is a one-element array so the anonymous handler can record that cancel was
        // called.
        boolean[] cancelled = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void offlineLaunchShowsBlockingDialogThatQuits() {
        // A null active network makes the device look offline before the activity is created.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = start(true).get();
        AlertDialog dialog = latestDialog();
        assertTrue(message(dialog).startsWith("Jaringan internet anda diskoneksi."));
        // The dialog is not cancelable, so back or an outside touch cannot dismiss it and the only
        // way out is the quit button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, panel(activity).getVisibility());
        assertEquals("Keluar", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(dialog);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionShowsThePanelOnlyAfterAFixWithinRadius() {
        MainActivity activity = start(true).get();
        assertEquals(View.GONE, panel(activity).getVisibility());
        // A 300 m fix is inside the radius, so the panel appears.
        fix(activity, 0.0027);
        assertEquals(View.VISIBLE, panel(activity).getVisibility());
    }

    @Test
    public void missingPermissionIsRequestedAndDenialKeepsThePanelHidden() {
        MainActivity activity = start(false).get();
        // Request code 1 is the same code that grantAfterPrompt answers.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel(activity).getVisibility());
        // Denial leaves the panel hidden and opens no dialog at all. The null check holds because
        // no dialog was opened earlier in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void grantedWithGpsOffShowsBlockingDialog() {
        MainActivity activity = grantAfterPrompt(false);
        AlertDialog dialog = latestDialog();
        assertTrue(message(dialog).startsWith("GPS belum diaktifkan."));
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Keluar", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, panel(activity).getVisibility());
    }

    @Test
    public void fixOutsideRadiusAsksForRefreshAndWaitsForANewFix() {
        MainActivity activity = grantAfterPrompt(true);
        // A 511 m fix is outside the radius, so the refusal dialog replaces the panel.
        fix(activity, 0.0046);
        AlertDialog dialog = latestDialog();
        assertEquals("Anda berada di luar radius 500m", message(dialog));
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, panel(activity).getVisibility());
        assertEquals("Refresh GPS", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // After Refresh GPS, a later 300 m fix shows the panel, which shows the activity still
        // accepts fixes after a refusal.
        click(dialog);
        fix(activity, 0.0027);
        assertEquals(View.VISIBLE, panel(activity).getVisibility());
    }

    @Test
    public void continueHidesThePanelAndReloadsAuth() {
        MainActivity activity = start(true).get();
        fix(activity, 0.0027);
        // A different page is loaded first, so finding AUTH as the last URL proves the button
        // reloaded it rather than leaving the launch load in place.
        webView(activity).loadUrl("https://www.exam-portal.example/soal/2");
        activity.findViewById(R.id.btn_lanjut).performClick();
        assertEquals(View.GONE, panel(activity).getVisibility());
        assertEquals(AUTH, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    private MainActivity logoutWith(String pin) {
        MainActivity activity = start(true).get();
        activity.findViewById(R.id.btn_logout).performClick();
        AlertDialog dialog = latestDialog();
        // The title is read through the AppCompat title id because the dialog is the AppCompat
        // AlertDialog.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Masukkan PIN Logout", title.getText().toString());
        // The PIN input is found by walking the dialog's view tree, since the test looks it up by
        // type rather than by id.
        EditText input = findEditText(dialog.getWindow().getDecorView());
        input.setText(pin);
        click(dialog);
        return activity;
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the subtree
     * has none.
     */
    private EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void rightPinUnpinsAndCloses() {
        // "12345" is the PIN that unpins the task and finishes the activity.
        MainActivity activity = logoutWith("12345");
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPinShowsToastAndStays() {
        // Both an empty PIN and "12345" with a trailing space are rejected, so the comparison is
        // exact and does not trim. Each pass builds its own activity and checks the toast, the
        // pinned state and that the activity keeps running.
        for (String pin : new String[]{"", "12345 "}) {
            MainActivity activity = logoutWith(pin);
            assertEquals("PIN Salah!", ShadowToast.getTextOfLatestToast());
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void backDoesNothingAndPauseRepinsTheTask() {
        ActivityController<MainActivity> controller = start(true);
        MainActivity activity = controller.get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Unpinning by hand stands in for leaving the pinned task, and pausing must put the task
        // back into the locked state.
        activity.stopLockTask();
        controller.pause();
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState());
    }
}
