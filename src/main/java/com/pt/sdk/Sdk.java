package com.pt.sdk;

import android.content.Context;

import com.pt.TLog;

/**
 * Process-wide singleton created eagerly when the class loads.
 */
public class Sdk {

    public static final String API_VERSION_LABEL = "5.6.8";

    public static final int API_LEVEL = 12;

    protected boolean mIsInitialized = false;

    protected String mApiKey = null;


    private static Sdk ourInstance = new Sdk();

    /**
     * Method to initialize the SDK
     * @param ctx Reference to android context
     * @return 0
     */
    public int initialize(Context ctx) {

        mIsInitialized = true;
        TLog.i(TrackerModel.TAG, "PT SDK version:" + API_VERSION_LABEL + "," + API_LEVEL);
        return 0;
    }

    /**
     * Method to get the SDK instance
     * @return Instance of the SDK
     */
    public static Sdk getInstance() {
        return ourInstance;
    }

    protected boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Setter to set the API key
     * @param apiKey API key
     * @return Reference to SDK instance
     */
    public Sdk setApiKey(String apiKey) {
        this.mApiKey = apiKey;
        return this;
    }

    /**
     * Getter to fetch the API key
     * @return Api Key
     */
    public String getApiKey() {

        return mApiKey;
    }

}
