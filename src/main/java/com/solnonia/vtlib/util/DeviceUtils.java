/*
 * Gathers static helpers used across the app, plus a few instance methods that need the injected
 * context and preferences. Static methods reach resources through VtApplication.getInstance(), so
 * they work only once the application object exists. Per-vehicle values go to
 * SharedPreferencesUtil under a fixed prefix plus the toKeySuffix of the vehicle's name or VIN.
 * Many methods are aliases that forward to one implementation (convertDistance, convert, round,
 * getLocalizedString, createWarningWatcher, decodeSignature, applyBatch), so changing that
 * implementation changes every alias.
 */
package com.solnonia.vtlib.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solnonia.hvat.workorder.WorkOrderCheckInManager;
import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.FuelUnits;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.services.service_vbus.VbusService;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device facts (screen, system properties, ids), unit conversion and formatting helpers, and the
 * start and stop of the vehicle-bus service.
 */
public class DeviceUtils {

    /**
     * The exact international mile, used in both directions by convertDistance.
     */
    private static final double KM_PER_MILE = 1.609344;
    /**
     * The US liquid gallon in litres, used in both directions by convert.
     */
    private static final double LITRES_PER_GALLON = 3.785411784;
    /**
     * The alphabet for randomString: 26 capital letters and 10 digits, 36 characters in all.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Context context;
    private final AppPreferences appPreferences;
    private final WorkOrderCheckInManager checkInManager;

    public DeviceUtils(Context context, AppPreferences appPreferences, WorkOrderCheckInManager checkInManager) {
        this.context = context;
        this.appPreferences = appPreferences;
        this.checkInManager = checkInManager;
    }

    /**
     * The application object as a Context for the static helpers. Resources read through it follow
     * the app's configuration, not any one activity's.
     */
    private static Context app() {
        return VtApplication.getInstance();
    }

    // --- start-up

    /** Reads the device facts once, before the first screen. */
    public static void initialize() {
        // Runs on every call, so the stored device_id is overwritten with the current ANDROID_ID
        // each time.
        SharedPreferencesUtil.putString("device_id", getDeviceId());
    }

    /** Applies the night mode the user chose (the night-mode slider: 2 night, 1 day, 0 automatic) before a screen takes its theme. */
    public static void initTheme() {
        // Any value other than 2 or 1, not only 0, falls through to MODE_NIGHT_AUTO.
        int mode = AppSettings.getInstance().getChooseMode();
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(mode == 2 ? android.support.v7.app.AppCompatDelegate.MODE_NIGHT_YES
                : mode == 1 ? android.support.v7.app.AppCompatDelegate.MODE_NIGHT_NO : android.support.v7.app.AppCompatDelegate.MODE_NIGHT_AUTO);
    }

    /**
     * Returns a constant true, so isLegalEnabled is also always true.
     */
    public boolean isEulaRequired() {
        return true;
    }

    public boolean isLegalEnabled() {
        return isEulaRequired();
    }

    /**
     * Calls the hidden android.os.SystemProperties.get through reflection. Any failure, including
     * a missing class or method, gives null.
     */
    public String getSystemProperty(String name) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            return null;
        }
    }

    /** Knox shared-device mode is on when its system property holds a version. */
    public boolean isKnoxActivated() {
        // A null or empty property both count as not activated.
        return !TextUtils.isEmpty(getSystemProperty("net.knox.shareddevice.version"));
    }

    public boolean isSilenced() {
        return appPreferences.isLockOverride();
    }

    public boolean isDriving(IUserSession session) {
        // A null session counts as not driving.
        return session != null && session.isRecording();
    }

    // --- vehicle-bus service

    public void startVbusService(IAsset asset, boolean startedByDriver, boolean showProgress) {
        Intent intent = new Intent(context, VbusService.class);
        intent.putExtra("EXTRA_DRIVER_STARTS_VBUS_SERVICE", startedByDriver);
        intent.putExtra("EXTRA_SELECTED_VEHICLE", asset);
        intent.putExtra("EXTRA_SHOW_VBUS_PROGRESS_DIALOG", showProgress);
        persistSelectedVehicle(asset); // the selected vehicle the service's device type and a sticky restart are read from
        // The started flag is stored before startService is called, whether or not the service
        // goes on to start.
        appPreferences.setVbusServiceStarted(true);
        context.startService(intent);
    }

    public void setVbusServiceRunning(boolean running, IUserSession session) {
        if (!running) {
            // Only the false case sends an intent. Passing true just records the flag and starts
            // nothing; startVbusService does the starting.
            context.stopService(new Intent(context, VbusService.class));
        }
        appPreferences.setVbusServiceStarted(running);
    }

    public void disconnectVbus(boolean byDriver, IUserSession session) {
        // A driver's disconnect stores false for connection-enabled, and any other disconnect
        // stores true; the service is stopped in both cases.
        appPreferences.setVbusConnectionEnabled(!byDriver);
        setVbusServiceRunning(false, session);
    }

    public void disconnect(boolean byDriver, IUserSession session) {
        disconnectVbus(byDriver, session);
    }

    public static void persistSelectedVehicle(IAsset asset) {
        if (asset == null) return; // no vehicle chosen yet (the logout sync of a driver without one)
        SharedPreferencesUtil.putLong("last_vehicle_asset_id", asset.getLocalId());
    }

    public static void resetAssetState(IAsset asset) {
        if (asset == null) return;
        // The odometer is stored as a string keyed by the name, and engine hours as a long keyed
        // by the VIN. Both are reset to zero.
        SharedPreferencesUtil.putString("vehicle_last_odometer" + toKeySuffix(asset.getName()), "0");
        SharedPreferencesUtil.putLong("vehicle_last_engine_hours" + toKeySuffix(asset.getVin()), 0L);
    }

    public static void setEngineHours(IAsset asset, long engineSeconds) {
        // The input is seconds and is stored as milliseconds under the key that resetAssetState
        // clears; for example, 3600 s is stored as 3600000.
        SharedPreferencesUtil.putLong("vehicle_last_engine_hours" + toKeySuffix(asset.getVin()), engineSeconds * DateUtils.SECOND_IN_MILLIS);
    }

    public static void updateAssetTimestamp(IAsset asset) {
        // Stores the wall-clock time of the last update, keyed by the asset's name.
        SharedPreferencesUtil.putLong("vehicle_last_update" + toKeySuffix(asset.getName()), System.currentTimeMillis());
    }

    // --- keys for per-vehicle values kept in SharedPreferencesUtil

    /** The name with a leading "-" stripped, as the vbus odometer computation keys its stored entries. */
    public static String toKeySuffix(String name) {
        // A null name gives the empty string. Only one leading "-" is removed: "-T12" becomes
        // "T12" and "--T12" becomes "-T12".
        return name == null ? "" : name.startsWith("-") ? name.substring(1) : name;
    }

    // --- device facts

    public static String getDeviceId() {
        return Settings.Secure.getString(app().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceCode() {
        return Build.SERIAL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceInfo() {
        // Built as "<manufacturer> <model>, Android <release>".
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getCurrentLocation() {
        // Gives the empty string when no location has been stored.
        return SharedPreferencesUtil.getString("current_location", "");
    }

    public static boolean hasSimCard() {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Only the READY SIM state counts. Absent, locked or unknown states all give false, and so
        // does a missing telephony service.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        return com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    public static void launchPackage(Context context, String packageName) {
        // getLaunchIntentForPackage returns null for a package that is not installed or has no
        // launcher activity, and nothing happens in that case.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            // The flag lets a non-activity context, such as the application, start the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openPlayStore(Context context, String packageName) {
        // startActivity throws ActivityNotFoundException when no installed app handles market:
        // links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // --- screen

    public static int dpToPx(int dp) {
        // For example, 16 dp at density 2.0 gives 32 px; Math.round takes halves upward.
        return Math.round(dp * app().getResources().getDisplayMetrics().density);
    }

    public static int dpToPixelSize(int dp) { return dpToPx(dp); }

    /** Width and height of the screen in pixels. */
    public static int[] getScreenSize(Activity activity) {
        // A null activity falls back to the application's resources.
        DisplayMetrics dm = (activity != null ? activity.getResources() : app().getResources()).getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** The screen-size class of the configuration: 1 small, 2 normal, 3 large, 4 xlarge. */
    public static int getScreenSize() {
        // An undefined size class gives 0.
        return app().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static int getOrientation() {
        return app().getResources().getConfiguration().orientation;
    }

    public static boolean isLandscape(Activity activity) {
        Context c = activity != null ? activity : app();
        return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device gives the same answer
        // in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone(Context context) { return !isTablet(context); }

    public static boolean isSmallScreen(Context context) {
        // screenWidthDp is the width in the current orientation, so the answer can change when the
        // device rotates.
        return context.getResources().getConfiguration().screenWidthDp < 360;
    }

    /** The white status-bar icon from Lollipop on, the coloured one before. */
    public static int pickNotificationIcon(int colorIcon, int whiteIcon) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? whiteIcon : colorIcon;
    }

    public static int getThemeColor(Context context, int attr) {
        // A missing attribute gives color 0, which is transparent black. The array must be
        // recycled and cannot be read afterwards.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // --- content provider batches

    public static void applyBatch(ContentResolver resolver, ArrayList<ContentProviderOperation> ops) {
        try {
            // Every exception from applyBatch, checked or not, is rethrown wrapped in a
            // RuntimeException, so callers need no throws clause.
            resolver.applyBatch(com.solnonia.vtlib.provider.VtContract.AUTHORITY, ops);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void applyOperations(ContentResolver resolver, ArrayList<ContentProviderOperation> ops) { applyBatch(resolver, ops); }

    // --- units

    public static double convertDistance(double distance, OdometerUnits from, OdometerUnits to) {
        // Matching units return the value unchanged. Otherwise, converting from kilometres divides
        // and converting from any other unit multiplies: 100 km gives 62.137 miles, and 10 miles
        // gives 16.093 km.
        if (from == to) return distance;
        return from == OdometerUnits.KILOMETERS ? distance / KM_PER_MILE : distance * KM_PER_MILE;
    }

    public static double convertToUnits(double distance, OdometerUnits from, OdometerUnits to) { return convertDistance(distance, from, to); }

    /** Kilometres into the given units. */
    public static double convertToUnits(double km, OdometerUnits to) { return convertDistance(km, OdometerUnits.KILOMETERS, to); }

    /**
     * Converts from the given units to kilometres, with kilometres input returned unchanged.
     */
    public static double convertDistanceToKm(double distance, OdometerUnits from) { return convertDistance(distance, from, OdometerUnits.KILOMETERS); }

    public static double convert(double volume, FuelUnits from, FuelUnits to) {
        if (from == to) return volume;
        // Converting from Litre divides and converting from any other unit multiplies: 37.854 L
        // gives 10 gallons, and 2 gallons gives 7.571 L.
        return from == FuelUnits.Litre ? volume / LITRES_PER_GALLON : volume * LITRES_PER_GALLON;
    }

    public static double convertFuel(double volume, FuelUnits from, FuelUnits to) { return convert(volume, from, to); }

    public static double convertFuelUnits(double volume, FuelUnits from, FuelUnits to) { return convert(volume, from, to); }

    public static double convertVolume(double volume, FuelUnits from, FuelUnits to) { return convert(volume, from, to); }

    public static double round(int decimals, double value) {
        // new BigDecimal(double) keeps the exact binary value before HALF_UP is applied. For
        // example, 2.675 is stored slightly below 2.675, so it rounds to 2.67 at 2 decimals.
        return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static double roundTo(int decimals, double value) { return round(decimals, value); }

    public static double roundToDecimals(int decimals, double value) { return round(decimals, value); }

    public static boolean isValidCoordinate(double value) {
        // Zero and NaN are rejected, and so is any magnitude above 180. The same bound is applied
        // to every value passed in.
        return value != 0 && !Double.isNaN(value) && Math.abs(value) <= 180;
    }

    // --- text

    public static String formatOdometer(double odometer) {
        // Always one decimal with a dot, whatever the device locale; for example, 1234.56 becomes
        // 1234.6.
        return String.format(Locale.US, "%.1f", odometer);
    }

    /** H:MM of a duration in milliseconds. */
    public static String formatDuration(long millis) {
        // Counts whole minutes and drops the remainder, and hours are not capped at 24. For
        // example, 5,430,000 ms is 90 minutes, shown as 1:30, and 26 hours shows as 26:00.
        long minutes = millis / DateUtils.MINUTE_IN_MILLIS;
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    public static String formatDurationMillis(long millis) { return formatDuration(millis); }

    /** Tracks the length, in seconds, of an unassigned driving span added for the vehicle. */
    public static void reportDuration(String vin, long seconds) { MixpanelTracker.trackEvent("Unassigned Driving", String.valueOf(vin), seconds); }

    /** The string resource named by key, else the given label. */
    public static String getLocalizedString(Context context, String key, String label) {
        // getIdentifier returns 0 when no string resource has that name, so a null key or an
        // unknown name gives back the label.
        int id = key == null ? 0 : context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : label;
    }

    public static String getLocalizedLabel(Context context, String key, String label) { return getLocalizedString(context, key, label); }

    public static String getLocalizedText(Context context, String key, String label) { return getLocalizedString(context, key, label); }

    public static String getEventLabel(Context context, String key, String label) { return getLocalizedString(context, key, label); }

    public static String localizeLabel(Context context, String key, String label) { return getLocalizedString(context, key, label); }

    public static String localizedEventText(Context context, String key, String label) { return getLocalizedString(context, key, label); }

    public static String formatEventLabel(Context context, int code, String label) {
        // Looks up a resource named event_type_ followed by the code, for example event_type_3,
        // and falls back to the label.
        return getLocalizedString(context, "event_type_" + code, label);
    }

    public static String formatUnassignedLabel(String label) {
        // The suffix is fixed text and is not looked up as a resource.
        return label + " (Unassigned)";
    }

    /** Breaks a two-word label onto two lines. */
    public static String wrapLabel(String label) {
        // Only the first space becomes a newline, so "On Duty Not" becomes "On\nDuty Not". A label
        // with no space comes back as is.
        return label == null ? null : label.replaceFirst(" ", "\n");
    }

    public static boolean isAscii(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            // Any char above 127 fails, and an empty sequence passes.
            if (s.charAt(i) > 127) return false;
        }
        return true;
    }

    public static boolean isValidText(CharSequence s) { return isAscii(s); }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder();
        // Each character is drawn on its own from the 36-character alphabet; a length of 0 or less
        // gives the empty string.
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(ThreadSafeRandom.getInstance().nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /** Shows the warning view while the edit text holds characters the log format can't carry. */
    public static TextWatcher createWarningWatcher(final TextView warning, final EditText editText, final int unused) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // The check runs after every edit, so the warning hides again once the last
                // non-ASCII character is deleted.
                warning.setVisibility(isValidText(s) ? View.GONE : View.VISIBLE);
            }
        };
    }

    public static TextWatcher createWatcher(TextView warning, EditText editText, int unused) { return createWarningWatcher(warning, editText, unused); }

    /**
     * The log editor's fields: the warning view shows while the text holds characters the log
     * format can't carry; a field without a warning view shows it on its own border. Notes and
     * locations are checked alike.
     */
    public static TextWatcher createWatcher(final View field, final boolean note, final TextView warning) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // With a warning view, the field's border is left alone. Without one, the border
                // switches between the two drawables on each edit.
                if (warning != null) warning.setVisibility(isValidText(s) ? View.GONE : View.VISIBLE);
                else field.setBackgroundResource(isValidText(s) ? AppResources.DrawableIds.border_raduis_4c5c6a : AppResources.DrawableIds.border_raduis_f2654d);
            }
        };
    }

    public static TextView createDescriptionView(Context context, String key, String description) {
        TextView tv = new TextView(context);
        // The same 16 dp padding is used on all four sides.
        tv.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));
        tv.setText(getLocalizedString(context, key, description));
        return tv;
    }

    // --- HOS records

    public static boolean isOdometerEvent(IDriverHos hos) {
        EventType type = hos.getEventType();
        // Only power-on and power-off records count, and a null type gives false.
        return type != null && (type == EventType.PowerOn || type == EventType.PowerOff);
    }

    public static boolean hasOdometer(IDriverHos hos) { return isOdometerEvent(hos); }

    public static int getEventBackgroundRes(EventType type) {
        // Resolves the drawable by name at run time. Driving uses status_driving_background, and
        // every other type, including null, uses status_background. The result is 0 when the
        // drawable does not exist.
        return app().getResources().getIdentifier(type == EventType.Driving ? "status_driving_background" : "status_background", "drawable", app().getPackageName());
    }

    public static int getEventTypeBackground(EventType type) { return getEventBackgroundRes(type); }

    /**
     * Active records only; with vehicleOnly, only those not of the given driver (id or name): the vehicle's
     * unidentified records carry the unidentified-driver account's name.
     */
    public static List<IDriverHistory> filterHistory(List<IDriverHistory> list, Object user, boolean vehicleOnly) {
        List<IDriverHistory> result = new ArrayList<>();
        for (IDriverHistory h : list) {
            // Inactive records are always dropped. With vehicleOnly, a record is also dropped when
            // the string form of user equals its username or its server id; for example, user 42
            // drops a record with userServerId 42. A null user is compared as the text "null".
            if (h.isActive() && (!vehicleOnly || !String.valueOf(user).equals(h.getUsername())
                    && !String.valueOf(user).equals(String.valueOf(h.getUserServerId())))) result.add(h);
        }
        return result;
    }

    public Spanned buildLegend(List<IDriverHos> events) {
        StringBuilder sb = new StringBuilder();
        // Numbering follows each event's position, whether or not it has a note. So notes on
        // events 1 and 3 are labelled 1 and 3, not 1 and 2.
        int i = 1;
        for (IDriverHos hos : events) {
            if (!TextUtils.isEmpty(hos.getNote())) {
                // The note is HTML-escaped before it goes into the markup, so its text cannot add
                // tags.
                sb.append("<b>").append(i).append("</b> ").append(TextUtils.htmlEncode(hos.getNote())).append("<br/>");
            }
            i++;
        }
        return Html.fromHtml(sb.toString());
    }

    // --- images and encodings

    public static String encodeToString(byte[] bytes) {
        // NO_WRAP keeps the output on a single line with no line breaks.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return encodeToString(out.toByteArray());
    }

    public static Bitmap decodeSignature(String data) {
        // DEFAULT also accepts wrapped input, so text from encodeToString decodes here. Bad base64
        // throws IllegalArgumentException, and bytes that are not an image make decodeByteArray
        // return null.
        byte[] bytes = Base64.decode(data, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap decodeBitmap(String data) { return decodeSignature(data); }

    public static Bitmap signatureBitmap(String data) { return decodeSignature(data); }

    public static Uri toUri(String path) {
        // A leading "/" marks a file path, which becomes a file uri; anything else is parsed as a
        // uri string.
        return path.startsWith("/") ? Uri.fromFile(new java.io.File(path)) : Uri.parse(path);
    }

    /**
     * A media for a signature: the file at the uri copied under the given name into the DVIR
     * signature folder.
     */
    public com.solnonia.vtlib.media.Media createMedia(Uri uri, String fileName) {
        java.io.File file = new java.io.File(FileUtils2.dvirSignatureDir, fileName);
        // An IOException while opening, reading or writing returns a media for the original uri
        // instead of the copy.
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The signature folder is created on demand before the copy is written.
            file.getParentFile().mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                out.write(FileUtils2.readStream(in));
            }
        } catch (java.io.IOException e) {
            return new com.solnonia.vtlib.media.Media(uri);
        }
        return new com.solnonia.vtlib.media.Media(Uri.fromFile(file));
    }

    public static TextView createTitleView(Activity activity, int textColorRes, int backgroundColorRes, String title, int gravity) {
        TextView view = new TextView(activity);
        int px10 = dpToPx(10);
        view.setPadding(px10, px10, px10, px10);
        view.setText(title);
        view.setGravity(gravity);
        view.setTextColor(activity.getResources().getColor(textColorRes));
        view.setBackgroundColor(activity.getResources().getColor(backgroundColorRes));
        return view;
    }

    /** As above, with the text size taken from a dimension resource. */
    public static TextView createTitleView(Activity activity, int textColorRes, int backgroundColorRes, String title, int gravity, int textSizeRes) {
        TextView view = createTitleView(activity, textColorRes, backgroundColorRes, title, gravity);
        // getDimension already returns pixels, so the size is set in PX; setting it in SP would
        // scale it a second time.
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(textSizeRes));
        return view;
    }

    /** Date and time of the instant in the given zone, in the device's 12/24-hour style. */
    public static String formatDateTime(Context context, long millis, org.joda.time.DateTimeZone zone) {
        // Shows the time with or without AM/PM according to the device's 24-hour setting.
        return com.solnonia.hos.duration.TimeUtils.formatUsDateTime(new org.joda.time.DateTime(millis, zone), android.text.format.DateFormat.is24HourFormat(context));
    }
}
