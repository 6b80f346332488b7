/*
 * Shows the splash layout, then after a 100 ms delay starts MainActivity and finishes itself, so
 * back navigation does not return to the splash.
 */
package com.control.controllcenteros14.ui.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.MainActivity;

public class SplashActivity extends AppCompatActivity {
    private void navigateToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void scheduleNavigation() {
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // here because onCreate calls this method.
        new Handler().postDelayed(this::navigateToMain, 100L);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_splash);
        scheduleNavigation();
    }
}
