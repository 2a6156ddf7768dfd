/*
 * Keeps a list of VbusData on disk as one Java-serialized file in StoragePaths.unidentifiedDir,
 * and keeps per-asset connect times in shared preferences. Writes go to a .tmp file, which
 * replaces the old file by delete and rename. Appending reads the whole list, adds one item at the
 * end and rewrites it, so getLastCached returns the latest append. Connect times are stored as
 * DateTime strings under a key built from a prefix and an asset id; reads fall back to the user
 * session's preferences and then to the Unix epoch.
 */
package com.solnonia.vtlib.vbus.utils;

import android.util.Log;

import com.solnonia.model.IAsset;
import com.solnonia.vtlib.app.VtApplication;
import com.solnonia.vtlib.storage.StoragePaths;
import com.solnonia.vtlib.model.impl.VbusData;
import com.solnonia.vtlib.util.FileUtils2;
import com.solnonia.vtlib.util.SharedPreferencesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class VbusDataCache {
    /**
     * mkdir creates only the last directory level, so the parent of unidentifiedDir must already
     * exist. The method returns true only after the serialized list is written and renamed into
     * place; any exception yields false.
     */
    public static boolean writeCache(List<VbusData> datas) {
        File dir = new File(StoragePaths.unidentifiedDir);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdir();
        }
        File file = new File(dir.getAbsolutePath(), "unidentified_file");
        File tmp = new File(dir.getAbsolutePath(), "unidentified_file.tmp");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(datas);
            os.close();
            // The old file is deleted before the rename because File.renameTo is not guaranteed to
            // replace an existing target; if the rename still fails, false is returned and the
            // data remains only in the .tmp file.
            deleteCache();
            if (!tmp.renameTo(file)) {
                return false;
            }
            for(VbusData d : datas){
                Log.d("apollo", "cache data: " +d.toString());

            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils2.closeQuietly(fos);
        }
        return false;
    }

    /**
     * Returns false for every input without looking at the list.
     */
    public static boolean isCacheValid(List<VbusData> datas) {

        return false;
    }

    /**
     * Returns null both when no cache file exists and when reading or deserializing fails, so
     * callers cannot tell the two cases apart.
     */
    public static List<VbusData> readCache() {
        File file = new File(StoragePaths.unidentifiedDir, "unidentified_file");
        if (!file.exists() || !file.isFile()) {
            return null;
        }

        FileInputStream file_in = null;
        try {
            file_in = new FileInputStream(file);
            ObjectInputStream object_in = new ObjectInputStream(file_in);
            return (List<VbusData>) object_in.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils2.closeQuietly(file_in);
        }
        return null;
    }

    /**
     * When the read gives null, because the file is missing or unreadable, a new one-element list
     * is written and replaces any file that was there.
     */
    public static boolean appendToCache(VbusData data) {
        List<VbusData> datas = readCache();
        if (datas != null) {
            datas.add(data);
            return writeCache(datas);
        } else {
            List<VbusData> newdatas = new ArrayList<VbusData>();
            newdatas.add(data);
            return writeCache(newdatas);
        }
    }

    /**
     * Returns null for a missing, unreadable or empty cache, and otherwise the element appended
     * last.
     */
    public static VbusData getLastCached() {
        List<VbusData> datas = readCache();

        if (datas != null) {
            if (datas.size() < 1) {
                return null;
            }
            return datas.get(datas.size() - 1);
        }
        return null;
    }

    /**
     * Returns false when there is no regular file to delete; writeCache ignores this result, so a
     * first write still proceeds.
     */
    public static boolean deleteCache() {
        File file = new File(StoragePaths.unidentifiedDir, "unidentified_file");
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        try {
            return file.delete();

        } catch (Exception e) {
            e.printStackTrace();

        }
        return false;
    }

    /**
     * The key is the prefix plus the id, so 42 gives connect_to_eld_asset42; dt.toString()
     * produces an ISO string that DateTime.parse in getConnectTime reads back.
     */
    public static void saveConnectTime(long assetActiveTime,DateTime dt){
        try{
            SharedPreferencesUtil.putString("connect_to_eld_asset" + assetActiveTime ,dt.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up the asset assigned to the current user session and passes its server id as the key
     * suffix; with no assigned asset it returns the epoch.
     */
    public static DateTime getAssetConnectTime(){
        IAsset asset = VtApplication.getInstance().getAppComponent().getAssetManager()
                .getAssignedAsset(VtApplication.getInstance().getAppComponent().getSessionManager().getUserSession());
        if(asset!=null){
            return getConnectTime(asset.getServerId());
        }
        return DateTime.parse("1970-01-01T00:00:00+0000");
    }

    /**
     * A stored string that fails to parse returns the epoch without trying the session fallback,
     * which is used only when no preference is stored.
     */
    public static DateTime getConnectTime(long assetActiveTime){
        DateTime dt = DateTime.parse("1970-01-01T00:00:00+0000");
        String connectTime = SharedPreferencesUtil.getString("connect_to_eld_asset" + assetActiveTime);
        if(connectTime!=null){
            try{
                return DateTime.parse(connectTime);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            try{
                return DateTime.parse(VtApplication.getInstance().getAppComponent().getSessionManager().getUserSession()
                        .getPreferences().getVehicleLastConnectTime(assetActiveTime));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return dt;
    }
}
