/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package gov.tak.api.ui;

import android.view.View;

/** A side pane of the host showing one view. */
public class Pane {
    private final View view;

    Pane(View view) { this.view = view; }

    /** Host side: the view the pane shows. */
    public View getView() { return view; }
}
