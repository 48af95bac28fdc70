package com.dorletia.util;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A process-wide singleton. Until init is called with a context, flush and track do nothing.
 */
public class MixpanelHelper {
    public static final String TOKEN = "YOUR_MIXPANEL_TOKEN";

    private static MixpanelHelper ourInstance = new MixpanelHelper();
    private MixpanelAPI mixpanel;

    public static MixpanelHelper getInstance() {
        return ourInstance;
    }

    private MixpanelHelper() {
    }

    public void init(Context context) {
        mixpanel = MixpanelAPI.getInstance(context, TOKEN);
    }

    public void flush() {
        if (mixpanel != null) {
            mixpanel.flush();
        }
    }

    /**
     * Adds "source" = "android" to the caller's object, so the JSONObject passed in is changed.
     */
    public void track(String action, JSONObject data) {
        try {
            data.put("source", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mixpanel != null) {
            mixpanel.track(action, data);
        }
    }

    public void track(String action) {
        track(action, new JSONObject());
    }
}
