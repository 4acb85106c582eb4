package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's ActivityCompat, which Maven serves only as an AAR. It hands
 * on to the framework. Not packaged in the SDK's jar: an app brings the real one.
 */
public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Unlike the support library, this calls the framework method directly, which exists only
        // from API 23; the real ActivityCompat checks the API level and, on older ones, reports
        // results through onRequestPermissionsResult instead.
        activity.requestPermissions(permissions, requestCode);
    }
}
