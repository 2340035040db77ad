package com.mitemex.android.bibleis.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitemex.android.bibleis.R;

/**
 * Shows one web page, given by its address, in a web view. Used for the pages of
 * TermsPrivacyActivity.
 */
public class WebFragment extends BaseFragment {

    /**
     * The address is kept in the arguments under "url".
     */
    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();

        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        Bundle args = getArguments();
        String url = (args != null) ? args.getString("url") : null;
        WebView wv = (WebView) view.findViewById(R.id.webview);
        if (wv != null && url != null) {
            // Progress stays on until onPageFinished turns it off.
            isInProgress(true);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    isInProgress(false);
                }
            });
            wv.loadUrl(url);
        }

        return view;
    }
}
