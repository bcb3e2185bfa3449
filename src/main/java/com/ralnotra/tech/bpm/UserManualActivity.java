/*
 * Shows the address passed in the url extra in a WebView, with the webview title string as the
 * action bar title. A missing or empty extra shows a short error toast, and so does a load failure
 * of the main page reported to the WebViewClient; the activity stays open in both cases.
 */
package com.ralnotra.tech.bpm;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ralnotra.tech.bpm.databinding.ActivityUserManualBinding;

/**
 * Shows the page given as extra "url" (privacy policy, user manual).
 */
public class UserManualActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Same LanguageHelper context wrapping as MainActivity.
        super.attachBaseContext(LanguageHelper.wrapContextStatic(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUserManualBinding binding = ActivityUserManualBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        if (getSupportActionBar() != null) getSupportActionBar().setTitle(R.string.webview_title);

        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty()) {
            showLoadError();
            // Returns before the WebView gets a client or a URL, so it stays blank behind the
            // toast.
            return;
        }
        binding.manualWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the page itself counts, not of an image or script inside it.
                if (request.isForMainFrame()) showLoadError();
            }
        });
        binding.manualWebview.loadUrl(url);
    }

    private void showLoadError() {
        Toast.makeText(this, R.string.webview_load_error, Toast.LENGTH_SHORT).show();
    }
}
