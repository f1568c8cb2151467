// Stand-in for the host program (a media player): not the real host, just enough of one to load the plugin.
package com.cyvatix.host;

import com.cyvatix.plugin.Automation;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugins.qaharness.QAHarnessPlugin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Loads QAHarnessPlugin, hands it this {@link PluginContext} and opens the player's three
 * windows: "main", "cdg" (the CD+G lyrics window) and "config", whose tabs are the config
 * panes. Notifications are printed on standard output.
 */
public class StubHost implements PluginContext {

    private final File dataDir;
    private final QAHarnessPlugin plugin = new QAHarnessPlugin();
    private final JTabbedPane panes = new JTabbedPane();
    private final StubAutomation automation = new StubAutomation(panes);
    private final List<Window> windows = new ArrayList<>();

    private StubHost(File dataDir) { this.dataDir = dataDir; }

    public static void main(String[] args) throws Exception {
        StubHost host = new StubHost(new File(args.length > 0 ? args[0] : "host-data"));
        SwingUtilities.invokeAndWait(host::start);
    }

    private void start() {
        plugin.init(this);
        String line = plugin.getName() + " " + plugin.getVersion() + " by " + plugin.getAuthor()
                + " (" + plugin.getId() + "): " + plugin.getDescription();
        System.out.println(line);

        window("main", new JLabel(line), 0, 0).addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                plugin.shutdown();
                windows.forEach(Window::dispose);
            }
        });

        JPanel cdg = new JPanel();
        cdg.setBackground(Color.BLACK);
        cdg.setPreferredSize(new Dimension(320, 240));
        window("cdg", cdg, 0, 60);

        panes.addTab("General", new JLabel("Data folder: " + dataDir.getAbsolutePath()));
        panes.addTab(plugin.getName(), plugin.getConfigPanel());
        window("config", panes, 340, 60);
    }

    private JFrame window(String name, Component content, int x, int y) {
        JFrame f = new JFrame(name);
        f.setName(name);
        f.add(content);
        f.pack();
        f.setLocation(x, y);
        f.setVisible(true);
        windows.add(f);
        return f;
    }

    // ---------------------------------------------------------------- PluginContext

    @Override public Logger getLogger() { return Logger.getLogger(plugin.getId()); }
    @Override public Automation getAutomation() { return automation; }
    @Override public File getPluginDataDir() { return new File(dataDir, "plugins/" + plugin.getId()); }

    @Override
    public File openFolder(Component parent, String title, String initialPath) {
        JFileChooser chooser = new JFileChooser(initialPath);
        chooser.setDialogTitle(title);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    @Override
    public void showNotification(String message, boolean error) {
        System.out.println((error ? "[error] " : "[info] ") + message);
    }
}
