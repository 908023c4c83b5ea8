/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package gov.tak.api.plugin;

/** Hands the plug-in the host's services by type. */
public interface IServiceController {
    <T> T getService(Class<T> serviceClass);
}
