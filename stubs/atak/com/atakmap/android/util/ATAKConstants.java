/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.android.util;

public class ATAKConstants {
    /** The host's own notification icon. */
    public static int getIconId() { return android.R.drawable.ic_dialog_info; }
}
