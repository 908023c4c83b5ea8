/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.coremap.maps.time;

public class CoordinatedTime {
    private final long millis;

    public CoordinatedTime() { this(System.currentTimeMillis()); }

    public CoordinatedTime(long millis) { this.millis = millis; }

    public CoordinatedTime addMinutes(int minutes) {
        return new CoordinatedTime(millis + minutes * 60_000L);
    }
}
