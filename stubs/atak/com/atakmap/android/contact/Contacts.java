/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.android.contact;

import java.util.ArrayList;
import java.util.List;

public class Contacts {
    private static final Contacts INSTANCE = new Contacts();
    private volatile List<Contact> contacts = new ArrayList<>();

    public static Contacts getInstance() { return INSTANCE; }

    public List<Contact> getAllContacts() { return new ArrayList<>(contacts); }

    /** Host side: the contact list as the network has made it. */
    public void setContacts(List<Contact> list) { contacts = new ArrayList<>(list); }
}
