/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.android.maps;

import android.content.Context;

/** The host's map: device uid, callsign and self marker. Constructing one makes it the current map. */
public class MapView {
    private static MapView current;
    private static String deviceUid = "";
    private final Context context;
    private final Marker selfMarker = new Marker();
    private String deviceCallsign;

    public MapView(Context context) {
        this.context = context;
        current = this;
    }

    public static MapView getMapView() { return current; }

    public static String getDeviceUid() { return deviceUid; }

    /** Host side: the device uid that ATAK gives this device. */
    public static void setDeviceUid(String uid) { deviceUid = uid; }

    public Context getContext() { return context; }

    public String getDeviceCallsign() { return deviceCallsign; }

    /** Host side: the callsign the user chose. */
    public void setDeviceCallsign(String callsign) { deviceCallsign = callsign; }

    public Marker getSelfMarker() { return selfMarker; }
}
