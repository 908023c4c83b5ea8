/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package gov.tak.api.ui;

import android.graphics.Bitmap;

public class ToolbarItem {
    private final String title;
    private final Bitmap icon;
    private final IToolbarItemCallback listener;

    private ToolbarItem(Builder b) {
        title = b.title;
        icon = b.icon;
        listener = b.listener;
    }

    public String getTitle() { return title; }

    public Bitmap getIcon() { return icon; }

    /** Host side: what a tap on the item calls. */
    public IToolbarItemCallback getListener() { return listener; }

    public static class Builder {
        private final String title;
        private final Bitmap icon;
        private IToolbarItemCallback listener;

        public Builder(String title, Bitmap icon) {
            this.title = title;
            this.icon = icon;
        }

        public Builder setListener(IToolbarItemCallback listener) {
            this.listener = listener;
            return this;
        }

        public ToolbarItem build() { return new ToolbarItem(this); }
    }
}
