// Stand-in for the host program's plugin API: what the host hands a plugin at init().
package com.cyvatix.plugin;

import java.awt.Component;
import java.io.File;
import java.util.logging.Logger;

public interface PluginContext {
    Logger getLogger();
    Automation getAutomation();
    File getPluginDataDir();
    /** A folder chosen by the user, or null when cancelled. */
    File openFolder(Component parent, String title, String initialPath);
    void showNotification(String message, boolean error);
}
