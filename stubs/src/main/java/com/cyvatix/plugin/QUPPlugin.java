// Stand-in for the host program's plugin API: the members QAHarnessPlugin overrides.
package com.cyvatix.plugin;

import javax.swing.JPanel;

public interface QUPPlugin {
    String getId();
    String getName();
    String getVersion();
    String getAuthor();
    String getDescription();
    void init(PluginContext context);
    void shutdown();
    JPanel getConfigPanel();
}
