// Stand-in for the Kissmetrics analytics SDK: there is no analytics service here, so nothing is sent.
package com.kissmetrics.sdk;

import android.content.Context;

import java.util.Map;

public class KISSmetricsAPI {

    private static final KISSmetricsAPI INSTANCE = new KISSmetricsAPI();

    public static KISSmetricsAPI sharedAPI(String apiKey, Context context) {
        return INSTANCE;
    }

    public static KISSmetricsAPI sharedAPI() {
        return INSTANCE;
    }

    public void identify(String identity) {
    }

    public void record(String name, Map<String, String> properties) {
    }

    public void clearIdentity() {
    }
}
