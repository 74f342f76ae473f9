/*
 * Shows a consent screen whose tips text turns two key phrases into blue, larger, tappable links.
 * Tapping a link opens the privacy policy or the user agreement in a WebView inside this same
 * activity, by swapping the content view. currentPage records which of the three views is showing.
 * The back key and the web back button use it to return to the consent view, and on the consent
 * view the back key instead raises the warning dialog. Accepting writes a preference flag and
 * finishes the screen. Denying shows a dialog whose negative button exits the whole app through
 * YLApplication.
 */
package com.yl.ylapp;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

public class AuthorizationActivity extends android.support.v7.app.AppCompatActivity {
    Button acceptButton;
    Button denyButton;
    TextView tipsView;
    /**
     * Holds "auth_page", "privacyPolicy_page" or "userAgreement_page"; each of the three view
     * builders sets it, and onKeyDown branches on it.
     */
    String currentPage = "";
    TextView titleView;
    WebView webView;
    Button backButton;
    /**
     * This is kept as a field so that the dialog's own positive listener can dismiss it; each deny
     * tap or back press replaces it with a new dialog.
     */
    private NormalDialog alertDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        YLApplication.getInstance().addActivity(this);

        initAuthorizationView();
    }

    private void initAuthorizationView() {
        currentPage = "auth_page";

        // setContentView replaces the whole view tree, so every view is looked up again and every
        // listener is reattached each time this runs, including on return from a web page.
        setContentView(R.layout.authorization);

        acceptButton = findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // commit() writes the false flag synchronously, so it is stored before the
                // activity finishes.
                SharedPreferences preferences = getSharedPreferences("checkPrivacyPolicyUserAgreement", MODE_PRIVATE);
                preferences.edit().putBoolean("needCheckPrivacyPolicyUserAgreement", false).commit();

                YLApplication.getInstance().removeActivity(AuthorizationActivity.this);

                AuthorizationActivity.this.finish();
            }
        });

        denyButton = findViewById(R.id.denyButton);
        denyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog = new NormalDialog.Builder(AuthorizationActivity.this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.authorization_warn)
                        .setPositiveButton(R.string.ok, (new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                alertDialog.dismiss();
                            }
                        }))
                        .setNegativeButton(R.string.exit_app2, (new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Handler() binds to the current thread's looper, so the exit runs
                                // after this click callback has returned.
                                new Handler().post(new ExitAppRunnable());
                            }
                        }))
                        .create();
                alertDialog.show();
            }
        });

        String tips = getResources().getString(R.string.authorization_tips);
        String key1 = getResources().getString(R.string.authorization_tips_key1);
        String key2 = getResources().getString(R.string.authorization_tips_key2);
        // If either phrase is missing from tips, indexOf returns -1 and setSpan rejects the
        // negative start with an exception, so both phrases must appear in tips in every
        // translation.
        int keyIndex1 = tips.indexOf(key1);
        int keyIndex2 = tips.indexOf(key2);
        SpannableString spannable = new SpannableString(tips);
        // Each phrase gets three spans over the same range [index, index + length). For example, a
        // key found at 10 with length 6 covers characters 10 to 15.
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showPrivacyPolicy();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The underline is removed, and the blue colour comes from the separate
                // ForegroundColorSpan.
                ds.setUnderlineText(false);
            }
        }, keyIndex1, keyIndex1 + key1.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // With dip set to true, the size is 18 density-independent pixels rather than raw pixels.
        spannable.setSpan(new AbsoluteSizeSpan(18, true), keyIndex1, keyIndex1 + key1.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.BLUE), keyIndex1, keyIndex1 + key1.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showUserAgreement();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        }, keyIndex2, keyIndex2 + key2.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new AbsoluteSizeSpan(18, true), keyIndex2, keyIndex2 + key2.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(Color.BLUE), keyIndex2, keyIndex2 + key2.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        tipsView = findViewById(R.id.authorization_tv_tips);
        // A transparent highlight stops a tapped link from leaving a coloured background behind.
        tipsView.setHighlightColor(Color.TRANSPARENT);
        // ClickableSpan.onClick fires only when the TextView uses LinkMovementMethod.
        tipsView.setMovementMethod(LinkMovementMethod.getInstance());
        tipsView.setText(spannable);
    }

    public void showPrivacyPolicy() {
        currentPage = "privacyPolicy_page";

        // The consent views are discarded here until initAuthorizationView rebuilds them.
        setContentView(R.layout.web);

        titleView = findViewById(R.id.web_tv_title);
        titleView.setText(R.string.privacyPolicy);

        backButton = findViewById(R.id.web_btn_back);
        ViewGroup.LayoutParams params = backButton.getLayoutParams();
        // LayoutParams widths are in raw pixels, so the button is 120 px wide on every screen
        // density.
        params.width = 120;
        backButton.setLayoutParams(params);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button rebuilds the consent view rather than finishing the activity.
                initAuthorizationView();
            }
        });

        webView = findViewById(R.id.web_wv_content);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL and returning true keeps link navigation inside this WebView.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });

        // getCountry() returns the region code, not the language, so only devices with region CN
        // get the Chinese page.
        String language = getResources().getConfiguration().locale.getCountry();
        if (language.equals("CN")) {
            webView.loadUrl("http://203.0.113.10:8080/safe_policy_zh.html");
        } else {
            webView.loadUrl("http://203.0.113.10:8080/safe_policy.html");
        }
    }

    /**
     * Follows the same steps as showPrivacyPolicy, but with the agreement title and the agreement
     * pages.
     */
    public void showUserAgreement() {
        currentPage = "userAgreement_page";

        setContentView(R.layout.web);

        titleView = findViewById(R.id.web_tv_title);
        titleView.setText(R.string.userAgreement);

        backButton = findViewById(R.id.web_btn_back);
        ViewGroup.LayoutParams params = backButton.getLayoutParams();
        params.width = 120;
        backButton.setLayoutParams(params);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                initAuthorizationView();
            }
        });

        webView = findViewById(R.id.web_wv_content);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });

        String language = getResources().getConfiguration().locale.getCountry();
        if (language.equals("CN")) {
            webView.loadUrl("http://203.0.113.10:8080/safe_agreement_zh.html");
        } else {
            webView.loadUrl("http://203.0.113.10:8080/safe_agreement.html");
        }
    }

    /**
     * Posted through a Handler from both dialogs' negative buttons.
     */
    class ExitAppRunnable implements Runnable {
        @Override
        public void run() {
            YLApplication.getInstance().exitApp();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // On the consent view, back raises the same warning dialog as the deny button; on either
        // web page it returns to the consent view.
        if (keyCode == KeyEvent.KEYCODE_BACK && currentPage.equals("auth_page")) {
            alertDialog = new NormalDialog.Builder(AuthorizationActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage(R.string.authorization_warn)
                    .setPositiveButton(R.string.ok, (new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog.dismiss();
                        }
                    }))
                    .setNegativeButton(R.string.exit_app2, (new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Handler().post(new ExitAppRunnable());
                        }
                    }))
                    .create();
            alertDialog.show();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && (currentPage.equals("privacyPolicy_page") || currentPage.equals("userAgreement_page"))) {
            initAuthorizationView();
        }

        // No key is passed to super.onKeyDown, and every key returns false.
        return false;
    }
}
