package com.solnonia.vtlib.preferences;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.util.AppVersionUtil;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceUtils;

public class AboutPreferenceFragment extends BaseFragment implements View.OnTouchListener {

    private static final String TAG = "AboutPreferenceFragment";

    private Toast toast;

    private AppPreferences devicePrefs;

    private Handler handler = new Handler();
    /**
     * Shared by onTouch and resetTapCounter. Both run through the handler created with the
     * fragment, so they never run at the same time.
     */
    private int tapCount = 0;

    private Runnable resetTapCounter = () -> {
        tapCount = 0;
        Log.e(TAG, "Time out. Reset tap counter");
    };

    public static AboutPreferenceFragment newInstance() {
        return new AboutPreferenceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onTouch reads devicePrefs, so it has to be set here, before any view can be touched.
        devicePrefs = getApplicationComponent().getPreferencesManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ret = inflater.inflate(AppResources.Layout.about_preference_fragment, container, false);
        TextView versionNumberTv = (TextView) ret.findViewById(AppResources.ViewIds.versionNumber);
        TextView contactSummaryTv = (TextView) ret.findViewById(AppResources.ViewIds.contactSummaryTv);
        TextView copyrightTV = (TextView) ret.findViewById(AppResources.ViewIds.copyrightTV);
        String contactSummary = getAppContext().getString(AppResources.StringResources.contact_summary);
        String version = AppVersionUtil.getVersionName(getAppContext());

        ImageView aboutImageBottom = (ImageView) ret.findViewById(AppResources.ViewIds.about_image_bottom_id);
        int orientation = getResources().getConfiguration().orientation;

        // Tablets hide the image in both orientations. Phones hide it only in landscape.
        if (DeviceUtils.isTablet(VtApplication.getInstance()) || orientation == Configuration.ORIENTATION_LANDSCAPE) {
            aboutImageBottom.setVisibility(View.GONE);
        } else {
            aboutImageBottom.setVisibility(View.VISIBLE);
        }

        // TextUtils.isEmpty is true for both null and "", so a missing version name hides the row
        // instead of formatting an empty value into it.
        if (!TextUtils.isEmpty(version)) {
            versionNumberTv.setText(String.format(getResources().getString(AppResources.StringResources.version_format), version));
        } else {
            versionNumberTv.setVisibility(View.GONE);
        }

        // The view is only made visible here. With no contact text it keeps whatever visibility
        // the layout gave it.
        if (!TextUtils.isEmpty(contactSummary)) {
            contactSummaryTv.setText(contactSummary);
            contactSummaryTv.setVisibility(View.VISIBLE);
        }
        versionNumberTv.setOnTouchListener(this);
        copyrightTV.setOnTouchListener(this);
        return ret;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only ACTION_DOWN counts, so a tap followed by moves and an up counts once. Returning
        // false lets the views handle touches as usual.
        if (MotionEventCompat.getActionMasked(event) != MotionEvent.ACTION_DOWN) {
            return false;
        }

        // Once debugging is on, the count stops changing and no toasts appear.
        if (devicePrefs.isDebuggingEnabled()) {
            return false;
        }

        // Removing the pending reset first restarts the three-second window from this tap.
        handler.removeCallbacks(resetTapCounter);
        if (toast != null) {
            toast.cancel();
        }
        tapCount++;

        // Seven taps in a row enable debugging
        if (tapCount == 7) {
            // The settings list shows the new debugging entries when the user returns to it.
            devicePrefs.setDebuggingEnabled(true);
            toast = Toast.makeText(getAppContext(), getString(AppResources.StringResources.debugging_is_now_enabled), Toast.LENGTH_SHORT);
            toast.show();

        } else if (tapCount > 2) {
            // Shows how many taps remain. After the third tap it shows 7 - 3 = 4. Taps one and two
            // show nothing.
            String msg = String.format(getString(AppResources.StringResources.taps_to_enable_debugging), 7 - tapCount);
            toast = Toast.makeText(getAppContext(), msg, Toast.LENGTH_SHORT);
            toast.show();
        }

        // At seven no reset is posted, so the count stays at 7. The debugging check above then
        // blocks later taps.
        if (tapCount < 7) {
            handler.postDelayed(resetTapCounter, 3000);
        }
        return false;
    }
}
