/*
 * Drives QAHarnessPlugin through StubHost. Each test gets a fresh data folder, and StubHost.main
 * builds the windows on the event thread. Buttons in the plugin's config pane are then found by
 * their text and clicked. Results are read from three places: files under the qa-output folder,
 * the single diagnostics text area, and standard output, which is captured before the host starts.
 * After each test every window is disposed and System.out is put back.
 */
package com.cyvatix.plugins.qaharness;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvatix.host.StubHost;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in host as its main does, on a temporary data folder, clicks the plugin's
 * buttons in the config window and checks the files, the text area and what was printed.
 */
class QAHarnessPluginTest {

    /**
     * A new folder for each test, given to the host as its data folder, so files from one test
     * never reach another.
     */
    @TempDir Path data;
    private Path out;
    /**
     * Taken when the instance is built, which is before startHost redirects System.out, so this is
     * the real stream to restore.
     */
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    @BeforeEach
    void startHost() throws Exception {
        // Redirected before main runs, so the host's first printed line is caught. Autoflush keeps
        // the buffer current for each println.
        System.setOut(new PrintStream(console, true, UTF_8));
        // StubHost.main returns only after start has run on the event thread, so all three windows
        // exist here.
        StubHost.main(new String[] {data.toString()});
        // Follows getPluginDataDir, which is data/plugins/<plugin id>, with the id as printed in
        // the first console line.
        out = data.resolve("plugins/com.cyvatix.qaharness/qa-output");
    }

    @AfterEach
    void closeHost() throws Exception {
        // Runs on the event thread. Disposed windows stop showing, so the lookups in later tests
        // skip them.
        EventQueue.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        System.setOut(stdout);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    void hostLoadsPluginAndInitMakesOutputFolder() {
        // StubHost prints this line after plugin.init, so startsWith also requires that init
        // printed nothing.
        assertTrue(console().startsWith("QA Harness 1.0.0 by QUP (com.cyvatix.qaharness): Developer/tester tools"));
        assertTrue(Files.isDirectory(out));
    }

    @Test
    void configPanelHasDiagnosticsOutputRowAndButtons() {
        // diagArea takes the first text area, which is only sound while exactly one is showing.
        assertEquals(1, showing(JTextArea.class).size());
        assertEquals(out.toString(), outLabel().getText());
        // Only buttons with text are counted.
        assertEquals(13, showing(JButton.class).stream().filter(b -> !b.getText().isEmpty()).count());
    }

    @Test
    void changeTakesChosenFolderAndCancelKeepsIt() throws Exception {
        File chosen = data.resolve("chosen").toFile();
        choose(chosen);
        // The chosen folder did not exist before, so the plugin must create it.
        assertTrue(chosen.isDirectory());
        assertEquals(chosen.getAbsolutePath(), outLabel().getText());
        // A cancel must keep the previous folder: the screenshot at 87 still lands in chosen.
        choose(null);
        click("Full screen");
        assertTrue(new File(chosen, "screen.png").isFile());
    }

    @Test
    void refreshShowsLiveDiagnosticsFromTheTop() throws Exception {
        // The tone makes testSignal non-null, but only for its 3 seconds.
        click("Tone 440 Hz");
        click("Refresh diagnostics");
        // Window order follows creation order in StubHost.start: main, cdg, config.
        assertEquals("{\"windows\": [\"main\", \"cdg\", \"config\"], \"configPanes\": [\"General\", \"QA Harness\"], "
                + "\"testSignal\": \"tone 440.0 Hz for 3.0 s\"}", diagArea().getText());
        // Caret 0 means the area is shown from its first line.
        assertEquals(0, diagArea().getCaretPosition());
    }

    @Test
    void saveWritesDiagnosticsAndAFailedWriteLeavesTheTextArea() throws Exception {
        click("Save diagnostics.json");
        String saved = Files.readString(out.resolve("diagnostics.json"));
        // Saving must also refresh the area with exactly what was written.
        assertEquals(saved, diagArea().getText());
        assertTrue(console().endsWith("[info] Saved diagnostics.json → diagnostics.json\n"));

        // The tone changes the diagnostics, so an area refreshed by the failed save would no
        // longer equal saved.
        click("Tone 440 Hz");
        Files.delete(out.resolve("diagnostics.json"));
        // A directory with the file's name makes the write fail.
        Files.createDirectory(out.resolve("diagnostics.json"));
        click("Save diagnostics.json");
        assertEquals(saved, diagArea().getText());
        assertTrue(console().contains("[error] QA save diagnostics failed: "));
    }

    @Test
    void windowShotsAreWindowSizedAndAClosedWindowIsAnError() throws Exception {
        for (String name : List.of("Main", "CDG", "Config")) {
            click(name + " window");
            BufferedImage png = ImageIO.read(out.resolve(name.toLowerCase() + ".png").toFile());
            // StubAutomation paints the window at getWidth by getHeight, so the PNG size equals
            // the window size.
            assertEquals(window(name.toLowerCase()).getSize(), new Dimension(png.getWidth(), png.getHeight()));
        }
        // Deleting the earlier file first means the check at 124 shows that nothing new was
        // written.
        Files.delete(out.resolve("cdg.png"));
        EventQueue.invokeAndWait(() -> window("cdg").dispose());
        click("CDG window");
        assertFalse(Files.exists(out.resolve("cdg.png")));
        assertTrue(console().endsWith("[error] Could not capture cdg window (not open?)\n"));
    }

    @Test
    void fullScreenShotIsScreenSized() throws Exception {
        click("Full screen");
        // Only the width is compared with the screen size.
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize().width, ImageIO.read(out.resolve("screen.png").toFile()).getWidth());
        assertTrue(console().endsWith("[info] Captured full screen → screen.png\n"));
    }

    @Test
    void captureAllPanelsWritesOnePngAPane() throws Exception {
        click("Capture ALL panels");
        // One file per tab, named after its title: "General" and the plugin's name.
        assertTrue(ImageIO.read(out.resolve("config-panels/General.png").toFile()).getWidth() > 0);
        assertTrue(ImageIO.read(out.resolve("config-panels/QA Harness.png").toFile()).getWidth() > 0);
        assertTrue(console().endsWith("[info] Captured 2 config panels → config-panels\n"));
    }

    @Test
    void testSignalsArePlayedAndStopped() throws Exception {
        // Each click prints one "[audio]" line, in click order.
        for (String signal : List.of("Tone 440 Hz", "Sweep 100→8k", "Noise", "Stop")) click(signal);
        assertTrue(console().endsWith("[audio] tone 440.0 Hz for 3.0 s\n[audio] sweep 100.0→8000.0 Hz for 4.0 s\n"
                + "[audio] noise for 3.0 s\n[audio] stop\n"));
    }

    @Test
    void closingTheMainWindowStopsTheSignal() throws Exception {
        click("Tone 440 Hz");
        // Fires StubHost's windowClosing listener, which calls plugin.shutdown and then disposes
        // every window.
        EventQueue.invokeAndWait(() -> window("main").dispatchEvent(new WindowEvent(window("main"), WindowEvent.WINDOW_CLOSING)));
        assertTrue(console().endsWith("[audio] stop\n"));
        assertFalse(Arrays.stream(Window.getWindows()).anyMatch(Window::isShowing));
    }

    // ---------------------------------------------------------------- helpers

    private String console() { return console.toString(UTF_8); }

    private static Window window(String name) {
        // Matches the name StubHost sets with setName, not the frame title. It throws if no
        // showing window has that name.
        return Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && name.equals(w.getName())).findFirst().orElseThrow();
    }

    /** Every component of that type in the windows showing now. */
    private static <T> List<T> showing(Class<T> type) {
        // Walks the Swing tree from the test thread, not the event thread.
        return Arrays.stream(Window.getWindows()).filter(Window::isShowing).flatMap(w -> find(w, type).stream()).collect(Collectors.toList());
    }

    private static <T> List<T> find(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) found.add(type.cast(c));
        // Depth-first and includes c itself.
        if (c instanceof Container) for (Component child : ((Container) c).getComponents()) found.addAll(find(child, type));
        return found;
    }

    private static JTextArea diagArea() { return showing(JTextArea.class).get(0); }
    /**
     * The output label is the first label whose text starts with "/", which assumes absolute
     * Unix-style paths. The General tab's label starts "Data folder: ", so it never matches.
     */
    private static JLabel outLabel() { return showing(JLabel.class).stream().filter(l -> l.getText().startsWith("/")).findFirst().orElseThrow(); }

    /**
     * invokeAndWait returns only after doClick has run the button's action listeners.
     */
    private static void click(String text) throws Exception { EventQueue.invokeAndWait(() -> button(text).doClick()); }
    private static JButton button(String text) { return showing(JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().orElseThrow(); }

    /** Clicks "Change…" and, in the chooser it opens, picks folder, or cancels when it is null. */
    private static void choose(File folder) throws Exception {
        // invokeLater because the chooser is modal and blocks the click until it closes. Waiting
        // for it here would never return, so the loop below polls until the chooser shows.
        EventQueue.invokeLater(() -> button("Change…").doClick());
        while (showing(JFileChooser.class).isEmpty()) Thread.sleep(20);
        JFileChooser chooser = showing(JFileChooser.class).get(0);
        EventQueue.invokeAndWait(() -> {
            // Cancel makes showOpenDialog return something other than APPROVE_OPTION, so
            // openFolder gives null.
            if (folder == null) chooser.cancelSelection();
            else { chooser.setSelectedFile(folder); chooser.approveSelection(); }
        });
        // An empty task on the event thread, so the rest of the Change… click, which resumes once
        // the chooser closes, has run before the caller's checks.
        EventQueue.invokeAndWait(() -> { });
    }
}
