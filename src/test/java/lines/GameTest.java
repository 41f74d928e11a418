/*
 * Drives the Lines game end to end in the emulator. Each test calls Host.start with a saved game
 * built by Host.game, or with none, then sends keys, touches or menu commands. It reads the result
 * back from painted pixels and from record stores. Host.start deletes the record stores left by
 * earlier tests, so any high-score rows a test needs are added after start. The registration test
 * launches RankingServer as a child process and reaches it through the HTTP proxy properties.
 */
package lines;

import static lines.Host.board;
import static lines.Host.command;
import static lines.Host.current;
import static lines.Host.empty;
import static lines.Host.find;
import static lines.Host.game;
import static lines.Host.keys;
import static lines.Host.screen;
import static lines.Host.start;
import static lines.Host.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** One test a job of LinesSA, run in MicroEmulator's Headless host. */
public class GameTest {
    /**
     * Raw key codes sent to the canvas for up, down, left, right and fire. The cursor test shows
     * their effect: for example, UP from cell 0 wraps to 72.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Colour indices of the three waiting balls, written into every saved game. The preview test
     * expects NEXT[0]'s colour at the preview pixel.
     */
    static final int[] NEXT = { 4, 5, 6 };

    /** A board with one ball of colour 0 at 40, so that no balls are thrown on the first paint. */
    static int[] oneBall() {
        int[] cells = empty();
        cells[40] = 0;
        return cells;
    }

    @Test
    public void startShowsFiveBallsOrRestoresTheSavedGame() throws Exception {
        // With no saved game, the canvas is current at once with five balls and a zero score.
        start(null);
        assertSame(app.cv, current());
        assertEquals(5, Host.balls(board()));
        assertTrue(Host.score(0));
        // The extra canvas must not take over the display: app.cv is still current once the event
        // queue has drained.
        new canvas(); // as app does; no game is saved yet, which is no error
        Host.sync();
        assertSame(app.cv, current());

        // A second ball at 80 means the restore is checked on two cells, along with cursor 7 and
        // score 30 read back from the screen.
        int[] cells = oneBall();
        cells[80] = 3;
        start(game(7, NEXT, cells, 30));
        assertShows(cells, 7, 30);
    }

    /** The board, cursor and score of a restored game are on the screen. */
    static void assertShows(int[] cells, int cursor, int score) throws Exception {
        assertArrayEquals(cells, board());
        assertEquals(cursor, Host.cursor());
        assertTrue(Host.score(score));
    }

    @Test
    public void arrowsAndNumberKeysMoveTheCursorWithWrapAround() throws Exception {
        start(game(0, NEXT, oneBall(), 0));
        // Cells are row * 9 + column. From 0, UP wraps to the bottom row (72) and LEFT wraps to
        // the end of the row (8). The number keys 2, 8, 4 and 6 act as up, down, left and right,
        // and the last four steps trace 0 → 1 → 10 → 9 → 0 without wrapping.
        int[][] steps = { { UP, 72 }, { DOWN, 0 }, { LEFT, 8 }, { RIGHT, 0 },
                { Canvas.KEY_NUM2, 72 }, { Canvas.KEY_NUM8, 0 }, { Canvas.KEY_NUM4, 8 }, { Canvas.KEY_NUM6, 0 },
                { Canvas.KEY_NUM6, 1 }, { Canvas.KEY_NUM8, 10 }, { Canvas.KEY_NUM4, 9 }, { Canvas.KEY_NUM2, 0 } };
        for (int[] step : steps) {
            keys(step[0]);
            assertEquals("after key " + step[0], step[1], Host.cursor());
        }
    }

    @Test
    public void aSelectedBallMovesOnlyToAReachableCellAndThreeBallsFollow() throws Exception {
        int[] cells = empty();
        cells[0] = 0;
        cells[71] = 1; // 71 and 79 wall off 80
        cells[79] = 2;
        start(game(0, NEXT, cells, 0));
        // FIRE on the cursor's ball selects it, and the red frame then shows at 0.
        keys(FIRE);
        assertEquals(0, Host.selected());

        // UP then LEFT wraps 0 → 72 → 80. FIRE there fails because 80 can't be reached, so the
        // selection stays at 0 and 80 stays empty.
        keys(UP, LEFT, FIRE);
        assertEquals(80, Host.cursor());
        assertEquals(0, Host.selected());
        assertEquals(-1, board()[80]);

        // Four UPs (80 → 44) and four LEFTs (44 → 40) reach a free cell, and KEY_NUM5 acts as
        // fire. The ball goes from 0 to 40, the selection clears, and three new balls join the
        // three already on the board.
        keys(UP, UP, UP, UP, LEFT, LEFT, LEFT, LEFT, Canvas.KEY_NUM5);
        int[] after = board();
        assertEquals(-1, Host.selected());
        assertEquals(-1, after[0]);
        assertEquals(0, after[40]);
        assertEquals(3 + 3, Host.balls(after));
    }

    /** Moves the ball at from to to, one cell away in the direction of key. */
    static int[] move(int[] cells, int from, int key) throws Exception {
        // The cursor starts on from, so the first FIRE selects that ball. key then moves the
        // cursor one step, and the second FIRE sends the ball there.
        start(game(from, NEXT, cells, 0));
        keys(FIRE, key, FIRE);
        return board();
    }

    @Test
    public void aLineOfFiveInARowAColumnOrADiagonalIsRemovedForTenPoints() throws Exception {
        // Each row lists four balls already in line, the ball to move and the key that moves it
        // onto the missing cell. 13 UP fills 4 in row 0, 37 LEFT fills 36 in column 0, and 41 LEFT
        // fills 40 on the diagonal 0, 10, 20, 30, 40.
        int[][] lines = { { 0, 1, 2, 3, 13, UP }, { 0, 9, 18, 27, 37, LEFT }, { 0, 10, 20, 30, 41, LEFT } };
        for (int[] line : lines) {
            int[] cells = empty();
            for (int i = 0; i < 5; i++) {
                cells[line[i]] = 2;
            }
            // The differently coloured ball at 80 is all that must remain. The expected board also
            // shows that no new balls are added after a line is removed.
            cells[80] = 5;
            int[] rest = empty();
            rest[80] = 5;
            assertArrayEquals(rest, move(cells, line[4], line[5]));
            assertTrue(Host.score(10));
        }
    }

    @Test
    public void aPressMovesTheCursorAndAReleaseOnItSelectsOrMoves() throws Exception {
        int[] cells = empty();
        cells[0] = 3;
        cells[80] = 5;
        // The cursor starts at 40, away from every cell touched below.
        start(game(40, NEXT, cells, 0));
        // A press without a release only moves the cursor.
        Host.touch(20, false);
        assertEquals(20, Host.cursor());
        assertEquals(-1, Host.selected());

        Host.touch(0, true);
        assertEquals(0, Host.selected());

        // Cell 2 is free and reachable through 1, so this release moves the selected ball there.
        Host.touch(2, true);
        assertEquals(3, board()[2]);
    }

    /** Colours with no two alike side by side in any direction, so that no line can form. */
    static int[] full() {
        int[] cells = new int[81];
        for (int i = 0; i < 81; i++) {
            // Row r, column c gets (3r + c) mod 7. Neighbours differ by 1 across, by 3 down and by
            // 2 or 4 diagonally, and none of these is a multiple of 7. For example, cell 10 (r1,
            // c1) is 4, while cells 0, 1 and 9 are 0, 1 and 3.
            cells[i] = (i / 9 * 3 + i % 9) % 7;
        }
        return cells;
    }

    /** A full board but for 1, 50 and 70: moving the ball at 0 to 1 ends the game. */
    static int[] lastMove() {
        int[] cells = full();
        // This leaves 78 balls. After the move exactly three cells are empty, 0, 50 and 70, for
        // the three balls added afterwards.
        cells[1] = cells[50] = cells[70] = -1;
        return cells;
    }

    /** Stores a full high-score table, whose lowest score is 60. */
    static void storeFullTable() throws Exception {
        // Each row is a score, a comma and a name, the form HiScoreComparator orders by.
        for (String row : new String[] { "500,ann", "400,b", "300,cy", "200,d", "100,bob", "90,f", "80,g", "70,h", "60,i" }) {
            Host.addRecord("HiScores", row.getBytes());
        }
    }

    @Test
    public void gameOverWithAHighScoreStoresTheNameAndShowsItsRank() throws Exception {
        // The table is stored after start, because start deletes the stores. The score of 120
        // beats the table's lowest row.
        start(game(0, NEXT, lastMove(), 120));
        storeFullTable();
        // Moving 0 to 1 ends the game, which opens the name form with the final score in item 0.
        keys(FIRE, RIGHT, FIRE);

        newscore form = waitFor(newscore.class);
        assertEquals("120", ((StringItem) form.get(0)).getText());
        ((TextField) form.get(1)).setString("hanako");
        command("OK");
        waitFor(sccanvas.class);
        List<String> kept = new ArrayList<>();
        for (byte[] row : Host.records("HiScores")) {
            kept.add(new String(row));
        }
        assertEquals(9, kept.size()); // the table was full: the lowest score makes way
        assertTrue(kept.contains("120,hanako") && !kept.contains("60,i"));
        Image img = screen();
        int name = find(img, "hanako", 0xffffff);
        assertTrue(name >= 0);
        // find gives y * 480 + x, so dividing by 480 gives the text's top row, and rank, name and
        // score share that row. 120 ranks fifth, behind 500, 400, 300 and 200.
        assertEquals(name / 480, find(img, "5.", 0xffffff) / 480);
        assertEquals(name / 480, find(img, "120", 0xffffff) / 480);
    }

    @Test
    public void suspendSavesTheGameEndsAndTheNextStartRestoresIt() throws Exception {
        int[] cells = oneBall();
        cells[3] = 6;
        start(game(40, NEXT, cells, 300));
        // The cursor moves 40 → 41 before saving, so the record shows that the current cursor is
        // saved, not the restored one.
        keys(RIGHT);
        command("中断");
        // The saved record matches Host.game's layout byte for byte, and the MIDlet is no longer
        // app.
        assertArrayEquals(game(41, NEXT, cells, 300), Host.records("LinesSA").get(0));
        assertNotEquals(app.class, MIDletBridge.getCurrentMIDlet().getClass());

        // restart keeps the record stores, so the saved game comes back.
        Host.restart();
        assertShows(cells, 41, 300);
    }

    @Test
    public void newGameStartsAgainWithFiveBallsAndNoScore() throws Exception {
        // A full board with score 50 shows that the command replaces both the board and the score.
        start(game(40, NEXT, full(), 50));
        command("新規");
        assertEquals(5, Host.balls(board()));
        assertTrue(Host.score(0));
    }

    @Test
    public void thePreviewOfTheNextBallsIsHiddenThenShown() throws Exception {
        start(game(40, NEXT, oneBall(), 0));
        // The pixel at (193, 31) lies in the preview of the first waiting ball. While the preview
        // is hidden it shows the background BG.
        assertEquals(Host.COLORS[NEXT[0]], Host.rgb(screen(), 193, 31));
        command("次のボールを表示/非表示");
        assertEquals(Host.BG, Host.rgb(screen(), 193, 31));
        command("次のボールを表示/非表示");
        assertEquals(Host.COLORS[NEXT[0]], Host.rgb(screen(), 193, 31));
    }

    @Test
    public void highScoresAreListedBestFirstAndCanBeCleared() throws Exception {
        // The table is stored after start but before the suspend, and restart keeps both the table
        // and the saved game.
        start(game(0, NEXT, lastMove(), 40));
        storeFullTable();
        command("中断");
        Host.restart(); // with the full table, whose lowest score is above 40
        command("ハイスコア");
        waitFor(sccanvas.class);
        Image img = screen();
        // A smaller find value means the text is higher on the screen, so the 500 row stands above
        // the 300 row, which stands above the 100 row.
        int ann = find(img, "ann", 0xffffff), cy = find(img, "cy", 0xffffff), bob = find(img, "bob", 0xffffff);
        assertTrue(ann >= 0 && ann < cy && cy < bob);
        command("OK");
        // OK returns to the same canvas object, not a new one.
        assertSame(app.cv, waitFor(lines.canvas.class));

        command("ハイスコア");
        waitFor(sccanvas.class);
        command("クリア");
        // Clearing removes every row from the store and from the screen.
        assertEquals(0, Host.records("HiScores").size());
        assertEquals(-1, find(screen(), "ann", 0xffffff));
        command("OK");
        keys(FIRE, RIGHT, FIRE); // the game ends: 40 now makes the cleared table
        assertEquals("40", ((StringItem) waitFor(newscore.class).get(0)).getText());
    }

    /** The page that the ranking stand-in serves. */
    static String ranking(int port) throws Exception {
        URL url = new URL("http://ranking.example/php/sclines.php");
        // The request goes to the local proxy port, so the host name in the address need not
        // resolve; the server routes by path alone.
        HttpURLConnection con = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
        try (InputStream in = con.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Chooses 登録 and waits for the ステータス field to show an answer. */
    static String register(regrecord form) throws InterruptedException {
        // Item 4 holds the status text. An answer counts only once it differs from both the
        // earlier text and the in-progress text. The loop polls every 50 ms for up to 10 s, then
        // returns the last text it read.
        String before = ((StringItem) form.get(4)).getText(), text = before;
        command("登録");
        for (int i = 0; i < 200; i++) {
            text = ((StringItem) form.get(4)).getText();
            if (!text.equals("登録中...") && !text.equals(before)) {
                break;
            }
            Thread.sleep(50);
        }
        return text;
    }

    /** Opens ランキング登録 from the high-score screen once that is painted. */
    static regrecord registration() throws Exception {
        waitFor(sccanvas.class);
        screen();
        command("ランキング登録");
        return waitFor(regrecord.class);
    }

    @Test
    public void registrationSendsNameKeyAndCommentAndKeepsThem() throws Exception {
        int port;
        // Binding port 0 finds a free port, which is closed again so the server process can take
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // These properties route the emulator's HTTP connections through that port, so
        // registration reaches the server process.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        start(game(40, NEXT, oneBall(), 0));
        Host.addRecord("HiScores", "500,ann".getBytes());
        command("ハイスコア");
        regrecord form = registration();
        assertEquals("500", ((StringItem) form.get(0)).getText());
        assertEquals("登録ユーザ名とユーザ識別文字列は必須項目です", register(form));

        ((TextField) form.get(1)).setString("ann");
        ((TextField) form.get(2)).setString("k1");
        ((TextField) form.get(3)).setString("hi there");
        assertEquals("通信エラー", register(form)); // the server is not up yet
        String java = System.getProperty("java.home") + "/bin/java";
        // The server runs from source under the same Java home, with the port as its argument.
        // Merging stderr into stdout lets the single read below wake on either stream.
        Process server = new ProcessBuilder(java, "stubs/RankingServer.java", "" + port).redirectErrorStream(true).start();
        try {
            server.getInputStream().read(); // it prints a line once it listens
            assertEquals("LinesSA ranking\n", ranking(port));
            // A new name gets answer 0 from the server, and the ranking then lists the name, score
            // and comment.
            assertEquals("新規登録完了", register(form));
            assertEquals("LinesSA ranking\n1. ann 500 hi there\n", ranking(port));
            // RegParams keeps the name, key and comment as three writeUTF strings, in that order.
            DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Host.records("RegParams").get(0)));
            assertEquals("ann", saved.readUTF());
            assertEquals("k1", saved.readUTF());
            assertEquals("hi there", saved.readUTF());

            // Reopening the form refills the three fields from RegParams.
            command("閉じる");
            form = registration();
            assertEquals("ann", ((TextField) form.get(1)).getString());
            assertEquals("k1", ((TextField) form.get(2)).getString());
            assertEquals("hi there", ((TextField) form.get(3)).getString());

            ((TextField) form.get(2)).setString("k2");
            assertEquals("This name is taken: check your key.", register(form));
        } finally {
            // Destroying the process in finally frees the port even when an assertion fails.
            server.destroy();
        }
    }

    @Test
    public void nationalRankingGoesToThePlatformSavesAndEnds() throws Exception {
        // The host reports the platform request through Message, and the listener gathers the
        // texts.
        final List<String> messages = new ArrayList<>();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        start(game(40, NEXT, oneBall(), 20));
        command("全国ランキング参照(中断後)");
        // The game is saved unchanged before the MIDlet ends.
        assertArrayEquals(game(40, NEXT, oneBall(), 20), Host.records("LinesSA").get(0));
        assertNotEquals(app.class, MIDletBridge.getCurrentMIDlet().getClass());
        // The message may arrive after the command returns, so this polls for up to 5 s.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // The message ends with a space and the same page address that ranking() fetches.
        assertTrue(messages.toString(), messages.get(0).endsWith(" http://ranking.example/php/sclines.php"));
    }

    @Test
    public void howToPlayAndVersionOpenAndGoBack() throws Exception {
        start(game(40, NEXT, oneBall(), 0));
        command("遊び方");
        assertEquals("遊び方", waitFor(howto.class).getTitle());
        command("OK");
        waitFor(lines.canvas.class);

        command("バージョン情報");
        waitFor(about.class);
        // The version screen draws its text in the default font on white.
        assertTrue(find(screen(), "バージョン 1.0.0", 0xffffff) >= 0);
        command("OK");
        waitFor(lines.canvas.class);
    }
}
