package lines;

import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Runs lines.app in MicroEmulator's Headless host and acts and reads as its user does. */
final class Host {
    /**
     * A cell value c is drawn in COLORS[c]; BG is the colour behind the board and the score.
     */
    static final int[] COLORS = { 0xff0000, 0x00c000, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0xff8000 };
    static final int BG = 0xe0e0e0;
    /**
     * Set once Headless.main has run; the record stores can be used only after that.
     */
    private static boolean started;

    /** Ends the running game, empties the record stores, saves the given game (or none) and starts. */
    static void start(byte[] savedGame) throws Exception {
        if (MIDletBridge.getCurrentMIDlet() instanceof app) {
            // Lets queued events finish before the MIDlet ends.
            sync();
            MIDletBridge.getCurrentMIDlet().notifyDestroyed();
        }
        if (started) {
            // Every store goes, so each test starts with no saved game and no high scores.
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
        }
        if (savedGame != null) {
            // The record stores exist once the emulator runs: the first time, start it once before
            if (!started) {
                start(null);
            }
            // Written while the MIDlet runs, read when restart starts it again.
            addRecord("LinesSA", savedGame);
            MIDletBridge.getCurrentMIDlet().notifyDestroyed();
        }
        restart();
    }

    /** Starts lines.app again, as after the MIDlet ended, with the record stores as they are. */
    static void restart() throws Exception {
        // Headless.main starts the emulator once; later starts reuse it through initMIDlet.
        if (started) {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            // 480 × 640 is the size that screen(), find and the cell positions assume.
            Headless.main(new String[] { "--resizableDevice", "480", "640", "--appclassloader", "system",
                    "--propertiesjad", System.getProperty("lines.jad"), "lines.app" });
            started = true;
        }
        waitFor(canvas.class);
        // The first paint is done before a test reads the screen.
        screen();
    }

    /** A LinesSA record in the program's save format. */
    static byte[] game(int cursor, int[] next, int[] cells, int score) {
        // Byte 0 cursor, 1 to 3 next balls, 4 to 84 the cells row by row, 85 to 88 the score high
        // byte first; byte 89 stays 0. A score of 300 gives 0, 0, 1, 44; an empty cell of -1 gives
        // 0xff.
        byte[] w = new byte[90];
        w[0] = (byte) cursor;
        for (int i = 0; i < 3; i++) {
            w[1 + i] = (byte) next[i];
        }
        for (int i = 0; i < 81; i++) {
            w[4 + i] = (byte) cells[i];
        }
        for (int i = 0; i < 4; i++) {
            w[85 + i] = (byte) (score >> (24 - 8 * i));
        }
        return w;
    }

    /** An empty board: 81 cells of -1. */
    static int[] empty() {
        int[] cells = new int[81];
        java.util.Arrays.fill(cells, -1);
        return cells;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to five seconds for a screen of the given class to become current. */
    static <T> T waitFor(Class<T> type) throws InterruptedException {
        // 100 × 50 ms = 5 seconds.
        for (int i = 0; i < 100 && !type.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        if (!type.isInstance(current())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", current is " + current());
        }
        return type.cast(current());
    }

    /** Chooses the current screen's command of that label. */
    static void command(String label) throws InterruptedException {
        // Handles earlier events first, so the commands listed are those of the screen they led
        // to.
        sync();
        Displayable d = current();
        for (Enumeration e = display().getCurrentUI().getCommandsUI().elements(); e.hasMoreElements();) {
            Command c = ((CommandUI) e.nextElement()).getCommand();
            if (c.getLabel().equals(label)) {
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Waits until the host has handled every event given so far. */
    static void sync() throws InterruptedException {
        CountDownLatch handled = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the count-down marks them
        // handled.
        display().getDisplay().callSerially(handled::countDown);
        if (!handled.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the host did not handle its events");
        }
    }

    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
        }
        // One sync after all keys, not after each.
        sync();
    }

    /** A finger pressed on a cell, and released there too if release. */
    static void touch(int cell, boolean release) throws InterruptedException {
        display().pointerPressed(x(cell), y(cell));
        if (release) {
            display().pointerReleased(x(cell), y(cell));
        }
        sync();
    }

    /** Center (x, y) of a cell of the board. */
    static int x(int cell) {
        // Cells are 50 pixels wide with the board's top left at (18, 60); cell 40, in row 4 and
        // column 4, has its center at (243, 285).
        return 18 + cell % 9 * 50 + 25;
    }

    static int y(int cell) {
        return 60 + cell / 9 * 50 + 25;
    }

    /** Paints the current screen, as the host does, into a 480×640 image. */
    static Image screen() throws InterruptedException {
        sync();
        display().serviceRepaints();
        Image img = Image.createImage(480, 640);
        for (int i = 0; i < 50; i++) {
            Graphics g = img.getGraphics();
            // 0x123456 marks an unpainted pixel: if (0, 0) keeps it, the paint was skipped and is
            // tried again, up to 50 times 50 ms.
            g.setColor(0x123456);
            g.fillRect(0, 0, 480, 640);
            display().paint(g);
            // The canvas skips a paint that starts while another one runs
            if (rgb(img, 0, 0) != 0x123456) {
                return img;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the screen was not painted");
    }

    static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return px[0] & 0xffffff;
    }

    /** The colour index of each cell, -1 where it is empty. */
    static int[] board() throws InterruptedException {
        Image img = screen();
        int[] cells = new int[81];
        for (int i = 0; i < 81; i++) {
            // A center colour not in COLORS reads as -1.
            cells[i] = index(rgb(img, x(i), y(i)));
        }
        return cells;
    }

    static int index(int rgb) {
        for (int c = 0; c < COLORS.length; c++) {
            if (COLORS[c] == rgb) {
                return c;
            }
        }
        return -1;
    }

    static int balls(int[] cells) {
        int n = 0;
        for (int c : cells) {
            n += c >= 0 ? 1 : 0;
        }
        return n;
    }

    /** The cell framed by the black cursor. */
    static int cursor() throws InterruptedException {
        return framed(0, 0x000000);
    }

    /** The cell framed in red as selected, or -1. */
    static int selected() throws InterruptedException {
        return framed(1, 0xff0000);
    }

    /** The cell whose frame, inset from its left edge, has that colour, or -1. */
    static int framed(int inset, int rgb) throws InterruptedException {
        Image img = screen();
        for (int i = 0; i < 81; i++) {
            // x(i) - 25 is the cell's left edge, at its vertical middle; the red frame is sampled
            // one pixel further in. The first cell in order wins.
            if (rgb(img, x(i) - 25 + inset, y(i)) == rgb) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Where the text stands on the screen, drawn in the default font on colour bg, as
     * y * 480 + x of its top left corner; -1 where it is not drawn. Pixels are matched as ink or
     * background only, since text drawn again on itself comes out darker at its edges.
     */
    static int find(Image img, String text, int bg) {
        Font f = Font.getDefaultFont();
        // The text is drawn black on bg into an image of exactly its size, as a template.
        int w = f.stringWidth(text), h = f.getHeight();
        Image t = Image.createImage(w, h);
        Graphics g = t.getGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        g.setFont(f);
        g.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
        int[] want = new int[w * h];
        t.getRGB(want, 0, w, 0, 0, w, h);
        int[] have = new int[480 * 640];
        img.getRGB(have, 0, 480, 0, 0, 480, 640);
        for (int y = 0; y + h <= 640; y++) {
            for (int x = 0; x + w <= 480; x++) {
                int i = 0;
                // Only whether each pixel equals bg counts, not its colour; i runs over the
                // template row by row.
                while (i < want.length && ((have[(y + i / w) * 480 + x + i % w] & 0xffffff) == bg) == ((want[i] & 0xffffff) == bg)) {
                    i++;
                }
                if (i == want.length) {
                    // The first match scanning top to bottom, then left to right.
                    return y * 480 + x;
                }
            }
        }
        return -1;
    }

    /** The score drawn under the board is exactly this. */
    static boolean score(int score) throws InterruptedException {
        // 520 × 480 + 16 is x 16, y 520, just below the board, whose cells end at y 510.
        return find(screen(), "Score:" + score, BG) == 520 * 480 + 16;
    }

    static void addRecord(String store, byte[] data) throws Exception {
        // true creates the store if missing.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    }

    /** The records of a store, none if it is empty or does not exist. */
    static java.util.List<byte[]> records(String store) throws Exception {
        java.util.List<byte[]> all = new java.util.ArrayList<>();
        // true creates a missing store, which then has no records.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        for (RecordEnumeration e = rs.enumerateRecords(null, null, false); e.hasNextElement();) {
            all.add(e.nextRecord());
        }
        rs.closeRecordStore();
        return all;
    }
}
