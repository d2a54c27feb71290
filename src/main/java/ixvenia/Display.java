/*
 * Loads the text table, the script words and the frame sets, and fills the arrow and portrait
 * sheets when it is built. It then runs a loop that hands one key per tick to BattleScreen and
 * redraws an off-screen image, which paint only copies. Dialogs (messages, confirmations, choices
 * and the title menu) wait for keys in modal on the same thread, so a BattleScreen call that opens
 * one returns only after a key closes it, and the game does not advance meanwhile. Level,
 * battle-map and table files are parsed into BattleScreen fields when asked for. keyPressed and
 * keyRepeated write one volatile slot that run and modal read and clear, so two presses between
 * reads count as one.
 */
package ixvenia;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. It owns the loop thread, the text table, the item and enemy tables, the
 * levels, the frame sets and the sheets, and it draws the dialogs that BattleScreen opens. Every
 * frame is drawn into an off-screen image on the loop thread; paint only copies that image.
 */
public final class Display extends Canvas implements Runnable {

    // Milliseconds per tick of the game loop.
    static final int TICK = 50;
    /**
     * Set by the constructor after full-screen mode is on, so they measure the whole screen; every
     * clip, centring and wrap width here is taken from them.
     */
    static short screenWidth;
    static short screenHeight;
    /**
     * Lines of /texts.txt in order: entry 0 holds the title options, 1 the two confirm options and
     * 2 the title heading, and part 4 of entry 4 is the failed-load message.
     */
    String[] texts;
    /**
     * One int per line of /script.txt, each line read as hex.
     */
    int[] scripts;
    // Frame set -> animations -> frame words. A frame word is a square: bits 24-31 its size in
    // pixels, bits 0-23 its colour.
    int[][][] frames;
    /**
     * Per frame set, the single hex number before its first '/'; frames[i] holds everything after
     * it.
     */
    int[] frameInfo;
    /**
     * Emptied by exitGame; drawFrame draws nothing for its null entries.
     */
    Image[] battleSheet;
    Image[] arrowSheet;
    Image[] portraitSheet;
    /**
     * Font height plus 3 pixels: the row pitch of every dialog line and option.
     */
    int lineHeight;
    private final GameMIDlet midlet;
    private final BattleScreen game;
    private final Font font;
    private final Image screen;
    /**
     * The whole screen in the {left, top, right, bottom} form that drawAnim takes as a clip.
     */
    private final short[] fullClip;
    /**
     * Latest key code, 0 meaning none; written on the event thread, read and cleared on the loop
     * thread.
     */
    private volatile int key;
    /**
     * False means run shows the title menu instead of calling update; title and enterGame set it.
     */
    private boolean playing;
    /**
     * At 0 or below draw leaves the image as it is, so a dialog appears over the last frame.
     */
    private int paintMode;
    /**
     * Counts draws, so run can tell whether update already drew during the tick, through flush or
     * a dialog.
     */
    private int drawCount;
    // The open dialog: its text lines, the speaker's frames, its options, its rows (of options, or
    // of a message's box) and the chosen row.
    private String[] modalLines;
    private int[] modalSpeaker;
    private String[] modalOptions;
    /**
     * Rows of the options box; for a message it sets the text box height, the line count of the
     * fullest page.
     */
    private int modalRows;
    /**
     * Index of the chosen option; it also decides the scroll position of a list longer than
     * modalRows.
     */
    private int modalCursor;

    Display(GameMIDlet midlet) {
        this.midlet = midlet;
        // Full-screen mode is switched on before the size is read, so getWidth and getHeight
        // include the area it frees.
        this.setFullScreenMode(true);
        screenWidth = (short) this.getWidth();
        screenHeight = (short) this.getHeight();
        this.fullClip = new short[]{0, 0, screenWidth, screenHeight};
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The pitch depends on the font, so the font has to be made first.
        this.lineHeight = this.font.getHeight() + 3;
        this.screen = Image.createImage(screenWidth, screenHeight);
        this.paintMode = 1;
        this.texts = readLines("/texts.txt");
        this.scripts = words(readLines("/script.txt"));
        String[] sets = readLines("/frames.txt");
        this.frames = new int[sets.length][][];
        this.frameInfo = new int[sets.length];
        for (int i = 0; i < sets.length; i++) {
            // A frame-set line is parts split at '/': part 0 is one hex number for frameInfo, each
            // later part one animation of hex frame words. Example: "3/10ff0000 1000ff00/08ffffff"
            // gives frameInfo 3, a two-frame animation 0 and a one-frame animation 1.
            String[] anims = this.splitAt(sets[i], '/');
            this.frameInfo[i] = numbers(anims[0], 16)[0];
            this.frames[i] = new int[anims.length - 1][];
            for (int a = 1; a < anims.length; a++) {
                this.frames[i][a - 1] = numbers(anims[a], 16);
            }
        }
        this.battleSheet = new Image[2];
        this.arrowSheet = new Image[3];
        this.portraitSheet = new Image[2];
        // Only the arrow and portrait sheets are filled here; battleSheet is just two empty slots.
        this.loadSheet(1, this.arrowSheet, true);
        this.loadSheet(2, this.portraitSheet, true);
        this.game = new BattleScreen(this, 12);
    }

    /**
     * Each tick hands the last key to the game and draws a frame. When update answers true no
     * game is running, and the title menu is shown.
     */
    public void run() {
        // One key and at most one draw per tick; the loop only ends when title answers false.
        while (true) {
            // The key is taken and cleared before update, so each press is used once.
            int k = this.key;
            this.key = 0;
            // The left soft key (-6) during an idle game opens the save offer and is cleared, so
            // update never sees it.
            if (k == -6 && this.playing && this.game.isIdle()) {
                this.game.offerSave(true);
                k = 0;
            }
            // Snapshot of drawCount; if update draws (via flush or a dialog) the count moves and
            // the tick's own draw is skipped.
            int drawn = this.drawCount;
            // update answering true ends the game; title then blocks in its menu until a choice is
            // made.
            if (!this.playing || this.game.update(k)) {
                if (!this.title()) {
                    return;
                }
            } else if (drawn == this.drawCount) {
                this.draw();
            }
            // The pause follows every tick, so a tick lasts TICK milliseconds plus the work done
            // in it.
            this.pause();
        }
    }

    /**
     * The title menu: New game, Continue or Exit. Answers false on Exit.
     */
    private boolean title() {
        // Cleared first so draw shows the title heading behind the menu and not the old game.
        this.playing = false;
        // Not cancelable, so only a choice closes it: 0 new game, 1 continue, 2 exit.
        switch (this.selectOption(this.splitText(this.texts[0]), 3, -1, -1, false)) {
            case 0:
                this.playing = true;
                // The image is cleared here because paintMode 0 makes draw leave it untouched
                // until the new level turns drawing back on.
                this.screen.getGraphics().fillRect(0, 0, screenWidth, screenHeight);
                // The last game's map stays undrawn until the new game's first level is loaded.
                this.paintMode = 0;
                this.game.startNewGame();
                return true;
            case 1:
                // The message shows only when loadGame failed after enterGame had set playing;
                // playing is then reset so the next tick returns to the title. A failure that
                // never set playing leads straight back to the title.
                if (!this.game.loadGame(true) && this.playing) {
                    this.playing = false;
                    this.showMessage(this.getText(4, 4), null);
                }
                return true;
            default:
                // Answering false makes run return, ending the loop thread.
                this.midlet.notifyDestroyed();
                return false;
        }
    }

    protected void keyPressed(int keyCode) {
        this.key = keyCode;
    }

    protected void keyRepeated(int keyCode) {
        this.key = keyCode;
    }

    protected void paint(Graphics g) {
        // All drawing goes into screen on the loop thread; draw's serviceRepaints waits for this
        // copy to finish.
        g.drawImage(this.screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void pause() {
        try {
            // An interrupt only shortens this tick; it is ignored.
            Thread.sleep(TICK);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Draws the game (or the title) and any open dialog into the off-screen image, then shows it.
     */
    private void draw() {
        Graphics g = this.screen.getGraphics();
        g.setFont(this.font);
        // With paintMode at 0 or below the image keeps its last contents and only the dialog is
        // drawn on top.
        if (this.paintMode > 0) {
            if (this.playing) {
                this.game.render(g);
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                // The title heading is centred at a quarter of the screen height, above the
                // centred menu.
                g.drawString(this.texts[2], screenWidth / 2, screenHeight / 4, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // The battle shake moves the origin; dialogs are drawn without it.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        // The clip goes back to the full screen because render may leave it narrowed.
        g.setClip(0, 0, screenWidth, screenHeight);
        int bottom = screenHeight - 2;
        if (this.modalLines != null) {
            // Text starts 6 pixels in, or 34 with a speaker, whose frames are centred at x 18.
            int left = this.modalSpeaker == null ? 6 : 34;
            // A message box is modalRows lines high, so every page keeps the height of the fullest
            // page; a question box fits its own lines. Example: lineHeight 15 and 3 rows give 53
            // pixels.
            int h = (this.modalOptions == null ? this.modalRows : this.modalLines.length) * this.lineHeight + 8;
            // The box sits 2 pixels above the bottom edge, and bottom becomes its top, so the
            // options box can be placed above it.
            bottom -= h;
            this.drawBox(g, 2, bottom, screenWidth - 4, h, 255);
            if (this.modalSpeaker != null) {
                // The speaker is drawn at tick 0, its first frame, 16 pixels below the box top.
                this.drawAnim(g, this.modalSpeaker, 18, bottom + 16, 0, -1, this.fullClip);
            }
            for (int i = 0; i < this.modalLines.length; i++) {
                drawText(this.modalLines[i], left, bottom + 4 + i * this.lineHeight, g, 16777215, 0);
            }
        }
        if (this.modalOptions != null) {
            int w = 0;
            for (int i = 0; i < this.modalOptions.length; i++) {
                w = Math.max(w, this.font.stringWidth(this.modalOptions[i]));
            }
            // 8 pixels of margin on each side of the widest option.
            w += 16;
            int h = this.modalRows * this.lineHeight + 8;
            int x = (screenWidth - w) / 2;
            // Centred on the screen without text; with text it sits 2 pixels above the text box.
            int y = this.modalLines == null ? (screenHeight - h) / 2 : bottom - h - 2;
            // The first visible option keeps the cursor on the last visible row. Example: 3 rows
            // and cursor 5 give top 3, options 3 to 5 shown and the highlight on row 2.
            int top = Math.max(0, this.modalCursor - this.modalRows + 1);
            this.drawBox(g, x, y, w, h, 255);
            g.setColor(9213069);
            g.fillRect(x + 2, y + 4 + (this.modalCursor - top) * this.lineHeight, w - 4, this.lineHeight - 1);
            // Stops at the last option when there are fewer options below top than rows.
            for (int i = 0; i < this.modalRows && top + i < this.modalOptions.length; i++) {
                drawText(this.modalOptions[top + i], x + 8, y + 5 + i * this.lineHeight, g, 16777215, 0);
            }
        }
        // Counted before the repaint so run sees that this tick already drew.
        this.drawCount++;
        this.repaint();
        // Blocks until paint has copied the image, so the next draw cannot start before the frame
        // is shown.
        this.serviceRepaints();
    }

    /**
     * Shows a dialog over the current frame and waits on this thread for keys. Without options any
     * key but an arrow closes it; with options the arrows move, Select, 5 or the left soft key
     * choose, and -7 answers -1 where the dialog is cancelable.
     */
    private int modal(String[] lines, int[] speaker, String[] options, int rows, boolean cancelable) {
        // draw reads these fields, so they are set before the first draw.
        this.modalLines = lines;
        this.modalSpeaker = speaker;
        this.modalOptions = options;
        this.modalRows = rows;
        // Every dialog opens on its first option.
        this.modalCursor = 0;
        int result;
        while (true) {
            // Redrawn after each handled key so a cursor move shows at once.
            this.draw();
            // Cleared so a key pressed before the dialog opened cannot close it at once.
            this.key = 0;
            // Waits a tick at a time; update is not called while a dialog is open, so the game
            // stands still.
            while (this.key == 0) {
                this.pause();
            }
            int k = this.key;
            this.key = 0;
            if (options == null) {
                // The arrows (-1 to -4) leave a message open; any other key closes it with 0.
                if (k >= -4 && k <= -1) {
                    continue;
                }
                result = 0;
                break;
            }
            // Without cancelable, -7 is neither a choice nor a move, so it only redraws the
            // dialog.
            if (k == -7 && cancelable) {
                result = -1;
                break;
            }
            if (k == -5 || k == -6 || k == Canvas.KEY_NUM5) {
                result = this.modalCursor;
                break;
            }
            if (k == -1 || k == Canvas.KEY_NUM2) {
                // Up wraps to the last option: cursor 0 of 4 gives (0 + 4 - 1) % 4 = 3.
                this.modalCursor = (this.modalCursor + options.length - 1) % options.length;
            } else if (k == -2 || k == Canvas.KEY_NUM8) {
                // Down wraps from the last option back to 0.
                this.modalCursor = (this.modalCursor + 1) % options.length;
            }
        }
        // Cleared so later draws show no dialog; modalRows and modalCursor keep their values but
        // draw ignores them while these are null.
        this.modalLines = null;
        this.modalSpeaker = null;
        this.modalOptions = null;
        return result;
    }

    /**
     * Breaks a text into lines that fit the given width.
     */
    private String[] wrap(String text, int width) {
        // Greedy fill: each word joins the current line while the joined line still fits.
        Vector lines = new Vector();
        String line = "";
        String[] words = this.splitAt(text, ' ');
        for (int i = 0; i < words.length; i++) {
            String next = line.length() == 0 ? words[i] : line + " " + words[i];
            // A word is always put on an empty line, so a word wider than the width gets a line of
            // its own, unbroken.
            if (line.length() > 0 && this.font.stringWidth(next) > width) {
                lines.addElement(line);
                next = words[i];
            }
            line = next;
        }
        // The last line is always added, so an empty text answers one empty line.
        lines.addElement(line);
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * A message in pages of three lines, each waiting for a key and each in a box as high as the
     * fullest page. The speaker's frames are drawn beside the text.
     */
    final void showMessage(String text, int[] speaker) {
        // 12 pixels leave 6 on each side; with a speaker the text starts at 34, leaving 40.
        String[] lines = this.wrap(text, screenWidth - (speaker == null ? 12 : 40));
        // Pages of three lines, each waiting in modal for a key that is not an arrow.
        for (int i = 0; i < lines.length; i += 3) {
            String[] page = new String[Math.min(3, lines.length - i)];
            System.arraycopy(lines, i, page, 0, page.length);
            // Every page gets min(3, all lines) rows. Example: 7 lines give pages of 3, 3 and 1,
            // each in a box 3 rows high.
            this.modal(page, speaker, null, Math.min(3, lines.length), false);
        }
    }

    final boolean confirm(String question) {
        // The options are texts[1] split at '|', both shown; true only for the first, while the
        // second or a cancel (-1) gives false.
        return this.modal(this.wrap(question, screenWidth - 12), null, this.splitText(this.texts[1]), 2, true) == 0;
    }

    final int choose(String prompt, String[] options) {
        // Every option gets a row; the answer is its index, or -1 after -7.
        return this.modal(this.wrap(prompt, screenWidth - 12), null, options, options.length, true);
    }

    /**
     * A list in the middle of the screen; x and y are -1 there.
     */
    final int selectOption(String[] options, int rows, int x, int y, boolean cancelable) {
        // No text lines, so draw centres the list on the screen.
        return this.modal(null, null, options, rows, cancelable);
    }

    final void invalidate() {
        // Only asks for a repaint of the image as it stands; nothing is drawn anew.
        this.repaint();
    }

    final void flush() {
        // A draw made now counts as the tick's draw, so run does not draw again after update.
        this.draw();
    }

    /**
     * Below 1 the game is not drawn; 1 draws it again, with every part marked as changed.
     */
    final void setPaintMode(int mode) {
        this.paintMode = mode;
        // Drawing at 0 or below only stops; the image keeps whatever it last held.
        if (mode > 0) {
            this.game.dirtyFlags = 127;
        }
    }

    final void enterGame(BattleScreen game) {
        // title's failed-load message depends on this flag being set.
        this.playing = true;
    }

    /**
     * A battle has ended: its sheet is released.
     */
    final void exitGame(BattleScreen game) {
        // The slots stay in place but hold null, and drawFrame skips null images.
        for (int i = 0; i < this.battleSheet.length; i++) {
            this.battleSheet[i] = null;
        }
    }

    /**
     * Shows the text entry of a screen on black for a moment.
     */
    final void showScreen(short[] handle, int screen) {
        // Draws straight into the image and not through draw, so drawCount is unchanged and, when
        // called during update, run still draws after it.
        Graphics g = this.screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawText(this.texts[screen], 8, screenHeight / 2, g, 16777215, 0);
        this.repaint();
        this.serviceRepaints();
        // About ten ticks of 50 ms; a key pressed meanwhile stays in key and reaches the next
        // tick.
        for (int i = 0; i < 10; i++) {
            this.pause();
        }
    }

    final String getText(int entry, int part) {
        // Part -1 answers the whole entry; otherwise the entry is split at '|'. Example: "Yes|No"
        // with part 1 answers "No".
        return part == -1 ? this.texts[entry] : this.getPart(this.texts[entry], part);
    }

    final String getPart(String text, int part) {
        return this.splitText(text)[part];
    }

    /**
     * The parts of a text entry, which are separated by '|'.
     */
    final String[] splitText(String text) {
        return this.splitAt(text, '|');
    }

    private String[] splitAt(String text, char separator) {
        // Empty parts are kept: n separators give n + 1 parts, "a||b" gives "a", "" and "b", and
        // "" gives one empty part.
        Vector parts = new Vector();
        int start = 0;
        // Running to i == length emits the part after the last separator.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == separator) {
                parts.addElement(text.substring(start, i));
                start = i + 1;
            }
        }
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    /**
     * Puts params[i] in place of each {i} of the template.
     */
    final String format(String template, String[] params) {
        // Each mark is replaced in full before the next index, so a parameter that itself holds
        // "{1}" is replaced when index 1 comes. Example: "{0} hits {1}" with "Hero" and "Slime"
        // gives "Hero hits Slime"; marks without a parameter stay.
        for (int i = 0; i < params.length; i++) {
            String mark = "{" + i + "}";
            int at;
            while ((at = template.indexOf(mark)) >= 0) {
                template = template.substring(0, at) + params[i] + template.substring(at + mark.length());
            }
        }
        return template;
    }

    /**
     * Category 0 is the enemy table and 1 the item table: one row per id, its fields from 1 on.
     */
    final void loadTable(int category, Vector pool) {
        String[] rows = readLines("/t" + category + ".txt");
        for (int i = 0; i < rows.length; i++) {
            // The leading "0 " makes the file's first number field 1. Rows are appended, so the
            // line number is the id only in an empty pool. Example: "12 5" becomes {0, 12, 5}.
            pool.addElement(numbers("0 " + rows[i], 10));
        }
    }

    /**
     * A field of a table row; -1 for an id with no row.
     */
    final int getTableValue(Vector pool, int id, int field, int reserved, String[] buf, boolean full) {
        // Example with row {0, 12, 5}: field 2 answers 5, field 7 answers 0, and an id past the
        // pool answers -1.
        if (id < 0 || id >= pool.size()) {
            return -1;
        }
        int[] row = (int[]) pool.elementAt(id);
        return field < row.length ? row[field] : 0;
    }

    /**
     * Reads /l{level}.txt into the game's map fields. Its lines: P the 12 map parameters, M the
     * layer masks, C the floor pairs (frame set, collision mask), T the frame sets of layer-1
     * tiles, O those of layer-2 objects, R one map row of packed cells in hex, S the start of a
     * script list (the level's own first), W one script word in hex, X one text of the last list.
     * Answers false when the level has no file.
     */
    final boolean loadLevel(int level, BattleScreen game, boolean full) {
        String[] lines = readLines("/l" + level + ".txt");
        if (lines == null) {
            return false;
        }
        Vector rows = new Vector();
        Vector lists = new Vector();
        Vector params = new Vector();
        for (int i = 0; i < lines.length; i++) {
            // The first character is the tag and the rest is the data; readLines has already
            // dropped blank lines, so charAt(0) always exists.
            String rest = lines[i].substring(1);
            switch (lines[i].charAt(0)) {
                case 'P':
                    // Decimal values cut to bytes, so 200 is stored as -56.
                    game.mapParams = bytes(numbers(rest, 10));
                    break;
                case 'M':
                    game.tileMasks = numbers(rest, 10);
                    break;
                case 'C': {
                    int[] pairs = numbers(rest, 10);
                    game.tileCollision = new short[pairs.length];
                    for (int p = 0; p < pairs.length; p++) {
                        game.tileCollision[p] = (short) pairs[p];
                    }
                    break;
                }
                case 'T':
                    game.tileImageIds[0] = bytes(numbers(rest, 10));
                    break;
                case 'O':
                    game.tileImageIds[1] = bytes(numbers(rest, 10));
                    break;
                case 'R':
                    // Row values are read as hex, one packed cell each.
                    rows.addElement(numbers(rest, 16));
                    break;
                case 'S':
                    // A script list and a text list start together, so index i of each belongs to
                    // the same list.
                    lists.addElement(new Vector());
                    params.addElement(new Vector());
                    break;
                case 'W':
                    ((Vector) lists.lastElement()).addElement(rest.trim());
                    break;
                // X and any other unknown tag add a text to the latest list.
                default:
                    ((Vector) params.lastElement()).addElement(rest.trim());
                    break;
            }
        }
        game.mapTiles = new int[rows.size()][];
        rows.copyInto(game.mapTiles);
        game.eventScripts = new int[lists.size()][];
        game.levelTexts = new String[lists.size()][];
        for (int i = 0; i < lists.size(); i++) {
            Vector v = (Vector) lists.elementAt(i);
            String[] w = new String[v.size()];
            v.copyInto(w);
            // Each list's lines become script words, read as hex.
            game.eventScripts[i] = words(w);
            v = (Vector) params.elementAt(i);
            game.levelTexts[i] = new String[v.size()];
            v.copyInto(game.levelTexts[i]);
        }
        // scratch 10 and 11 are the columns (the first row's length) and the rows; 8 and 9
        // multiply them by map parameters 10 and 11. Example: 20 columns and parameter 16 give
        // 320.
        game.scratch[10] = (short) game.mapTiles[0].length;
        game.scratch[11] = (short) game.mapTiles.length;
        game.scratch[8] = (short) (game.scratch[10] * game.mapParams[10]);
        game.scratch[9] = (short) (game.scratch[11] * game.mapParams[11]);
        return true;
    }

    /**
     * Reads /b{map}.txt: the frame set of each battle sprite number.
     */
    final void loadBattleMap(int map, BattleScreen game, boolean full) {
        // Only the file's first line is read: decimal values cut to bytes.
        game.animIds[1] = bytes(numbers(readLines("/b" + map + ".txt")[0], 10));
    }

    /**
     * Loads image i of sheet id from /s{id}_{i}.png; a sheet without that image holds null.
     */
    final void loadSheet(int id, Image[] sheet, boolean full) {
        // Every slot is tried, so a sheet can hold images with gaps between them.
        for (int i = 0; i < sheet.length; i++) {
            InputStream in = Display.class.getResourceAsStream("/s" + id + "_" + i + ".png");
            try {
                sheet[i] = in == null ? null : Image.createImage(in);
            } catch (IOException e) {
                // A resource that fails to decode leaves the slot null instead of stopping the
                // load.
                sheet[i] = null;
            }
        }
    }

    /**
     * Frame tick of an animation, looping, centred at x, y within the clip.
     */
    final void drawAnim(Graphics g, int[] anim, int x, int y, int tick, int transform, short[] clip) {
        // abs and modulo loop the animation for any tick, negative ticks included. Example: tick 7
        // of a 3-frame animation draws frame 1.
        int word = anim[Math.abs(tick) % anim.length];
        // The unsigned shift keeps sizes from 0 to 255. Example: 0x10ff0000 is a 16-pixel square
        // with colour 0xff0000.
        int size = word >>> 24;
        // The clip is given as {left, top, right, bottom}, so width and height are right minus
        // left and bottom minus top.
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        g.setColor(word & 16777215);
        g.fillRect(x - size / 2, y - size / 2, size, size);
        // The full-screen clip is restored so later drawing is not cut by this one.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * A floor tile: the first frame of its frame set.
     */
    final void drawTile(Graphics g, short tile, int x, int y, short[] clip, int transform) {
        // The tile value is the frame-set index; animation 0, frame 0 is drawn.
        this.drawAnim(g, this.frames[tile][0], x, y, 0, -1, clip);
    }

    /**
     * Cell cell of image image of a sheet, centred at x, y. The cells of an image are squares in
     * a row, as high as the image; cell -1 is the whole image. An image the sheet does not hold
     * (a released battle sheet) draws nothing.
     */
    final void drawFrame(Graphics g, Image[] sheet, int x, int y, int image, int cell) {
        Image img = sheet[image];
        if (img == null) {
            return;
        }
        if (cell < 0) {
            g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        // A cell is as wide as the image is high. Example: in a 48 by 16 image, cell 2 is the
        // region starting at x 32.
        int size = img.getHeight();
        g.drawRegion(img, cell * size, 0, size, size, 0, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Soft-key labels along the bottom edge; y is the text's baseline.
     */
    final void drawLabel(int x, int y, Graphics g, String text, boolean right, int color) {
        g.setColor(color);
        // With right set x is the text's right edge, so a label can hug the right side.
        g.drawString(text, x, y, Graphics.BASELINE | (right ? Graphics.RIGHT : Graphics.LEFT));
    }

    /**
     * A panel filled with the colour, with a white border.
     */
    final void drawBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(16777215);
        // Width and height minus one keep the border inside the filled w by h area.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Text with a one-pixel outline.
     */
    static void drawText(String text, int x, int y, Graphics g, int color, int outline) {
        // The text is drawn four times in the outline colour, offset one pixel each way, and then
        // in its colour on top.
        g.setColor(outline);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Whether two boxes {left, top, right, bottom} overlap; touching edges do not.
     */
    static boolean intersects(short[] a, short[] b) {
        // Strict comparisons: {0,0,10,10} and {10,0,20,10} only share an edge and do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    final Object readArray(DataInputStream in, int type, int dims) throws IOException {
        // The format writeArray produces: a length int, then that many ints.
        int[] array = new int[in.readInt()];
        for (int i = 0; i < array.length; i++) {
            array[i] = in.readInt();
        }
        return array;
    }

    final void writeArray(DataOutputStream out, Object array, int dims) throws IOException {
        int[] values = (int[]) array;
        // The length comes first so readArray knows how many ints follow.
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    /**
     * The lines of a UTF-8 resource, without blank lines and '#' comments; null when it is
     * missing.
     */
    private String[] readLines(String name) {
        InputStream in = Display.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            // The whole resource is read into memory before decoding, so a multi-byte UTF-8
            // character is never split between chunks.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // read answers -1 at the end, which stops the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // Split at '\n' only; the trim below removes the '\r' of CRLF lines.
            String[] all = this.splitAt(new String(out.toByteArray(), "UTF-8"), '\n');
            Vector lines = new Vector();
            for (int i = 0; i < all.length; i++) {
                String line = all[i].trim();
                // Dropped lines do not count, so a file's entries are numbered by its remaining
                // lines only.
                if (line.length() > 0 && line.charAt(0) != '#') {
                    lines.addElement(line);
                }
            }
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    private int[] numbers(String text, int radix) {
        // Values are split at single spaces; a double space gives an empty part and parseLong
        // throws NumberFormatException.
        String[] parts = this.splitAt(text.trim(), ' ');
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Parsed as long and cut to int, so hex words with the top bit set (size 128 or more)
            // keep their bits and come out as negative ints.
            values[i] = (int) Long.parseLong(parts[i], radix);
        }
        return values;
    }

    /**
     * Script words, one per line in hex.
     */
    private int[] words(String[] lines) {
        int[] values = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            // Same cut to int as numbers, so any 32-bit hex word is accepted.
            values[i] = (int) Long.parseLong(lines[i], 16);
        }
        return values;
    }

    private static byte[] bytes(int[] values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // Only the low 8 bits are kept: 300 becomes 44 and 200 becomes -56.
            out[i] = (byte) values[i];
        }
        return out;
    }
}
