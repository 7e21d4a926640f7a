/*
 * Locks the device onto a single web exam page and reveals an instruction panel only after a chain
 * of checks. onCreate pins the task, configures and loads the WebView, wires the two buttons, then
 * calls jalankanProsedurCek, which checks the network, then the location permission, then GPS,
 * each step calling the next only on success. When the permission must be asked for,
 * onRequestPermissionsResult resumes the chain. A GPS fix within RADIUS_METER of the target point
 * shows layoutPetunjuk; each failure ends in a non-cancelable dialog whose button either exits or
 * retries.
 */
package com.taldarel.cbt;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Runs the web exam in a pinned, full-screen task, and shows the instruction panel only after the
 * network, location permission and GPS checks pass.
 */
public class MainActivity extends AppCompatActivity {
    private WebView myWebView;
    private LinearLayout layoutPetunjuk;
    private Button btnLanjut;
    private Button btnLogout;

    /**
     * Centre of the allowed area, in decimal degrees, which each GPS fix is measured against with
     * Location.distanceBetween.
     */
    private static final double TARGET_LAT = -6.738524;
    private static final double TARGET_LON = 108.577661;
    /**
     * The out-of-range message in validasiLokasi spells out "500m" by hand, so change both together.
     */
    private static final float RADIUS_METER = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Proteksi layar (Anti Screenshot)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        
        // Fullscreen mode (Sembunyikan Status Bar)
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        
        // setContentView has to run before the findViewById calls below, which would otherwise
        // return null.
        setContentView(R.layout.activity_main);
        
        // Each of the three exit buttons (network, GPS and PIN dialogs) calls stopLockTask before
        // finishing, so the app never closes while still pinned.
        startLockTask(); // Aktifkan Kiosk Mode

        myWebView = findViewById(R.id.webview_cbt);
        layoutPetunjuk = findViewById(R.id.layout_petunjuk);
        btnLanjut = findViewById(R.id.btn_lanjut);
        btnLogout = findViewById(R.id.btn_logout);

        // Pengaturan WebView
        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Every link opens inside this same WebView instead of an outside browser, and a page with
        // an SSL error is stopped rather than shown.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        // Load CBT dan biarkan berjalan di belakang
        myWebView.loadUrl("https://www.exam-portal.example/EXAM_PATH_PLACEHOLDER/auth");

        // Hiding the panel and loading the same URL again makes the exam page start fresh at that
        // moment.
        btnLanjut.setOnClickListener(v -> {
            layoutPetunjuk.setVisibility(View.GONE);
            myWebView.loadUrl("https://www.exam-portal.example/EXAM_PATH_PLACEHOLDER/auth");
        });

        btnLogout.setOnClickListener(v -> showPinDialog());

        // The checks run last, after every view field is assigned, because validasiLokasi's
        // listener writes to layoutPetunjuk.
        jalankanProsedurCek();
    }

    private void jalankanProsedurCek() {
        // Langkah 1: Validasi Jaringan
        if (!isNetworkAvailable()) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Jaringan internet anda diskoneksi.\n\nSilahkan anda Keluar dan periksa jaringan internetnya.")
                    .setCancelable(false)
                    .setPositiveButton("Keluar", (dialog, which) -> {
                        stopLockTask();
                        finishAffinity();
                    }).show();
        } else {
            // Langkah 2: Cek izin lokasi
            checkLocationPermission();
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which the null test
        // turns into false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    private void checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
            != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 must match the check in onRequestPermissionsResult; otherwise the
            // result is ignored and the chain stops.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // With permission already granted, the GPS check decides whether the panel shows.
            validasiLokasi();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Langkah 3: Validasi GPS setelah izin lokasi diberikan
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            validasiLokasi();
        }
    }

    private void validasiLokasi() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        
        // Cek apakah GPS aktif
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("GPS belum diaktifkan.\n\nSilahkan Keluar dan periksa Konfig GPS Android Anda.")
                    .setCancelable(false)
                    .setPositiveButton("Keluar", (dialog, which) -> {
                        // A failure in stopLockTask is only logged, so the activity, its task and
                        // then the process are still torn down.
                        try { stopLockTask(); } catch (Exception e) { e.printStackTrace(); }
                        finishAndRemoveTask();
                        finishAffinity();
                        System.exit(0);
                    }).show();
            return;
        }

        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                float[] results = new float[1];
                // distanceBetween writes the distance in metres into results[0]; for example, a
                // fix 450 m away passes the test below and one 520 m away fails.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), TARGET_LAT, TARGET_LON, results);

                if (results[0] <= RADIUS_METER) {
                    // Benar di lokasi
                    layoutPetunjuk.setVisibility(View.VISIBLE);
                } else {
                    // Retry calls validasiLokasi again, which re-checks the GPS setting and
                    // registers a new listener.
                    showErrorDialog("Anda berada di luar radius 500m", "Refresh GPS", (d, w) -> validasiLokasi());
                }

                // Removing the listener after the first fix means each call to validasiLokasi
                // judges exactly one location.
                locationManager.removeUpdates(this);
            }
        };

        try {
            // A minimum time and distance of zero ask for a fix as soon as one is available; the
            // catch covers a permission withdrawn between the earlier check and this call.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } catch (SecurityException e) { e.printStackTrace(); }
    }

    private void showPinDialog() {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle("Masukkan PIN Logout")
                .setView(input)
                .setPositiveButton("OK", (dialog, which) -> {
                    // A wrong entry only shows a toast and closes the dialog, so the task stays
                    // pinned and the logout button can be pressed again.
                    if (input.getText().toString().equals("12345")) {
                        stopLockTask();
                        finishAffinity();
                    } else {
                        Toast.makeText(this, "PIN Salah!", Toast.LENGTH_SHORT).show();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shared non-cancelable dialog with one button, so the user must press it to move on.
     */
    private void showErrorDialog(String pesan, String tombol, DialogInterface.OnClickListener action) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(pesan)
                .setCancelable(false)
                .setPositiveButton(tombol, action)
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Aktifkan kembali Kiosk Mode saat aktivitas dijeda
        // Lock task is started again each time the activity pauses, but not while it finishes, so
        // the exit paths stay unpinned.
        if (!isFinishing()) startLockTask();
    }

    @Override
    public void onBackPressed() {} // Matikan tombol back
}
