// Stand-in for the host program's plugin API: the engine's automation layer.
package com.cyvatix.plugin;

import java.awt.AWTException;
import java.io.File;
import java.io.IOException;
import java.util.List;

public interface Automation {
    String diagnostics();
    /** The PNG written, or null when that window is not open. */
    File captureWindow(String target, File png) throws IOException;
    File captureScreen(File png) throws IOException, AWTException;
    void captureConfigPanes(File dir) throws IOException;
    List<String> configPaneNames();
    void playTestTone(double hz, double seconds);
    void playTestSweep(double fromHz, double toHz, double seconds);
    void playTestNoise(double seconds);
    void stopTestSignal();
}
