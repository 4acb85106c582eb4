package android.support.v7.app;

import android.content.Context;

/**
 * Stand-in for appcompat's AlertDialog, which Maven serves only as an AAR that needs its own
 * resources and theme. Its Builder is the framework's. Not packaged in the SDK's jar: an app
 * brings the real one.
 */
public class AlertDialog {

    /**
     * Unlike appcompat, create() and show() on this Builder give the framework's
     * android.app.AlertDialog, not an appcompat AlertDialog, and the outer class here has no
     * members of its own.
     */
    public static class Builder extends android.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
