/*
 * A WebView whose only addition is setSdkWebViewClient. That method installs an SdkWebViewClient,
 * which catches navigations to the challenge URL instead of loading them.
 */
package ru.lorvimex.tds.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import tds.sdk.core.internal.ui.web.SdkWebViewClient;

/**
 * The web view of the HTML challenge screen.
 */
public class SdkWebView extends WebView {

    public SdkWebView(final Context context) {
        super(context);
    }

    public SdkWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSdkWebViewClient(final SdkWebViewClient client) {
        setWebViewClient(client);
    }
}
