// Stand-in for Fabric's entry point: the kits need no start here (Twitter sign-in is not available).
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
