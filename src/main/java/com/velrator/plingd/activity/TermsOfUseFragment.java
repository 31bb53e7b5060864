/*
 * Shows the terms of use page in a WebView and shows an error image and text in its place when
 * loading fails. Tapping either error view hides both, shows the WebView again and reloads the
 * same page. The view is built once and reused, so the page is not reloaded when the fragment's
 * view is recreated.
 */
package com.velrator.plingd.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrator.plingd.R;

public class TermsOfUseFragment extends BaseFragment {

    private WebView webView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.terms, container, false);
        webView = (WebView) rootView.findViewById(R.id.terms_webView);
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://www.music-store.example/terms_of_use.html");

        // The click listeners on the error views are set again on each failure and replace those
        // from the previous one.
        webView.setWebViewClient(new WebViewClient() {
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                webView.setVisibility(View.GONE);

                rootView.findViewById(R.id.errorimage).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.errortext).setVisibility(View.VISIBLE);

                rootView.findViewById(R.id.errorimage).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        webView.setVisibility(View.VISIBLE);
                        // INVISIBLE keeps the error views' layout space while they are hidden,
                        // unlike the GONE used for the WebView.
                        rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);
                        webView.loadUrl("https://www.music-store.example/terms_of_use.html");
                    }
                });

                rootView.findViewById(R.id.errortext).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        webView.setVisibility(View.VISIBLE);

                        rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);

                        webView.loadUrl("https://www.music-store.example/terms_of_use.html");
                    }
                });
            }
        });

        return rootView;

    }
    
    
}
