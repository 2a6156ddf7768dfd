/*
 * Loads the defect DVIR history for a session and hands it to the fragment's callbacks.
 * onSessionDate checks for a running request and a network connection, signals onLoadStart, then
 * runs the fetch on the IO scheduler: it collects the daily vehicle and assets, requests forms
 * with defects for the 30 days up to the given date, follows the Link header through every page,
 * and converts each form with toHistoryItems. On the main scheduler the view then gets onLoadEnd
 * and either onReportsLoaded or onError. The request field holds the running subscription, so
 * overlapping triggers from the fragment do not start a second fetch.
 */
package com.solnonia.drivertraq.dvir;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.solnonia.model.IAsset;
import com.solnonia.model.IDriverDaily;
import com.solnonia.model.IUser;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.form.model.InspectorType;
import com.solnonia.vtlib.form.view.CheckState;
import com.solnonia.vtlib.link.LinkHeader;
import com.solnonia.vtlib.model.IUserSession;
import com.solnonia.vtlib.model.impl.DvirArea;
import com.solnonia.vtlib.model.impl.DvirFormHistory;
import com.solnonia.vtlib.model.impl.DvirPoint;
import com.solnonia.vtlib.remote.ApiResult;
import com.solnonia.vtlib.remote.DvirFormHistoryClient;
import com.solnonia.vtlib.scheduler.SchedulerProvider;
import com.solnonia.vtlib.util.AssetManager;
import com.solnonia.vtlib.util.DateTimeParser;
import com.solnonia.vtlib.util.NetworkUtils;
import com.solnonia.vtlib.util.UserPermissionChecker;

import java8.util.function.Function;
import java8.util.function.Predicate;
import java8.util.stream.StreamSupport;
import java8.util.stream.Collectors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

public class DvirHistoryPresenterImpl implements DvirContracts.SessionDateListener {
    private static final String TAG = "k";

    private final DvirFormHistoryClient apiClient;
    private final DvirContracts.DvirListCallbacks view;
    private final AssetManager assetRepository;
    private final NetworkUtils networkHelper;
    private final SchedulerProvider schedulers;
    private final UserPermissionChecker userRepository;
    private final Context context;

    /**
     * Subscription of the last load; onSessionDate only starts a new load when this is null or
     * disposed.
     */
    private Disposable request;

    public DvirHistoryPresenterImpl(
            Context context,
            DvirContracts.DvirListCallbacks view,
            DvirFormHistoryClient apiClient,
            AssetManager assetRepository,
            NetworkUtils networkHelper,
            SchedulerProvider schedulers,
            UserPermissionChecker userRepository
    ) {
        this.context = context;
        this.view = view;
        this.apiClient = apiClient;
        this.assetRepository = assetRepository;
        this.networkHelper = networkHelper;
        this.schedulers = schedulers;
        this.userRepository = userRepository;
    }

    @Override public void onSessionDate(IUserSession session, DateTime date) {
        // A previous request is still running
        if (request != null && !request.isDisposed()) return;
        // Offline, the error is reported without onLoadStart, so no onLoadEnd is needed to undo
        // progress indicators.
        if (!networkHelper.isNetworkConnected()) {
            view.onError(context.getString(R.string.dvir_history_no_network_connection));
            return;
        }
        // Called before subscribing; both subscriber paths call onLoadEnd, so the fragment's
        // progress state is always reset.
        view.onLoadStart();
        request = Observable
                .fromCallable((Callable<List<DvirReport>>) () -> {
                    // Everything in this callable runs on the IO scheduler, and any exception
                    // thrown here, including from the page requests, reaches the error consumer.
                    IDriverDaily daily = session.getHosAlgorithm().getDriverDaily(date);
                    IAsset mainVehicle = assetRepository.getDailyVehicle(daily);
                    List<IAsset> assets = assetRepository.getDailyAssets(daily);
                    // Server ids of the daily assets joined by commas, such as "34,56".
                    String idsStr = StreamSupport.stream(assets)
                            .map((Function<IAsset, String>) asset -> String.valueOf(asset.getServerId()))
                            .collect(Collectors.joining(","));
                    if (mainVehicle != null) {
                        long mainVehicleServerId = mainVehicle.getServerId();
                        // The main vehicle goes first: serverId 12 with idsStr "34,56" gives
                        // "12,34,56".
                        idsStr = mainVehicleServerId + "," + idsStr;
                    }
                    Map<String, String> params = new HashMap<>();
                    // The window ends at date and starts 30 days before it, both printed in the
                    // UTC millisecond format.
                    params.put("dvir.from-start-time", DateTimeParser.DATE_TIME_UTC_MILLIS.print(date.minusDays(30)));
                    params.put("dvir.to-start-time", DateTimeParser.DATE_TIME_UTC_MILLIS.print(date));
                    params.put("equipment-id", idsStr);
                    params.put("is-template", "false");
                    params.put("defects-only", "true");
                    params.put("sort", "-start_time");
                    // Fetches the first page with these parameters; the pages after it are
                    // requested by path inside fetchAllPages.
                    ApiResult<List<DvirFormHistory>> result = apiClient.fetchAll(session.getAccount(), params);
                    return fetchAllPages(session.getAccount(), result);
                })
                .subscribeOn(schedulers.getIoScheduler())
                .observeOn(schedulers.getMainScheduler())
                .subscribe((Consumer<List<DvirReport>>) items -> {
                    view.onLoadEnd();
                    view.onReportsLoaded(items);
                }, (Consumer<Throwable>) throwable -> {
                    view.onLoadEnd();
                    Log.e(TAG, "Error retrieving DVIR form history", throwable);
                    // A failure while the connection is gone is shown as the no-network message;
                    // otherwise the exception message is passed on, and the fragment ignores it
                    // when empty.
                    if (!networkHelper.isNetworkConnected()) {
                        view.onError(context.getString(R.string.dvir_history_no_network_connection));
                        return;
                    }
                    view.onError(throwable.getMessage());
                });
    }

    /**
     * Pages are appended in the order fetched, first page included. The loop ends when a
     * response's Link header gives an empty next path.
     */
    private List<DvirReport> fetchAllPages(Account account, ApiResult<List<DvirFormHistory>> result) {
        List<DvirReport> items = new ArrayList<>();
        items.addAll(toHistoryItems(result.getData()));
        // Follow the "Link" header until there is no next page
        LinkHeader header = new LinkHeader(result.getResponse().header("Link"));
        while (!header.getNext().isEmpty()) {
            ApiResult<List<DvirFormHistory>> nextResult = apiClient.fetchByPath(account, header.getNext());
            List<DvirFormHistory> nextItems = nextResult.getData();
            items.addAll(toHistoryItems(nextItems));
            header = new LinkHeader(nextResult.getResponse().header("Link"));
        }
        return items;
    }

    private List<DvirReport> toHistoryItems(List<DvirFormHistory> historyItems) {
        final List<DvirReport> items = new ArrayList<>();
        // One report per form, in the order of the forms given.
        for (DvirFormHistory item : historyItems) {
            final IAsset asset = assetRepository.getAssetByRemoteId(item.getEquipmentId());
            List<DvirPoint> defectPoints = new ArrayList<>();
            // Points from all areas are merged in area order, keeping only those whose value maps
            // to CheckState.DEFECTIVE; these become the report's child rows.
            for (DvirArea area : item.getAreas()) {
                List<DvirPoint> points = StreamSupport.stream(area.getDvirPoints())
                        .filter((Predicate<DvirPoint>) p -> CheckState.fromValue(p.getValue()) == CheckState.DEFECTIVE)
                        .collect(Collectors.toList());
                defectPoints.addAll(points);
            }
            String creatorName;
            // A driver-made form names the user, or an empty string when the user is not found;
            // any other inspector type shows its label.
            if (item.getInspectorType() == InspectorType.DRIVER) {
                IUser creatorUser = userRepository.getUser(item.getUserId());
                creatorName = creatorUser == null ? "" : creatorUser.getFullName();
            } else {
                creatorName = item.getInspectorType().getLabel(context);
            }

            // equipmentName holds the asset name used by the spinner filter, and status holds the
            // label that the fragment compares with IN_PROGRESS; id holds serverId.
            items.add(new DvirReport.DvirReportBuilder()
                    .setDate(item.getStartTime())
                    .setPoints(defectPoints)
                    .setId(item.getServerId())
                    .setEquipmentName(asset.getName())
                    .setInspectionType(item.getInspectionType().getLabel(context))
                    .setInspectorName(creatorName)
                    .setStatus(item.getStatus().getLabel(context))
                    .build()
            );
        }
        return items;
    }
}
