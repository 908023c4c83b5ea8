/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.android.cot;

import com.atakmap.comms.CotDispatcher;

public class CotMapComponent {
    private static final CotDispatcher EXTERNAL = new CotDispatcher();

    public static CotDispatcher getExternalDispatcher() { return EXTERNAL; }
}
