// Stand-in for the Kissmetrics analytics SDK: there is no analytics service here, so nothing is sent.
package com.kissmetrics.sdk;

import android.content.Context;

public class KISSmetricsAPI {

    private static final KISSmetricsAPI INSTANCE = new KISSmetricsAPI();

    public static KISSmetricsAPI sharedAPI(String apiKey, Context context) {
        return INSTANCE;
    }
}
