/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atakmap.android.cot.importer;

import android.os.Bundle;
import com.atakmap.android.maps.MapView;
import com.atakmap.comms.CommsMapComponent.ImportResult;
import com.atakmap.coremap.cot.event.CotEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Imports the CoT events of the given types that reach the device. */
public abstract class CotEventTypeImporter {
    private final Set<String> types;

    protected CotEventTypeImporter(MapView mapView, String[] types) {
        this.types = new HashSet<>(Arrays.asList(types));
    }

    public Set<String> getSupportedTypes() { return types; }

    public abstract ImportResult importData(CotEvent event, Bundle extras);
}
