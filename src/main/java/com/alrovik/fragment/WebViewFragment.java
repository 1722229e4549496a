/*
 * Shows one web page full-screen, with a loading indicator that is hidden once the page finishes
 * loading.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alrovik.R;

/** Destination "webview": the page at argument "url". */
public class WebViewFragment extends Fragment {

    /**
     * Sets no arguments; the caller must add a "url" argument before the view is created, because
     * onCreateView reads it from getArguments().
     */
    public static WebViewFragment getInstance() {
        return new WebViewFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_webview, container, false);
        View pbLoading = view.findViewById(R.id.pbLoading);
        WebView webView = view.findViewById(R.id.webView);
        // Installing a WebViewClient keeps link navigation inside this WebView; onPageFinished
        // hides the spinner.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                pbLoading.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(getArguments().getString("url"));
        return view;
    }
}
