// Stand-in for Media3's Util (ExoPlayer), called members only: DEVICE_DEBUG_INFO, the device
// line Media3 adds to its logs. The lambda groups read it only to initialise the class.
package app.core;

import android.os.Build;

public final class PlatformInfo {
    public static final String summary =
            Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;
}
