package com.bridatro.starstrikers.Activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bridatro.starstrikers.R;

/**
 * Shows the page of the "url" extra. "hideMenu" leaves the slide-out menu out and "show_close"
 * shows a close button.
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, which decides whether the menu is added.
        hidesMenu = getIntent().getBooleanExtra("hideMenu", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        findViewById(R.id.menuBtn).setVisibility(hidesMenu ? View.GONE : View.VISIBLE);
        findViewById(R.id.webCloseBtn).setVisibility(getIntent().getBooleanExtra("show_close", false) ? View.VISIBLE : View.GONE);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        // Without the menu there is nothing for the base class to close first.
        if (hidesMenu) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void closePressed(View view) {
        finish();
    }
}
