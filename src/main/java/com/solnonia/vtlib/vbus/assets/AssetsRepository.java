/*
 * Fetches asset records for a set of server ids and holds the parsed results in one process-wide
 * list. fetchAssets resolves the foreground session's account, builds a request path from the ids
 * joined by plus signs and enqueues it with an AssetsCallback. That callback fills the list
 * through parseAsset and then posts an event whose text begins with the prefix returned by
 * getASSETS_PREFIX, so the list is already filled when the event arrives.
 */
package com.solnonia.vtlib.vbus.assets;

import android.accounts.Account;

import com.alibaba.fastjson.JSONObject;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.link.ApiClient;
import com.solnonia.vtlib.app.SessionManager;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.injection.AppComponent;
import com.solnonia.vtlib.model.IUserSession;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.greenrobot.eventbus.EventBus;

public final class AssetsRepository {
    private final static String ASSETS_PREFIX = "assetsGlobal ";

    public static final AssetsRepository INSTANCE = new AssetsRepository();
    /**
     * Returns the live static list, not a copy; the callback clears and refills this same object
     * on each response.
     */
    public final ArrayList<Asset2> getAssets() {
        return assets;
    }
    private static ArrayList<Asset2> assets = new ArrayList<>();
    private AssetsRepository() {}

    public final String getASSETS_PREFIX() {
        return ASSETS_PREFIX;
    }

    /**
     * Returns silently, sending no request and no event, when any link from app component to
     * account is null or serverIds is empty.
     */
    public final void fetchAssets(List<Long> serverIds, EventBus eventBus) {
        final VtApplication ctx = VtApplication.getInstance();

        AppComponent appComponent = ctx.getAppComponent();
        if (appComponent == null) return;
        SessionManager sessionManager = appComponent.getSessionManager();
        if (sessionManager == null) return;
        IUserSession session = sessionManager.getForegroundSession();
        if (session == null) return;
        Account account = session.getAccount();
        if (account == null) return;
        ApiClient apiClient = ctx.getAppComponent().getApiClient();
        ctx.getAppComponent().getGson();
        if (serverIds.isEmpty()) {
            return;
        }

        // creating url building query with the asset's ids
        final StringBuilder sb = new StringBuilder();
        // For ids [5, 12] the builder holds "5+12+", and removing the last character gives "5+12",
        // which is appended after the resource path and a slash.
        for (Long id : serverIds) {
            sb.append(id.longValue()).append("+");
        }

        String joinedIds = sb.toString();
        if (joinedIds.length() == 0) {
            return;
        }
        // remove final + sign
        sb.deleteCharAt(sb.length() - 1);

        Call call = apiClient.newGzipGetCall(account, ctx.getString(R.string.api_v2_assetsGlobal) + "/" + sb.toString(), null);
        final EventBus finalEventBus = eventBus;

        call.enqueue(new AssetsCallback(finalEventBus));
    }

    /**
     * Any parse exception propagates to the caller; AssetsCallback catches it per element, so one
     * bad record is dropped and the rest are kept. For example an accountId of 7 parses, while 7.5
     * reaches Integer.parseInt as "7.5" and throws.
     */
    public final Asset2 parseAsset(JSONObject obj) {
        // Each numeric value goes through String.valueOf before parsing. A null becomes the text
        // "null", which makes the numeric parses throw NumberFormatException. A missing or null
        // created or lastChangedDate is kept as null.
        String rapidAcceleration = String.valueOf(obj.get("rapidAcceleration"));
        double accelerationParsed = Double.parseDouble(rapidAcceleration);
        String rapidDeceleration = String.valueOf(obj.get("rapidDeceleration"));
        double decelerationParsed = Double.parseDouble(rapidDeceleration);
        String rapidTurn = String.valueOf(obj.get("rapidTurn"));
        double rapidTurnParsed = Double.parseDouble(rapidTurn);
        String accountId = String.valueOf(obj.get("accountId"));
        int accountIdParsed = Integer.parseInt(accountId);
        String id = String.valueOf(obj.get("id"));
        long idParsed = Long.parseLong(id);
        String created = obj.getString("created");
        String lastChangedDate = obj.getString("lastChangedDate");
        Asset2 asset = new Asset2(accelerationParsed, decelerationParsed, rapidTurnParsed, accountIdParsed, idParsed, created, lastChangedDate);
        return asset;
    }
}
