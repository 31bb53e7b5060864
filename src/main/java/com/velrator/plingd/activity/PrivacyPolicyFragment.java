/*
 * Shows a fixed privacy-policy web page in a WebView with JavaScript turned on. If loading fails,
 * the WebView is hidden and an error image and text are shown. Tapping either one shows the
 * WebView again and reloads the same address.
 */
package com.velrator.plingd.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrator.plingd.R;

public class PrivacyPolicyFragment extends BaseFragment {

    private WebView webView;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view already held in rootView is returned as it is, so the WebView keeps its page
        // instead of loading it again.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(R.layout.terms, container, false);
        webView = (WebView) rootView.findViewById(R.id.terms_webView);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl("https://www.streamapp.example/privacy_policy.html");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Each error hides the page and shows both error views, then sets the two retry
                // listeners again; setOnClickListener replaces any listener set by an earlier
                // error.
                webView.setVisibility(View.GONE);
                rootView.findViewById(R.id.errorimage).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.errortext).setVisibility(View.VISIBLE);

                // Tapping the error image or text retries loading the page
                rootView.findViewById(R.id.errorimage).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        webView.setVisibility(View.VISIBLE);
                        // The error views become INVISIBLE rather than GONE, so they keep their
                        // space in the layout while the page reloads; a new failure shows them
                        // again.
                        rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);
                        webView.loadUrl("https://www.streamapp.example/privacy_policy.html");
                    }
                });

                rootView.findViewById(R.id.errortext).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        webView.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.errorimage).setVisibility(View.INVISIBLE);
                        rootView.findViewById(R.id.errortext).setVisibility(View.INVISIBLE);
                        webView.loadUrl("https://www.streamapp.example/privacy_policy.html");
                    }
                });

            }
        });
        return rootView;
    }

}
