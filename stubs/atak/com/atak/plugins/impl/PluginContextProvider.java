/* Stand-in for the ATAK SDK (the host program), written for this plug-in: only what it calls, plus host-side members. */
package com.atak.plugins.impl;

import android.content.Context;

/** The plug-in's own context: its assets and private files. */
public interface PluginContextProvider {
    Context getPluginContext();
}
