/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.comms;

import com.atakmap.coremap.cot.event.CotEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sends events to the network; here it keeps them for the host to read. */
public class CotDispatcher {
    private final List<CotEvent> sent = new CopyOnWriteArrayList<>();

    public void dispatchToBroadcast(CotEvent event) { sent.add(event); }

    /** Host side: every event broadcast so far, in order (the host may clear it). */
    public List<CotEvent> getSent() { return sent; }
}
