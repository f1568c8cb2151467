// Stand-in for the host program's engine: its automation layer, with no DSP and no sound device.
package com.cyvatix.host;

import com.cyvatix.plugin.Automation;

import java.awt.AWTException;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JTabbedPane;

/**
 * Captures the host's windows, its config panes (the config window's tabs) and the screen as
 * PNGs, and reports the live state as diagnostics. A test signal is only printed, and counts
 * as playing until its time is up.
 */
class StubAutomation implements Automation {

    private final JTabbedPane panes;
    private String signal;
    private long signalEnd;

    StubAutomation(JTabbedPane panes) { this.panes = panes; }

    @Override
    public String diagnostics() {
        return "{\"windows\": " + list(Arrays.stream(Window.getWindows()).filter(Window::isShowing).map(Window::getName))
                + ", \"configPanes\": " + list(configPaneNames().stream())
                + ", \"testSignal\": " + (System.currentTimeMillis() < signalEnd ? quote(signal) : "null") + "}";
    }

    // ---------------------------------------------------------------- captures

    @Override
    public File captureWindow(String target, File png) throws IOException {
        for (Window w : Window.getWindows()) if (w.isShowing() && target.equals(w.getName())) return write(w, png);
        return null;
    }

    @Override
    public File captureScreen(File png) throws IOException, AWTException {
        ImageIO.write(new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())), "png", png);
        return png;
    }

    @Override
    public void captureConfigPanes(File dir) throws IOException {
        for (int i = 0; i < panes.getTabCount(); i++) write(panes.getComponentAt(i), new File(dir, panes.getTitleAt(i) + ".png"));
    }

    @Override
    public List<String> configPaneNames() {
        return IntStream.range(0, panes.getTabCount()).mapToObj(panes::getTitleAt).collect(Collectors.toList());
    }

    // ---------------------------------------------------------------- test signals

    @Override public void playTestTone(double hz, double seconds) { play("tone " + hz + " Hz", seconds); }
    @Override public void playTestSweep(double fromHz, double toHz, double seconds) { play("sweep " + fromHz + "→" + toHz + " Hz", seconds); }
    @Override public void playTestNoise(double seconds) { play("noise", seconds); }
    @Override public void stopTestSignal() { signalEnd = 0; System.out.println("[audio] stop"); }

    private void play(String what, double seconds) {
        signal = what + " for " + seconds + " s";
        signalEnd = System.currentTimeMillis() + (long) (seconds * 1000);
        System.out.println("[audio] " + signal);
    }

    // ---------------------------------------------------------------- helpers

    /** Paints c at its size into png. */
    private static File write(Component c, File png) throws IOException {
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        c.paint(g);
        g.dispose();
        ImageIO.write(img, "png", png);
        return png;
    }

    private static String quote(String s) { return "\"" + s + "\""; }
    private static String list(Stream<String> items) { return items.map(StubAutomation::quote).collect(Collectors.joining(", ", "[", "]")); }
}
