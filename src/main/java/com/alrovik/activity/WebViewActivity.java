/*
 * Opens a payment page in a WebView, built from the base URL plus "Paypal" with the restaurant,
 * customer and amount from the intent as query parameters. It watches each navigation, and the
 * first one whose URL holds a success or cancel marker sets the result and closes the screen.
 */
package com.alrovik.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.alrovik.R;
import com.alrovik.network.ApiEndPoints;

/**
 * PayPal payment page. A return URL containing "/success" or "/cancel" ends it with extras "url"
 * (its last path segment is the transaction id) and "success"; Back ends it without data.
 */
public class WebViewActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_webview);
        View pbLoading = findViewById(R.id.pbLoading);
        WebView webView = findViewById(R.id.webView);
        // The payment page is loaded with JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Success is tested first, so a URL holding both markers counts as success; for
                // example ".../success/ABC123" ends with success true, while ".../cancel" ends
                // with false.
                boolean success = url.contains("/success");
                // Returning false lets the WebView load every other URL itself.
                if (!success && !url.contains("/cancel")) return false;
                setResult(RESULT_OK, new Intent().putExtra("url", url).putExtra("success", success));
                finish();
                // True stops the WebView from loading the return URL after the activity has
                // finished.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished page, so the spinner stays hidden once the first page has
                // loaded.
                pbLoading.setVisibility(View.GONE);
            }
        });
        // appendQueryParameter URL-encodes each value, so amounts or ids with special characters
        // stay intact.
        webView.loadUrl(Uri.parse(ApiEndPoints.BASE_URL() + "Paypal").buildUpon()
                .appendQueryParameter("res_id", getIntent().getStringExtra("res_id"))
                .appendQueryParameter("customer_id", getIntent().getStringExtra("customer_id"))
                .appendQueryParameter("amount", getIntent().getStringExtra("amount"))
                .build().toString());
    }
}
