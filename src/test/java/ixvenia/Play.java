/*
 * Runs the game once per JVM in MicroEmulator's headless mode and gives tests three kinds of
 * helper. Reflection reads and writes private fields and calls private methods. Key presses go to
 * the loop's Display and wait until each key is taken. Waits on the Display's modalLines and
 * modalOptions read and close messages, questions and lists. Every wait goes through await, which
 * fails after 15 seconds. The rig's BattleScreens are driven directly, and answering closes their
 * dialogs from a helper thread.
 */
package ixvenia;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * The MIDlet in MicroEmulator's headless mode, started once per JVM: keys to its Display, results
 * from its BattleScreen and screen. The rig: a second Display for BattleScreens that no loop drives.
 */
final class Play {

    interface Task {
        void run() throws Exception;
    }

    interface Cond {
        boolean ok() throws Exception;
    }

    static Display d;
    static BattleScreen g;
    static Display rigDisplay;

    /**
     * Synchronized so two tests cannot both start the emulator. After the first start, only
     * toTitle runs.
     */
    static synchronized void start() throws Exception {
        if (d == null) {
            // In-memory record stores keep saves inside the JVM, and the system class loader lets
            // the casts here see the game's own classes.
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "ixvenia.GameMIDlet"});
            await("the canvas", () -> (d = (Display) javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet())
                    .getCurrent()) != null);
            g = (BattleScreen) get(d, "game");
            // A second Display on the same MIDlet, with no thread started on it, used by rig
            // screens.
            rigDisplay = new Display((GameMIDlet) MIDletBridge.getCurrentMIDlet());
        }
        toTitle();
    }

    static Field field(Class<?> c, String name) throws Exception {
        try {
            // Looks in the class first, then in each superclass in turn.
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            return field(c.getSuperclass(), name);
        }
    }

    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        Object v = get(o, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void set(Object o, String name, Object v) throws Exception {
        field(o.getClass(), name).set(o, v);
    }

    static Object call(Object o, String name, Object... args) throws Exception {
        for (Method m : o.getClass().getDeclaredMethods()) {
            // Takes the first declared method of the object's own class that matches the name and
            // argument count. invoke unboxes the arguments.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new AssertionError(name);
    }

    static short[][] stats(BattleScreen b) throws Exception {
        return (short[][]) get(b, "heroStats");
    }

    static byte[] items(BattleScreen b) throws Exception {
        return (byte[]) get(b, "itemCounts");
    }

    static Sprite object(BattleScreen b, int script) {
        for (Object o : b.dynamicObjects) {
            // state[8] holds the object's script number.
            if (((Sprite) o).state[8] == script) {
                return (Sprite) o;
            }
        }
        throw new AssertionError(script);
    }

    static void await(String what, Cond c) throws Exception {
        // Polls every 10 ms for up to 15 s.
        for (long end = System.currentTimeMillis() + 15000; !c.ok(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /** Keys, each once the loop (or an open dialog) has taken the one before and acted on it. */
    static void press(int... keys) throws Exception {
        for (int k : keys) {
            d.keyPressed(k);
            // The Display's key field returns to 0 once the loop takes the key, and 80 ms more let
            // it act on it.
            await("key " + k, () -> num(d, "key") == 0);
            Thread.sleep(80);
        }
    }

    /** Keys on the map, each once the hero's step (if any) has ended. */
    static void walk(int... keys) throws Exception {
        for (int k : keys) {
            press(k);
            // A step counts as ended when the move state is 0, or when a dialog opened on the way.
            await("the step", () -> g.hero.getMoveState() == 0 || dialog());
        }
    }

    static void heroAt(int col, int row) {
        assertEquals("hero's cell", col + "," + row, g.hero.state[0] + "," + g.hero.state[1]);
    }

    static String[] lines() throws Exception {
        return (String[]) get(d, "modalLines");
    }

    static String[] options() throws Exception {
        return (String[]) get(d, "modalOptions");
    }

    static boolean dialog() throws Exception {
        return lines() != null || options() != null;
    }

    static boolean message() throws Exception {
        return lines() != null && options() == null;
    }

    static String join(String[] lines) {
        return lines == null ? "" : String.join(" ", lines);
    }

    /** Waits for a message, checks its speaker (if given), closes it; answers its text. */
    static String said(Sprite who) throws Exception {
        await("a message", Play::message);
        Thread.sleep(60);
        if (who != null) {
            // The speaker must be the very object that the sprite's getDialogInfo returns.
            assertSame(join(lines()), who.getDialogInfo(), get(d, "modalSpeaker"));
        }
        String text = join(lines());
        // 48 closes the message.
        press(48);
        return text;
    }

    static String said() throws Exception {
        return said(null);
    }

    /** Closes the messages from the next one on until none is open; answers them. */
    static String all() throws Exception {
        await("a message", Play::dialog);
        return String.join(" / ", messagesUntil(() -> true));
    }

    static List<String> messagesUntil(Cond done) throws Exception {
        List<String> seen = new ArrayList<>();
        // While a message is open, it is read and closed. add returns true, so the condition stays
        // false and polling goes on. With none open, the caller's condition decides, so all()
        // stops at the first moment with no message or at a question.
        await("the messages", () -> message() ? !seen.add(said()) : done.ok());
        return seen;
    }

    /** Waits for a question (a text with options); answers its text. */
    static String question() throws Exception {
        await("a question", () -> options() != null);
        return join(lines());
    }

    /** Waits for a list and picks the row; answers the options shown. */
    static String[] pick(int row) throws Exception {
        await("a list", () -> options() != null);
        Thread.sleep(60);
        String[] shown = options();
        // row presses of -2 followed by -5: row 2 gives -2, -2, -5. The list's cursor must start
        // at row 0.
        int[] keys = new int[row + 1];
        Arrays.fill(keys, -2);
        keys[row] = -5;
        press(keys);
        return shown;
    }

    static void closeMenu() throws Exception {
        await("the game menu", () -> options() != null);
        Thread.sleep(60);
        press(-7);
        await("the map", () -> num(g, "mode") == -1 && !dialog());
    }

    static boolean atTitle() throws Exception {
        String[] o = options();
        // The title shows three options, the first equal to the game's text 0,0, while the Display
        // is not playing.
        return num(d, "playing") == 0 && o != null && o.length == 3 && o[0].equals(d.getText(0, 0));
    }

    static void toTitle() throws Exception {
        if (!atTitle()) {
            // a loop that does not take '#' died of a failure: a new one lets the other tests go on
            d.keyPressed(35);
            for (int i = 0; i < 200 && num(d, "key") != 0; i++) {
                Thread.sleep(10);
            }
            if (num(d, "key") != 0) {
                new Thread(d).start();
            }
        }
        // At most 80 tries: any open dialog is closed with -7, otherwise the game is asked to
        // restart and given 120 ms.
        for (int i = 0; !atTitle(); i++) {
            assertTrue("back to the title", i < 80);
            if (dialog()) {
                press(-7);
            } else {
                set(g, "restartPending", true);
                Thread.sleep(120);
            }
        }
        Thread.sleep(60);
    }

    /** New game from the title, through the greeting to level 0's first message; answers them. */
    static String newGame() throws Exception {
        start();
        pick(0);
        String all = "";
        // At most nine messages up to the one naming the peaceful village.
        for (int i = 0; !all.contains("peaceful village"); i++) {
            assertTrue(all, i < 9);
            all += said() + " / ";
        }
        await("play", () -> g.stateSlot(0, 0, false) == 4 && !dialog());
        return all;
    }

    /** New game from the title: the greeting's last page covers the page before, on black. */
    static void greetingOnBlack() throws Exception {
        pick(0);
        said();
        said();
        await("the last page", () -> message() && lines().length == 1);
        Thread.sleep(60);
        // top is the screen height less 2 and less three line heights plus 8. Above it everything
        // must be black. From the second text line down nothing may be white, so the earlier
        // page's text is gone.
        int top = Display.screenHeight - 2 - (3 * d.lineHeight + 8);
        for (int y = 0; y < Display.screenHeight - 6; y++) {
            for (int x = 4; x < Display.screenWidth - 4; x++) {
                assertFalse(x + "," + y, y < top ? pixel(x, y) != 0 : y >= top + 4 + d.lineHeight && pixel(x, y) == 0xFFFFFF);
            }
        }
    }

    /** New game, then down the road south into the fields (level 10), everything still. */
    static void toTheFields() throws Exception {
        newGame();
        calm();
        // 6,13 is on the road south, and the step down leaves level 0 for level 10.
        teleport(6, 13);
        walk(-2);
        all();
        calm();
    }

    /** Runs the task while the loop thread waits in the game menu. */
    static void block(Task t) throws Exception {
        // -7 opens the game menu. While it shows, the loop thread waits in it and does not touch
        // the fields the task changes.
        press(-7);
        await("the game menu", () -> options() != null);
        t.run();
        closeMenu();
    }

    /** Stops both countdowns and puts walking objects back on their cells, still. */
    static void calm() throws Exception {
        block(() -> {
            g.packedState[2] = 0;
            for (Object o : g.dynamicObjects) {
                Sprite s = (Sprite) o;
                // For a walking object (state[6] not 0), scans the cells row by row for the one
                // whose top four bits name its script. Once it is found, state[6] becomes 0 and
                // the scan ends.
                for (int i = 0; s.state[6] != 0 && i < g.mapTiles.length * g.mapTiles[0].length; i++) {
                    int c = i % g.mapTiles[0].length;
                    int r = i / g.mapTiles[0].length;
                    if ((g.mapTiles[r][c] >> 12 & 15) == s.state[8]) {
                        s.state[6] = s.state[4] = 0;
                        s.setAction(s.state[9], 0);
                        s.state[0] = (short) c;
                        s.state[1] = (short) r;
                        g.mapToScreen(c, r, s.position);
                    }
                }
            }
            g.dirtyFlags |= 2;
        });
    }

    static void teleport(int col, int row) throws Exception {
        block(() -> {
            g.hero.state[0] = (short) col;
            g.hero.state[1] = (short) row;
            g.mapToScreen(col, row, g.hero.position);
            // Recentres the view on the hero, as a walk would.
            g.centerView(g.hero.position[0], g.hero.position[1], false, true);
            g.dirtyFlags |= 3;
        });
    }

    /** A pixel of the last frame the loop drew. */
    static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) get(d, "screen")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /** From choosing the hero through the command cross, by way of its centre, to the command. */
    static void command(int cmd) throws Exception {
        await("a command", () -> num(g, "sceneState") <= 1 && !dialog());
        if (num(g, "sceneState") == 1) {
            press(-5);
        }
        int at = num(g, "menuCursor");
        // The cross has 0 on the left, 1 up, 2 in the centre, 3 on the right and 4 down. From an
        // arm other than the target, the opposite key returns to the centre; from 0, for example,
        // that is -4.
        if (at != cmd && at != 2) {
            press(new int[]{-4, -2, 0, -3, -1}[at]);
            assertEquals("the centre", 2, num(g, "menuCursor"));
        }
        if (num(g, "menuCursor") != cmd) {
            // From the centre, one key reaches the wanted arm: -3 for 0, -1 for 1, -4 for 3 and -2
            // for 4.
            press(new int[]{-3, -1, 0, -4, -2}[cmd]);
        }
        assertEquals(cmd, num(g, "menuCursor"));
        press(-5);
    }

    static void round() throws Exception {
        // A round ends when a message opens, when the battle ends, or when the next hero choice
        // (sceneState 1) comes.
        await("the round", () -> dialog() || num(g, "mode") != 8 || num(g, "sceneState") == 1);
    }

    /** A new BattleScreen on the rig, in level 0 with the hero at 3,2. */
    static BattleScreen rig() throws Exception {
        start();
        BattleScreen b = new BattleScreen(rigDisplay, 12);
        // Enters level 0 with the hero at 3,2 through the private enterLevel.
        call(b, "enterLevel", 0, 3, 2, 3);
        b.centerView(b.hero.position[0], b.hero.position[1], false, true);
        return b;
    }

    /** Runs the task while a helper answers each rig dialog with the next key; answers their texts. */
    static List<String> answering(Task t, int... keys) throws Exception {
        // Synchronized because the helper adds texts while the test thread may read them.
        List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        Thread helper = new Thread(() -> {
            try {
                // Stops after 99 texts, or when an interrupt breaks one of its sleeps.
                for (int n = 0; seen.size() < 99; Thread.sleep(5)) {
                    String[] l = (String[]) get(rigDisplay, "modalLines");
                    if (l != null || get(rigDisplay, "modalOptions") != null) {
                        Thread.sleep(60);
                        seen.add(join(l));
                        // The n-th dialog gets keys[n], and past the end of the array the last key
                        // repeats.
                        rigDisplay.keyPressed(keys[Math.min(n++, keys.length - 1)]);
                        await("the key", () -> num(rigDisplay, "key") == 0);
                        Thread.sleep(30);
                    }
                }
            } catch (Exception e) {
                // interrupted: the task is over
            }
        });
        helper.start();
        try {
            t.run();
        } finally {
            // The interrupt ends the helper's sleep or wait, and join makes sure no key lands
            // after the task.
            helper.interrupt();
            helper.join();
        }
        return seen;
    }
}
