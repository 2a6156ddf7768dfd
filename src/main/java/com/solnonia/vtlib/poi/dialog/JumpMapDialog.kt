/*
 * Shows a bottom-anchored dialog offering to navigate to a coordinate pair either in Google Maps
 * or in an external app with a fixed package, or to cancel. Callers build it through newInstance,
 * which puts the coordinates and title into the fragment arguments; onCreateDialog reads them back
 * into fields that the click handlers use. Each choice runs a numbered MapActionRegistry action,
 * then the launch, then dismisses the dialog, and finally logs a tracking event when the top
 * activity is a PoiActivity. onStart then resizes and places the window after the dialog has been
 * created.
 */
package com.solnonia.vtlib.poi.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.solnonia.drivertraq.dialogs.BaseDialogFragment
import com.solnonia.vtlib.R
import com.solnonia.vtlib.app.ActivityTracker
import com.solnonia.vtlib.google_map.analytics.MapActionRegistry
import com.solnonia.vtlib.poi.PoiActivity
import com.solnonia.vtlib.poi.animation.SlideAnimator
import com.solnonia.vtlib.poi.tracking.PoiTracker
import com.solnonia.vtlib.util.DeviceUtils

class JumpMapDialog : BaseDialogFragment()
{
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var title: String = ""
    /**
     * Set in onCreateDialog and reused in onStart for the bottom margin, so onStart depends on
     * onCreateDialog having run first.
     */
    private lateinit var contentView: View
    private lateinit var btnCancel: Button
    private lateinit var llTruckerPath: LinearLayout
    private lateinit var tvGoogle: TextView

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog
    {
        // Inflated with a null parent, so its layout params only exist once the dialog attaches
        // it, which onStart relies on.
        contentView = activity.layoutInflater.inflate(
            R.layout.dialog_jump_map,
            null
        )

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setView(contentView).setCancelable(true)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)

        // Missing number keys read back as 0.0 and a null title becomes an empty string, so the
        // fields never stay unset.
        latitude = arguments.getDouble(ARG_TO_LATITUDE)
        longitude = arguments.getDouble(ARG_TO_LONGITUDE)
        title = arguments.getString(TITLE) ?: ""
        bindViews(contentView)

        SlideAnimator.instance.slideIn(contentView, null)
        return dialog
    }

    private fun bindViews(view: View)
    {
        btnCancel = view.findViewById(R.id.btn_cancel)
        llTruckerPath = view.findViewById(R.id.ll_truckerpath)
        tvGoogle = view.findViewById(R.id.tv_google)
        // Each handler runs its registry action, then dismisses, then tracks; the tracker is only
        // called when a PoiActivity is on top.
        btnCancel.setOnClickListener {
            MapActionRegistry.INSTANCE.runMapsAction23()
            dismiss()
            //TrackPoi close popup
            val topActivity = ActivityTracker.INSTANCE.topActivity
            if (topActivity is PoiActivity)
            {
                val tracker = PoiTracker()
                tracker.trackCancel(topActivity.state)
            }
        }

        llTruckerPath.setOnClickListener {
            MapActionRegistry.INSTANCE.runMapsAction24()
            // The launch comes before dismiss, while the fragment is still attached, because
            // openTruckerPath starts its intent through the fragment.
            openTruckerPath("com.sixdays.truckerpath")
            dismiss()

            //TrackPoi truckerPath
            val topActivity = ActivityTracker.INSTANCE.topActivity
            if (topActivity is PoiActivity)
            {
                val tracker = PoiTracker()
                tracker.trackTruckPath(topActivity.state)
            }
        }
        tvGoogle.setOnClickListener {
            MapActionRegistry.INSTANCE.runMapsAction25()
            navigateToGoogleMaps(latitude, longitude)
            dismiss()
            //TrackPoi others
            val topActivity = ActivityTracker.INSTANCE.topActivity
            if (topActivity is PoiActivity)
            {
                val tracker = PoiTracker()
                tracker.trackOthers(topActivity.state)
            }
        }
    }

    /**
     * When Google Maps is installed, builds a navigation URI pinned to that package, e.g. 40.5 and
     * -73.2 give the query 40.5,-73.2; otherwise shows a long toast and opens the Maps store page
     * instead.
     */
    fun navigateToGoogleMaps(toLatitude: Double, toLongitude: Double)
    {
        val intent: Intent
        if (isAppInstalled("com.google.android.apps.maps"))
        {
            val gmmIntentUri = Uri.parse(
                "google.navigation:q=" + toLatitude + "," + toLongitude
            )
            intent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            intent.setPackage("com.google.android.apps.maps")
        } else
        {
            Toast.makeText(activity, "您尚未安装谷歌地图", Toast.LENGTH_LONG).show()
            val marketUri = Uri.parse("market://details?id=com.google.android.apps.maps")
            intent = Intent(Intent.ACTION_VIEW, marketUri)
        }
        activity.startActivity(intent)
    }

    /**
     * Hands the title and coordinates to the external app through a custom-scheme URI when the
     * package is installed; otherwise opens its store page and ignores any exception from doing
     * so.
     */
    fun openTruckerPath(appPkg: String)
    {
        if (isAppInstalled(appPkg))
        {
            val intent = Intent()
            // Overwrites the title field with its URI-encoded form, e.g. Rest Area 5 becomes
            // Rest%20Area%205, so spaces or ampersands cannot split the query; longitude is placed
            // before latitude.
            title = Uri.encode(title)
            intent.data =
                Uri.parse("truckerpath://create_route?pointName=" + title + "&longitude=" + longitude + "&latitude=" + latitude)
            startActivity(intent)
        } else
        {
            try
            {
                // An empty package name leaves the method without launching anything.
                if (TextUtils.isEmpty(appPkg))
                {
                    return
                }

                val marketUri = Uri.parse("market://details?id=$appPkg")
                val marketIntent = Intent(Intent.ACTION_VIEW, marketUri)
                marketIntent.setPackage("com.android.vending")
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(marketIntent)
            } catch (ignored: Exception)
            {
            }
        }
    }

    /**
     * Asks the package manager for the package info with no extra flags; a NameNotFoundException
     * leaves info null, so the result is false, as it also is for an empty name.
     */
    fun isAppInstalled(packageName: String): Boolean
    {
        if (TextUtils.isEmpty(packageName))
        {
            return false
        }

        var info: PackageInfo? = null
        try
        {
            info = activity.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException)
        {
            e.printStackTrace()
        }
        return info != null
    }

    override fun onStart()
    {
        super.onStart()
        // The dialog exists here because onCreateDialog has already returned it.
        val window: Window = dialog.window!!
        val wlp: WindowManager.LayoutParams = window.attributes
        wlp.gravity = Gravity.BOTTOM
        val size = DeviceUtils.getScreenSize(ActivityTracker.INSTANCE.topActivity)
        // Width takes the first screen-size element on non-tablets and the second on tablets,
        // minus 20dp; e.g. sizes 1080 and 1920 with 20dp equal to 60px give 1020 on a phone and
        // 1860 on a tablet.
        wlp.width =
            (if (!DeviceUtils.isTablet(ActivityTracker.INSTANCE.topActivity)) size[0] else size[1]) - DeviceUtils.dpToPx(
                20
            )
        window.attributes = wlp
        // A transparent window background means only the content view's own background is drawn,
        // leaving the 16dp bottom margin see-through.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val params =
            contentView.layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = DeviceUtils.dpToPx(16)
        contentView.layoutParams = params
    }

    companion object Factory
    {
        private const val ARG_TO_LATITUDE = "to_latitude"
        private const val ARG_TO_LONGITUDE = "to_longitude"
        private const val TITLE = "Title"

        // The title may be null; onCreateDialog turns it into an empty string when reading it
        // back.
        fun newInstance(toLatitude: Double, toLongitude: Double, mTitle: String?): JumpMapDialog
        {
            val dialog = JumpMapDialog()
            val args = Bundle()
            args.putDouble(ARG_TO_LATITUDE, toLatitude)
            args.putDouble(ARG_TO_LONGITUDE, toLongitude)
            args.putString(TITLE, mTitle)
            dialog.arguments = args
            return dialog
        }

    }
}
