package com.solnonia.drivertraq.webview;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.util.VtActivity;

/**
 * Hosts one WebViewFragment. Back navigation goes through the page's own history before the
 * activity closes.
 */
public class WebViewActivity extends VtActivity {

    private WebViewFragment webViewFragment;

    /**
     * Should be called to start the Activity!
     *
     * @param context    Should be called from a context, e.g: an Activity
     * @param title      Can be a String for the Activity Title or empty String or null.
     * @param url        URL to load in the WebView
     * @param webViewTag To tag a WebView if it shouldn't be a normal browsing WebView (i.e: for specific features)
     */
    public static void start(Context context, String title, String url, int webViewTag) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("type", webViewTag);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.sub_activity_content);

        Intent i = getIntent();
        if (i != null) {
            String url = i.getStringExtra("url");
            String title = i.getStringExtra("title");
            int webViewTag = i.getIntExtra("type", 0);

            if (!TextUtils.isEmpty(title)) {
                setTitleText(title);
            } else {
                setTitleText(getString(AppResources.StringResources.activity_webview));
            }

            // After recreation the fragment manager restores the existing fragment, so a new one
            // is added only on first creation.
            if (getFragmentManager().findFragmentById(AppResources.ViewIds.sub_activity_content) == null) {
                WebViewFragment webViewFragment = WebViewFragment.newInstance();
                Bundle args = new Bundle();
                // These keys must match the ones read in WebViewFragment.loadArguments.
                args.putString("url", url);
                args.putInt("type", webViewTag);
                webViewFragment.setArguments(args);
                getFragmentManager().beginTransaction().add(AppResources.ViewIds.sub_activity_content, webViewFragment).commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webViewFragment != null) {
            // Returns true only when the page's history went back. Otherwise the normal back
            // action closes the activity.
            if (webViewFragment.goBackIfPossible()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof WebViewFragment) {
            webViewFragment = (WebViewFragment) fragment;
        }
    }
}
