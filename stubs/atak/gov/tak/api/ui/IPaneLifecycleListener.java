/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package gov.tak.api.ui;

/** Told of a pane's opening and closing; the plug-in passes none. */
public interface IPaneLifecycleListener {
}
