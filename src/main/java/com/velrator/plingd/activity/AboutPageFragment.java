/*
 * Builds the about page view once and keeps it in rootView, so later onCreateView calls return the
 * same, already loaded view. A WebViewClient swaps the WebView for the error image and text when a
 * load fails, and a tap on either one restores the WebView and loads the page again.
 */
package com.velrator.plingd.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrator.plingd.R;

/**
 * The About tab of AboutTabFragment: the about page in a WebView, with the same tap-to-retry
 * error views as TermsOfUseFragment and PrivacyPolicyFragment.
 */
public class AboutPageFragment extends BaseFragment {

    private static final String ABOUT_URL = "https://www.music-store.example/about_us.html";

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A non-null rootView means the page was already built, so returning it avoids a second
        // inflate and load.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.terms, container, false);
        webView = (WebView) rootView.findViewById(R.id.terms_webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(ABOUT_URL);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.setVisibility(View.GONE);
                rootView.findViewById(R.id.errorimage).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.errortext).setVisibility(View.VISIBLE);

                // One listener serves both error views, and each new error sets it again,
                // replacing the earlier one.
                View.OnClickListener retry = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        webView.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE, so the error views keep their layout space
                        // while the page reloads.
                        rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);
                        webView.loadUrl(ABOUT_URL);
                    }
                };
                rootView.findViewById(R.id.errorimage).setOnClickListener(retry);
                rootView.findViewById(R.id.errortext).setOnClickListener(retry);
            }
        });

        return rootView;
    }
}
