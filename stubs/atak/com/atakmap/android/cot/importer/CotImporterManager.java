/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.android.cot.importer;

import android.os.Bundle;
import com.atakmap.coremap.cot.event.CotEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CotImporterManager {
    private static final CotImporterManager INSTANCE = new CotImporterManager();
    private final List<CotEventTypeImporter> importers = new CopyOnWriteArrayList<>();

    public static CotImporterManager getInstance() { return INSTANCE; }

    public void registerImporter(CotEventTypeImporter importer) { importers.add(importer); }

    public void unregisterImporter(CotEventTypeImporter importer) { importers.remove(importer); }

    /** Host side: the registered importers. */
    public List<CotEventTypeImporter> getImporters() { return importers; }

    /** Host side: an event arrives from the network and goes to every importer of its type. */
    public void importEvent(CotEvent event) {
        for (CotEventTypeImporter i : importers) {
            if (i.getSupportedTypes().contains(event.getType())) i.importData(event, new Bundle());
        }
    }
}
