// Stand-in for the crash reporting kits' starter: it names the kits in Logcat.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Object... kits) {
        for (Object kit : kits)
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName());
    }
}
