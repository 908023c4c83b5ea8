/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.android.maps;

import com.atakmap.coremap.maps.coords.GeoPoint;

/** A map item with a position; the self marker has none until the host sets it. */
public class Marker {
    private GeoPoint point;

    public GeoPoint getPoint() { return point; }

    /** Host side: the device's own position. */
    public void setPoint(GeoPoint point) { this.point = point; }
}
