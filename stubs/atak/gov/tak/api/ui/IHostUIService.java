/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package gov.tak.api.ui;

/** The host's toolbar and side panes. */
public interface IHostUIService {
    void addToolbarItem(ToolbarItem item);

    void removeToolbarItem(ToolbarItem item);

    void showPane(Pane pane, IPaneLifecycleListener listener);

    void closePane(Pane pane);
}
