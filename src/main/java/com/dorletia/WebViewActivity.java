/*
 * Shows the page from the "url" extra in a WebView under a titled toolbar, and closes with a toast
 * if no url is given. The nearby flag turns the toolbar, loading background and status bar green.
 * The WebView stays hidden until its first page finishes, then fades in. Back walks the web
 * history before closing, and every close plays the slide-out animation.
 */
package com.dorletia;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorletia.util.Utils;

public class WebViewActivity extends BaseActivity {
    private String title, url;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);
        title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        boolean fromNearby = getIntent().getBooleanExtra("nearby", false);
        Log.d(getClass().getSimpleName(), "opening "+url);
        if (url != null) {
            Toolbar actionBar = (Toolbar)findViewById(R.id.action_bar);
            actionBar.setTitle(title);

            if (fromNearby) {
                int abColor = getResources().getColor(R.color.nearby_green);
                actionBar.setBackgroundColor(abColor);
                findViewById(R.id.loading_spinner_background).setBackgroundResource(R.drawable.bg_loading_green);
                // Setting a status bar colour needs API 21. It only takes effect after drawing
                // system bar backgrounds is enabled and translucent status is cleared.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int sbColor = getResources().getColor(R.color.nearby_green_dark);
                    Window window = getWindow();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.setStatusBarColor(sbColor);
                }
            }

            actionBar.setNavigationIcon(R.drawable.icon_back_white);
            Utils.changeActionBarTypeface(actionBar);
            actionBar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing webView makes onBackPressed skip the web history and close at once.
                    webView = null;
                    onBackPressed();
                }
            });
            webView = (WebView)findViewById(R.id.webview);

            // Alpha 0 hides the page until onPageFinished fades it to 1 after a 200 ms delay over
            // 300 ms.
            ViewCompat.animate(webView).alpha(0);
            // Posting defers the WebView setup and load to a later turn of the UI thread, after
            // onCreate returns.
            actionBar.post(new Runnable() {
                @Override
                public void run() {
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            ViewCompat.animate(webView).alpha(1).setStartDelay(200).setDuration(300);
                        }
                    });
                    // This url is the activity field, read when the posted runnable runs.
                    webView.loadUrl(url);
                }
            });
        } else {
            Toast.makeText(this, "Invalid URL", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_right_leaving);
    }

    @Override
    public void onBackPressed() {
        // While the WebView has history, back goes to the previous page instead of closing.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }
}
