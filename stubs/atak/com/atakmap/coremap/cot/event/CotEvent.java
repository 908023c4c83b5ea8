/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.coremap.cot.event;

import com.atakmap.coremap.maps.time.CoordinatedTime;

public class CotEvent {
    private String version;
    private String type;
    private String uid;
    private String how;
    private CoordinatedTime time;
    private CoordinatedTime start;
    private CoordinatedTime stale;
    private CotPoint point;
    private CotDetail detail;

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getUID() { return uid; }
    public void setUID(String uid) { this.uid = uid; }
    public String getHow() { return how; }
    public void setHow(String how) { this.how = how; }
    public CoordinatedTime getTime() { return time; }
    public void setTime(CoordinatedTime time) { this.time = time; }
    public CoordinatedTime getStart() { return start; }
    public void setStart(CoordinatedTime start) { this.start = start; }
    public CoordinatedTime getStale() { return stale; }
    public void setStale(CoordinatedTime stale) { this.stale = stale; }
    public CotPoint getPoint() { return point; }
    public void setPoint(CotPoint point) { this.point = point; }
    public CotDetail getDetail() { return detail; }
    public void setDetail(CotDetail detail) { this.detail = detail; }

    /** A usable event has a type, uid, how, its three times and a point. */
    public boolean isValid() {
        return notEmpty(type) && notEmpty(uid) && notEmpty(how)
                && time != null && start != null && stale != null && point != null;
    }

    /** The first element with that name anywhere below the detail, or null. */
    public CotDetail findDetail(String name) { return find(detail, name); }

    private static CotDetail find(CotDetail d, String name) {
        if (d == null) return null;
        if (d.getElementName().equals(name)) return d;
        for (CotDetail c : d.getChildren()) {
            CotDetail hit = find(c, name);
            if (hit != null) return hit;
        }
        return null;
    }

    private static boolean notEmpty(String s) { return s != null && !s.isEmpty(); }
}
