/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package gov.tak.api.plugin;

/** A plug-in's entry point: the host constructs it with an IServiceController, then starts and stops it. */
public interface IPlugin {
    void onStart();

    void onStop();
}
