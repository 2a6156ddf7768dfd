/*
 * Renders one day of a driver's hours-of-service log for roadside inspection: a header of driver,
 * vehicle, carrier, engine-hour and odometer facts, a status grid, and one row per event. The day
 * is held in logDate. refresh() loads that day's daily log and filtered events into shared fields,
 * then binds the arrows, header, grid and rows from them, so those binders must run after the
 * loads. Refresh runs on resume, every sixty seconds through a self-reposting handler message,
 * when the HOS algorithm changes, and after each arrow click; onPause stops both the timer and the
 * listener. A bitmap of the status area is captured shortly after each refresh and saved as a JPEG
 * when that area is tapped.
 */
package com.solnonia.drivertraq.log_review;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayout;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnonia.drivertraq.certify.SingleClickListener;
import com.solnonia.drivertraq.grid.GridView;
import com.solnonia.hos.duration.TimeUtils;
import com.solnonia.hos.util.HosExceptionChecks;
import com.solnonia.logformat.LogFormat;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IDriverHistory;
import com.solnonia.model.IDriverHos;
import com.solnonia.model.impl.Country;
import com.solnonia.model.impl.EventType;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.model.impl.RecordOrigin;
import com.solnonia.model.impl.RecordStatus;
import com.solnonia.model.impl.RegulationMode;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.driverevents.BorderCrossingEvent;
import com.solnonia.vtlib.media.BitmapScaler;
import com.solnonia.vtlib.model.IHosAlgorithm;
import com.solnonia.vtlib.model.IHosContainerChangedListener;
import com.solnonia.vtlib.preferences.AppPreferences;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DailyLogManager;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.GeoPoint;
import com.solnonia.vtlib.util.HosHistoryUtils;
import com.solnonia.vtlib.util.LogReportUtils;
import com.solnonia.vtlib.util.VtActivity;

import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Serves as the Handler callback for its own refresh timer and as a listener on the HOS container,
 * registered only between onResume and onPause.
 */
public class RoadsideInspectionFragment extends BaseFragment implements Handler.Callback, IHosContainerChangedListener {

    /* displayed for this date */
    private LocalDate logDate;

    /**
     * Read once in onCreate from user preferences. odometerUnits picks the unit that row and
     * header distances are converted to and labelled with.
     */
    private OdometerUnits odometerUnits;
    /**
     * Decides how far back the left arrow may go in updateNavigationArrows.
     */
    private Country country;
    /**
     * Delivers what-0 messages to handleMessage on the thread that created the fragment.
     * scheduleRefresh and handleMessage post them, and cancelRefresh clears them.
     */
    private Handler messageHandler = new Handler(this);
    /**
     * Delay between automatic refreshes while the fragment is resumed.
     */
    private static final Duration refreshInterval = Duration.standardSeconds(60);
    /**
     * Prints a duty-status span as zero-padded hours and minutes, leaving out a zero hours field
     * and any seconds. 1h 5m prints "01h 05m", 45 minutes prints "45m", 30 seconds prints "00m",
     * and 26 hours prints "26h 00m" because a period converted from a Duration holds no days.
     */
    private org.joda.time.format.PeriodFormatter durationFormatter =
            new PeriodFormatterBuilder()
                    .minimumPrintedDigits(2)
                    .appendHours()
                    .appendSuffix("h ")
                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendMinutes()
                    .appendSuffix("m")
                    .toFormatter();

    /**
     * Builds the remark legend shown under the grid from the filtered events.
     */
    private DeviceUtils remarkFormatter;
    private AppPreferences preferences;
    /**
     * Copied from the debug preference on each refresh; it controls the per-row debug line.
     */
    private boolean showDebugRows;
    /**
     * Answers whether the day has unidentified driving for the header.
     */
    private DailyLogManager hosHelper;
    /**
     * Fixed in onCreate from the current asset, or ELD when there is none. It decides which
     * columns and header cells exist and how events are filtered, labelled and measured.
     */
    private RegulationMode regulationMode;

    // Header fields
    private TextView carrier;
    private TextView coDriverId;
    private TextView coDriverName;
    private TextView currentLocation;
    private TextView dataDiagnosticIndicators;
    private TextView driverId;
    private TextView driverLicenseNumber;
    private TextView driverLicenseState;
    private TextView driverName;
    private TextView eldId;
    private TextView eldMalfunctionIndicators;
    private TextView eldManufacturer;
    private TextView exemptDriverStatus;
    private TextView milesToday;
    private TextView periodStartingTime;
    private TextView printDisplayDate;
    private TextView recordDate;
    private TextView shippingId;
    private TextView startEndEngineHours;
    private TextView startEndOdometer;
    private TextView timeZone;
    private TextView timeZoneOffset;
    private TextView trailerId;
    private TextView truckTractorId;
    private TextView truckTractorVin;
    private TextView unidentifiedDriverRecords;
    private TextView usDot;

    private GridView statusGrid;
    private ViewGroup statusListLayout;

    private TextView logDateText;
    private ImageButton leftArrow;
    private ImageButton rightArrow;


    /**
     * periodStart, periodEnd, hosEvents and dailyLog are rewritten by each refresh and read by the
     * header and row binders; they stay unset until the first refresh.
     */
    private DateTime periodEnd;
    private List<IDriverHos> hosEvents;
    /**
     * Visible only when the remark legend is non-null.
     */
    private TextView puYmLegend;
    private DateTime periodStart;
    private IDriverDaily dailyLog;

    /**
     * Stores the date as its string form under "editDate", or an empty string for null.
     */
    public static RoadsideInspectionFragment newInstance(LocalDate date) {
        RoadsideInspectionFragment fragment = new RoadsideInspectionFragment();

        Bundle args = new Bundle();
        args.putSerializable("editDate", date == null ? "" : date.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it logDate and the other fields, across configuration
        // changes; only the views are rebuilt through onCreateView.
        setRetainInstance(true);

        country = getUserPreferences().getCountry();
        odometerUnits = getUserPreferences().getOdometerUnits();

        // Starts on the log date the HOS algorithm assigns to the current instant, which need not
        // be the calendar date.
        logDate = getHosAlgorithm().getLogDate(DateTime.now());

        remarkFormatter = getApplicationComponent().getDeviceUtils();
        preferences = getApplicationComponent().getAppPreferences();
        hosHelper = getApplicationComponent().getDailyLogManager();
        regulationMode = getAppState().getCurrentAsset() == null ? RegulationMode.ELD : getAppState().getCurrentAsset().getRegulationModeValue();
    }

    private LinearLayout rootLayout;
    View rootView;
    private Button button;
    private LinearLayout buttonLayout;
    private ImageView imageView;


    private LinearLayout statusLayout;
    GridLayout headerGrid;
    private Bitmap snapshot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(AppResources.Layout.roadside_inspection_fragment, container, false);

        // Header cells removed from the grid in AOBRD mode.
        int[] odometerGridViewIds = new int[]{
                AppResources.ViewIds.eldManufacturerWrapper,
                AppResources.ViewIds.eldIdWrapper,
                AppResources.ViewIds.dataDiagnosticIndicatorsWrapper,
                AppResources.ViewIds.eldMalfunctionIndicatorsWrapper,
                AppResources.ViewIds.engineHrsWrapper
        };

        logDateText = (TextView) rootView.findViewById(AppResources.ViewIds.viewLogDateTV);
        leftArrow = (ImageButton) rootView.findViewById(AppResources.ViewIds.viewLogLeftArrowIB);
        rightArrow = (ImageButton) rootView.findViewById(AppResources.ViewIds.viewLogRightArrowIB);

        carrier = (TextView) rootView.findViewById(AppResources.ViewIds.carrier);
        coDriverId = (TextView) rootView.findViewById(AppResources.ViewIds.coDriverId);
        coDriverName = (TextView) rootView.findViewById(AppResources.ViewIds.coDriverName);
        currentLocation = (TextView) rootView.findViewById(AppResources.ViewIds.currentLocation);
        dataDiagnosticIndicators = (TextView) rootView.findViewById(AppResources.ViewIds.dataDiagnosticIndicators);
        driverId = (TextView) rootView.findViewById(AppResources.ViewIds.driverId);
        driverLicenseNumber = (TextView) rootView.findViewById(AppResources.ViewIds.driverLicenseNumber);
        driverLicenseState = (TextView) rootView.findViewById(AppResources.ViewIds.driverLicenseState);
        driverName = (TextView) rootView.findViewById(AppResources.ViewIds.driverName);
        eldId = (TextView) rootView.findViewById(AppResources.ViewIds.eldId);
        eldMalfunctionIndicators = (TextView) rootView.findViewById(AppResources.ViewIds.eldMalfunctionIndicators);
        eldManufacturer = (TextView) rootView.findViewById(AppResources.ViewIds.eldManufacturer);
        exemptDriverStatus = (TextView) rootView.findViewById(AppResources.ViewIds.exemptDriverStatus);
        milesToday = (TextView) rootView.findViewById(AppResources.ViewIds.milesToday);
        periodStartingTime = (TextView) rootView.findViewById(AppResources.ViewIds.periodStartingTime);
        printDisplayDate = (TextView) rootView.findViewById(AppResources.ViewIds.printDisplayDate);
        recordDate = (TextView) rootView.findViewById(AppResources.ViewIds.recordDate);
        shippingId = (TextView) rootView.findViewById(AppResources.ViewIds.shippingId);
        startEndEngineHours = (TextView) rootView.findViewById(AppResources.ViewIds.startEndEngineHours);
        startEndOdometer = (TextView) rootView.findViewById(AppResources.ViewIds.startEndOdometer);
        TextView startEndOdometerLabel = (TextView) rootView.findViewById(AppResources.ViewIds.startEndOdometerLabelTv);
        timeZone = (TextView) rootView.findViewById(AppResources.ViewIds.timeZone);
        timeZoneOffset = (TextView) rootView.findViewById(AppResources.ViewIds.timeZoneOffset);
        trailerId = (TextView) rootView.findViewById(AppResources.ViewIds.trailerId);
        truckTractorId = (TextView) rootView.findViewById(AppResources.ViewIds.truckTractorId);
        truckTractorVin = (TextView) rootView.findViewById(AppResources.ViewIds.truckTractorVin);
        unidentifiedDriverRecords = (TextView) rootView.findViewById(AppResources.ViewIds.unidentifiedDriverRecords);
        usDot = (TextView) rootView.findViewById(AppResources.ViewIds.usDot);

        statusGrid = (GridView) rootView.findViewById(AppResources.ViewIds.statusGrid);
        statusListLayout = (ViewGroup) rootView.findViewById(AppResources.ViewIds.linear_statusListView);

        TextView statusOdometerLabel = (TextView) rootView.findViewById(AppResources.ViewIds.statusOdometerLabelTv);

        puYmLegend = (TextView) rootView.findViewById(AppResources.ViewIds.puYmLegendTv);

        rootLayout = (LinearLayout) rootView.findViewById(AppResources.ViewIds.ll_root);

        button = (Button) rootView.findViewById(AppResources.ViewIds.btn);
        buttonLayout = (LinearLayout) rootView.findViewById(AppResources.ViewIds.ll_btn);
        imageView = (ImageView)rootView. findViewById(AppResources.ViewIds.img);

        statusLayout = (LinearLayout) rootView.findViewById(AppResources.ViewIds.roadside_inspection_status);
        headerGrid = (GridLayout) rootView.findViewById(AppResources.ViewIds.roadSideInspectionHeaderGrid);

        // AOBRD mode drops the ELD-only header cells, shows the history note header, and hides the
        // edit legends and the engine-hours and origin column headers. It also puts the odometer
        // unit label into both distance labels.
        if (regulationMode == RegulationMode.AOBRD) {

            rootView.findViewById(AppResources.ViewIds.historyNoteHeaderTv).setVisibility(View.VISIBLE);

            for (int id : odometerGridViewIds) {
                View viewToRemove = rootView.findViewById(id);
                headerGrid.removeView(viewToRemove);
            }

            rootView.findViewById(AppResources.ViewIds.historyEditLegendsLL).setVisibility(View.GONE);
            rootView.findViewById(AppResources.ViewIds.historyEngineHrsHeaderTv).setVisibility(View.GONE);
            rootView.findViewById(AppResources.ViewIds.historyOriginHeaderTv).setVisibility(View.GONE);

            String startEndOdometerLabelFormatString = String.format(Locale.getDefault(), getAppContext().getString(AppResources.StringResources.ri_header_miles_driven), odometerUnits.getLabel());
            startEndOdometerLabel.setText(startEndOdometerLabelFormatString);

            String statusOdometerLabelFormatString = String.format(Locale.getDefault(), getAppContext().getString(AppResources.StringResources.ri_miles_driven), odometerUnits.getLabel());
            statusOdometerLabel.setText(statusOdometerLabelFormatString);
        }

        // Both arrows share one listener, which tells them apart by view id.
        leftArrow.setOnClickListener(arrowClickListener);
        rightArrow.setOnClickListener(arrowClickListener);
        // Tapping the status area saves the latest snapshot as driver_log.jpg in the app's files
        // directory, then opens photoActivity.
        statusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap myBitmap;
                // The snapshot is RGB_565, two bytes per pixel, so this 10 MiB limit (10 × 1024 ×
                // 1024 bytes) is crossed above 5,242,880 pixels. A 1080-pixel-wide area taller
                // than 4,854 pixels is one example. Larger snapshots pass through BitmapScaler
                // with factor 2 first.
                if (snapshot.getByteCount() > 10485760) {
                    myBitmap = BitmapScaler.scale(snapshot, 2);

                } else {
                    myBitmap = snapshot;
                }

                // The write finishes before the intent is sent, since saveBitmapAsJpeg returns
                // only after closing its stream.
                saveBitmapAsJpeg(myBitmap, getActivity().getFilesDir().getPath(), "driver_log");

                Intent intent = new Intent();
                intent.setClass(getActivity(), photoActivity.class);
                startActivity(intent);
            }
        });
        // Has an effect only at the big global font size.
        applyFontSizeLayout();


        return rootView;
    }


    /**
     * At the big font size only, tightens line spacing on the header label views and, 200 ms
     * later, fixes each one to its laid-out width and 1.2 times its laid-out height. Returns early
     * when there is no activity or for any other font size, and casts the activity to VtActivity.
     */
    private void applyFontSizeLayout() {

        if (getActivity() == null ) {
            return;
        }


        if (getActivity() != null && ((VtActivity)getActivity()).getGlobalFontSize() != VtActivity.FONT_SIZE_BIG) {
            return;
        }

        final TextView recordDateTv = (TextView)rootView.findViewById(AppResources.ViewIds.record_date);
        final TextView driverNameTv = (TextView)rootView.findViewById(AppResources.ViewIds.driver_name);
        final TextView driverIdTv = (TextView)rootView.findViewById(AppResources.ViewIds.driver_id);
        final TextView driverLicenseNumberTv = (TextView)rootView.findViewById(AppResources.ViewIds.driver_license_number);
        final TextView driverLicenseStateTv = (TextView)rootView.findViewById(AppResources.ViewIds.driver_license_state);
        final TextView exemptDriverStatusTv = (TextView)rootView.findViewById(AppResources.ViewIds.exempt_driver_status);
        final TextView trailerIdTv = (TextView)rootView.findViewById(AppResources.ViewIds.trailer_id);
        final TextView truckTractorIdTv = (TextView)rootView.findViewById(AppResources.ViewIds.truck_tractor_id);
        final TextView truckTractorVinTv = (TextView)rootView.findViewById(AppResources.ViewIds.truck_tractor_vin);
        final TextView unidentifiedDriverRecordsTv = (TextView)rootView.findViewById(AppResources.ViewIds.unidentified_driver_records);
        final TextView coDriverNameTv = (TextView)rootView.findViewById(AppResources.ViewIds.co_driver_name);
        final TextView coDriverIdTv = (TextView)rootView.findViewById(AppResources.ViewIds.co_driver_id);
        final TextView carrierTv = (TextView)rootView.findViewById(AppResources.ViewIds.carrierTv);
        final TextView usdotTv = (TextView)rootView.findViewById(AppResources.ViewIds.usdot_number);
        final TextView eldManufacturerTv = (TextView)rootView.findViewById(AppResources.ViewIds.eld_manufacturer);
        final TextView eldIdTv = (TextView)rootView.findViewById(AppResources.ViewIds.eld_id);
        final TextView periodStartingTimeTv = (TextView)rootView.findViewById(AppResources.ViewIds.period_starting_time);
        final TextView milesTodayTv = (TextView)rootView.findViewById(AppResources.ViewIds.miles_today);
        final TextView startEndEngineHoursTv = (TextView)rootView.findViewById(AppResources.ViewIds.start_end_engine_hours);
        final TextView shippingIdTv = (TextView)rootView.findViewById(AppResources.ViewIds.shipping_id);
        final TextView eldMalfunctionIndicatorsTv = (TextView)rootView.findViewById(AppResources.ViewIds.eld_malfunction_indicators);
        final TextView currentLocationTv = (TextView)rootView.findViewById(AppResources.ViewIds.current_location);
        final TextView printDisplayDateTv = (TextView)rootView.findViewById(AppResources.ViewIds.print_display_date);
        final TextView timezoneOffsetTv = (TextView)rootView.findViewById(AppResources.ViewIds.timezone_offset);
        final TextView textView4 = (TextView)rootView.findViewById(AppResources.ViewIds.textView4);

        tightenLineSpacing(recordDateTv);
        tightenLineSpacing(driverNameTv);
        tightenLineSpacing(driverIdTv);
        tightenLineSpacing(driverLicenseNumberTv);
        tightenLineSpacing(driverLicenseStateTv);
        tightenLineSpacing(exemptDriverStatusTv);
        tightenLineSpacing(trailerIdTv);
        tightenLineSpacing(truckTractorIdTv);
        tightenLineSpacing(truckTractorVinTv);
        tightenLineSpacing(unidentifiedDriverRecordsTv);
        tightenLineSpacing(coDriverNameTv);
        tightenLineSpacing(coDriverIdTv);
        tightenLineSpacing(carrierTv);
        tightenLineSpacing(usdotTv);
        tightenLineSpacing(eldManufacturerTv);
        tightenLineSpacing(eldIdTv);
        tightenLineSpacing(periodStartingTimeTv);
        tightenLineSpacing(milesTodayTv);
        tightenLineSpacing(startEndEngineHoursTv);
        tightenLineSpacing(shippingIdTv);
        tightenLineSpacing(eldMalfunctionIndicatorsTv);
        tightenLineSpacing(currentLocationTv);
        tightenLineSpacing(printDisplayDateTv);
        tightenLineSpacing(timezoneOffsetTv);
        tightenLineSpacing(textView4);
        // The delay gives the views time to be laid out. Before a layout pass, getWidth and
        // getHeight return 0, which would shrink each label to nothing.
        recordDateTv.postDelayed(new Runnable() {
            @Override
            public void run() {
                resizeToContent(recordDateTv);
                resizeToContent(driverNameTv);
                resizeToContent(driverIdTv);
                resizeToContent(driverLicenseNumberTv);
                resizeToContent(driverLicenseStateTv);
                resizeToContent(exemptDriverStatusTv);
                resizeToContent(trailerIdTv);
                resizeToContent(truckTractorIdTv);
                resizeToContent(truckTractorVinTv);
                resizeToContent(unidentifiedDriverRecordsTv);
                resizeToContent(coDriverNameTv);
                resizeToContent(coDriverIdTv);
                resizeToContent(carrierTv);
                resizeToContent(usdotTv);
                resizeToContent(eldManufacturerTv);
                resizeToContent(eldIdTv);
                resizeToContent(periodStartingTimeTv);
                resizeToContent(milesTodayTv);
                resizeToContent(startEndEngineHoursTv);
                resizeToContent(shippingIdTv);
                resizeToContent(eldMalfunctionIndicatorsTv);
                resizeToContent(currentLocationTv);
                resizeToContent(printDisplayDateTv);
                resizeToContent(timezoneOffsetTv);
                resizeToContent(textView4);
            }
        }, 200);
    }

    private void tightenLineSpacing(TextView tv) {
        // Adds no extra spacing and applies a 1.1 multiplier, so a 20 px line takes about 22 px.
        tv.setLineSpacing(0, 1.1f);
    }

    private void resizeToContent(TextView tv) {
        // Replaces the params with fixed-size LinearLayout params, so a 300 × 50 px label becomes
        // 300 × 60. The new params carry none of the margins or weight from the layout file.
        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(tv.getWidth(), (int)(1.2 * tv.getHeight()));
        tv.setLayoutParams(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes at once and then arms the 60-second timer. Both the timer and the listener
        // registration are undone in onPause.
        refresh();
        scheduleRefresh();
        getHosContainer().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every pending message, so no refresh fires while paused.
        cancelRefresh();
        getHosContainer().removeListener(this);
    }

    /**
     * Reloads the selected day and rebinds all views. The daily log, period bounds and filtered
     * events are set first because updateNavigationArrows, bindHeaderFields, invalidateStatusGrid
     * and populateEventRows all read them.
     */
    private void refresh() {

        // The capture is posted 100 ms ahead, so it runs after this method has finished rebinding
        // the views. A failed capture sets snapshot to null.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                snapshot = captureBitmap(statusLayout);
            }
        }, 100);


        final boolean showDebugInformation = preferences.isDebugEnabled();
        showDebugRows = showDebugInformation;

        logDateText.setText(TimeUtils.formatDate(logDate));

        dailyLog = getHosAlgorithm().getDailyForDate(logDate);
        periodStart = dailyLog.getStartDateTime();
        // This is an in-progress day only if the day is the current and if it has not been already finished
        periodEnd = (dailyLog.isCertified() || !dailyLog.isCurrentLog()) ? periodStart.plusDays(1) : DateTime.now();

        // Keeps events inside the period for the current regulation mode, then drops Remark events
        // whose note starts with the border-crossing prefix. Events of other types pass regardless
        // of their note.
        hosEvents = HosHistoryUtils.Companion.filterHistoryForRegulation(getHosAlgorithm().getAllDriverHos(), periodStart, periodEnd, regulationMode);
        hosEvents = StreamSupport.stream(hosEvents)
                .filter((Predicate<IDriverHos>) hos ->
                        hos.getEventType() != EventType.Remark || !hos
                                .getNote()
                                .startsWith(BorderCrossingEvent.Companion.getNotePrefix())
                ).collect(Collectors.toCollection(ArrayList::new));




        // Hidden first, so a day without a legend clears one shown for an earlier day.
        puYmLegend.setVisibility(View.GONE);
        Spanned remarksLegend = remarkFormatter.buildLegend(hosEvents);
        if (remarksLegend != null) {
            puYmLegend.setVisibility(View.VISIBLE);
            puYmLegend.setText(remarksLegend);
        }

        updateNavigationArrows();
        bindHeaderFields();
        invalidateStatusGrid();
        populateEventRows();
    }

    /**
     * Draws the view, at its measured size, into a new RGB_565 bitmap, which has no alpha channel.
     * An unmeasured view, with width or height zero, gets a toast and null.
     */
    public Bitmap captureBitmap(View view) {

        int mMeasuredWidth = view.getMeasuredWidth();
        int mMeasuredHeight = view.getMeasuredHeight();

        if (mMeasuredWidth <= 0 || mMeasuredHeight <= 0) {

            Toast.makeText(getActivity(), "view's width or height are <= 0", Toast.LENGTH_SHORT).show();
            return null;
        }


        Bitmap mBitmap = Bitmap.createBitmap(mMeasuredWidth, mMeasuredHeight, Bitmap.Config.RGB_565);
        if (mBitmap != null) {
            Canvas mCanvas = new Canvas(mBitmap);


            view.draw(mCanvas);
            return mBitmap;
        } else {
            Toast.makeText(getActivity(), "bitmap is null", Toast.LENGTH_SHORT).show();
        }

        return null;
    }

    /**
     * Writes the bitmap as fileName.jpg at JPEG quality 80, creating fileDirectory if needed and
     * overwriting any earlier file of that name. The write depends on external storage reporting
     * mounted, whatever directory is passed. A null bitmap leaves an empty file. A stream failure
     * deletes the file and prints the stack trace, and the stream is closed whenever it was
     * opened.
     */
    public static void saveBitmapAsJpeg(Bitmap bitmap, String fileDirectory, String fileName) {
        File fileDir = null;
        File fileImage = null;
        FileOutputStream fos = null;

        boolean sdCardExist = isExternalStorageMounted();
        if (sdCardExist) {
            fileDir = new File(fileDirectory);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }

            fileImage = new File(fileDirectory, fileName + ".jpg");

            try {
                fos = new FileOutputStream(fileImage);
                if (bitmap != null) {
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
                            fos)) {
                        fos.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                fileImage.delete();

                e.printStackTrace();
            } catch (IOException e) {
                fileImage.delete();

                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only when the state is exactly MEDIA_MOUNTED; a read-only mount does not count.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Fills every header text view from dailyLog, the last filtered event, user preferences and
     * the current asset. It needs refresh to have set dailyLog and a non-empty hosEvents first.
     */
    private void bindHeaderFields() {

        /**
         * Daily Header fields
         */

        final String dateFormat = getString(AppResources.StringResources.ri_date_format);
        final DateTimeZone timeZoneInstanceFromUserPreference = getUserPreferences().getHomeTerminalTimeZone();
        // A finished day prints its finish time in the user's time zone. An open day prints the
        // current time in that zone too, and the offset shown below comes from this same value.
        final DateTime printDisplayDateTime = (dailyLog.isCertified()) ? dailyLog.getCertifyTimestamp().toDateTime(timeZoneInstanceFromUserPreference)
                : DateTime.now(timeZoneInstanceFromUserPreference);

        // Each pair is a start and end engine-hour reading, printed one pair per line in hours
        // with one decimal and locale grouping. Readings of 44,443,800 s and 44,460,000 s print
        // "12,345.5 - 12,350.0" in an English locale.
        final List<Duration[]> durationPairs = LogReportUtils.getDurationPairs(getUserSession(), dailyLog);
        final StringBuilder engineHrs = new StringBuilder();
        for (final Duration[] durationPair : durationPairs) {
            final double engineHrsStart = durationPair[0].getStandardSeconds() / 3600.0;
            final double engineHrsEnd = durationPair[1].getStandardSeconds() / 3600.0;
            if (engineHrs.length() > 0) {
                engineHrs.append("\n");
            }
            engineHrs.append(String.format(Locale.getDefault(), "%,.1f - %,.1f", engineHrsStart, engineHrsEnd));
        }


        /**
         * Odometer start end
         */

        LogReportUtils.buildLogSegments(getUserSession(), dailyLog);
        StringBuilder odometerStartEnd = new StringBuilder();
        // Groups keyed by log id. As the loop below reads them, each GeoPoint holds a start
        // reading in latitude and an end reading in longitude.
        HashMap<String, ArrayList<GeoPoint>> segmentGroups = LogReportUtils.mapRecordsByLogId(getUserSession(), dailyLog);
        if (segmentGroups == null && segmentGroups.size() == 0) {
            odometerStartEnd.append("0-0");
        }

        Set<String> segmentGroupSet = segmentGroups.keySet();
        if (segmentGroupSet == null || segmentGroupSet.size() == 0) {
            odometerStartEnd.append("0-0");
        }

        // index counts groups, so a newline separates groups but none follows the last one.
        int index = 0;
        long totalMiles = 0;
        for (String groupId : segmentGroupSet) {

            index++;

            ArrayList<GeoPoint> segmentRanges = segmentGroups.get(groupId);
            if (segmentRanges == null) {
                return;
            }
            if (segmentRanges.size() == 0) {
                return;
            }


            String segments = "";
            double segmentOdometers = 0;
            for (GeoPoint geoPoint : segmentRanges) {

                // A point whose two values are equal is left out of the text but still adds its
                // zero difference. A point with 1000 and 1040 prints "1000.0-1040.0" and adds 40.
                if (TextUtils.isEmpty(segments) && geoPoint.latitude != geoPoint.longitude) {
                    segments = geoPoint.latitude + "-" + geoPoint.longitude;
                } else if (geoPoint.latitude != geoPoint.longitude) {
                    segments = segments + "\n" + geoPoint.latitude + "-" + geoPoint.longitude;
                }

                segmentOdometers = segmentOdometers + (geoPoint.longitude - geoPoint.latitude);
            }

            // The running total is truncated to a whole number after each group. Groups summing
            // 40.6 and 10.6 give 40, then 50, not 51.
            totalMiles = (long) (totalMiles + segmentOdometers);
            odometerStartEnd.append(segments);
            if (index != segmentGroupSet.size()) {
                odometerStartEnd.append("\n");
            }
        }

        // The last filtered event supplies the diagnostic and malfunction flags shown below.
        IDriverHistory latestHos = hosEvents.get(hosEvents.size() - 1);
        String elDeviceSerialNumber = getAppState().getCurrentAsset().getExternalId();
        boolean hasUnidentifiedDriverRecords = hosHelper.hasUnidentifiedDriving(dailyLog);
        String yes = getString(AppResources.StringResources.yes);
        String no = getString(AppResources.StringResources.no);

        carrier.setText(dailyLog.getCarrier());
        // Co-driver id and name are set only when a co-driver name exists; otherwise both views
        // keep the text they already hold.
        if (dailyLog.getCoDriverName() != null && !dailyLog.getCoDriverName().equals("")) {
            coDriverId.setText(TextUtils.join(", ", DailyLogManager.collectHistoryEntries(getUserSession(), dailyLog)));
            coDriverName.setText(dailyLog.getCoDriverName());
        }
        currentLocation.setText(DeviceUtils.getCurrentLocation());
        dataDiagnosticIndicators.setText(latestHos.getDiagnosticIndicator() ? yes : no);
        driverId.setText(dailyLog.getUserName());
        driverLicenseNumber.setText(getUserPreferences().getCdlNumber());
        driverLicenseState.setText(getUserPreferences().getCdlIssuingState());
        driverName.setText(dailyLog.getDriverName());
        eldId.setText(elDeviceSerialNumber);
        eldMalfunctionIndicators.setText(latestHos.getMalfunctionIndicator() ? yes : no);
        eldManufacturer.setText(getString(AppResources.StringResources.hos_eld_manufacturer));
        exemptDriverStatus.setText(getUserPreferences().getExemptDriver() ? yes : no);
        milesToday.setText(String.format(Locale.getDefault(), "%,d %s", totalMiles, odometerUnits.getLabel()));
        // Start time of the day as six digits in the daily log's zone, such as 000000 for a
        // midnight start.
        periodStartingTime.setText(dailyLog.getStartDateTime().toString("HHmmss"));
        printDisplayDate.setText(printDisplayDateTime.toString(dateFormat));
        recordDate.setText(dailyLog.getLogDate().toString(dateFormat));
        shippingId.setText(dailyLog.getShippingDocsManifestNo());
        startEndEngineHours.setText(engineHrs.toString());
        startEndOdometer.setText(odometerStartEnd.toString());
        timeZone.setText(timeZoneInstanceFromUserPreference.toString());
        // Offset of the print time in colon form, such as -05:00, so it follows daylight saving at
        // that instant.
        timeZoneOffset.setText(printDisplayDateTime.toString("ZZ"));
        trailerId.setText(TextUtils.join(", ", (dailyLog.getAttachedTrailerNames())));
        truckTractorId.setText(TextUtils.join(", ", (dailyLog.getListOfVehiclesUsed())));
        truckTractorVin.setText(TextUtils.join(", ", DailyLogManager.collectSortedHistoryCodes(getUserSession(), dailyLog)));
        unidentifiedDriverRecords.setText(hasUnidentifiedDriverRecords == false ? no : yes);
        usDot.setText(dailyLog.getCarrierUsDotNumber());
    }

    /**
     * Hands the day to the grid, switches it to the alternate violation colour and requests a
     * redraw.
     */
    private void invalidateStatusGrid() {

        statusGrid
                .setDaily(dailyLog)
                .useAltViolationColor()
                .invalidate();

    }

    /**
     * Rebuilds the event list from scratch, one inflated row per kept event, in hosEvents order.
     * Rows are skipped for non-active AOBRD records and for a previous-day Driving event followed
     * directly by an intermediate event. Times are clamped to the period. Distance is the raw
     * odometer in ELD mode, or the change since the previous reading on the same asset in AOBRD
     * mode.
     */
    private void populateEventRows() {
        // Inflater for the event rows
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // Remove all previous child rows
        this.statusListLayout.removeAllViews();

        // Add events
        long auroId = -1;
        // auroId and previousOdometer carry the AOBRD baseline from row to row. They reset when
        // the vehicle asset changes or is missing.
        double previousOdometer = 0;
        for (int i = 0; i < this.hosEvents.size(); i++) {

            IDriverHos hos = this.hosEvents.get(i);

            if (hos.getRegulationMode() == RegulationMode.AOBRD && hos.getRecordStatus() != RecordStatus.Active) {
                continue;
            }

            // Skip a driving event from the previous day that is followed by an intermediate event
            if (hos.getEventTime().isBefore(this.periodStart) && hos.getEventType() == EventType.Driving) {
                boolean previousDayEnded = false;
                // Only the immediately following event is checked, so a previous-day Driving event
                // that is last in the list is kept.
                if (i + 1 < this.hosEvents.size()
                        && (this.hosEvents.get(i + 1).getEventType() == EventType.Inter
                        || this.hosEvents.get(i + 1).getEventType() == EventType.InterRP)) {
                    previousDayEnded = true;
                }
                if (previousDayEnded) continue;
            }

            // Inflate, populate, and add child view
            // The second parameter is used to generate LayoutParams. Passing statusListLayout will give the row the correct parameters for being added to that object.
            // The third parameter indicates whether or not the view returned from inflate should actually be added to the ViewGroup passed as the second parameter.
            // Since we are manually adding them later on, this should be set to false.
            View logEventRow = inflater.inflate(AppResources.Layout.roadside_inspection_row, statusListLayout, false);
            // Attach ViewHolder
            RowHolder holder = new RowHolder(logEventRow);
            logEventRow.setTag(holder);
            // Add the inflated row to the container
            this.statusListLayout.addView(logEventRow);

            // Grab dates and durations
            final DateTime displayStartDate = TimeUtils.laterOf(this.periodStart, hos.getEventTime());
            // A row that began at 22:00 the day before shows 00:00 when the period starts at
            // midnight. On an open day the last row ends at now.
            final DateTime displayEndDate = TimeUtils.earlierOf(this.periodEnd, hos.getEndTimestamp());

            // For personal-conveyance events other than type code 6, both engine hours and
            // odometer print empty.
            boolean hasEngineStatus = hos.isPersonalConveyance() && hos.getEventType().getType() != 6;

            double odometerMiles = hos.getOdometerKm();
            // In ELD mode the row shows the raw odometer, converted to the user's unit by
            // formatOdometer.
            double distanceFromPreviousRow = odometerMiles;

            if (regulationMode == RegulationMode.AOBRD) {
                if (hos.getVehicleAssetId() == null) {
                    previousOdometer = 0;
                    auroId = -1;
                } else if (hos.getVehicleAssetId() != auroId) {
                    auroId = hos.getVehicleAssetId();
                    previousOdometer = 0;
                }

                // Only a nonzero start odometer moves the baseline. Otherwise the row keeps the
                // raw odometer as its distance. With the same asset and readings of 1000 then
                // 1040, the first such row shows 0 and the second shows 40.
                if (hos.getOdometerKm() != 0) {
                    if (previousOdometer != 0) {
                        distanceFromPreviousRow = odometerMiles - previousOdometer;
                    } else {
                        distanceFromPreviousRow = 0;
                    }
                    previousOdometer = odometerMiles;
                }
            }

            String duration;
            // Only duty-status events get a length. A length under one minute prints "00m" and is
            // shown as "0s".
            if (hos.getEventType().isDutyStatus()) {
                duration = durationFormatter.print(new Duration(displayStartDate, displayEndDate).toPeriod());
                if (duration.equals("00m")) {
                    duration = "0s";
                }
            } else {
                duration = "0s";
            }

            // The three English labels below are rewritten only when localizeLabel returns exactly
            // those strings.
            String eventLabel = DeviceUtils.localizeLabel(getAppContext(), hos.getEventType().getLabelKey(), hos.getEventType().getLabel());
            String displayLabel = eventLabel;
            if (displayLabel.equals("OnDuty ND")) {
                displayLabel = "OnDuty";
            }
            if (displayLabel.equals("Personal Use")) {
                displayLabel = "Personal Conveyance";
            }
            if (displayLabel.equals("ClearPU")) {
                displayLabel = "ClearPC";
            }

            final boolean isActive = hos.getRecordStatus() == RecordStatus.Active;

            String html;
            if (RegulationMode.ELD == regulationMode) {
                // In ELD mode, a record made under ELD that the driver edited or that is not
                // active gets a blue asterisk. An inactive record also gets "/" and its status
                // label. AOBRD mode shows the localized label unchanged.
                html = hos.getRegulationMode() == RegulationMode.ELD && (hos.getDriverEdit() || !isActive) ? "<font color='#0000EE'>*</font>" : "";
                html += displayLabel;
                html += isActive ? "" : "/" + hos.getRecordStatus().getLabel();
            } else {
                html = eventLabel;
            }


            boolean is24HrFormat = android.text.format.DateFormat.is24HourFormat(getAppContext());

            // Populate
            holder.durationTv.setText(duration);

            // Auto-origin rows count as log rows, so a zero or negative engine-hour reading still
            // prints. Records from unidentified driving always print blank.
            String engHrsStr = formatDuration(hos.getEngineHours(), hasEngineStatus, hos.getRecordOrigin() == RecordOrigin.Auto);
            if (hos.getRecordOrigin() == RecordOrigin.FromUnidentifiedDriver) {
                engHrsStr = "";
            }

            holder.engineHoursTv.setText(engHrsStr);
            holder.engineHoursTv.setVisibility(regulationMode == RegulationMode.AOBRD ? View.GONE : View.VISIBLE);

            holder.eventTypeTv.setText(Html.fromHtml(html));

            if (TextUtils.isEmpty(hos.getLocation())) {
                holder.locationTv.setText("- -");
            } else {
                holder.locationTv.setText(hos.getLocation());
                if (!isActive) {
                    holder.locationTv.setAlpha(0.6f);
                    // setFlags replaces the whole flag set with strike-through plus anti-aliasing.
                    holder.locationTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                }
            }

            holder.noteTv.setText(hos.getNote());
            // Notes appear only in AOBRD mode, while engine hours and origin appear only in ELD
            // mode.
            holder.noteTv.setVisibility(regulationMode == RegulationMode.AOBRD ? View.VISIBLE : View.GONE);

            String odoStr = formatOdometer(distanceFromPreviousRow, hasEngineStatus, hos.getRecordOrigin() == RecordOrigin.Auto);
            if (hos.getRecordOrigin() == RecordOrigin.FromUnidentifiedDriver) {
                odoStr = "";
            }
            holder.odometerTv.setText(odoStr);
            holder.originTv.setText(hos.getRecordOrigin().getLabel());
            holder.originTv.setVisibility(regulationMode == RegulationMode.AOBRD ? View.GONE : View.VISIBLE);
            holder.timeTv.setText(TimeUtils.formatShortTime(displayStartDate, is24HrFormat));

            // Strike through all inactive event values
            if (!isActive) {
                // Location is handled above, and only when it has text, so the "- -" placeholder
                // is never struck through.
                TextView[] tvS = new TextView[]{holder.timeTv, holder.durationTv, holder.odometerTv, holder.engineHoursTv, holder.eventTypeTv, holder.originTv};
                for (TextView tv : tvS) {
                    tv.setAlpha(0.6f);
                    tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                }
            }

            // Distance since the last GPS fix is stored in kilometres and converted to the user's
            // unit for the debug line.
            double odometerMilesInDefaultOdometerUnits = DeviceUtils.convertDistance(
                    hos.getDistanceLastGpsKm(),
                    OdometerUnits.KILOMETERS,
                    odometerUnits
            );

            // Debug row: coordinates and distance since the last GPS fix
            holder.debugRowLayout.setVisibility(showDebugRows ? View.VISIBLE : View.GONE);
            // The personal-conveyance flag is passed to the coordinate formatter along with each
            // value.
            holder.latitudeTv.setText(LogFormat.formatCoordinate(hos.getLatitude(), hos.isPersonalConveyance()));
            holder.longitudeTv.setText(LogFormat.formatCoordinate(hos.getLongitude(), hos.isPersonalConveyance()));

            holder.distSinceGpsFixTv.setText(String.format(Locale.getDefault(), "%.1f%s", odometerMilesInDefaultOdometerUnits, odometerUnits.getLabel()));

        }
    }

    /**
     * Formats engine hours as decimal hours with one decimal, so 9,000 s prints "2.5". Returns
     * blank when hasEngineStatus is set, or when the reading is zero or negative outside a log
     * row. On a log row, a zero or negative reading prints "0.0".
     */
    public static String formatDuration(Duration d, boolean hasEngineStatus, boolean isLogRow) {
        if (!hasEngineStatus && (d.getMillis() > 0 || isLogRow)) {
            if (d.isShorterThan(Duration.ZERO)) {
                return "0.0";
            }
            return String.format(Locale.getDefault(), "%.1f", d.getStandardSeconds() / 3600.0);
        }

        return "";
    }
	/**
	 * Applies the same rule to a distance in kilometres. Returns blank with hasEngineStatus, or
	 * when d is not positive outside a log row; a negative d on a log row prints "0". Otherwise
	 * the converted value is rounded to a whole number, so 40.4 km in kilometre units prints "40".
	 */
	private String formatOdometer(double d, boolean hasEngineStatus, boolean isLogRow) {
		if (!hasEngineStatus && (!(d <= 0) || isLogRow)) {
		    if (d < 0) {
		        return "0";
            }
			return String.format(Locale.getDefault(), "%.0f", DeviceUtils.convertDistance(d, OdometerUnits.KILOMETERS, odometerUnits));
		}
		return "";
	}

    /**
     * Disables the right arrow on today's log date, and the left arrow once logDate is before the
     * start of the look-back window. A click moves the date first and this check runs on the
     * following refresh, so the user can step one day past that start. In the USA the window
     * starts six days back, so dates back to seven days ago are reachable. Elsewhere it starts 13
     * days back (23 with an oil-well-service permit on today's log), reaching 14 or 24 days back.
     */
    private void updateNavigationArrows() {
        // Don't allow users to select tomorrow or later
        DateTime now = DateTime.now();
        IDriverDaily todaysLog = getHosAlgorithm().getDriverDaily(now);

        rightArrow.setEnabled(!logDate.isEqual(getHosAlgorithm().getLogDate(now)));

        int daysInDutyCycle;
        LocalDate cycleStartDate;
        LocalDate dutyCycleStart;
        if (country == Country.USA) {
            daysInDutyCycle = 6;
            cycleStartDate = getHosAlgorithm().getLogDate(now);
            dutyCycleStart = cycleStartDate.minusDays(daysInDutyCycle);
        } else {
            // days to trace back
            daysInDutyCycle = HosExceptionChecks.hasCanOilWellServicePermit(todaysLog) ? 24 : 14;
            cycleStartDate = getHosAlgorithm().getLogDate(now);
            dutyCycleStart = cycleStartDate.minusDays(daysInDutyCycle - 1);
        }

        if (logDate.isBefore(dutyCycleStart)) {
            leftArrow.setEnabled(false);
        } else {
            leftArrow.setEnabled(true);
        }
    }

    private void scheduleRefresh() {
        // Removing pending what-0 messages first keeps repeated resumes from stacking timers.
        messageHandler.removeMessages(0);
        messageHandler.sendEmptyMessageDelayed(0, refreshInterval.getMillis());
    }

    private void cancelRefresh() {
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Each timer message refreshes and posts the next one, so refreshes repeat every 60 s
        // until cancelRefresh clears the queue.
        refresh();
        messageHandler.sendEmptyMessageDelayed(0, refreshInterval.getMillis());
        return false;
    }

    @Override
    public void onAlgorithmChanged(IHosAlgorithm algorithm) {
        // Called by the HOS container only while registered, from onResume to onPause.
        refresh();
    }

    /**
     * Steps logDate by one day per click. The right arrow clamps to the algorithm's current log
     * date, while the left arrow has no bound here and relies on updateNavigationArrows disabling
     * it.
     */
    public SingleClickListener arrowClickListener = new SingleClickListener() {
        @Override
        protected void onSingleClick(View v) {

            // Arrow moving through dates
            if (v.getId() == AppResources.ViewIds.viewLogLeftArrowIB) {
                logDate = logDate.minusDays(1);
            } else if (v.getId() == AppResources.ViewIds.viewLogRightArrowIB) {
                logDate = logDate.plusDays(1);
                if (logDate.isAfter(getHosAlgorithm().getLogDate(DateTime.now()))) {
                    logDate = getHosAlgorithm().getLogDate(DateTime.now());
                }
            }
            refresh();
        }
    };

    /**
     * Holds the views of one inflated event row, looked up once when the row is created.
     */
    private class RowHolder {
        TextView durationTv,
                engineHoursTv,
                eventTypeTv,
                locationTv,
                noteTv,
                odometerTv,
                originTv,
                timeTv;
        LinearLayout debugRowLayout;
        TextView latitudeTv,
                longitudeTv,
                distSinceGpsFixTv;

        public RowHolder(View statusRow) {
            durationTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrDuration);
            engineHoursTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrLogEngineHours);
            eventTypeTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrLogEventType);
            locationTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrLogLocation);
            noteTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrLogNote);
            odometerTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrLogOdometer);
            originTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrLogOrigin);
            timeTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrLogTime);
            debugRowLayout = (LinearLayout) statusRow.findViewById(AppResources.ViewIds.lrDebugginRowLL);
            latitudeTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrLatitude);
            longitudeTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrLongitude);
            distSinceGpsFixTv = (TextView) statusRow.findViewById(AppResources.ViewIds.lrDistSinceGpsFix);
        }

    }
}
