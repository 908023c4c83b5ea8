/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.android.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Posts notifications in the host's name; here it keeps their texts for the host to read. */
public class NotificationUtil {
    private static final NotificationUtil INSTANCE = new NotificationUtil();
    private final List<String> posted = new CopyOnWriteArrayList<>();

    public static NotificationUtil getInstance() { return INSTANCE; }

    public void postNotification(int id, int icon, String title, String ticker, String message) {
        posted.add(title + ": " + message);
    }

    /** Host side: the posted notifications as "title: message" (the host may clear it). */
    public List<String> getPosted() { return posted; }
}
