/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package gov.tak.api.ui;

import android.graphics.Bitmap;

/** A toolbar button; the host draws its title and icon, this stand-in keeps only what a tap calls. */
public class ToolbarItem {
    private final IToolbarItemCallback listener;

    private ToolbarItem(IToolbarItemCallback listener) { this.listener = listener; }

    /** Host side: what a tap on the item calls. */
    public IToolbarItemCallback getListener() { return listener; }

    public static class Builder {
        private IToolbarItemCallback listener;

        public Builder(String title, Bitmap icon) {}

        public Builder setListener(IToolbarItemCallback listener) {
            this.listener = listener;
            return this;
        }

        public ToolbarItem build() { return new ToolbarItem(listener); }
    }
}
