/*
 * Shows a URL in a WebView hosted inside a pull-to-refresh container, with a retry panel that
 * replaces the page when loading fails. The fragment is retained, so one WebView survives activity
 * recreation: onCreateView builds and loads it only once, and onDetach unhooks it so the next view
 * can re-add it. The WebView client drives the shared state: page start sets the spinner and
 * clears loadFailed, errors set loadFailed and show the retry panel, and page finish stops the
 * spinner only after a clean load. Refresh, retry and the first load all pick the cache mode from
 * connectivity before fetching.
 */
package com.solnonia.drivertraq.webview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.sync.model.SyncType;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.MixpanelTracker;

public class WebViewFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private LinearLayout retryLayout;
    private SwipeRefreshLayout swipeRefresh;
    private WebView webView;
    /**
     * Set by the WebView client callbacks and read when a new view is built, so a retained
     * fragment reopens on the retry panel if the last load failed.
     */
    private boolean loadFailed = false;
    private String url;
    private int contentType, primaryColor;
    /**
     * Becomes true only after the page signals a successful registration; from then on back
     * presses no longer walk the WebView history.
     */
    private boolean referralRegistered = false;

    public static WebViewFragment newInstance() {
        return new WebViewFragment();
    }

    private void loadArguments() {
        Bundle args = getArguments();
        // Without arguments url stays null, so loadUrl loads nothing and contentType stays 0.
        if (args == null) return;
        url = args.getString("url");
        contentType = args.getInt("type");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the webView field, across activity recreation; that is
        // why onCreateView checks for an existing WebView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(AppResources.Layout.fragment_help_and_support, container, false);
        retryLayout = (LinearLayout) root.findViewById(AppResources.ViewIds.llRetryWebView);

        // Gets the primary color from the theme
        TypedValue tv = new TypedValue();
        // Resolved before loadUrl runs below, because content type 1 encodes this color into the
        // URL.
        getActivity().getTheme().resolveAttribute(AppResources.AttrIds.colorPrimary, tv, true);
        primaryColor = tv.data;

        swipeRefresh = (SwipeRefreshLayout) root.findViewById(AppResources.ViewIds.webViewPlaceholder);
        swipeRefresh.setProgressBackgroundColorSchemeColor(primaryColor);
        swipeRefresh.setColorSchemeResources(android.R.color.white);
        swipeRefresh.setOnRefreshListener(this);

        Button btnRetry = (Button) root.findViewById(AppResources.ViewIds.btnRetry);
        btnRetry.setOnClickListener(this);

        loadArguments();

        // Only the first onCreateView builds and loads the WebView; later calls on the retained
        // instance reuse the loaded page.
        if (webView == null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webView = new WebView(getActivity());
            webView.setLayoutParams(params);
            webView.setWebViewClient(new FragmentWebClient());
            webView.setWebChromeClient(new FragmentChromeClient());

            WebSettings settings = webView.getSettings();
            settings.setAppCacheEnabled(true);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setDatabaseEnabled(true);
            settings.setUseWideViewPort(true);
            settings.setSupportMultipleWindows(true);
            settings.setTextZoom(100);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            loadUrl();
        }

        // The WebView must have no parent here; onDetach removes it from the previous container so
        // this add works after recreation.
        swipeRefresh.addView(webView);
        setRetryVisibility(loadFailed ? View.VISIBLE : View.GONE);

        return root;
    }

    private void applyCacheMode() {
        // Offline, pages come only from the cache; with a connection the normal cache rules apply.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        if (getApplicationComponent().getNetworkUtils().isNetworkConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Frees the retained WebView from the old view hierarchy so the next onCreateView can
        // attach it to the new container.
        swipeRefresh.removeView(webView);
    }

    public boolean goBackIfPossible() {
        // Returning false lets the activity handle back itself, which happens after registration
        // and before a WebView exists.
        if (referralRegistered || webView == null) {
            return false;
        }
        if (webView.canGoBack()) {
            setRetryVisibility(View.GONE);
            webView.goBack();
            return true;
        }
        return false;
    }

    private void setRetryVisibility(int visibility) {
        // The retry panel and the page container are shown one at a time; for example VISIBLE
        // shows the retry panel, hides the container and stops any spinner.
        int swipeRefreshVisibility = (visibility == View.GONE) ? View.VISIBLE : View.GONE;
        retryLayout.setVisibility(visibility);
        swipeRefresh.setVisibility(swipeRefreshVisibility);
        if (swipeRefreshVisibility == View.GONE) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    private void loadUrl() {
        applyCacheMode();
        if (!TextUtils.isEmpty(url)) {
            if (contentType == 1) {
                // Builds six hex digits from the RGB parts, ignoring alpha; for example 0xFF3F51B5
                // gives "3F51B5" and the URL ends with "?primaryColor=3F51B5".
                String hexColor = String.format("%02X%02X%02X", Color.red(primaryColor), Color.green(primaryColor), Color.blue(primaryColor));
                String urlHelpAndSupport = url + "?primaryColor=" + hexColor;
                webView.loadUrl(urlHelpAndSupport);
            } else {
                webView.loadUrl(url);
            }
        }
    }

    private class FragmentWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (contentType == 2) {
                if ("tpeld://success".equals(url)) {
                    MixpanelTracker.trackEvent("Referral Register Result", "Register Successful", "true");
                    referralRegistered = true;
                    getUserPreferences().setShowReferral(false);
                    // After a successful registration the referral prompt is switched off and a
                    // sync of all data is requested.
                    getApplicationComponent().getSyncHelper().requestAllSync(SyncType.INCREMENTAL_SYNC, getUserSession());
                    return true;
                } else if ("tpeld://failed".equals(url)) {
                    MixpanelTracker.trackEvent("Referral Register Result", "Register Successful", "false");
                    return true;
                } else if ("tpeld://close".equals(url)) {
                    getActivity().finish();
                    return true;
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            swipeRefresh.setRefreshing(true);
            // Cleared on every new load so an earlier error does not stop the spinner from being
            // cleared in onPageFinished.
            loadFailed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // On failure, setRetryVisibility has already hidden the container and stopped the
            // spinner.
            if (!loadFailed) {
                swipeRefresh.setRefreshing(false);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The error arrives before onPageFinished, so setting the flag here makes that
            // callback leave the spinner state alone.
            loadFailed = true;
            setRetryVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // SSL errors are handled like load errors: the page is treated as failed and the retry
            // panel is shown.
            loadFailed = true;
            setRetryVisibility(View.VISIBLE);
        }
    }

    private class FragmentChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            // Links opening a new window are shown in a new WebViewActivity
            WebView newWebView = new WebView(view.getContext());
            // The temporary WebView only captures the first URL of the new window, then is
            // destroyed and the URL opens in a fresh WebViewActivity with a default title and tag
            // 0.
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.destroy();
                    WebViewActivity.start(view.getContext(), null, url, 0);
                    return true;
                }
            });
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            // Hands the new WebView back to the requesting page; returning true tells the WebView
            // a window was created.
            resultMsg.sendToTarget();
            return true;
        }
    }

    @Override
    public void onRefresh() {
        // Recomputes the cache mode so a pull-to-refresh while offline still reloads from the
        // cache.
        applyCacheMode();
        webView.reload();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.ViewIds.btnRetry) {
            // Shows the page container again before reloading; a renewed error will bring the
            // retry panel back.
            setRetryVisibility(View.GONE);
            applyCacheMode();
            webView.reload();
        }
    }
}
