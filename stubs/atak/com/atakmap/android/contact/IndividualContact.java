/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.android.contact;

/** A contact that is one person or device. */
public class IndividualContact extends Contact {
    public IndividualContact(String name, String uid) { super(name, uid); }
}
