/*
 * Handles the HTTP reply to the asset request enqueued by AssetsRepository.fetchAssets. It empties
 * the repository's shared list and parses the body as an array whose first element holds the asset
 * objects. Each of those objects goes through parseAsset into the list, and then the text
 * "assetsGlobal success" is posted on the given EventBus.
 */
package com.solnonia.vtlib.vbus.assets;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public final class AssetsCallback implements Callback {
     final EventBus eventBus;

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The list is cleared before the body is read. If the body is missing or its outer shape
        // fails to parse, the list stays empty and no event is posted.
        AssetsRepository.INSTANCE.getAssets().clear();
        ResponseBody responseBody = response.body();
        String body = null;
        if (responseBody != null) {
            body = responseBody.string();
        }
        if (body != null) {
            try {
                // An empty outer array makes get(0) throw, and the outer catch below handles it.
                String firstElement = com.alibaba.fastjson.JSON.parseArray(body).get(0).toString();

                com.alibaba.fastjson.JSONArray assetArray = com.alibaba.fastjson.JSON.parseArray(firstElement);
                Iterator iterator = assetArray.iterator();
                while (iterator.hasNext()) {
                    try {
                        Object item = iterator.next();
                        String val = item.toString();
                        com.alibaba.fastjson.JSONObject assetJson = com.alibaba.fastjson.JSON.parseObject(val);
                        Asset2 asset = AssetsRepository.INSTANCE.parseAsset(assetJson);
                        AssetsRepository.INSTANCE.getAssets().add(asset);
                    } catch (Exception itemException) {
                        itemException.printStackTrace();
                    }
                }
                // Sent after the loop; a malformed element is skipped and printed, while any
                // other exception skips it and is only printed.
                eventBus.post("assetsGlobal success");
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * A transport failure posts nothing and leaves the list from the previous response untouched.
     */
    @Override
    public void onFailure(Call call, IOException e) {}

    AssetsCallback(EventBus eventBus) {
        this.eventBus = eventBus;
    }
}
