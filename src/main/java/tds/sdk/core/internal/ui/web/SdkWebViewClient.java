package tds.sdk.core.internal.ui.web;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Catches the ACS HTML form's navigation to the challenge intercept URL and hands its form data to a listener.
 */
public class SdkWebViewClient extends WebViewClient {

    /**
     * The URL the ACS HTML form sends its data to.
     */
    public static final String CHALLENGE_URL = "https://emv3ds/challenge";

    /**
     * Receives the form data of the ACS HTML form.
     */
    public interface HtmlDataListener {
        void onHtmlData(String htmlData);
    }

    public final HtmlDataListener listener;

    public SdkWebViewClient(final HtmlDataListener listener) {
        this.listener = listener;
    }

    /**
     * A navigation to {@link #CHALLENGE_URL} is not loaded: its query string (the form's
     * URL-encoded fields) goes to the listener. Other URLs load as usual.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        final Uri url = request.getUrl();
        final String address = url.toString();
        final int queryStart = address.indexOf('?');
        if (CHALLENGE_URL.equalsIgnoreCase(queryStart < 0 ? address : address.substring(0, queryStart))) {
            listener.onHtmlData(url.getEncodedQuery());
            return true;
        }
        return false;
    }
}
