// Stand-in for the ad network's SDK class net.nend.android.internal.utilities.c_2 (the SDK is not
// served here): its error messages.
package net.nend.android.internal.utilities;

public class c_2 {
    public static final String ERR_UNEXPECTED = "Unexpected error.";
    public static final String ERR_HTTP_REQUEST = "Failed to handle the HTTP response.";
}
