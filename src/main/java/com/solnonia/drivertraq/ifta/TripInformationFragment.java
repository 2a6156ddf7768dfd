/*
 * Lists the trips recorded this quarter and shows their combined distance in the user's odometer
 * units. onViewCreated reads the odometer units and writes the quarter range header. loadTrips
 * then shows a progress bar and fetches trips on an io thread for the asset that matches the
 * user's server id. On the main thread it either fills the adapter and the total or switches to a
 * no-data state. The fetch is disposed in onDestroyView, and tapping a row opens the location
 * detail screen with that trip's date.
 */
package com.solnonia.drivertraq.ifta;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.functions.Consumer;

import com.solnonia.drivertraq.driver_documents.QuarterUtils;
import com.solnonia.model.IAsset;
import com.solnonia.model.impl.OdometerUnits;
import com.solnonia.vtlib.AppResources;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.impl.TripInformationModel;
import com.solnonia.vtlib.remote.TripInformationFetcher;
import com.solnonia.vtlib.util.BaseFragment;
import com.solnonia.vtlib.util.DeviceUtils;
import com.solnonia.vtlib.util.FileUtils;
import com.solnonia.vtlib.util.logging.AppLogger;
import com.solnonia.vtlib.views.refersh.RefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * Receives row taps from TripInformationAdapter through onClick(int, TripInformationModel).
 */
public class TripInformationFragment extends BaseFragment implements TripInformationAdapter.OnItemClickListener {
    private final String TAG = TripInformationFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private TripInformationAdapter adapter;
    private TextView totalView;
    private TextView timeView;
    private RefreshLayout refreshLayout;
    private FrameLayout emptyRootView;
    private TextView noDataView;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;
    private ProgressBar progressBar;
    private FrameLayout emptyView;
    /**
     * Set in onViewCreated before loadTrips runs, and read by the success callback to convert the
     * mileage.
     */
    private OdometerUnits odometerUnits;
    /**
     * Package-visible so TripInformationFragmentInjector can assign it; it is used only inside the
     * loadTrips callable.
     */
    TripInformationFetcher dataManager;
    /**
     * Disposed in onDestroyView so that a late result cannot write to views that no longer exist.
     */
    private io.reactivex.disposables.Disposable tripsDisposable;

    public TripInformationFragment() {
    }

    @Override
    protected void onComponentReady(AppComponent component) {
        component.inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate and return the layout
        View view = inflater.inflate(AppResources.Layout.fragment_trip_information, container, false);

        recyclerView = view.findViewById(AppResources.ViewIds.recyclerview_trip_information);
        timeView = view.findViewById(AppResources.ViewIds.tv_trip_info_time);
        noDataView = view.findViewById(AppResources.ViewIds.tv_trip_info_no_data);
        emptyView = view.findViewById(AppResources.ViewIds.fl_empty);
        progressBar = view.findViewById(AppResources.ViewIds.pb_trip_info);
        totalView = view.findViewById(AppResources.ViewIds.tv_trip_information_total);
        refreshLayout = view.findViewById(AppResources.ViewIds.refresh_layout);
        emptyRootView = view.findViewById(AppResources.ViewIds.fl_empty_root);
        footerLayout = view.findViewById(AppResources.ViewIds.ll_trip_footer);
        headerLayout = view.findViewById(AppResources.ViewIds.ll_trip_header);
        // Pull-to-refresh starts disabled.
        refreshLayout.setEnabled(false);

        // On refresh, the indicator stops after 1000 ms and a toast appears; trips are not fetched
        // again.
        refreshLayout.setOnRefreshListener(() -> refreshLayout.postDelayed(() -> {
            refreshLayout.setRefreshing(false);//刷新完成
            Toast.makeText(getActivity(), "refresh complete", Toast.LENGTH_SHORT).show();
        }, 1000));

        // Load-more likewise only finishes after 2000 ms with a toast.
        refreshLayout.setOnLoadMoreListener(() -> refreshLayout.postDelayed(() -> {
            refreshLayout.finishLoadMore();
            Toast.makeText(getActivity(), "load more complete", Toast.LENGTH_SHORT).show();
        }, 2000));

        // The adapter starts with no items, and loadTrips supplies them through setItems.
        adapter = new TripInformationAdapter(null);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must be read before loadTrips, because its callback converts the total with these
        // units.
        odometerUnits = getUserPreferences().getOdometerUnits();

        DateTime dateTime = DateTime.now();
        // Quarter start is the first month that QuarterUtils lists for the current quarter, on its
        // first day at 00:00, and the range ends now.
        DateTime jodaStart = QuarterUtils.getFirstDayOfMonth(QuarterUtils.getQuarterMonths(dateTime)[0]).withTimeAtStartOfDay();
        if (jodaStart != null && dateTime != null)
            timeView.setText(dateTime.getYear() + " " + QuarterUtils.getQuarterName(dateTime) + " Quarter:" + " " + jodaStart.toString("MMM dd , yyyy") + "-" + dateTime.toString("MMM dd , yyyy"));

        loadTrips();
    }

    private void loadTrips() {
        // Before the fetch, the header and footer are shown, the progress bar is visible and the
        // no-data text is hidden; every callback path later hides the progress bar.
        noDataView.setVisibility(View.GONE);
        footerLayout.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);

        tripsDisposable = io.reactivex.Observable
                .fromCallable((Callable<List<TripInformationModel>>) () -> {
                    Account account = getUserSession().getAccount();

                    // Unlike the IFTA summary, this looks the asset up by the user's server id
                    // rather than by today's daily vehicle.
                    final long userId = getUserPreferences().getUserServerId();
                    final IAsset driverAsset = getApplicationComponent().getAssetManager().getAssetById(userId);
                    if (driverAsset == null) {
                        return java.util.Collections.emptyList();
                    } else {
                        final long lastUpdate = driverAsset.getServerId();
                        DateTime dateTime = DateTime.now();
                        DateTime jodaStart = QuarterUtils.getFirstDayOfMonth(QuarterUtils.getQuarterMonths(dateTime)[0]).withTimeAtStartOfDay();
                        Calendar cal = Calendar.getInstance();
                        long offset = cal.get(Calendar.ZONE_OFFSET)
                                + cal.get(Calendar.DST_OFFSET);
                        // This is a whole-hour offset found by integer division, so -18,000,000 ms
                        // gives -5 and half-hour zones lose the half.
                        int timeZone = (int) (offset / DateTimeConstants.MILLIS_PER_HOUR);
                        long startmis = jodaStart.getMillis();
                        long endmis = dateTime.getMillis();
                        // Range ends are sent as yyyy-MM-dd dates in the device's default zone.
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
                .subscribe((Consumer<List<TripInformationModel>>) tripInformationModels -> {
                    // An empty result, as when the user has no asset, takes the no-data path.
                    if (tripInformationModels != null && tripInformationModels.size() > 0) {
                        refreshLayout.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        noDataView.setVisibility(View.GONE);
                        headerLayout.setVisibility(View.VISIBLE);
                        footerLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        adapter.setItems(tripInformationModels);

                        // The total is summed from what the adapter holds after setItems.
                        List<TripInformationModel> lists = adapter.getItems();
                        double totalDistance = 0d;
                        if (lists != null && lists.size() > 0) {
                            for (TripInformationModel tipModel : lists) {
                                totalDistance += tipModel.getDistance();
                            }
                        }
                        // Sums are treated as miles and converted to the selected odometer units
                        // for display.
                        totalDistance = DeviceUtils.convertDistance(totalDistance, OdometerUnits.MILES, odometerUnits);

                        totalView.setText(FileUtils.formatNumber(totalDistance, false) + " " + odometerUnits.getLabel());
                        if (tripInformationModels.size() < 2) {
                            TripInformationModel firstModel = tripInformationModels.get(0);
                            String firstDate = firstModel.getDate();
                            String lastDate = firstModel.getDate();
                        } else {
                            TripInformationModel firstModel = tripInformationModels.get(0);
                            TripInformationModel lastModel = tripInformationModels.get(tripInformationModels.size() - 1);
                            String firstDate = firstModel.getDate();
                            String lastDate = lastModel.getDate();

                        }
                    } else {
                        // When there are no trips, the list area, header and footer are hidden and
                        // only the no-data text remains.
                        refreshLayout.setVisibility(View.GONE);
                        noDataView.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.GONE);
                        footerLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                    }
                }, (Consumer<Throwable>) throwable -> {
                    // A failed fetch is logged and then shown the same way as an empty result.
                    AppLogger.logError(TAG, throwable);
                    refreshLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.GONE);
                    footerLayout.setVisibility(View.GONE);
                });
    }

    @Override
    public void onDestroyView() {
        // Disposing before super.onDestroyView keeps a pending result from reaching views that are
        // being torn down, and clearing the field records that no fetch is pending.
        if (tripsDisposable != null) {
            tripsDisposable.dispose();
            tripsDisposable = null;
        }
        super.onDestroyView();
    }

    public static TripInformationFragment newInstance() {
        return new TripInformationFragment();
    }

    @Override
    public void onClick(int position, TripInformationModel tripInformationModel) {
        String text = position + ":" + tripInformationModel.toString();
        Log.i("apollo", text);
        Intent intent = new Intent(getActivity(), LocationDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("bundle_key_date", tripInformationModel.getDate());
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
