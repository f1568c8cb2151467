/*
 * Gives testers a Swing panel whose buttons drive the host's automation layer: dumping engine
 * diagnostics, capturing windows, the screen and every config pane, and playing test signals
 * through the DSP. init must run first, because it stores the context, logger and automation
 * handle that the panel and every action use, and it creates the default output folder. All
 * captures are written under the shared outDir field, which the panel's folder chooser can replace
 * at run time. Each action reports through ok or fail, which pair a user notification with a log
 * line. shutdown stops any test signal still playing.
 */
package com.cyvatix.plugins.qaharness;

import com.cyvatix.plugin.Automation;
import com.cyvatix.plugin.PluginContext;
import com.cyvatix.plugin.QUPPlugin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * QA Harness — a developer/tester tool that does everything through the
 * automation layer ({@link com.cyvatix.plugin.Automation} via
 * {@code ctx.getAutomation()}).
 *
 * <p>Provides buttons for the engine diagnostic dump, window screenshots, config-
 * panel capture, and "play a test signal straight through the DSP".</p>
 */
public class QAHarnessPlugin implements QUPPlugin {

    private static final String ID = "com.cyvatix.qaharness";

    private PluginContext ctx;
    private Logger log;
    /**
     * Set only in init; shutdown checks it for null, so shutdown does nothing if init never ran.
     */
    private Automation auto;
    /**
     * Shared mutable target for every capture; the Change… button can replace it, and each later
     * save builds its path from the current value.
     */
    private File outDir;

    /**
     * Created in getConfigPanel; the diagnostics actions write into it, so they rely on the panel
     * having been built, which holds because only its buttons call them.
     */
    private JTextArea diagArea;
    private JLabel outLabel;

    @Override public String getId() { return ID; }
    @Override public String getName() { return "QA Harness"; }
    @Override public String getVersion() { return "1.0.0"; }
    @Override public String getAuthor() { return "QUP"; }
    @Override public String getDescription() {
        return "Developer/tester tools: diagnostics, screenshots, config-panel capture, and audio test signals through the real DSP.";
    }

    @Override
    public void init(PluginContext context) {
        this.ctx = context;
        this.log = context.getLogger();
        this.auto = context.getAutomation();
        // Single root output folder — every capture (diagnostics, screenshots,
        // config panels) lands here.
        this.outDir = new File(context.getPluginDataDir(), "qa-output");
        // Creating the folder up front lets the first save work without further checks; mkdirs
        // also creates any missing parent folders.
        this.outDir.mkdirs();
        log.info("QA Harness initialized; output -> " + outDir);
    }

    /**
     * Any Throwable from stopping the signal is swallowed, so shutdown itself never throws from
     * this call.
     */
    @Override
    public void shutdown() {
        // Make sure no test signal is left playing on shutdown.
        try { if (auto != null) auto.stopTestSignal(); } catch (Throwable ignored) { /* ignore */ }
    }

    @Override
    public JPanel getConfigPanel() {
        // Vertical gap of 10 px between the three regions: header to the north, the diagnostics
        // text in the centre and the button rows to the south.
        JPanel root = new JPanel(new BorderLayout(0, 10));
        root.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));

        root.add(new JLabel(
                "<html><b>QA Harness</b> — drives the Automation plugin API "
                        + "(<tt>ctx.getAutomation()</tt>). Captures and diagnostics are "
                        + "reusable by any plugin.</html>"), BorderLayout.NORTH);

        // Live diagnostics output.
        diagArea = new JTextArea(16, 60);
        diagArea.setEditable(false);
        diagArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        diagArea.setText("Click \"Refresh diagnostics\" to query the running engine.");
        JScrollPane scroll = new JScrollPane(diagArea);
        scroll.setBorder(BorderFactory.createTitledBorder("diagnostics()"));
        root.add(scroll, BorderLayout.CENTER);

        JPanel controls = new JPanel();
        controls.setLayout(new BoxLayout(controls, BoxLayout.Y_AXIS));

        // --- output folder ---
        JPanel outRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        outRow.add(new JLabel("Output:"));
        outLabel = new JLabel(outDir.getAbsolutePath());
        outLabel.setFont(outLabel.getFont().deriveFont(Font.PLAIN, 11f));
        outRow.add(outLabel);
        // When openFolder returns null, the current folder and label stay as they were; otherwise
        // the new folder is created if needed and shown.
        outRow.add(btn("Change…", e -> {
            File chosen = ctx.openFolder(root, "Choose QA output folder", outDir.getAbsolutePath());
            if (chosen != null) { outDir = chosen; outDir.mkdirs(); outLabel.setText(outDir.getAbsolutePath()); }
        }));
        outRow.add(btn("Open", e -> openInExplorer(outDir)));
        controls.add(outRow);

        // --- diagnostics row ---
        controls.add(row("Diagnostics:",
                btn("Refresh diagnostics", e -> refreshDiagnostics()),
                btn("Save diagnostics.json", e -> saveDiagnostics())));

        // --- screenshot row ---
        controls.add(row("Screenshots:",
                btn("Main window", e -> shotWindow("main")),
                btn("CDG window", e -> shotWindow("cdg")),
                btn("Config window", e -> shotWindow("config")),
                btn("Full screen", e -> shotScreen())));

        // --- panels row ---
        controls.add(row("Config panels:",
                btn("Capture ALL panels", e -> captureAllPanels())));

        // --- DSP test-signal row ---
        controls.add(row("Audio test →DSP:",
                btn("Tone 440 Hz", e -> run(() -> auto.playTestTone(440.0, 3.0))),
                btn("Sweep 100→8k", e -> run(() -> auto.playTestSweep(100.0, 8000.0, 4.0))),
                btn("Noise", e -> run(() -> auto.playTestNoise(3.0))),
                btn("Stop", e -> run(() -> auto.stopTestSignal()))));

        root.add(controls, BorderLayout.SOUTH);
        return root;
    }

    // ---------------------------------------------------------------- actions

    private void refreshDiagnostics() {
        try {
            String json = auto.diagnostics();
            diagArea.setText(json);
            // Moves the caret to the start, so the scroll pane shows the top of the JSON rather
            // than its end.
            diagArea.setCaretPosition(0);
        } catch (Throwable t) {
            fail("diagnostics", t);
        }
    }

    private void saveDiagnostics() {
        try {
            String json = auto.diagnostics();
            File f = new File(outDir, "diagnostics.json");
            // Files.writeString uses UTF-8 and replaces any earlier diagnostics.json; the text
            // area is updated only after the write succeeds.
            Files.writeString(f.toPath(), json);
            diagArea.setText(json);
            diagArea.setCaretPosition(0);
            ok("Saved " + f.getName(), f);
        } catch (Throwable t) {
            fail("save diagnostics", t);
        }
    }

    private void shotWindow(String target) {
        try {
            // The file name comes from the target, so "cdg" gives cdg.png, and each capture of the
            // same window overwrites the last.
            File png = new File(outDir, target + ".png");
            File res = auto.captureWindow(target, png);
            // The returned file, not the requested one, is what gets reported; a null result is
            // treated as a window that could not be captured.
            if (res != null) ok("Captured " + target + " window", res);
            else ctx.showNotification("Could not capture " + target + " window (not open?)", true);
        } catch (Throwable t) {
            fail("screenshot " + target, t);
        }
    }

    private void shotScreen() {
        try {
            File png = new File(outDir, "screen.png");
            File res = auto.captureScreen(png);
            if (res != null) ok("Captured full screen", res);
            else ctx.showNotification("Screen capture failed", true);
        } catch (Throwable t) {
            fail("screen capture", t);
        }
    }

    private void captureAllPanels() {
        try {
            File dir = new File(outDir, "config-panels");
            dir.mkdirs();
            auto.captureConfigPanes(dir);
            // The count comes from a separate configPaneNames call, not from the capture itself,
            // so it is the number of known panes rather than the number of files written.
            int count = auto.configPaneNames().size();
            ok("Captured " + count + " config panels", dir);
        } catch (Throwable t) {
            fail("capture config panels", t);
        }
    }

    // ---------------------------------------------------------------- helpers

    private JButton btn(String text, ActionListener action) {
        JButton b = new JButton(text);
        b.addActionListener(action);
        return b;
    }

    private JPanel row(String label, JComponent... comps) {
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
        JLabel l = new JLabel(label);
        // A fixed 110 px label width lines up the first button of every row, while keeping the
        // label's natural height.
        l.setPreferredSize(new Dimension(110, l.getPreferredSize().height));
        p.add(l);
        for (JComponent c : comps) p.add(c);
        return p;
    }

    private void run(Runnable r) {
        // Catching Throwable keeps an error in a test-signal call from escaping the Swing event
        // handler.
        try { r.run(); } catch (Throwable t) { fail("audio", t); }
    }

    private void ok(String what, File file) {
        // The notification shows only the file name, for example "Captured main window →
        // main.png"; the log line keeps the full path.
        ctx.showNotification(what + " → " + file.getName(), false);
        log.info("[QA] " + what + " -> " + file);
    }

    private void fail(String what, Throwable t) {
        log.warning("[QA] " + what + " failed: " + t);
        // The log uses the Throwable's toString, which includes its class; the notification shows
        // only getMessage, which may be null.
        ctx.showNotification("QA " + what + " failed: " + t.getMessage(), true);
    }

    private void openInExplorer(File dir) {
        try {
            // Defaults to an empty string, so a missing property falls through to xdg-open; "Mac
            // OS X" lowercases to contain "mac" and uses open.
            String os = System.getProperty("os.name", "").toLowerCase();
            if (os.contains("win")) {
                new ProcessBuilder("explorer.exe", dir.getAbsolutePath()).start();
            } else if (os.contains("mac")) {
                new ProcessBuilder("open", dir.getAbsolutePath()).start();
            } else {
                new ProcessBuilder("xdg-open", dir.getAbsolutePath()).start();
            }
        } catch (Exception e) {
            // Failures are logged only at fine level, with no notification, so a missing opener
            // command leaves the user with no feedback.
            log.fine("open folder: " + e);
        }
    }
}
