/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.android.contact;

public class Contact {
    private final String name;
    private final String uid;

    public Contact(String name, String uid) {
        this.name = name;
        this.uid = uid;
    }

    public String getName() { return name; }

    public String getUID() { return uid; }
}
