/*
 * Shows a splash screen that runs a chain of permission requests before leaving for the main
 * screen. When the "firstTime" pref is false, it first asks for WRITE_CONTACTS. Whatever that
 * outcome, it then asks for storage-write and phone-state permissions. Only a grant of that second
 * request calls init(), which starts two notification services and, after 3 seconds, opens
 * MainActivity. That grant also sets "firstTime" to true, so later launches skip the chain and go
 * straight to init().
 */
package com.fendelin.giftgift;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;

public class SplashActivity extends Activity {


    /**
     * Handles the outcome of the second request (storage and phone state), and is the only path
     * that reaches init() during the permission chain.
     */
    PermissionListener permissionListener;
    /**
     * Handles the outcome of the first request (contacts) and starts the second one.
     */
    PermissionListener permissionListener2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);


        permissionListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                Toast.makeText(SplashActivity.this, "متشکریم", Toast.LENGTH_SHORT).show();
                init();
                // Written only on this grant, so a denial leaves the pref false and the whole
                // chain runs again on the next launch.
                Prefs.putBoolean("firstTime",true);
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                AlertDialog.Builder mBuilder = new AlertDialog.Builder(SplashActivity.this);
                // Non-cancelable, so the only way out is the button, which closes this screen
                // without starting the services or MainActivity.
                mBuilder.setCancelable(false);
                mBuilder.setTitle("هشدار سیستم");
                mBuilder.setMessage("متاسفانه برنامه بدون دسترسی های درخواست شده کار نمیکند" + "\n" + "\n" + "لطفا برنامه را دوباره باز کنید");
                mBuilder.setPositiveButton("باشه", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                mBuilder.show();
            }
        };
        permissionListener2 = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                // Granted and denied both lead to the same second request, so refusing contacts
                // does not stop the app from continuing.
                new TedPermission(SplashActivity.this)
                        .setPermissionListener(permissionListener)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE)
                        .check(); }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                new TedPermission(SplashActivity.this)
                        .setPermissionListener(permissionListener)
                        .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE)
                        .check(); }
        };
        // The pref defaults to false when it was never stored, which is the case on a fresh
        // install.
        boolean isFirstTime = Prefs.getBoolean("firstTime", false);

        if (!isFirstTime) {
            new TedPermission(this)
                    .setPermissionListener(permissionListener2)
                    .setPermissions(Manifest.permission.WRITE_CONTACTS)
                    .check();
        } else {
            init();
        }

    }

    /**
     * Runs after the second grant, or on every launch once "firstTime" is true; each call starts
     * both services again.
     */
    public void init() {
        Intent pushIntent = new Intent(getBaseContext(), NotificationService.class);
        startService(pushIntent);

        Intent pushGameIntent = new Intent(getBaseContext(), NotificationGameService.class);
        startService(pushGameIntent);

        // The Handler is made on the main thread, so the runnable runs there after 3000 ms;
        // finishing afterwards takes the splash out of the back stack.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent next = new Intent(getBaseContext(), MainActivity.class);
                startActivity(next);
                finish();

            }
        }, 3000);


    }
}
