/*
 * Shows the current quarter's IFTA totals for today's daily vehicle: fuel in gallons, distance in
 * the user's odometer units and average miles per gallon, plus rows leading to fuel receipts,
 * mileage by state and trip details. onCreateView first checks an account flag. Without it, the
 * totals are hidden, a no-permission panel with dial and pricing links is shown, and each later
 * lifecycle step returns early. With it, onViewCreated writes placeholder values. Each onResume
 * sums this quarter's fuel from cached daily documents, then fetches trips off the main thread to
 * fill distance and MPG, and onPause disposes that fetch.
 */
package com.solnonia.drivertraq.ifta;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.solnonia.drivertraq.driver_documents.DriverDocumentListActivity;
import com.solnonia.drivertraq.driver_documents.QuarterUtils;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.authentication.util.AccountHelper;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.model.impl.DriverDailyDocument;
import com.solnonia.vtlib.model.impl.FuelUnits;
import com.solnonia.vtlib.model.impl.TripInformationModel;
import com.solnonia.vtlib.remote.TripInformationFetcher;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.FileUtils;
import com.solnonia.vtlib.util.logging.AppLogger;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * Acts as the single click listener for the three navigation rows, and onClick tells them apart by
 * view id.
 */
public class IftaSummaryFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "a";
    /**
     * Package-visible so IftaSummaryFragmentInjector can assign it; loadTrips calls fetchTrips on
     * it from an io thread.
     */
    TripInformationFetcher dataManager;
    public ApiClient apiClient;

    private TextView totalDistanceView;
    private TextView totalFuelView;
    private TextView averageMpgView;
    private TextView summaryView;
    /**
     * Read in onViewCreated and used later by the trip callback, so a trip result relies on
     * onViewCreated having run first.
     */
    private OdometerUnits odometerUnits;
    private LinearLayout iftaLayout;
    private AccountHelper accountHelper;
    /**
     * Pending trip fetch, set by loadTrips and disposed and cleared in onPause, so a result that
     * arrives after pause never writes to the views.
     */
    private Disposable tripsDisposable;

    //用户是否有 ifta 权限,默认true
    private boolean hasIfta = true;

    public IftaSummaryFragment() {
    }

    public static IftaSummaryFragment newInstance() {
        return new IftaSummaryFragment();
    }

    @Override
    protected void onComponentReady(AppComponent component) {
        component.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(AppResources.Layout.fragment_ifta, container, false);
        iftaLayout = view.findViewById(AppResources.ViewIds.ifta_layout);

        accountHelper = VtApplication.getInstance().getAppComponent().authenticationUtil();
        // The account is looked up by using the session token as its account name.
        Account myAccount = accountHelper.getAccountByName(getUserSession().getToken());

        //根据KEY_ACCOUNT_HAS_IFTA标识查看当前用户是否有ifta权限
        AccountManager am = AccountManager.get(getAppContext());
        String key = "KEY_ACCOUNT_HAS_IFTA";
        // Boolean.valueOf(String) is true only for a case-insensitive "true", so a missing (null)
        // or any other value denies access and overwrites the default of true.
        hasIfta = Boolean.valueOf(am.getUserData(myAccount, key));
        // Returning here leaves the four TextView fields null, which is why onViewCreated and
        // onResume test hasIfta before they touch them.
        if (!hasIfta) {
            //无ifta权限,隐藏内容,显示提示框
            iftaLayout.setVisibility(View.GONE);
            showNoPermission(view);
            return view;
        }

        totalDistanceView = view.findViewById(AppResources.ViewIds.tv_total_distance_value);
        totalFuelView = view.findViewById(AppResources.ViewIds.tv_total_fuel_value);
        averageMpgView = view.findViewById(AppResources.ViewIds.tv_average_mpg_value);
        summaryView = view.findViewById(AppResources.ViewIds.tv_summary);

        // All three rows share this fragment as their listener.
        view.findViewById(AppResources.ViewIds.ll_fuel_receipts).setOnClickListener(this);
        view.findViewById(AppResources.ViewIds.ll_mileage_by_state).setOnClickListener(this);
        view.findViewById(AppResources.ViewIds.ll_trip_info).setOnClickListener(this);

        return view;
    }

    private void showNoPermission(View view) {
        ViewStub noPermissionStub = view.findViewById(AppResources.ViewIds.ifta_no_permission_stub);
        // If the layout has no stub there is nothing to inflate, so the panel is skipped.
        if (noPermissionStub == null) {
            return;
        }
        noPermissionStub.inflate();

        TextView call = view.findViewById(AppResources.ViewIds.call_now);
        TextView ifta_no_permission_price = view
                .findViewById(AppResources.ViewIds.ifta_no_permission_price); // 价格

        // 立即拨打
        call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // places the call, so no call permission is required.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse("tel:" + "(555) 010-0199");
                intent.setData(data);
                startActivity(intent);
            }
        });

        // 价格跳转
        ifta_no_permission_price.setMovementMethod(LinkMovementMethod.getInstance());
        // Only characters 6 to 9 of the price string become the link, because end index 10 is
        // exclusive; the string must be at least 10 characters long or setSpan throws.
        ifta_no_permission_price.setText(buildSpannedText(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("https://www.vendor.example/pricing");
                intent.setData(content_url);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Draws the linked characters in the blue link color with an underline, in place
                // of the default link styling.
                ds.setColor(getResources().getColor(AppResources.ColorIds.blue3da6fe));
                ds.setUnderlineText(true);
            }
        }, getString(AppResources.StringResources.ifta_no_permission_price), 6, 10));
    }

    /**
     * Wraps the text in a builder and attaches one span over [start, end);
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps any text later inserted at either edge outside the span.
     */
    private SpannableStringBuilder buildSpannedText(ClickableSpan span, String text, int start, int end) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        builder.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When permission is missing the views were never bound, so this method stops here.
        if (!hasIfta) {
            return;
        }
        odometerUnits = getUserPreferences().getOdometerUnits();
        // Set odometer units to use in the total distance label
        totalDistanceView.setText(0 + " " + odometerUnits.getLabel());
        // Set fuel units to use in the total fuel label
        totalFuelView.setText(0 + " " + FuelUnits.Gallon.getLabel());
        // -/- marks MPG as unknown until loadTrips has both distance and fuel totals.
        averageMpgView.setText("-/-");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasIfta) {
            return;
        }
        // Reloads on every resume, so coming back from the receipt or trip screens refreshes the
        // totals.
        loadSummary();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tripsDisposable != null) {
            tripsDisposable.dispose();
            tripsDisposable = null;
        }
    }

    private void loadSummary() {
        getApplicationComponent().getAssetManager();
        // Fuel receipts and trips are kept under the vehicle (today's daily vehicle, as AddOrEditDocumentFragment saves them)
        final IAsset driverAsset = getApplicationComponent().getAssetManager().getDailyVehicle(getHosAlgorithm().getDailyForDate(org.joda.time.LocalDate.now()));
        Long driverId = driverAsset == null ? null : driverAsset.getLocalId();
        if (driverAsset != null) {
            driverAsset.getServerId();
        }
        DateTime dateTime = DateTime.now();
        // Quarter start is the first month that QuarterUtils lists for the current quarter, on its
        // first day at 00:00. If that month is April, a call on May 14 covers April 1 at 00:00
        // through now.
        DateTime jodaStart = QuarterUtils.getFirstDayOfMonth(QuarterUtils.getQuarterMonths(dateTime)[0]).withTimeAtStartOfDay();
        // These are the cached documents for that vehicle inside the range, and a null list counts
        // as no fuel below.
        List<DriverDailyDocument> mList = getApplicationComponent().getDriverDailyDocumentCache().findByAssetAndDate(driverId, jodaStart, dateTime);
        // Sum the fuel of this quarter's documents
        Double total = 0.0d;
        if (mList != null) {
            for (DriverDailyDocument document : mList) {
                // A document with no liters value adds nothing, so the total never fails on
                // unboxing a null.
                total += (document.getLiters() == null ? 0.0 : document.getLiters());
            }
        }
        // Liters are converted to gallons once, after summing, and that single value feeds both
        // the fuel label and the MPG division in loadTrips.
        Double totalGallons = DeviceUtils.convert(total, FuelUnits.Litre, FuelUnits.Gallon) + 0.0;
        DeviceUtils.convert(0.0, FuelUnits.Litre, FuelUnits.Gallon);
        totalFuelView.setText(FileUtils.formatNumber(totalGallons, false) + " " + FuelUnits.Gallon.getLabel());
        // Fuel is shown at once, while distance and MPG wait for the asynchronous trip fetch.
        loadTrips(totalGallons);
        // The header reads year, quarter name, the word Quarter and the range, with both ends in
        // the MMM dd , yyyy pattern and the end being today.
        if (jodaStart != null && dateTime != null)
            summaryView.setText(DateTime.now().getYear() + " " + QuarterUtils.getQuarterName(DateTime.now()) + " Quarter:" + " " + jodaStart.toString("MMM dd , yyyy") + "-" + dateTime.toString("MMM dd , yyyy"));

    }

    /**
     * totalGallons is this range's fuel in gallons. It is reloaded on every onResume.
     */
    private void loadTrips(final double totalGallons) {
        // The callable runs on an io thread and both callbacks run on the main thread, so the
        // fetch stays off the UI thread while the views are updated on it.
        tripsDisposable = io.reactivex.Observable
                .fromCallable((Callable<List<TripInformationModel>>) () -> {
                    Account account = getUserSession().getAccount();

                    // The vehicle is looked up again with the same daily-vehicle rule as
                    // loadSummary, so fuel and distance refer to the same asset.
                    final IAsset driverAsset = getApplicationComponent().getAssetManager().getDailyVehicle(getHosAlgorithm().getDailyForDate(org.joda.time.LocalDate.now()));
                    // Without an asset the result is an empty list, so distance and MPG come out
                    // as 0.
                    if (driverAsset == null) {
                        return Collections.emptyList();
                    } else {
                        // The asset's server id is passed as the fetch's lastUpdate argument.
                        final long lastUpdate = driverAsset.getServerId();
                        DateTime dateTime = DateTime.now();
                        DateTime jodaStart = QuarterUtils.getFirstDayOfMonth(QuarterUtils.getQuarterMonths(dateTime)[0]).withTimeAtStartOfDay();
                        Calendar cal = Calendar.getInstance();
                        // Zone plus daylight offset in milliseconds is cut to whole hours by
                        // integer division. For example, -18,000,000 ms gives -5, and a +5:30 zone
                        // (19,800,000 ms) truncates to 5.
                        long offset = cal.get(Calendar.ZONE_OFFSET)
                                + cal.get(Calendar.DST_OFFSET);
                        int timeZone = (int) (offset / DateTimeConstants.MILLIS_PER_HOUR);
                        long startmis = jodaStart.getMillis();
                        long endmis = dateTime.getMillis();
                        // Both range ends are sent as yyyy-MM-dd dates in the device's default
                        // zone, so the time of day is dropped.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        Date startDate = new Date(startmis);
                        Date endDate = new Date(endmis);
                        String startDateS = sdf.format(startDate);
                        String endDateS = sdf.format(endDate);
                        return dataManager.fetchTrips(account, startDateS, endDateS, lastUpdate, timeZone);
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe((Consumer<List<TripInformationModel>>) tripInfoModels -> {
                    Double totalMiles = 0d;
                    if (tripInfoModels != null && tripInfoModels.size() > 0) {
                        for (TripInformationModel tripInformationModel : tripInfoModels) {
                            // The distances are summed as miles, since the conversion below treats
                            // totalMiles as MILES.
                            totalMiles += tripInformationModel.getDistance();
                        }
                    }
                    // This conversion affects only the distance label. MPG below still uses totalMiles in
                    // miles.
                    Double totalDistance = DeviceUtils.convertDistance(totalMiles, OdometerUnits.MILES, odometerUnits);

                    totalDistanceView.setText(FileUtils.formatNumber(totalDistance, false) + " " + odometerUnits.getLabel());

                    // When fuel was recorded, MPG is miles over gallons, rounded half-up to two
                    // places. For example, 200 miles over 30 gallons is 6.666..., which is shown
                    // as 6.67.
                    Double averageMPG = 0d;
                    if (!(totalGallons == 0)) {
                        averageMPG = totalMiles / totalGallons;
                        double roundedMpg = averageMPG;
                        BigDecimal decimal = new BigDecimal(roundedMpg);
                        roundedMpg = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        averageMPG = roundedMpg;
                    }
                    // With no fuel there is no division, and the label shows -/- MPG.
                    String mpgText = totalGallons == 0 ? "-/-" : FileUtils.formatNumber(averageMPG, true);

                    averageMpgView.setText(mpgText + " MPG");
                }, (Consumer<Throwable>) throwable -> {
                    // On failure the distance label keeps its earlier text. MPG shows zero when
                    // fuel was recorded, because no miles are counted, and -/- otherwise.
                    AppLogger.logError(TAG, throwable);
                    double averageMPG = 0d;
                    if (!(totalGallons == 0)) {
                        averageMPG = 0 / totalGallons;
                        double roundedMpg = averageMPG;
                        BigDecimal decimal = new BigDecimal(roundedMpg);
                        roundedMpg = decimal.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                        averageMPG = roundedMpg;
                    }
                    String mpgText = totalGallons == 0 ? "-/-" : FileUtils.formatNumber(averageMPG, true);

                    averageMpgView.setText(mpgText + " MPG");
                });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Fuel receipts open the document list with ARG_IS_FUEL_RECEIPT set to true, and the other
        // two rows open their own activities with no extras.
        if (id == AppResources.ViewIds.ll_fuel_receipts) {
            Intent intent = new Intent(getActivity(), DriverDocumentListActivity.class);
            intent.putExtra("ARG_IS_FUEL_RECEIPT", true);
            startActivity(intent);
        } else if (id == AppResources.ViewIds.ll_mileage_by_state) {
            startActivity(new Intent(getActivity(), MileageByStateActivity.class));
        } else if (id == AppResources.ViewIds.ll_trip_info) {
            startActivity(new Intent(getActivity(), TripInfoActivity.class));
        }
    }
}
