/*
 * The static helper packs url and title into extras and starts this screen. onCreate reads them
 * back, enables JavaScript and loads the page inside the app.
 */
package com.talravan.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talravan.R;
import com.talravan.base.BaseActivity;
import com.talravan.utils.BasicHttp;
import com.talravan.widgets.CustomizeTitleView;

/**
 * Shows the "title" extra in the title bar and loads the "url" extra, pointed at the app.server
 * setting when it is set.
 */
public class WebViewActivity extends BaseActivity {

    public static void Jump2WebViewActivity(Context context, String url, String title) {
        // Callers such as ActivityDialog use this helper instead of building the intent
        // themselves, so the extra names are defined in one place.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        CustomizeTitleView customTitle = findViewById(R.id.custom_title);
        customTitle.setTitle(getIntent().getStringExtra("title"));
        customTitle.setReturnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        // serverUrl swaps only the scheme, host and port when app.server is set, so the page path
        // and query stay as given.
        webView.loadUrl(BasicHttp.serverUrl(getIntent().getStringExtra("url")));
    }
}
