// Stand-in for Google Play services (not available here; see README):  the status code that BarcodeCaptureActivity returns.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
}
