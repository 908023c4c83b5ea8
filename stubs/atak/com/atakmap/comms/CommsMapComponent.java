/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.comms;

public class CommsMapComponent {
    public enum ImportResult { SUCCESS }
}
