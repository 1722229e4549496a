package com.alrovik.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alrovik.R;

/**
 * Offline notice. Retry returns to the screen that asked (which fetches again), or restarts the
 * app at the splash when this is the task root (MyApp.noInternet).
 */
public class NoInternetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        findViewById(R.id.btnRetry).setOnClickListener(v -> {
            if (isTaskRoot()) startActivity(new Intent(this, SplashActivity.class));
            else setResult(RESULT_OK);
            finish();
        });
    }
}
