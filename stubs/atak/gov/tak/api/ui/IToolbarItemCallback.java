/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package gov.tak.api.ui;

public interface IToolbarItemCallback {
    void onClick(ToolbarItem item);
}
