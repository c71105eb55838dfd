/*
 * Shows the HTML challenge form in an SdkWebView and submits the form data through
 * challengeCallback. onCreate decodes the URL-safe, unpadded Base64 extras acsHtml and
 * acsHTMLRefresh into htmlData and refreshHtmlData. onPause and onResume use refreshUi to show the
 * refresh page after a real pause and the original page after a configuration change.
 * dataSubmitted is kept in the saved state across recreation and lets only one submission through.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import tds.sdk.core.internal.ui.web.SdkWebViewClient;

import app.log.LogLevel;
import app.log.Logger;
import app.model.ResendChallengeFlag;
import app.ui.challenge.ChallengeActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.ui.view.SdkWebView;

/**
 * Экран проверки (HTML форма, предоставленная ACS)
 */
public class HtmlChallengeActivity extends ChallengeActivity {

    public SdkWebView webView;
    public String htmlData;
    public String refreshHtmlData;
    public boolean refreshUi = false;
    public final AtomicBoolean dataSubmitted = new AtomicBoolean(false);

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.challenge_html_activity);

        if (savedInstanceState != null) {
            // Restoring both flags stops a recreated screen from submitting a second time or
            // losing its refresh choice.
            refreshUi = savedInstanceState.getBoolean("refreshUi");
            dataSubmitted.set(savedInstanceState.getBoolean("dataSubmitted"));
        }

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        applyToolbarCustomization();

        webView = findViewById(R.id.webView);
        // The client callback moves to the UI thread. There compareAndSet lets the first form post
        // show progress and submit, and any later post is only logged.
        final SdkWebViewClient client = new SdkWebViewClient(formData -> runOnUiThread(() -> {
            if (dataSubmitted.compareAndSet(false, true)) {
                showProgress();
                challengeCallback.submit(HtmlChallengeActivity.this,
                        formData, ResendChallengeFlag.NO, false);
            } else {
                Logger.log(LogLevel.WARNING,
                        "Attempt to submit multiple challenge html data detected. "
                                + "Data ignored because another data already submitted.");
            }
        }));
        webView.setSdkWebViewClient(client);

        Intent intent = getIntent();

        final String acsHtml = intent.getStringExtra("acsHtml");
        final String acsHtmlRefresh = intent.getStringExtra("acsHTMLRefresh");

        if (acsHtml != null) {
            try {
                this.htmlData = new String(Base64.decode(acsHtml.getBytes(StandardCharsets.UTF_8.name()),
                        Base64.URL_SAFE | Base64.NO_PADDING), StandardCharsets.UTF_8.name());
            } catch (final UnsupportedEncodingException exception) {
                Logger.log(LogLevel.ERROR, exception);
            }
            webView.loadDataWithBaseURL(null, this.htmlData, "text/html",
                    StandardCharsets.UTF_8.name(), null);
        } else {
            Logger.log(LogLevel.ERROR, "No HTML data to display. Finishing activity...");
            finish();
        }

        if (acsHtmlRefresh != null) {
            // Reset first so that a failed decode leaves null, which makes onResume fall back to
            // htmlData.
            this.refreshHtmlData = null;
            try {
                this.refreshHtmlData = new String(Base64.decode(acsHtmlRefresh.getBytes(StandardCharsets.UTF_8.name()),
                        Base64.URL_SAFE | Base64.NO_PADDING), StandardCharsets.UTF_8.name());
            } catch (final UnsupportedEncodingException exception) {
                Logger.log(LogLevel.ERROR, exception);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("refreshUi", refreshUi);
        outState.putBoolean("dataSubmitted", dataSubmitted.get());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Example: after a pause for another app, refreshUi is true and the refresh page loads if
        // present. After a rotation, refreshUi is false and htmlData reloads.
        if (refreshUi && refreshHtmlData != null) {
            webView.loadDataWithBaseURL(null, refreshHtmlData,
                    "text/html", StandardCharsets.UTF_8.name(), null);
        } else {
            webView.loadDataWithBaseURL(null, htmlData, "text/html",
                    StandardCharsets.UTF_8.name(), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // isChangingConfigurations is true during recreation for a configuration change, so only a
        // real pause asks for the refresh page.
        this.refreshUi = !isChangingConfigurations();
    }
}
