package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the support library's ContextCompat, which Maven serves only as an AAR. It hands on
 * to the framework. Not packaged in the SDK's jar: an app brings the real one.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        // A null permission goes straight to the Context here, whereas the support library's
        // ContextCompat throws IllegalArgumentException for it itself.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
