/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.coremap.cot.event;

import com.atakmap.coremap.maps.coords.GeoPoint;

public class CotPoint {
    /** Position unknown: 0,0 with the largest error. */
    public static final CotPoint ZERO = new CotPoint(0, 0, 9999999);

    private final double lat;
    private final double lon;
    private final double ce;

    public CotPoint(double lat, double lon, double ce) {
        this.lat = lat;
        this.lon = lon;
        this.ce = ce;
    }

    public CotPoint(GeoPoint point) { this(point.getLatitude(), point.getLongitude(), 10); }
}
