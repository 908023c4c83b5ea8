/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package gov.tak.api.ui;

import android.view.View;

public class PaneBuilder {
    private final View view;

    public PaneBuilder(View view) { this.view = view; }

    public Pane build() { return new Pane(view); }
}
