/*
 * Runs one game session: the tile map with its depth-sorted sprites, the pause menus and shop, and
 * a turn-based battle, all sharing hero, enemy, inventory and gold arrays held here. update is the
 * per-tick entry: it bumps the frame counter in packedState[0], reads the game phase from
 * stateSlot 0, runs entry events, sends the key to the hero on the map (mode -1) or through
 * handleModeKey to a menu or the battle, counts down two timers and rebuilds the draw list; render
 * then paints whichever view mode selects. A battle starts in startBattle, which sets mode 8, and
 * handleStateKey walks sceneState from hero and command choice through timed hero and enemy
 * strikes (6, 8, 9) back to choice. Map events are packed ints that runScript turns into gold,
 * item, text, battle, tile and level-change actions. saveGame and loadGame write and read the same
 * fields in the same order to one record store, and canvasRef supplies texts, tables, images and
 * drawing helpers throughout.
 */
package ixvenia;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class BattleScreen {

    /**
     * While true, render draws nothing; loadGame and the level-change opcode set it, and the next
     * update clears it and resets the canvas paint mode so the new scene is painted whole.
     */
    private boolean              suspended;
    /**
     * While true, update returns true at once on every tick without running the game. Set by a
     * failed enterLevel, a party wipe in enemyStrike and script opcode 9 with value 101; cleared
     * by resetState and by a successful loadGame.
     */
    private boolean              restartPending;
    /**
     * Gates both music players; toggled by the star key in update, and saved and restored with the
     * game.
     */
    private boolean              soundOn;
    /**
     * Bit flags of pending redraw work: centerView sets bit 0, entry events set bits 0 and 1, and
     * bit 1 makes update rebuild the sorted sprite list while on the map. 127 marks everything;
     * render resets it to 0 after each full paint.
     */
    protected byte               dirtyFlags;
    /**
     * Row of heroStats shown in the status, skill and equipment panels; handleNavKey cycles it,
     * skipping heroes whose [9] is 0.
     */
    private short                selectedHero;
    /**
     * Tone-format sequences handed to Sound in the constructor; only the Sound built from sfxBgm
     * is kept, in bgmSound.
     */
    byte[]                       sfxSelect;
    byte[]                       sfxHit;
    byte[]                       sfxCoin;
    byte[]                       sfxLevelUp;
    byte[]                       sfxBgm;
    /**
     * Passed to canvasRef.showScreen with 3 when the battle view is left by a win, a flight or a
     * party wipe.
     */
    protected short[]            midletHandle;
    protected short[]            auxTable;
    protected Display            canvasRef;
    /**
     * Three damage-number slots of {x, y, value, age}; value -1 marks a free slot. addFloatingText
     * fills the first free one and drawFloatingTexts ages them.
     */
    private int[][]              floatingTexts;
    /**
     * Draw list for the map, kept sorted by depth through addSprite so drawTiles can merge it with
     * the cell walk in one pass.
     */
    protected Vector             sprites;
    protected Vector             overlays;
    /**
     * Equipment slot under the cursor, 0 or 1; it picks heroStats column 10 or 11 and the item
     * kind equipSlot + 1 that buildMenu mode 3 lists.
     */
    private short                equipSlot;
    /**
     * Set by script opcode 9 for values above 101; while true the flee command only shows a
     * message.
     */
    private boolean              bossMode;
    /**
     * One row of 18 shorts per hero. As used here: [0] sprite id or -1 when absent, [1]
     * experience, [2] current HP, [3] HP factor (max HP is [3]*20 plus calcBonus), [4] and [5]
     * attack inputs, [6] mitigation, [7] MP factor (max MP is [7]*10 plus calcBonus), [8] current
     * MP, [9] 1 when in the party, [10] and [11] equipped item ids or -1, [13] and [14] battle
     * position, [15] chosen skill or -1, [16] battle action code or -1 while waiting.
     */
    private short[][]            heroStats;
    /**
     * Starting values that resetState copies into heroStats element by element, so heroStats keeps
     * its own arrays.
     */
    private short[][]            heroStatsDefault;
    /**
     * The single enemy row: [0] sprite id, [1] level, [2] max HP, [3] current HP, [4]-[7] stats
     * from the enemy table, [8] and [9] battle position, [10] 1 when its next hit is critical.
     */
    private short[][]            enemies;
    /**
     * Size of one battle command icon cell; menuSlots spaces the five icons by cellW and cellH.
     */
    private short                cellH;
    /**
     * Battle command under the cursor, 0 attack, 1 guard, 2 skill, 3 item, 4 flee, as
     * handleCommandKey dispatches it; it is also the menuSlots index.
     */
    private short                menuCursor;
    private short                cellW;
    /**
     * Top-left of the middle command cell, so the five icons center on the screen.
     */
    private int                  menuCenterX;
    private int                  menuCenterY;
    /**
     * Five icon positions in a plus shape: left, top, middle, right, bottom.
     */
    private int[][]              menuSlots;
    /**
     * Map sprite whose script started the current battle; its defeat() is called after a win.
     */
    private Sprite               pendingSprite;
    /**
     * Battle sub-state driven by handleStateKey; -1 outside battle.
     */
    private int                  sceneState;
    /**
     * Tick counter inside a timed battle state; the strike animations also use it as their frame
     * index.
     */
    private int                  stateTimer;
    /**
     * Baseline y of the battle stage, 24 pixels below the screen middle.
     */
    private int                  stageY;
    /**
     * Screen flash and shake: drawBattleSprite starts it once a strike animation ends, and
     * drawBattleScene runs it for 4 frames.
     */
    private boolean              shakeActive;
    private int                  shakeTimer;
    /**
     * Which view takes keys and is drawn: -1 map, 0 menu root, 1 status, 2 skills, 3 equipment, 4
     * item use, 5 equipment list, 6 shop, 8 battle.
     */
    protected int                mode;
    /**
     * Stock per item id of table 1, 28 ids.
     */
    private byte[]               itemCounts;
    /**
     * Map cell width and height in pixels; enterLevel copies them from mapParams[10] and [11].
     */
    protected byte[]             tileSize;
    private InputStream          midiStream = null;
    /**
     * Experience needed for each level index: level i covers experience from [i] up to, but not
     * including, [i+1], and 14290 or more is level 16.
     */
    private short[]              expThresholds;
    /**
     * Index of the first visible menuEntries row; the highlighted entry is
     * menuEntries[scrollOffset + menuCursorRow].
     */
    private short                scrollOffset;
    /**
     * Ids listed by the current menu, filled by buildMenu; unused places hold -1.
     */
    private short[]              menuEntries;
    /**
     * Per hero and skill, {learned flag, progress}: -1 in [0] hides the skill from the menu; [1]
     * grows by 5 per use and picks the level through skillLevel.
     */
    private short[][][]          skillProgress;
    /**
     * Values resetState copies back; only the learned-flag column is restored from it.
     */
    private short[][][]          skillProgressDefault;
    /**
     * Byte parameters of the loaded map. As used here: [0] layout kind (below 2 the visible range
     * is clipped by centerView; 5 adds another half cell to x), [1]-[4] bit shifts of the tile
     * layers, [6]-[9] screen steps per column and row, [10] and [11] cell width and height.
     */
    protected byte[]             mapParams;
    protected byte[]             spriteFlags;
    /**
     * Floor data in pairs per floor id: entry floorId - 2 is the tile drawn and entry floorId - 1
     * the collision bits, where 15 blocks the whole cell and each of the four low bits one
     * quarter.
     */
    protected short[]            tileCollision;
    /**
     * Gold, reset to 1000 and raised or lowered by battles, the shop and script opcode 6.
     */
    private int                  goldBalance;
    /**
     * Unit steps for directions 0-3: left, right, up, down, used by toScreen.
     */
    static byte[][]              DIRECTIONS = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    /**
     * [0] counts ticks and drives animation and the every-other-tick pacing of battle states; [1]
     * and [2] hold the packed slots that stateSlot reads and writes.
     */
    protected int[]              packedState;
    /**
     * 1024 one-bit flags, 32 per int, written by script opcode 10.
     */
    private int[]                unlockBits;
    /**
     * Script lists of the loaded level; runEvent uses [0], and its length sizes a new level's
     * state array.
     */
    protected int[][]            eventScripts;
    protected int[][]            mapAux;
    /**
     * One packed int per cell; each layer is read as (cell >> mapParams[layer + 1]) &
     * tileMasks[layer], and setTile writes a layer the same way.
     */
    protected int[][]            mapTiles;
    protected int[][]            mapOverlay;
    /**
     * Bit masks of the map layers, paired with the shifts in mapParams.
     */
    protected int[]              tileMasks;
    /**
     * Per-level byte state, null until the level is first entered; enterLevel fills a new one with
     * 1s, and byte 0 acts as the script filter in runEvent.
     */
    private byte[][]             levelStates;
    /**
     * [0] maps object-layer tile ids to frame sets, [1] maps animation-layer ids, and [1][0] is
     * the hero's frame set.
     */
    protected byte[][]           tileImageIds;
    protected byte[][]           animIds;
    /**
     * Clip rectangle {left, top, right, bottom} for map drawing, inset half a cell at top and
     * bottom.
     */
    private short[]              viewport;
    /**
     * Shared work array: [0] and [1] receive mapToScreen, toScreen and mapToWorld results when no
     * output array is given, [2]-[5] the visible cell range {first column, first row, end column,
     * end row}, [6] and [7] the camera offset, [8] and [9] the map extent in pixels, [10] and [11]
     * the map column and row counts. A second conversion overwrites [0] and [1].
     */
    protected short[]            scratch;
    private String[]             textBuffer;
    /**
     * Sprites built by enterLevel for cells with an animation or marker id; saveGame and loadGame
     * store their state in this order.
     */
    protected Vector             dynamicObjects;
    private short                menuRows;
    /**
     * Player character on the map; its position, state and info words are read for collision,
     * scripts and dialog.
     */
    protected HeroState          hero;
    /**
     * MIDI players for map and battle; every use of them sits inside a catch block.
     */
    private Player               mapMusic;
    private Player               battleMusic;
    /**
     * Seeded from the clock; abs(nextInt() % n) yields 0 to n - 1 throughout.
     */
    private Random               random;
    /**
     * Hero picking a command in battle; placeHeroes leaves it on the last living hero.
     */
    private short                heroCursor;
    /**
     * Hero chosen as the target of a battle item.
     */
    private short                targetCursor;
    /**
     * Enemy arrow position, shown only in battle state 2.
     */
    private short                enemyCursor;
    /**
     * Fill of the highlighted menu row.
     */
    private int                  highlightColor;
    /**
     * Highlighted row within the visible window, 0 to menuRows - 1.
     */
    private short                menuCursorRow;
    /**
     * Per skill, five levels of {progress needed, attack bonus, speed bonus, MP cost}; calcAttack
     * adds columns 1 and 2 and deducts column 3.
     */
    private byte[][][]           skillTable;
    private Sound                bgmSound;
    /**
     * Text groups of the loaded level; [0] supplies the strings its scripts refer to.
     */
    protected String[][]         levelTexts;
    protected String[][]         levelLabels;
    /**
     * Record store holding the single save record.
     */
    private String               saveStoreName;
    /**
     * Number of real entries buildMenu placed in menuEntries.
     */
    private short                menuCount;
    /**
     * Two lazily loaded tables: 0 holds enemy stats, 1 item stats; getStat fills one on first use.
     */
    private Vector[]             pools;

    /**
     * Builds all arrays with their starting values; Display.screenWidth and screenHeight must
     * already be set, since the command grid, stage and viewport derive from them.
     */
    public BattleScreen(Display display, int levelCount) {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.soundOn = true;
        this.saveStoreName = "gameSwordMan2";
        this.tileSize = new byte[]{24, 24};
        // 127 sets every used dirty bit so the first update does a full rebuild.
        this.dirtyFlags = 127;
        this.restartPending = true;
        this.unlockBits = new int[32];
        this.packedState = new int[3];
        this.random = new Random();
        this.suspended = false;
        this.mode = -1;
        this.sceneState = -1;
        this.heroCursor = 0;
        this.enemyCursor = 0;
        this.targetCursor = 0;
        this.stageY = Display.screenHeight / 2 + 24;
        this.menuCursor = 0;
        this.cellW = 20;
        this.cellH = 20;
        // Example: on a 128 by 160 screen with 20-pixel cells this gives (54, 70), and the left
        // icon sits at (34, 70).
        this.menuCenterX = (Display.screenWidth - this.cellW) / 2;
        this.menuCenterY = (Display.screenHeight - this.cellH) / 2;
        this.menuSlots = new int[][]{{this.menuCenterX - this.cellW, this.menuCenterY}, {this.menuCenterX, this.menuCenterY - this.cellH},
                {this.menuCenterX, this.menuCenterY}, {this.menuCenterX + this.cellW, this.menuCenterY}, {this.menuCenterX, this.menuCenterY + this.cellH}};
        this.menuEntries = new short[36];
        this.menuCursorRow = 0;
        this.menuCount = 0;
        this.menuRows = 4;
        this.scrollOffset = 0;
        this.equipSlot = 0;
        this.highlightColor = 9213069;
        this.pools = new Vector[2];
        this.textBuffer = new String[]{"", ""};
        this.stateTimer = 0;
        // Hero 0 starts in the party and hero 1 out of it ([9] is 0) until script opcode 9 with
        // value 100 adds it; both start with 200 HP, which equals [3]*20.
        this.heroStats = new short[][]{{0, 0, 200, 10, 200, 100, 100, 10, 100, 1, -1, -1, 0, 0, 0, -1, -1, 0}, {1, 0, 200, 10, 100, 100, 100, 10, 100, 0, -1, -1, 0, 0, 0, -1, -1, 0}};
        this.heroStatsDefault = new short[][]{{0, 0, 200, 10, 200, 100, 100, 10, 100, 1, -1, -1, 0, 0, 0, -1, -1, 0}, {1, 0, 200, 10, 100, 100, 100, 10, 100, 0, -1, -1, 0, 0, 0, -1, -1, 0}};
        // Example: 35 experience lies in [30, 50), so levelOf returns 3 and the panels show level
        // 4.
        this.expThresholds = new short[]{0, 10, 20, 30, 50, 80, 130, 210, 340, 470, 810, 1280, 2090, 3370, 5460, 8830, 14290};
        // Initial enemy row, overwritten by spawnEnemy before each battle.
        this.enemies = new short[][]{{3, 1, 100, 100, 100, 100, 100, 100, 0, 0, -1}};
        this.goldBalance = 0;
        this.selectedHero = 0;
        this.itemCounts = new byte[28];
        // Example: skill 0 needs 30 progress for level index 2, which adds 60 attack and costs 30
        // MP.
        this.skillTable = new byte[][][]{{{0, 20, 0, 10}, {20, 40, 0, 20}, {30, 60, 0, 30}, {60, 80, 0, 40}, {90, 100, 0, 60}}, {{0, 40, 0, 25}, {25, 60, 0, 45}, {40, 80, 0, 60}, {65, 100, 0, 80}, {105, 120, 0, 100}}, {{0, 0, 20, 15}, {15, 0, 30, 20}, {30, 0, 40, 25}, {45, 0, 50, 30}, {75, 0, 60, 35}}, {{0, 0, 40, 30}, {20, 0, 60, 40}, {35, 0, 80, 50}, {55, 0, 100, 60}, {90, 0, 125, 70}}};
        // Every skill starts unlearned (-1) with 0 progress; script opcode 6 with targets 50-53
        // teaches them.
        this.skillProgress = new short[][][]{{{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}}};
        this.skillProgressDefault = new short[][][]{{{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}}, {{-1, 0}, {-1, 0}, {-1, 0}, {-1, 0}}};
        // All three slots start free (value -1).
        this.floatingTexts = new int[][]{{-1, -1, -1, 0}, {-1, -1, -1, 0}, {-1, -1, -1, 0}};
        this.sfxSelect = new byte[]{2, 74, 58, 64, 4, 0, 11, 30, -126, 48, 41, 2, 112, 0};
        this.sfxHit = new byte[]{2, 74, 58, 64, 4, 0, 21, 30, -126, 48, 41, 2, 80, 43, 2, 112, 45, 2, -80, 35, 0, 0};
        this.sfxCoin = new byte[]{2, 74, 58, 64, 4, 0, 17, 34, -126, 40, 48, -126, -52, 42, -62, 108, 34, -48, 0};
        this.sfxLevelUp = new byte[]{2, 74, 58, 64, 4, 0, 21, 30, -126, -80, 43, 2, -112, 41, 2, 112, 41, 2, 80, 35, 0, 0};
        this.sfxBgm = new byte[]{
            2, 74, 58, 64, 4, 0, 83, 22,
            84, -92, -32, 86, 4, -40, 68, -88, 57, 4, -111, -126, 14, 48, -47, 72,
            48, -45, 14, 33, 36, 80, 77, 6, 16, 84, -92, -32, 86, 4, -40, 68, -88, 57,
            4, -111, -126, 14, 48, -47, 72, 48, -45, 14, 33, 36, 80, 77, 8, 56,
            -125, 64, 0};
        this.bossMode = false;
        this.shakeActive = false;
        this.shakeTimer = 0;
        this.canvasRef = display;
        this.scratch = new short[12];
        this.tileImageIds = new byte[2][];
        this.animIds = new byte[2][];
        this.viewport = new short[4];
        this.viewport[0] = 0;
        // Top edge at half the initial 24-pixel cell, 12; the bottom edge sits the same distance
        // above the screen end.
        this.viewport[1] = (short) (this.tileSize[0] / 2);
        this.viewport[2] = Display.screenWidth;
        this.viewport[3] = (short) (Display.screenHeight - this.tileSize[0] / 2);
        // One state entry per level id, all null until a level is entered.
        this.levelStates = new byte[levelCount][];
        this.dynamicObjects = new Vector();
        this.sprites = new Vector();
        this.overlays = new Vector();
        this.hero = new HeroState(this);
        this.random.setSeed(System.currentTimeMillis());
        // Empty pools tell getStat that a table has not been loaded yet.
        for (int i = 0; i < this.pools.length; i++) {
            this.pools[i] = new Vector(1);
        }
        // Runs after levelStates, unlockBits, packedState and the stat arrays exist, since it
        // writes into all of them; it also clears the restartPending set above.
        this.resetState();
        new Sound(this.sfxSelect, Sound.FORMAT_TONE);
        new Sound(this.sfxHit, Sound.FORMAT_TONE);
        new Sound(this.sfxCoin, Sound.FORMAT_TONE);
        new Sound(this.sfxLevelUp, Sound.FORMAT_TONE);
        // Kept so startBattle can stop it.
        bgmSound = new Sound(this.sfxBgm, Sound.FORMAT_TONE);
        // Both players are built from bundled MIDI resources; any failure is swallowed and leaves
        // the players not yet created null.
        try {
            this.midiStream = this.getClass().getResourceAsStream("/0.mid");
            mapMusic = Manager.createPlayer(this.midiStream, "audio/midi");
            this.midiStream = this.getClass().getResourceAsStream("/1.mid");
            battleMusic = Manager.createPlayer(this.midiStream, "audio/midi");
        } catch (Exception e) {
        }
    }

    /**
     * Returns false while some hero in the party ([0] not -1, [9] 1) and alive still has no action
     * ([16] below 0). On true it also zeroes stateTimer and the frame counter, so the strike phase
     * that callers enter next starts at its first tick and on an even count.
     */
    final boolean allHeroesFinished() {
        for (int i = 0; i < this.heroStats.length; i++) {
            if (this.heroStats[i][0] != -1 && this.heroStats[i][9] == 1
                    && this.heroStats[i][16] < 0 && this.heroStats[i][2] > 0) {
                return false;
            }
        }
        this.stateTimer = 0;
        this.packedState[0] = 0;
        return true;
    }

    /**
     * Returns false when any living party hero has an action code above 5, that is guard (9) or
     * item (8); callers then enter state 6 rather than jumping to the enemy turn, state 8.
     */
    final boolean noHeroGuardsOrUsesItem() {
        for (int i = 0; i < this.heroStats.length; i++) {
            if (this.heroStats[i][0] != -1 && this.heroStats[i][9] == 1
                    && this.heroStats[i][16] > 5 && this.heroStats[i][2] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shop keys: back returns to the map, select buys the highlighted item, others move the cursor
     * or switch hero through handleNavKey. Key codes -1 to -4 pair with keys 2, 8, 4 and 6 as up,
     * down, left and right; -5 and -6 select, and -7 backs out.
     */
    final void handleShopKey(int key) {
        switch (key) {
            case -7:
                this.mode = -1;
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                short item = this.menuEntries[this.scrollOffset + this.menuCursorRow];
                // Field 9 of the item table is the price. Example: with 1000 gold and a price of
                // 300, confirming leaves 700 gold and one more of the item; with 200 gold the
                // shortfall message shows and nothing changes.
                int price = this.getStat(1, item, 9, 0, null, false);
                if (this.goldBalance < price) {
                    this.canvasRef.showMessage(this.canvasRef.getText(17, 4), null);
                    return;
                }
                if (this.canvasRef.confirm(this.canvasRef.getText(17, 6))) {
                    this.itemCounts[item]++;
                    this.goldBalance -= price;
                }
                return;
            }
            default:
                this.handleNavKey(key);
                return;
        }
    }

    /**
     * Left and right cycle selectedHero with wrap-around and recurse past heroes whose [9] is 0;
     * battle (mode 8) ignores them. Up and down toggle the equipment slot in mode 3 and move the
     * list cursor elsewhere. Every key ends with a repaint request.
     */
    final void handleNavKey(int key) {
        switch (key) {
            case -4:
            case Canvas.KEY_NUM6: {
                if (this.mode == 8) {
                    break;
                }
                if (this.selectedHero < this.heroStats.length - 1) {
                    this.selectedHero++;
                } else {
                    this.selectedHero = 0;
                }
                // The recursion stops at the first hero in the party; each nested call also
                // rebuilds the menu, so the final list matches the hero finally chosen.
                if (this.heroStats[this.selectedHero][9] == 0) {
                    this.handleNavKey(Canvas.KEY_NUM6);
                }
                // Lists depend on the hero: mode 2 shows that hero's learned skills and mode 5 the
                // items that hero may equip.
                if (this.mode == 2) {
                    this.buildMenu(0, 2);
                } else if (this.mode == 5) {
                    this.buildMenu(6, 3);
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                if (this.mode == 8) {
                    break;
                }
                if (this.selectedHero > 0) {
                    this.selectedHero--;
                } else {
                    this.selectedHero = (short) (this.heroStats.length - 1);
                }
                if (this.heroStats[this.selectedHero][9] == 0) {
                    this.handleNavKey(Canvas.KEY_NUM4);
                }
                if (this.mode == 2) {
                    this.buildMenu(0, 2);
                } else if (this.mode == 5) {
                    this.buildMenu(6, 3);
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8:
                if (this.mode == 3) {
                    this.equipSlot = (short) (1 - this.equipSlot);
                    break;
                }
                this.moveCursorDown();
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (this.mode == 3) {
                    this.equipSlot = (short) (1 - this.equipSlot);
                    break;
                }
                this.moveCursorUp();
                break;
            default:
                break;
        }
        this.canvasRef.invalidate();
    }

    /**
     * Moves the highlight down until the last visible row, then scrolls the window. Example: 4
     * rows and 6 entries: the highlight goes to row 3, then scrollOffset becomes 1 and 2 and stops
     * once scrollOffset + 4 reaches 6.
     */
    final void moveCursorDown() {
        if (this.menuCursorRow + 1 < this.menuRows) {
            this.menuCursorRow++;
        } else if (this.scrollOffset + this.menuRows < this.menuCount) {
            this.scrollOffset++;
        }
    }

    /**
     * Keys in the battle command menu (state 0): arrows move the cursor over the five icons,
     * select carries out the highlighted command, back returns to hero choice.
     */
    final void handleCommandKey(int key) {
        int direction = -1;
        // next command slot for each slot, indexed by direction (left, right, up, down)
        byte[][] transitions = new byte[][]{{3, 2, 1, 4}, {0, 3, 4, 2}, {0, 3, 1, 4}, {2, 0, 1, 4}, {0, 3, 2, 1}};
        switch (key) {
            case -7:
                this.sceneState = 1;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (this.menuCursor) {
                    case 0:
                        // Action code 0 means attack, or the chosen skill when [15] is set.
                        // heroesStrike strikes only for codes below 5.
                        this.heroStats[this.heroCursor][16] = 0;
                        // When every hero has an action the strike phase (6) starts; otherwise
                        // hero choice resumes and the simulated down key moves the cursor to the
                        // next hero still waiting.
                        if (this.allHeroesFinished()) {
                            this.sceneState = 6;
                        } else {
                            this.sceneState = 1;
                            this.handleStateKey(Canvas.KEY_NUM8);
                        }
                        break;
                    case 1:
                        // Action code 9 means guard, which halves the next hit taken in
                        // enemyStrike.
                        this.heroStats[this.heroCursor][16] = 9;
                        if (this.allHeroesFinished()) {
                            if (this.noHeroGuardsOrUsesItem()) {
                                this.sceneState = 8;
                            } else {
                                this.sceneState = 6;
                            }
                        } else {
                            this.sceneState = 1;
                            this.handleStateKey(Canvas.KEY_NUM8);
                        }
                        break;
                    case 2:
                        // selectedHero is set first because buildMenu mode 2 lists that hero's
                        // skills.
                        this.sceneState = 4;
                        this.selectedHero = this.heroCursor;
                        this.buildMenu(0, 2);
                        break;
                    case 3:
                        this.sceneState = 5;
                        // Mode 7 of buildMenu lists owned items of kind 0, the only ones usable in
                        // battle.
                        this.buildMenu(0, 7);
                        break;
                    case 4:
                        // Flee is refused in a boss battle; otherwise the battle view is left with
                        // no rewards and the map returns.
                        if (this.bossMode) {
                            this.canvasRef.showMessage(this.canvasRef.getText(17, 12), null);
                        } else {
                            this.canvasRef.exitGame(this);
                            System.gc();
                            this.canvasRef.showScreen(this.midletHandle, 3);
                            this.mode = -1;
                            this.sceneState = -1;
                            this.canvasRef.invalidate();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                direction = 1;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                direction = 0;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                direction = 3;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                direction = 2;
                break;
            default:
                break;
        }
        if (direction != -1) {
            // Example: from the middle icon (2), right gives transitions[2][1] = 3; from the left
            // icon (0), left wraps to 3.
            this.menuCursor = transitions[this.menuCursor][direction];
        }
        this.canvasRef.invalidate();
    }

    /**
     * Battle state machine. States 0-5 react to keys; states 6-9 advance on the ticks that update
     * forwards through handleModeKey, ignore the key, and in 6 and 8 step only when the frame
     * counter is even, that is every other tick. Sequence: 1 pick a hero, 0 pick a command, 4 or 5
     * pick a skill or item, 3 pick the item's target, 6 heroes strike, 8 the enemy strikes, 9
     * pause, then back to 1.
     */
    final void handleStateKey(int key) {
        switch (this.sceneState) {
            case 0: {
                this.handleCommandKey(key);
                return;
            }
            case 1: {
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Select opens the command menu for the hero under the arrow.
                        this.sceneState = 0;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8: {
                        if (this.heroCursor < this.heroStats.length - 1) {
                            this.heroCursor++;
                        } else {
                            this.heroCursor = 0;
                        }
                        // Recursion skips heroes that are absent, out of the party, already given
                        // an action, or at 0 HP. It only ends because every caller reaches here
                        // while at least one hero is still waiting: allHeroesFinished returned
                        // false, or clearActions has just reset all choices.
                        if (this.heroStats[this.heroCursor][0] == -1 || this.heroStats[this.heroCursor][9] == 0 || this.heroStats[this.heroCursor][16] >= 0 || this.heroStats[this.heroCursor][2] == 0) {
                            this.handleStateKey(Canvas.KEY_NUM8);
                        }
                        break;
                    }
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.heroCursor > 0) {
                            this.heroCursor--;
                        } else {
                            this.heroCursor = (short) (this.heroStats.length - 1);
                        }
                        // Same skip rule as going down, moving up through the party.
                        if (this.heroStats[this.heroCursor][0] == -1 || this.heroStats[this.heroCursor][9] == 0 || this.heroStats[this.heroCursor][16] >= 0 || this.heroStats[this.heroCursor][2] == 0) {
                            this.handleStateKey(Canvas.KEY_NUM2);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 3: {
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5: {
                        // Action 8 marks an item use: heroesStrike skips it and
                        // noHeroGuardsOrUsesItem sees it. The item is spent and applied at once,
                        // before the strike phase.
                        this.heroStats[this.heroCursor][16] = 8;
                        short selectedItem = this.menuEntries[this.menuCursorRow + this.scrollOffset];
                        this.itemCounts[selectedItem]--;
                        this.itemEffects(this.targetCursor, selectedItem);
                        if (this.allHeroesFinished()) {
                            if (this.noHeroGuardsOrUsesItem()) {
                                this.sceneState = 8;
                            } else {
                                this.sceneState = 6;
                            }
                        } else {
                            this.sceneState = 1;
                            this.handleStateKey(Canvas.KEY_NUM8);
                        }
                        break;
                    }
                    case -2:
                    case Canvas.KEY_NUM8: {
                        if (this.targetCursor < this.heroStats.length - 1) {
                            this.targetCursor++;
                        } else {
                            this.targetCursor = 0;
                        }
                        // Targets are limited to living party heroes that have no action yet, with
                        // the same recursion as hero choice.
                        if (this.heroStats[this.targetCursor][0] == -1 || this.heroStats[this.targetCursor][9] == 0 || this.heroStats[this.targetCursor][16] >= 0 || this.heroStats[this.targetCursor][2] == 0) {
                            this.handleStateKey(Canvas.KEY_NUM8);
                        }
                        break;
                    }
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (this.targetCursor > 0) {
                            this.targetCursor--;
                        } else {
                            this.targetCursor = (short) (this.heroStats.length - 1);
                        }
                        if (this.heroStats[this.targetCursor][0] == -1 || this.heroStats[this.targetCursor][9] == 0 || this.heroStats[this.targetCursor][16] >= 0 || this.heroStats[this.targetCursor][2] == 0) {
                            this.handleStateKey(Canvas.KEY_NUM2);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 4: {
                switch (key) {
                    case -7:
                        this.sceneState = 0;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5: {
                        short selectedSkill = this.menuEntries[this.menuCursorRow + this.scrollOffset];
                        // An empty row (-1) does nothing.
                        if (selectedSkill != -1) {
                            int level = this.skillLevel(this.heroCursor, selectedSkill);
                            // The cost is read at the current level. Example: skill 0 at level
                            // index 0 costs 10 MP, so a hero with 8 MP gets the message and stays
                            // in the list; the MP is only deducted later, when calcAttack runs.
                            if (this.heroStats[this.heroCursor][8] < this.skillTable[selectedSkill][level][3]) {
                                this.canvasRef.showMessage(this.canvasRef.getText(17, 7), null);
                                return;
                            }
                            this.heroStats[this.heroCursor][15] = selectedSkill;
                            this.heroStats[this.heroCursor][16] = 0;
                            if (this.allHeroesFinished()) {
                                this.sceneState = 6;
                            } else {
                                this.sceneState = 1;
                                this.handleStateKey(Canvas.KEY_NUM8);
                            }
                        }
                        return;
                    }
                    default:
                        this.handleNavKey(key);
                        return;
                }
            }
            case 5: {
                switch (key) {
                    case -7:
                        this.sceneState = 0;
                        return;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5: {
                        short selectedItem = this.menuEntries[this.menuCursorRow + this.scrollOffset];
                        System.out.println("gid:" + selectedItem);
                        if (selectedItem != -1) {
                            // Item targeting starts on the acting hero.
                            this.targetCursor = this.heroCursor;
                            this.sceneState = 3;
                        }
                        return;
                    }
                    default:
                        this.handleNavKey(key);
                        return;
                }
            }
            case 6: {
                // Hero strike phase: heroesStrike lands at tick 12 and the result is judged at
                // tick 18, both counted on even frame counter values only.
                if (this.packedState[0] % 2 == 0) {
                    if (this.stateTimer < 18) {
                        this.stateTimer++;
                        if (this.stateTimer == 12) {
                            this.heroesStrike();
                        }
                    } else {
                        // Outcomes 81-99, 19 of 100, mark the enemy's next hit as critical. A
                        // critical hit does double damage in enemyStrike and uses the alternate
                        // enemy frame.
                        if (Math.abs(this.random.nextInt() % 100) > 80) {
                            this.enemies[0][10] = 1;
                        }
                        // The enemy turn (8) is set first, so a surviving enemy strikes back; a
                        // defeated one is handled below and the battle view is left before that
                        // turn runs.
                        this.sceneState = 8;
                        this.stateTimer = 0;
                        if (this.enemies[0][3] <= 0) {
                            int selectedLevel = this.levelOf(this.selectedHero, this.heroStats[this.selectedHero][1]);
                            // Experience shrinks as the selected hero's level grows. Example:
                            // enemy level 5 and hero level index 2 give 6 * 4 / 3 = 8.
                            int experience = (this.enemies[0][1] + 1) * 4 / (selectedLevel + 1);
                            String template = this.canvasRef.getText(17, 0);
                            String[] params = new String[]{"" + experience};
                            String message = this.canvasRef.format(template, params);
                            this.canvasRef.showMessage(message, null);
                            // Gold is 50 to 250 in steps of 50 and is paid only on outcomes 21-99,
                            // 79 of 100.
                            int reward = (1 + Math.abs(this.random.nextInt() % 5)) * 50;
                            if (Math.abs(this.random.nextInt() % 100) > 20) {
                                this.goldBalance += reward;
                                if (reward > 0) {
                                    message = this.canvasRef.getText(17, 1) + Integer.toString(reward);
                                    this.canvasRef.showMessage(message, null);
                                }
                            }
                            // Only in level 10 (slot 2): a drop of one of items 2-7, one or two of
                            // it; getStat writes the item name into params[0] for the message.
                            if (this.stateSlot(2, 0, false) == 10) {
                                int drop = 2 + Math.abs(this.random.nextInt() % 6);
                                int dropCount = 1 + Math.abs(this.random.nextInt() % 2);
                                String dropTemplate = this.canvasRef.getText(17, 5);
                                this.itemCounts[drop] += dropCount;
                                params = new String[]{"", ""
                                            + (dropCount > 0 ? ("+" + Integer.toString(dropCount)) : Integer.toString(dropCount))};
                                this.getStat(1, drop, 0, 0, params, false);
                                String dropMessage = this.canvasRef.format(dropTemplate, params);
                                this.canvasRef.showMessage(dropMessage, null);
                            }
                            // Each living party hero gains the same experience; crossing into a
                            // new level raises [3] by 3, [4] by 4, [5] by 1, and [6] and [7] by 2.
                            // The level is compared once, so a gain that spans several thresholds
                            // still gives one raise.
                            if (this.heroStats[0][9] == 1 && this.heroStats[0][2] > 0) {
                                if (this.levelOf(0, this.heroStats[0][1]) != this.levelOf(0, this.heroStats[0][1] + experience)) {
                                    this.canvasRef.showMessage(this.canvasRef.getText(17, 9), null);
                                    this.heroStats[0][3] += 3;
                                    this.heroStats[0][4] += 4;
                                    this.heroStats[0][5]++;
                                    this.heroStats[0][6] += 2;
                                    this.heroStats[0][7] += 2;
                                }
                                this.heroStats[0][1] += experience;
                            }
                            if (this.heroStats[1][9] == 1 && this.heroStats[1][2] > 0) {
                                if (this.levelOf(1, this.heroStats[1][1]) != this.levelOf(1, this.heroStats[1][1] + experience)) {
                                    this.canvasRef.showMessage(this.canvasRef.getText(17, 10), null);
                                    this.heroStats[1][3] += 3;
                                    this.heroStats[1][4] += 4;
                                    this.heroStats[1][5]++;
                                    this.heroStats[1][6] += 2;
                                    this.heroStats[1][7] += 2;
                                }
                                this.heroStats[1][1] += experience;
                            }
                            // Leaves the battle view and returns to the map; the defeated sprite
                            // is told last.
                            this.canvasRef.exitGame(this);
                            this.canvasRef.showScreen(this.midletHandle, 3);
                            this.mode = -1;
                            this.sceneState = -1;
                            this.pendingSprite.defeat();
                        }
                    }
                    return;
                }
                break;
            }
            case 7: {
                // Short pause of 4 ticks, then the same critical roll as state 6 and the enemy
                // turn.
                if (this.stateTimer < 4) {
                    this.stateTimer++;
                    return;
                }
                this.stateTimer = 0;
                if (Math.abs(this.random.nextInt() % 100) > 80) {
                    this.enemies[0][10] = 1;
                }
                this.sceneState = 8;
                return;
            }
            case 8: {
                // Enemy turn: enemyStrike lands after 12 counted ticks, then state 9 waits 6
                // ticks.
                if (this.packedState[0] % 2 == 0) {
                    if (this.stateTimer < 12) {
                        this.stateTimer++;
                    } else {
                        this.sceneState = 9;
                        this.stateTimer = 0;
                        this.enemyStrike();
                    }
                    return;
                }
                break;
            }
            case 9: {
                if (this.stateTimer < 6) {
                    this.stateTimer++;
                    return;
                }
                this.stateTimer = 0;
                // clearActions resets every choice to -1, so each living hero waits for a command
                // again. The cursor then moves to an eligible hero.
                this.clearActions();
                this.sceneState = 1;
                this.handleStateKey(Canvas.KEY_NUM2);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Routes a tick's key by mode. Mode 0 asks for a submenu with selectOption over texts[14]; -1
     * returns to the map, otherwise entry n opens mode n + 1 with the matching buildMenu list, so
     * the entry order must follow the mode numbers.
     */
    final void handleModeKey(int key) {
        switch (this.mode) {
            case 0: {
                int selected;
                if ((selected = this.canvasRef.selectOption(this.canvasRef.splitText(this.canvasRef.texts[14]), 4, -1, -1, true)) == -1) {
                    this.mode = -1;
                    return;
                }
                this.buildMenu(0, selected + 1);
                this.mode = selected + 1;
                return;
            }
            case 1: {
                this.handleStatusKey(key);
                return;
            }
            case 2: {
                this.handleSkillsKey(key);
                return;
            }
            case 3: {
                this.handleEquipKey(key);
                return;
            }
            case 4: {
                this.handleItemUseKey(key);
                return;
            }
            case 5: {
                this.handleEquipListKey(key);
                return;
            }
            case 6: {
                this.handleShopKey(key);
                return;
            }
            case 8: {
                // Battle is repainted every tick so its animations advance.
                this.handleStateKey(key);
                this.canvasRef.invalidate();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Looks for a sprite touching the hero's box, using the half extents stored in bits 16-23 and
     * 24-31 of hero.info, doubled. A hit other than the hero receives event 7; otherwise a text
     * line is shown as spoken by the hero. findSpriteAt returns the hero itself when terrain
     * blocks, hence the second test.
     */
    final void interactWithTarget() {
        Sprite target;
        if ((target = this.findSpriteAt(this.hero.position[0], this.hero.position[1], (this.hero.info >> 16 & 255) << 1, (this.hero.info >> 24 & 255) << 1, this.hero, false)) != null && target != this.hero) {
            target.handleEvent(7, 0);
        } else {
            this.canvasRef.showMessage(this.canvasRef.getText(17, 2), this.hero.getDialogInfo());
        }
        this.canvasRef.invalidate();
    }

    /**
     * Equips the highlighted item into the slot chosen in mode 3, or empties the slot when the
     * highlighted row is -1. Stock stays balanced: the item taken off goes back to itemCounts and
     * the one put on leaves it. Example: swapping weapon 3 for weapon 5 adds one to item 3 and
     * removes one from item 5. A change returns to mode 3; an empty row on an empty slot does
     * nothing.
     */
    final void handleEquipListKey(int key) {
        switch (key) {
            case -7:
                this.mode = 3;
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                short selected;
                if ((selected = this.menuEntries[this.scrollOffset + this.menuCursorRow]) == -1) {
                    if (this.heroStats[this.selectedHero][10 + this.equipSlot] == -1) {
                        return;
                    }
                    this.itemCounts[this.heroStats[this.selectedHero][10 + this.equipSlot]]++;
                    this.heroStats[this.selectedHero][10 + this.equipSlot] = -1;
                } else if (this.heroStats[this.selectedHero][10 + this.equipSlot] == -1) {
                    this.heroStats[this.selectedHero][10 + this.equipSlot] = selected;
                    this.itemCounts[selected]--;
                } else {
                    this.itemCounts[this.heroStats[this.selectedHero][10 + this.equipSlot]]++;
                    this.heroStats[this.selectedHero][10 + this.equipSlot] = selected;
                    this.itemCounts[selected]--;
                }
                this.mode = 3;
                return;
            }
            default: {
                this.handleNavKey(key);
                return;
            }
        }
    }

    /**
     * Select opens the item list for the current slot (mode 5).
     */
    final void handleEquipKey(int key) {
        switch (key) {
            case -7:
                this.mode = 0;
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                this.mode = 5;
                this.buildMenu(6, 3);
                return;
            default:
                this.handleNavKey(key);
                return;
        }
    }

    /**
     * Uses a highlighted item of kind 0 outside battle. With hero 1 in the party the player picks
     * the target from names in texts[9] and -1 cancels; otherwise hero 0 is the target. Other
     * kinds and empty or unowned rows do nothing.
     */
    final void handleItemUseKey(int key) {
        switch (key) {
            case -7:
                this.mode = 0;
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                short selected;
                if ((selected = this.menuEntries[this.scrollOffset + this.menuCursorRow]) == -1) {
                    return;
                }
                if (this.itemCounts[selected] < 1) {
                    return;
                }
                if (this.getStat(1, selected, 1, 0, this.textBuffer, false) == 0) {
                    int target = 0;
                    if (this.heroStats[1][9] == 1) {
                        target = this.canvasRef.choose(this.canvasRef.getText(17, 11), this.canvasRef.splitText(this.canvasRef.texts[9]));
                    }
                    if (target != -1) {
                        this.itemEffects(target, selected);
                        this.itemCounts[selected]--;
                    }
                    return;
                }
                break;
            }
            default:
                this.handleNavKey(key);
                break;
        }
    }

    /**
     * The status panel only displays; back returns to the menu root and arrows go through
     * handleNavKey.
     */
    final void handleStatusKey(int key) {
        switch (key) {
            case -7:
                this.mode = 0;
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                return;
            default:
                this.handleNavKey(key);
                return;
        }
    }

    /**
     * The skill panel only displays, with the same keys as the status panel.
     */
    final void handleSkillsKey(int key) {
        switch (key) {
            case -7:
                this.mode = 0;
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                return;
            default:
                this.handleNavKey(key);
                return;
        }
    }

    /**
     * Mirror of moveCursorDown: the highlight moves up to row 0, then the window scrolls back
     * until scrollOffset is 0.
     */
    final void moveCursorUp() {
        if (this.menuCursorRow > 0) {
            this.menuCursorRow--;
        } else if (this.scrollOffset > 0) {
            this.scrollOffset--;
        }
    }

    /**
     * Clears the screen, then draws the map floor, objects and sprites for the map and every menu
     * mode, with the menu panel on top; battle (mode 8) draws only its own scene. Nothing is drawn
     * while suspended, and dirtyFlags is reset after each full paint.
     */
    final void render(Graphics graphics) {
        if (this.suspended) {
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        if (this.mode == -1) {
            drawBackTiles(graphics);
            drawTiles(graphics);
        } else {
            if (mode != 8) {
                drawBackTiles(graphics);
                drawTiles(graphics);
            }
            this.drawMode(graphics);
        }
        this.dirtyFlags = 0;
    }

    /**
     * Draws soft-key labels from parts i and i + 1 of texts[15], the left one 6 pixels from the
     * left edge and the right one 6 pixels from the right, just above the bottom; -1 draws
     * nothing.
     */
    final void drawSoftKeys(Graphics graphics, int i, int x, int y) {
        if (i == -1) {
            return;
        }
        y = Display.screenHeight - this.canvasRef.lineHeight / 2 + 2;
        this.canvasRef.drawLabel(6, y, graphics, this.canvasRef.getPart(this.canvasRef.texts[15], i), false, 14546333);
        this.canvasRef.drawLabel(Display.screenWidth - 6, y, graphics, this.canvasRef.getPart(this.canvasRef.texts[15], i + 1), true, 14546333);
    }

    /**
     * Each call moves a live number up 2 pixels and adds one to its age; at age 16 the slot is
     * freed. Example: a hit placed at y 100 is drawn 16 times, from y 98 up to y 68.
     */
    final void drawFloatingTexts(Graphics graphics) {
        for (int i = 0; i < this.floatingTexts.length; i++) {
            if (this.floatingTexts[i][2] != -1) {
                if (this.floatingTexts[i][3] < 16) {
                    this.floatingTexts[i][3]++;
                    this.floatingTexts[i][1] -= 2;
                    Display.drawText(Integer.toString(this.floatingTexts[i][2]), this.floatingTexts[i][0], this.floatingTexts[i][1], graphics, 16777215, 0);
                } else {
                    this.floatingTexts[i][2] = -1;
                }
            }
        }
    }

    /**
     * In strike states 6 and 8, stateTimer picks the frame of action animation frameIndex until it
     * reaches the animation's last frame; after that animation 0 plays off the frame counter and,
     * a few ticks later, a shake starts once. Example: with 5 frames, frames 0-3 show for
     * stateTimer 0-3 and the shake may start at 7, 8 or 9. Other states play frameIndex off the
     * frame counter.
     */
    final void drawBattleSprite(Graphics graphics, int sprite, int frameIndex, int x, int y) {
        switch (this.sceneState) {
            case 6:
            case 8: {
                int frameLength = this.canvasRef.frames[this.animIds[1][sprite]][frameIndex].length;
                if (this.stateTimer < frameLength - 1) {
                    this.canvasRef.drawAnim(graphics, this.canvasRef.frames[this.animIds[1][sprite]][frameIndex], x, y, this.stateTimer, -1, this.viewport);
                    return;
                }
                if (!this.shakeActive && this.shakeTimer == 0 && this.stateTimer > frameLength - 1 + 2 && this.stateTimer < frameLength - 1 + 6) {
                    this.shakeActive = true;
                }
                this.canvasRef.drawAnim(graphics, this.canvasRef.frames[this.animIds[1][sprite]][0], x, y, this.packedState[0], -1, this.viewport);
                return;
            }
            default: {
                this.canvasRef.drawAnim(graphics, this.canvasRef.frames[this.animIds[1][sprite]][frameIndex], x, y, this.packedState[0], -1, this.viewport);
                return;
            }
        }
    }

    /**
     * Draws the battle: optional shake, enemy and hero bars, stage, heroes, enemy, then the
     * command icons, skill panel or item panel for the current state.
     */
    final void drawBattleScene(Graphics graphics) {
        if (this.sceneState == 6 || this.sceneState == 8) {
            if (this.shakeActive) {
                if (this.shakeTimer < 4) {
                    this.shakeTimer++;
                    // Shake: for 4 frames the screen alternates between black and a flash fill
                    // chosen by whose turn it is, and the origin moves by -3 to 3 pixels
                    // vertically.
                    graphics.setColor(this.stateTimer % 2 == 0 ? 0 : (this.sceneState == 8 ? 16711680 : 16777215));
                    graphics.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    graphics.translate(0, this.random.nextInt() % 4);
                } else {
                    this.shakeTimer = 0;
                    this.shakeActive = false;
                }
            }
        }
        // enemy health bar
        graphics.setColor(16776960);
        graphics.fillRoundRect(4, 8, 40, 4, 4, 4);
        graphics.setColor(16711680);
        // Bar width is current HP * 40 / max HP. Example: 50 of 200 HP fills 10 of 40 pixels; the
        // rows one pixel shorter round the ends.
        graphics.fillRect(5, 9, this.enemies[0][3] * 40 / this.enemies[0][2] - 2, 1);
        graphics.fillRect(4, 10, this.enemies[0][3] * 40 / this.enemies[0][2], 1);
        graphics.setColor(12584968);
        graphics.fillRect(4, 11, this.enemies[0][3] * 40 / this.enemies[0][2], 1);
        graphics.fillRect(5, 12, this.enemies[0][3] * 40 / this.enemies[0][2] - 2, 1);
        int barY = 8;
        int barX = Display.screenWidth - 4 - 40;
        // Each living party hero gets an HP bar and an MP bar 6 pixels below it; the maxima match
        // those in the stat panel.
        for (int i = 0; i < this.heroStats.length; i++) {
            if (this.heroStats[i][0] != -1 && this.heroStats[i][9] == 1 && this.heroStats[i][2] > 0) {
                graphics.setColor(16776960);
                graphics.fillRoundRect(barX, barY, 40, 4, 4, 4);
                graphics.setColor(52224);
                graphics.fillRect(barX + 1, barY + 1, this.heroStats[i][2] * 40 / (this.heroStats[i][3] * 20 + this.calcBonus(i, 0)) - 2, 1);
                graphics.fillRect(barX, barY + 1 + 1, this.heroStats[i][2] * 40 / (this.heroStats[i][3] * 20 + this.calcBonus(i, 0)), 1);
                graphics.setColor(39168);
                graphics.fillRect(barX, barY + 2 + 1, this.heroStats[i][2] * 40 / (this.heroStats[i][3] * 20 + this.calcBonus(i, 0)), 1);
                graphics.fillRect(barX + 1, barY + 3 + 1, this.heroStats[i][2] * 40 / (this.heroStats[i][3] * 20 + this.calcBonus(i, 0)) - 2, 1);

                barY += 6;
                graphics.setColor(16776960);
                graphics.fillRoundRect(barX, barY, 40, 4, 4, 4);
                graphics.setColor(255);
                graphics.fillRect(barX + 1, barY + 1, this.heroStats[i][8] * 40 / (this.heroStats[i][7] * 10 + this.calcBonus(i, 1)) - 2, 1);
                graphics.fillRect(barX, barY + 1 + 1, this.heroStats[i][8] * 40 / (this.heroStats[i][7] * 10 + this.calcBonus(i, 1)), 1);
                graphics.setColor(987099);
                graphics.fillRect(barX, barY + 2 + 1, this.heroStats[i][8] * 40 / (this.heroStats[i][7] * 10 + this.calcBonus(i, 1)), 1);
                graphics.fillRect(barX + 1, barY + 3 + 1, this.heroStats[i][8] * 40 / (this.heroStats[i][7] * 10 + this.calcBonus(i, 1)) - 2, 1);
            }
            // After the first row of heroStats the bars move to 14 pixels above the bottom, so
            // hero 0 shows at the top right and hero 1 at the bottom right.
            barY = Display.screenHeight - 14;
        }
        this.canvasRef.drawFrame(graphics, this.canvasRef.battleSheet, Display.screenWidth / 2, this.stageY, 0, -1);
        this.drawHeroes(graphics);
        this.drawEnemies(graphics);
        switch (this.sceneState) {
            case 0: {
                for (int i = 0; i < this.menuSlots.length; i++) {
                    // The highlighted icon shifts one pixel on odd ticks.
                    int cursorOffset = i == this.menuCursor ? (this.packedState[0] % 2) : 0;
                    this.canvasRef.drawFrame(graphics, this.canvasRef.battleSheet, 11 + this.menuSlots[i][0], 11 + this.menuSlots[i][1], 1, 5);
                    this.canvasRef.drawFrame(graphics, this.canvasRef.battleSheet, 11 + this.menuSlots[i][0] + cursorOffset, 11 + this.menuSlots[i][1], 1, i);
                }
                Display.drawText(this.canvasRef.getText(16, this.menuCursor), 4, Display.screenHeight - 14, graphics, 16777215, 0);
                return;
            }
            case 4: {
                this.drawSkillPanel(graphics);
                this.drawSoftKeys(graphics, 5, Display.screenHeight, Display.screenWidth);
                return;
            }
            case 5: {
                this.drawItemPanel(graphics);
                this.drawSoftKeys(graphics, 5, Display.screenHeight, Display.screenWidth);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws living party heroes. Those still without an action play animation 0, with an arrow
     * over the hero being chosen (state 1) or targeted (state 3). In state 6 acting heroes play
     * animation 1 for attack, 0 for guard or item, or their skill's animation; in other states
     * they stand 6 pixels forward until state 7 or later.
     */
    final void drawHeroes(Graphics graphics) {
        int forward = 6;
        for (int i = 0; i < this.heroStats.length; i++) {
            if (this.heroStats[i][0] != -1 && this.heroStats[i][9] == 1 && this.heroStats[i][2] > 0) {
                short sprite = this.heroStats[i][0];
                if (this.heroStats[i][16] < 0) {
                    this.drawBattleSprite(graphics, sprite, 0, this.heroStats[i][13], this.heroStats[i][14]);
                    if (this.heroCursor == i && this.sceneState == 1 || this.targetCursor == i && this.sceneState == 3) {
                        this.canvasRef.drawFrame(graphics, this.canvasRef.arrowSheet, this.heroStats[i][13] - 8 + this.packedState[0] % 2, this.heroStats[i][14] - 12, 2, 1);
                    }
                } else {
                    switch (this.sceneState) {
                        case 6: {
                            if (this.heroStats[i][15] == -1) {
                                this.drawBattleSprite(graphics, sprite, this.heroStats[i][16] < 5 ? 1 : 0, this.heroStats[i][13], this.heroStats[i][14]);
                            } else {
                                // Hero 0's skill animations start at index 2. Example: hero 0
                                // using skill 1 plays animation 3, hero 1 using skill 1 plays
                                // animation 1.
                                this.drawBattleSprite(graphics, sprite, this.heroStats[i][15] + (i == 0 ? 2 : 0), this.heroStats[i][13], this.heroStats[i][14]);
                            }
                            break;
                        }
                        default: {
                            if (this.sceneState > 6) {
                                forward = 0;
                            }
                            this.drawBattleSprite(graphics, sprite, 0, this.heroStats[i][13] - forward, this.heroStats[i][14]);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * During the enemy turn (8) the enemy plays animation 1, or 2 when its hit is critical;
     * otherwise animation 0.
     */
    final void drawEnemies(Graphics graphics) {
        for (int i = 0; i < this.enemies.length; i++) {
            if (this.enemies[i][0] != -1) {
                short sprite = this.enemies[i][0];
                if (this.sceneState == 8) {
                    this.drawBattleSprite(graphics, sprite, 1 + this.enemies[i][10], this.enemies[i][8], this.enemies[i][9]);
                } else {
                    this.drawBattleSprite(graphics, sprite, 0, this.enemies[i][8], this.enemies[i][9]);
                }
                if (i == this.enemyCursor && this.sceneState == 2) {
                    this.canvasRef.drawFrame(graphics, this.canvasRef.arrowSheet, this.enemies[i][8] + 16 + this.packedState[0] % 2, this.enemies[i][9] - 12, 2, 0);
                }
            }
        }
    }

    /**
     * Draws the panel of the current mode with the soft keys that mode accepts; mode 0 draws
     * nothing extra here.
     */
    final void drawMode(Graphics graphics) {
        switch (this.mode) {
            case 0: {
                return;
            }
            case 1: {
                this.drawStatsPanel(graphics);
                this.drawSoftKey(graphics, 0, false);
                return;
            }
            case 2: {
                this.drawSkillPanel(graphics);
                this.drawSoftKey(graphics, 0, false);
                return;
            }
            case 3: {
                this.drawEquipPanel(graphics);
                this.drawSoftKeys(graphics, 1, Display.screenHeight, Display.screenWidth);
                return;
            }
            case 4: {
                this.drawItemPanel(graphics);
                // Field 1 is the item kind; only kind 0 can be used in this mode, so only then is
                // the select label shown.
                int value = this.getStat(1, this.menuEntries[this.scrollOffset + this.menuCursorRow], 1, 0, this.textBuffer, false);
                if (value == 0) {
                    this.drawSoftKeys(graphics, 5, Display.screenHeight, Display.screenWidth);
                } else {
                    this.drawSoftKey(graphics, 0, false);
                }
                return;
            }
            case 5: {
                this.drawItemPanel(graphics);
                this.drawSoftKeys(graphics, 3, Display.screenHeight, Display.screenWidth);
                return;
            }
            case 6: {
                this.drawItemPanel(graphics);
                this.drawSoftKeys(graphics, 7, Display.screenHeight, Display.screenWidth);
                return;
            }
            case 8: {
                this.drawBattleScene(graphics);
                this.drawFloatingTexts(graphics);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the object layer and merges in the sprites. Rows go from scratch[3] to scratch[5] and
     * columns from scratch[4] - 1 down to scratch[2]; the screen position moves by (-mapParams[6],
     * +mapParams[7]) per column and (+mapParams[9], +mapParams[8]) per row, starting at column
     * scratch[4] - 1 of row scratch[3] plus the camera offset. Sprite overlays are drawn last,
     * over everything.
     */
    private void drawTiles(Graphics graphics) {
        if (this.mapTiles == null) {
            return;
        }
        this.mapToScreen(this.scratch[4] - 1, this.scratch[3], this.scratch);
        int rx = this.scratch[0] + this.scratch[6];
        int ry = this.scratch[1] + this.scratch[7];
        int si = 0;
        int tw = this.mapParams[10] >> 1;
        int th = this.mapParams[11] >> 1;
        for (int spanY = this.scratch[3]; spanY < this.scratch[5]; spanY++) {
            int tx = rx;
            int ty = ry;
            for (int spanX = this.scratch[4] - 1; spanX >= this.scratch[2]; spanX--) {
                boolean pass = false;
                // Layouts below 2 already have their range clipped by centerView, so every cell
                // passes; other layouts test the cell's half extents against the viewport.
                if (this.mapParams[0] < 2 || (tx + tw > this.viewport[0] && ty + th > this.viewport[1] && tx - tw < this.viewport[2] && ty - th < this.viewport[3])) {
                    pass = true;
                    int tileID;
                    // Object-layer id 0 is empty; id n uses frame set tileImageIds[0][n - 1].
                    if ((tileID = this.mapTiles[spanY][spanX] >> this.mapParams[2] & this.tileMasks[1]) > 0) {
                        this.canvasRef.drawAnim(graphics, this.canvasRef.frames[this.tileImageIds[0][tileID - 1]][0], tx, ty, this.packedState[0], -1, this.viewport);
                    }
                }
                // sprites are sorted by depth; draw those standing on or before this cell
                Sprite spr;
                // The sprite index only advances, so the list must follow the same
                // row-then-descending-column order as this walk; sprites in culled cells are
                // consumed without drawing.
                while (si < this.sprites.size()
                        && ((spr = (Sprite) this.sprites.elementAt(si)).state[1] <= spanY
                        && (spr.state[1] != spanY || spr.state[0] >= spanX))) {
                    if (pass) {
                        spr.draw(graphics, this.viewport);
                    }
                    si++;
                }
                tx -= this.mapParams[6];
                ty += this.mapParams[7];
            }
            rx += this.mapParams[9];
            ry += this.mapParams[8];
        }
        for (int j = 0; j < this.sprites.size(); j++) {
            Sprite dyn = (Sprite) this.sprites.elementAt(j);
            dyn.drawOverlay(graphics, this.viewport);
        }
    }

    /**
     * Draws one soft-key label from part i of texts[15], at the left edge when left is true and at
     * the right edge otherwise.
     */
    final void drawSoftKey(Graphics graphics, int i, boolean left) {
        int y = Display.screenHeight - this.canvasRef.lineHeight / 2 + 2;
        if (left) {
            this.canvasRef.drawLabel(6, y, graphics, this.canvasRef.getPart(this.canvasRef.texts[15], i), false, 14546333);
            return;
        }
        this.canvasRef.drawLabel(Display.screenWidth - 6, y, graphics, this.canvasRef.getPart(this.canvasRef.texts[15], i), true, 14546333);
    }

    /**
     * Chooses arrows by the absolute index of the highlight: frame 3 at the first entry, frame 0
     * at the last, both in between, none for lists of one entry.
     */
    final void drawScrollArrows(Graphics graphics) {
        int ax = Display.screenWidth / 2 - 2;
        int ay = Display.screenHeight - 16;
        if (this.menuCount > 1) {
            if (this.scrollOffset + this.menuCursorRow > 0 && this.scrollOffset + this.menuCursorRow < this.menuCount - 1) {
                this.canvasRef.drawFrame(graphics, this.canvasRef.arrowSheet, ax, ay, 1, 0);
                this.canvasRef.drawFrame(graphics, this.canvasRef.arrowSheet, ax, ay, 1, 3);
            } else if (this.scrollOffset + this.menuCursorRow == 0) {
                this.canvasRef.drawFrame(graphics, this.canvasRef.arrowSheet, ax, ay, 1, 3);
            } else if (this.scrollOffset + this.menuCursorRow == this.menuCount - 1) {
                this.canvasRef.drawFrame(graphics, this.canvasRef.arrowSheet, ax, ay, 1, 0);
            }
        }
    }

    /**
     * Spreads the strings evenly across the screen width. Example: three columns on a 128-pixel
     * screen start at x, x + 42 and x + 85.
     */
    final void drawLines(Graphics graphics, String[] columns, int x, int y) {
        for (int i = 0; i < columns.length; i++) {
            Display.drawText(columns[i], x + i * Display.screenWidth / columns.length, y, graphics, 16777215, 0);
        }
    }

    /**
     * Lists stats 1-8 of selectedHero: experience as "current/next threshold", HP and MP as
     * "current/max", others as the raw value. The next threshold index is capped at the last
     * entry, so at level 16 it stays 14290.
     */
    final void drawStatsPanel(Graphics graphics) {
        int boxW = Display.screenWidth - 6;
        int boxH = Display.screenHeight - 6;
        int boxX = (Display.screenWidth - boxW) / 2;
        int boxY = (Display.screenHeight - boxH) / 2;
        boxY = this.drawHeroCard(graphics, boxX, boxY, boxW, boxH);
        int textY = boxY + 8;
        int textX = boxX + 4;
        int level = this.levelOf(this.selectedHero, this.heroStats[this.selectedHero][1]);
        graphics.setColor(this.highlightColor);
        // The highlight is drawn before the text so the labels stay on top.
        graphics.fillRect(textX - 4, textY + this.menuCursorRow * this.canvasRef.lineHeight, Display.screenWidth - 2 * (textX - 4), this.canvasRef.lineHeight - 1);
        graphics.setColor(255, 255, 0);
        for (int i = this.scrollOffset; i < this.scrollOffset + this.menuRows; i++) {
            short stat = this.menuEntries[i];
            String label = this.canvasRef.getPart(this.canvasRef.texts[8], stat);
            Display.drawText(label, textX, textY, graphics, 16777215, 0);
            switch (stat) {
                case 1: {
                    label = Integer.toString(this.heroStats[this.selectedHero][stat]) + "/" + this.expThresholds[level + 1 > (this.expThresholds.length - 1) ? (this.expThresholds.length - 1) : (level + 1)];
                    break;
                }
                case 2: {
                    // Example: the defaults give [3] 10, so max HP is 200 plus the equipment
                    // bonus.
                    label = Integer.toString(this.heroStats[this.selectedHero][stat]) + "/" + Integer.toString(this.heroStats[this.selectedHero][stat + 1] * 20 + this.calcBonus(this.selectedHero, 0));
                    break;
                }
                case 8: {
                    label = Integer.toString(this.heroStats[this.selectedHero][stat]) + "/" + Integer.toString(this.heroStats[this.selectedHero][stat - 1] * 10 + this.calcBonus(this.selectedHero, 1));
                    break;
                }
                default: {
                    label = Integer.toString(this.heroStats[this.selectedHero][stat]);
                    break;
                }
            }
            Display.drawText(label, Display.screenWidth / 2, textY, graphics, 16777215, 0);
            textY += this.canvasRef.lineHeight;
        }
        this.drawScrollArrows(graphics);
    }

    /**
     * Draws the floor layer across the visible range in the same cell order as drawTiles. Floor
     * value v maps to floorId 2v and entry floorId - 2 of tileCollision is the image, so value 3
     * draws entry 4. Value 0 and ids beyond the array draw nothing.
     */
    private void drawBackTiles(Graphics graphics) {
        if (this.mapTiles == null) {
            return;
        }
        this.mapToScreen(this.scratch[4] - 1, this.scratch[3], this.scratch);
        int rx = this.scratch[0] + this.scratch[6];
        int ry = this.scratch[1] + this.scratch[7];
        int tw = this.mapParams[10] >> 1;
        int th = this.mapParams[11] >> 1;
        for (int spanY = this.scratch[3]; spanY < this.scratch[5]; spanY++) {
            int tx = rx;
            int ty = ry;
            for (int spanX = this.scratch[4] - 1; spanX >= this.scratch[2]; spanX--) {
                int floorId;
                if ((this.mapParams[0] < 2 || tx + tw > this.viewport[0] && ty + th > this.viewport[1] && tx - tw < this.viewport[2] && ty - th < this.viewport[3])
                        && (floorId = (this.mapTiles[spanY][spanX] >> this.mapParams[1] & this.tileMasks[0]) * 2) > 0 && floorId <= this.tileCollision.length) {
                    this.canvasRef.drawTile(graphics, this.tileCollision[floorId - 2], tx, ty, this.viewport, 0);
                }
                tx -= this.mapParams[6];
                ty += this.mapParams[7];
            }
            rx += this.mapParams[9];
            ry += this.mapParams[8];
        }
    }

    /**
     * Shows the two equipment slots of selectedHero with item names from the item table, or "----"
     * when empty, and highlights the row of equipSlot.
     */
    final void drawEquipPanel(Graphics graphics) {
        int boxW = Display.screenWidth - 6;
        int boxH = Display.screenHeight - 6;
        int boxX = (Display.screenWidth - boxW) / 2;
        int boxY = (Display.screenHeight - boxH) / 2;
        boxY = this.drawHeroCard(graphics, boxX, boxY, boxW, boxH);
        int textY = boxY + this.canvasRef.lineHeight;
        int textX = boxX + 4;
        graphics.setColor(this.highlightColor);
        graphics.fillRect(textX - 4, textY + this.equipSlot * this.canvasRef.lineHeight, Display.screenWidth - 2 * (textX - 4), this.canvasRef.lineHeight - 1);
        graphics.setColor(16777215);
        String label = this.canvasRef.getPart(this.canvasRef.texts[12], 0);
        Display.drawText(label, textX, textY, graphics, 16777215, 0);
        if (this.heroStats[this.selectedHero][10] == -1) {
            this.textBuffer[0] = "----";
        } else {
            this.getStat(1, this.heroStats[this.selectedHero][10], 0, 0, this.textBuffer, false);
        }
        graphics.drawString(this.textBuffer[0], Display.screenWidth / 2, textY, Graphics.LEFT | Graphics.TOP);
        textY += this.canvasRef.lineHeight;
        label = this.canvasRef.getPart(this.canvasRef.texts[12], 1);
        Display.drawText(label, textX, textY, graphics, 16777215, 0);
        if (this.heroStats[this.selectedHero][11] == -1) {
            this.textBuffer[0] = "----";
        } else {
            this.getStat(1, this.heroStats[this.selectedHero][11], 0, 0, this.textBuffer, false);
        }
        graphics.drawString(this.textBuffer[0], Display.screenWidth / 2, textY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Lists menuEntries with either the stock count or, in the shop, the price plus the gold line;
     * below that come the highlighted item's positive bonuses, two to a row, labelled from
     * texts[20].
     */
    final void drawItemPanel(Graphics graphics) {
        int boxW = Display.screenWidth - 6;
        int boxH = Display.screenHeight - 6;
        int boxX = (Display.screenWidth - boxW) / 2;
        int boxY = (Display.screenHeight - boxH) / 2;
        this.canvasRef.drawBox(graphics, boxX, boxY, boxW, boxH, 255);
        boxY += 2;
        if (this.mode == 6) {
            this.drawLines(graphics, this.canvasRef.splitText(this.canvasRef.texts[18]), boxX, boxY);
            String label = this.canvasRef.getText(17, 3);
            graphics.setColor(16777215);
            graphics.drawString(label + this.goldBalance, Display.screenWidth - 8, Display.screenHeight - this.canvasRef.lineHeight * 3, Graphics.TOP | Graphics.RIGHT);
        } else {
            this.drawLines(graphics, this.canvasRef.splitText(this.canvasRef.texts[13]), boxX, boxY);
        }
        boxY += this.canvasRef.lineHeight + 2;
        int textX = boxX + 4;
        graphics.setColor(this.highlightColor);
        graphics.fillRect(textX - 4, boxY + this.menuCursorRow * this.canvasRef.lineHeight, Display.screenWidth - 2 * (textX - 4), this.canvasRef.lineHeight - 1);
        graphics.setColor(255, 255, 0);
        for (int i = this.scrollOffset; i < this.scrollOffset + this.menuRows; i++) {
            short item = this.menuEntries[i];
            this.getStat(1, item, 0, 0, this.textBuffer, false);
            Display.drawText(this.textBuffer[0], textX, boxY, graphics, 16777215, 0);
            if (this.mode == 6) {
                int value = this.getStat(1, item, 9, 0, this.textBuffer, false);
                Display.drawText(Integer.toString(value), textX + Display.screenWidth / 2, boxY, graphics, 16777215, 0);
            } else {
                Display.drawText(Integer.toString(this.itemCounts[item]), textX + Display.screenWidth / 2, boxY, graphics, 16777215, 0);
            }
            boxY += this.canvasRef.lineHeight;
        }
        short item = this.menuEntries[this.menuCursorRow + this.scrollOffset];
        int bonusY = Display.screenHeight - 4 * this.canvasRef.lineHeight + 5;
        if (item != -1) {
            int bonusX = textX;
            // Hero -1 makes itemEffects only report the eight values without applying them.
            int[] itemBonus = this.itemEffects(-1, item);
            int drawn = 0;
            for (int i = 0; i < itemBonus.length; i++) {
                if (itemBonus[i] > 0) {
                    Display.drawText(this.canvasRef.getText(20, i) + ": +" + itemBonus[i], bonusX, bonusY, graphics, 16777215, 0);
                    bonusX = Display.screenWidth / 2;
                    drawn++;
                    if (drawn % 2 == 0) {
                        bonusX = textX;
                        bonusY += this.canvasRef.lineHeight;
                    }
                }
            }
        }
        this.drawScrollArrows(graphics);
    }

    /**
     * Lists the selected hero's learned skills with 1-based levels from skillLevel, under column
     * headers from texts[10].
     */
    final void drawSkillPanel(Graphics graphics) {
        int boxW = Display.screenWidth - 6;
        int boxH = Display.screenHeight - 6;
        int boxX = (Display.screenWidth - boxW) / 2;
        int boxY = (Display.screenHeight - boxH) / 2;
        boxY = this.drawHeroCard(graphics, boxX, boxY, boxW, boxH);
        int textY = boxY + 8;
        int textX = boxX + 4;
        this.drawLines(graphics, this.canvasRef.splitText(this.canvasRef.texts[10]), textX, textY);
        textY += this.canvasRef.lineHeight + 2;
        graphics.setColor(this.highlightColor);
        graphics.fillRect(textX - 4, textY + this.menuCursorRow * this.canvasRef.lineHeight, Display.screenWidth - 2 * (textX - 4), this.canvasRef.lineHeight - 1);
        graphics.setColor(255, 255, 0);
        for (int i = this.scrollOffset; i < this.scrollOffset + this.menuRows; i++) {
            short skill = this.menuEntries[i];
            String label = this.canvasRef.getPart(this.canvasRef.texts[11], skill);
            Display.drawText(label, textX, textY, graphics, 16777215, 0);
            Display.drawText(Integer.toString(1 + this.skillLevel(this.selectedHero, skill)), textX + Display.screenWidth / 2, textY, graphics, 16777215, 0);
            textY += this.canvasRef.lineHeight;
        }
        this.drawScrollArrows(graphics);
    }

    /**
     * Draws the panel box and header: the arrow hint when hero 1 can be switched to outside
     * battle, portrait, name and level. Returns the y just below the header, where the caller
     * starts its rows.
     */
    final int drawHeroCard(Graphics graphics, int boxX, int boxY, int boxW, int boxH) {
        this.canvasRef.drawBox(graphics, boxX, boxY, boxW, boxH, 255);
        if (this.heroStats[1][9] == 1 && this.mode != 8) {
            this.canvasRef.drawFrame(graphics, this.canvasRef.arrowSheet, Display.screenWidth - 12, 24, 1, 1);
        }
        int level = this.levelOf(this.selectedHero, this.heroStats[this.selectedHero][1]);
        boxY += 2;
        graphics.setColor(16777215);
        boxX += 4;
        graphics.drawRect(boxX, boxY, 32, 32);
        this.canvasRef.drawFrame(graphics, this.canvasRef.portraitSheet, boxX + 16, boxY + 16, this.selectedHero, -1);
        boxY += 4;
        String label = this.canvasRef.getPart(this.canvasRef.texts[9], this.selectedHero);
        Display.drawText(label, Display.screenWidth / 2, boxY, graphics, 16777215, 0);
        boxY += this.canvasRef.lineHeight;
        label = this.canvasRef.getPart(this.canvasRef.texts[8], 0) + Integer.toString(level + 1);
        Display.drawText(label, Display.screenWidth / 2, boxY, graphics, 16777215, 0);
        boxY += this.canvasRef.lineHeight;
        return boxY;
    }

    /**
     * Damage one strike deals, before defense. With enemy -1, hero is a heroStats row: base [4]
     * and [5], plus the chosen skill's bonuses and both items' fields 6 and 7, with weapon field 4
     * added flat. Otherwise hero is an enemies row. A random 0-19 is added in both cases. Example:
     * hero 0 with default stats and no gear gets (0 * 3 + 200 * 2 - 20) / 4 = 95, so 95 to 114.
     */
    final int calcAttack(int hero, int enemy) {
        short skill = this.heroStats[hero][15];
        int attackPower;
        if (enemy == -1) {
            int bonusAttack = this.heroStats[hero][4];
            int bonusSpeed = this.heroStats[hero][5];
            if (skill != -1) {
                int level = this.skillLevel(hero, skill);
                bonusAttack += this.skillTable[skill][level][1];
                bonusSpeed += this.skillTable[skill][level][2];
                // Using a skill here is what spends it: progress grows by 5 and the MP cost is
                // deducted, so this must run once per strike.
                this.skillProgress[hero][skill][1] += 5;
                this.heroStats[hero][8] -= this.skillTable[skill][level][3];
            }
            short weaponItem = this.heroStats[hero][10];
            short armorItem = this.heroStats[hero][11];
            int weaponStat;
            if (weaponItem == -1) {
                weaponStat = 0;
            } else {
                weaponStat = this.getStat(1, weaponItem, 4, 0, this.textBuffer, false);
                bonusAttack += this.getStat(1, weaponItem, 6, 0, this.textBuffer, false);
                bonusSpeed += this.getStat(1, weaponItem, 7, 0, this.textBuffer, false);
            }
            if (armorItem != -1) {
                bonusAttack += this.getStat(1, armorItem, 6, 0, this.textBuffer, false);
                bonusSpeed += this.getStat(1, armorItem, 7, 0, this.textBuffer, false);
            }
            if (hero == 0) {
                attackPower = (this.levelOf(hero, this.heroStats[hero][1] + 1) * 3 + bonusAttack * 2 - 20) / 4 + weaponStat;
            } else {
                attackPower = (this.levelOf(hero, this.heroStats[hero][1] + 1) * 2 + (bonusAttack + bonusSpeed) - 20) / 4 + weaponStat;
            }
        } else {
            // Example: enemy level 3 with [5] 40 and [6] 20 gives (6 + 40 + 20 - 20) / 4 = 11,
            // plus 0-19.
            attackPower = (this.enemies[hero][1] * 2 + this.enemies[hero][5] + this.enemies[hero][6] - 20) / 4;
        }
        return attackPower + Math.abs(this.random.nextInt() % 20);
    }

    /**
     * Percentage of damage the hero takes, from [6] plus both items' field 5 and [5] plus their
     * field 7; enemyLevel raises the divisor. Example: hero 0 with [6] 100 against level 2 gives
     * 100 - 200 / 10 = 80; hero 1 with [6] 100 and [5] 100 gives 100 - 300 / 11 = 73.
     */
    final int calcDefense(int hero, int enemyLevel) {
        int mitigation = this.heroStats[hero][6];
        int agility = this.heroStats[hero][5];
        short equippedWeapon = this.heroStats[hero][10];
        short equippedArmor = this.heroStats[hero][11];
        if (equippedWeapon != -1) {
            mitigation += this.getStat(1, equippedWeapon, 5, 0, this.textBuffer, false);
            agility += this.getStat(1, equippedWeapon, 7, 0, this.textBuffer, false);
        }
        if (equippedArmor != -1) {
            mitigation += this.getStat(1, equippedArmor, 5, 0, this.textBuffer, false);
            agility += this.getStat(1, equippedArmor, 7, 0, this.textBuffer, false);
        }
        return hero == 0 ? (100 - mitigation * 2 / (enemyLevel + 8)) : (100 - (mitigation + agility * 2) / (enemyLevel + 9));
    }

    /**
     * Max HP (statId 0) or max MP bonus from equipment: field 8 of both items times 20 for HP,
     * field 10 times 10 for MP. Example: a weapon with field 8 of 2 adds 40 max HP.
     */
    final int calcBonus(int hero, int statId) {
        int bonus = 0;
        if (statId == 0) {
            if (this.heroStats[hero][10] != -1) {
                bonus += this.getStat(1, this.heroStats[hero][10], 8, 0, this.textBuffer, false);
            }
            if (this.heroStats[hero][11] != -1) {
                bonus += this.getStat(1, this.heroStats[hero][11], 8, 0, this.textBuffer, false);
            }
        } else {
            if (this.heroStats[hero][10] != -1) {
                bonus += this.getStat(1, this.heroStats[hero][10], 10, 0, this.textBuffer, false);
            }
            if (this.heroStats[hero][11] != -1) {
                bonus += this.getStat(1, this.heroStats[hero][11], 10, 0, this.textBuffer, false);
            }
        }
        return bonus * (statId == 0 ? 20 : 10);
    }

    /**
     * Returns {living party heroes, enemies present}.
     */
    final int[] countActive() {
        int[] result = new int[]{0, 0};
        for (int hero = 0; hero < this.heroStats.length; hero++) {
            if (this.heroStats[hero][0] != -1 && this.heroStats[hero][9] == 1 && this.heroStats[hero][2] > 0) {
                result[0]++;
            }
        }
        for (int enemy = 0; enemy < this.enemies.length; enemy++) {
            if (this.enemies[enemy][0] != -1) {
                result[1]++;
            }
        }
        return result;
    }

    /**
     * Returns the level index by a linear scan of the thresholds. Example: 0-9 experience gives 0
     * and 35 gives 3.
     */
    final int levelOf(int hero, int experience) {
        short levelIdx = 0;
        if (experience < this.expThresholds[this.expThresholds.length - 1]) {
            while (levelIdx < this.expThresholds.length - 1
                    && (experience < this.expThresholds[levelIdx]
                    || experience >= this.expThresholds[levelIdx + 1])) {
                levelIdx++;
            }
            return levelIdx;
        }
        return this.expThresholds.length - 1;
    }

    /**
     * Screen offset of depth cells in direction dir from point (x, y), scaled by the map's
     * per-cell steps over mapParams[11]; the result lands in scratch[0] and [1].
     */
    final short[] toScreen(int x, int y, int depth, int dir) {
        int dx = depth * DIRECTIONS[dir][0];
        int dy = depth * DIRECTIONS[dir][1];
        int offsetX = dx * this.mapParams[6] / this.mapParams[11] + dy * this.mapParams[9] / this.mapParams[11];
        int offsetY = dy * this.mapParams[8] / this.mapParams[11] + -dx * this.mapParams[7] / this.mapParams[11];
        this.scratch[0] = (short) (x + offsetX);
        this.scratch[1] = (short) (y + offsetY);
        return this.scratch;
    }

    /**
     * Returns 0 to max - 1 for a positive max and the raw nonnegative value otherwise.
     */
    protected final int randomBelow(int max) {
        int val = Math.abs(this.random.nextInt());
        if (max > 0) {
            val %= max;
        }
        return val;
    }

    /**
     * Reads or writes one byte of a level's state; a level below 0 means the current level from
     * slot 2. Returns 7 when that level has no state yet or index is outside it, which runScript
     * treats as "run nothing"; a write returns 0.
     */
    final byte levelStateAt(int level, int index, int value, boolean write) {
        if (level < 0) {
            level = this.stateSlot(2, 0, false);
        }
        byte[] states;
        if ((states = this.levelStates[level]) == null) {
            return 7;
        }
        if (index < 0 || index >= states.length) {
            return 7;
        }
        if (states == null) {
            return 0;
        }
        if (write) {
            states[index] = (byte) value;
            return 0;
        } else {
            return states[index];
        }
    }

    /**
     * Two packed registers share this accessor. Slots 0-3 are the four bytes of packedState[1], at
     * shift slot*8. Slots 4 and up are 16-bit halves of packedState[2], at shift slot*16. Java
     * keeps only the low five bits of an int shift count, so slot 4 shifts by 64, which becomes 0
     * (low half), and slot 5 by 80, which becomes 16 (high half). When writing, the value is not
     * masked, so it must fit the slot width
     * (0-255 or 0-65535) or it will overwrite the neighbouring slot. Slots in use: 0 is the game
     * phase, 1 is the script level passed by runEvent, 2 is the current level, and 4 and 5 are
     * countdowns.
     */
    final int stateSlot(int slot, int value, boolean write) {
        int ret = 0;
        if (write) {
            if (slot < 4) {
                slot *= 8;
                // The slot's bits are cleared before the value is OR-ed in. Example: writing 11
                // into slot 2 replaces bits 16-23 of packedState[1].
                this.packedState[1] &= ~(255 << slot);
                this.packedState[1] |= value << slot;
            } else {
                slot *= 16;
                this.packedState[2] &= ~(65535 << slot);
                this.packedState[2] |= value << slot;
            }
        } else {
            if (slot < 4) {
                ret = this.packedState[1] >> slot * 8 & 255;
            } else {
                ret = this.packedState[2] >> slot * 16 & 65535;
            }
        }
        return ret;
    }

    /**
     * Same lookup as levelOf, using column 0 of the skill's skillTable rows. Skill 0 with 35
     * progress sits between 30 and 60, so it is level 2.
     */
    final int skillLevel(int hero, int skill) {
        short levelIndex = 0;
        if (this.skillProgress[hero][skill][1] < this.skillTable[skill][this.skillTable[skill].length - 1][0]) {
            while (levelIndex < this.skillTable[skill].length - 1
                    && (this.skillProgress[hero][skill][1] < this.skillTable[skill][levelIndex][0]
                    || this.skillProgress[hero][skill][1] >= this.skillTable[skill][levelIndex + 1][0])) {
                levelIndex++;
            }
            return levelIndex;
        }
        return this.skillTable[skill].length - 1;
    }

    /**
     * Converts cell (tx, ty) to the pixel center of that cell in map coordinates, without the
     * camera offset; columns are counted from the right through scratch[10]. Example with steps
     * [6] = [8] = 24, [7] = [9] = 0 and 24-pixel cells: cell (2, 3) gives (48 + 12, 72 + 12) =
     * (60, 84).
     */
    final short[] mapToScreen(int tx, int ty, short[] outOpt) {
        if (outOpt == null) {
            outOpt = this.scratch;
        }
        outOpt[0] = (short) (this.mapParams[6] * tx + this.mapParams[9] * ty);
        outOpt[1] = (short) (this.mapParams[8] * ty + this.mapParams[7] * (this.scratch[10] - tx - 1));
        if (this.mapParams[0] == 5) {
            outOpt[0] += this.mapParams[10] >> 1;
        }
        outOpt[0] += this.mapParams[10] >> 1;
        outOpt[1] += this.mapParams[11] >> 1;
        return outOpt;
    }

    /**
     * Adds a visible sprite to sprites in sortKey order by binary search; a hidden one is left out
     * and false returned. Keys not above the first go in front, keys not below the last at the
     * end, and a key matching a middle element goes right after it.
     */
    private boolean addSprite(Sprite spr) {
        if (!spr.isVisible(this.viewport)) {
            return false;
        } else if (this.sprites.size() == 0) {
            this.sprites.addElement(spr);
        } else {
            // binary insertion keeps the draw list sorted by depth
            int key = spr.sortKey(this.mapParams[0]);
            int p = 0;
            int q = this.sprites.size() - 1;
            int r = (p + q) / 2;
            if (key <= ((Sprite) this.sprites.elementAt(0)).sortKey(this.mapParams[0])) {
                this.sprites.insertElementAt(spr, 0);
            } else if (key >= ((Sprite) this.sprites.elementAt(q)).sortKey(this.mapParams[0])) {
                this.sprites.insertElementAt(spr, q + 1);
            } else {
                while (q - p > 1) {
                    int pivot = ((Sprite) this.sprites.elementAt(r)).sortKey(this.mapParams[0]);
                    if (key != pivot) {
                        if (key > pivot) {
                            p = r;
                        } else {
                            q = r;
                        }
                        r = (p + q) / 2;
                    } else {
                        p = r;
                        break;
                    }
                }
                this.sprites.insertElementAt(spr, p + 1);
            }
        }
        return true;
    }

    protected final boolean isIdle() {
        if (this.mode == -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Restores the saved game. resetState runs first, so a cancelled or failed load leaves a fresh
     * state; declining the prompt returns true without loading. Only the first nonempty record is
     * read, in exactly the order saveGame writes. Returns true only when the saved level loads.
     */
    final boolean loadGame(boolean confirm) {
        this.resetState();
        if (confirm) {
            if (!this.canvasRef.confirm(this.canvasRef.getText(6, -1))) {
                return true;
            }
        }
        this.canvasRef.enterGame(this);
        boolean ret = false;
        try {
            this.suspended = true;
            RecordStore rs = RecordStore.openRecordStore(this.saveStoreName, true);
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                byte[] rec;
                if (rs.getRecordSize(id) > 0 && (rec = rs.getRecord(id)) != null) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(rec, 0, rec.length);
                    DataInputStream dis = new DataInputStream(bis);
                    try {
                        this.goldBalance = dis.readInt();
                        for (int j = 0; j < this.itemCounts.length; j++) {
                            this.itemCounts[j] = dis.readByte();
                        }
                        for (int h = 0; h < this.heroStats.length; h++) {
                            for (int hs = 0; hs < this.heroStats[h].length; hs++) {
                                this.heroStats[h][hs] = dis.readShort();
                            }
                        }
                        for (int h = 0; h < this.skillProgress.length; h++) {
                            for (int pr = 0; pr < this.skillProgress[h].length; pr++) {
                                this.skillProgress[h][pr][0] = dis.readShort();
                                this.skillProgress[h][pr][1] = dis.readShort();
                            }
                        }
                        this.soundOn = dis.readBoolean();
                        // packedState is replaced whole, including the frame counter and the phase
                        // slot.
                        this.packedState = (int[]) this.canvasRef.readArray(dis, 0, 1);
                        for (int lv = 0; lv < this.levelStates.length; lv++) {
                            byte len;
                            if ((len = dis.readByte()) == 0) {
                                this.levelStates[lv] = null;
                            } else {
                                this.levelStates[lv] = new byte[len];
                                dis.read(this.levelStates[lv]);
                            }
                        }
                        this.unlockBits = (int[]) this.canvasRef.readArray(dis, 0, 1);
                        this.hero.load(dis);
                        // The level is rebuilt from the map before sprite states are read, since
                        // enterLevel recreates dynamicObjects in the order saveGame wrote them.
                        // Passing -1 keeps the loaded hero position.
                        if (this.enterLevel(this.stateSlot(2, 0, false), -1, -1, 0)) {
                            for (int o = 0; o < this.dynamicObjects.size(); o++) {
                                ((Sprite) this.dynamicObjects.elementAt(o)).load(dis);
                            }
                            this.centerView(this.hero.position[0], this.hero.position[1],
                                    false, true);
                            // Phase 3 makes update skip the entry events for a loaded game and go
                            // straight to play.
                            this.stateSlot(0, 3, true);
                            ret = true;
                            this.restartPending = false;
                        }
                    } catch (Exception localException) {
                    }
                    dis.close();
                    break;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        System.gc();
        return ret;
    }

    /**
     * Loads map level and makes it current. On failure a message names the level and
     * restartPending is set. A startCol of 0 or more places the hero at that cell facing
     * direction; -1 only swaps in the hero's frames. It then rebuilds dynamicObjects from the map
     * and sets the phase so update runs the right entry events.
     */
    private boolean enterLevel(int level, int startCol, int startRow, int direction) {
        if (!this.canvasRef.loadLevel(level, this, true)) {
            String[] args = new String[]{"" + level};
            this.canvasRef.showMessage(this.canvasRef.format(this.canvasRef.getText(4, 0), args), null);
            this.restartPending = true;
            return false;
        }
        this.tileSize[0] = this.mapParams[10];
        this.tileSize[1] = this.mapParams[11];
        this.stateSlot(2, level, true);
        // Clearing packedState[2] cancels both countdown slots, 4 and 5, on every level change.
        this.packedState[2] = 0;
        if (this.tileImageIds[1].length > 0) {
            byte heroSet = this.tileImageIds[1][0];
            if (startCol >= 0) {
                this.hero.init(startCol, startRow, this.canvasRef.frames[heroSet], this.canvasRef.frameInfo[heroSet], 0, null);
                this.hero.setAction(direction, 0);
            } else {
                this.hero.frames = this.canvasRef.frames[heroSet];
                this.hero.info = this.canvasRef.frameInfo[heroSet];
            }
        }
        this.dynamicObjects.removeAllElements();
        // First visit: a state array of eventScripts.length + 1 ones, and phase 2 so update runs
        // event 0 as well as event 1; later visits use phase 1.
        if (this.levelStates[level] == null) {
            this.levelStates[level] = new byte[this.eventScripts.length + 1];
            for (int u = 0; u < this.levelStates[level].length; u++) {
                this.levelStates[level][u] = 1;
            }
            this.stateSlot(0, 2, true);
        } else {
            this.stateSlot(0, 1, true);
        }
        for (int r = 0; r < this.mapTiles.length; r++) {
            for (int c = 0; c < this.mapTiles[r].length; c++) {
                // The animation layer (shift [3], mask [2]) gives sprites with frames; the marker
                // layer (shift [4], mask [3]) gives frameless sprites that carry the marker id.
                int animId = this.mapTiles[r][c] >> this.mapParams[3] & this.tileMasks[2];
                int markerId = this.mapTiles[r][c] >> this.mapParams[4] & this.tileMasks[3];
                if (animId > 0 || markerId > 0) {
                    Sprite object = new Sprite(this, 0, 0);
                    int info = 0;
                    int[][] frames = null;
                    int tx = c;
                    int ty = r;
                    if (animId > 0) {
                        byte frameSet = this.tileImageIds[1][animId - 1];
                        info = this.canvasRef.frameInfo[frameSet];
                        frames = this.canvasRef.frames[frameSet];
                    } else if (markerId > 0) {
                        // markers on the map border are pushed just outside it
                        if (tx == 0) {
                            // Example: a marker at column 0 of a 10-column map ends at column -1,
                            // one at column 9 at column 10.
                            tx--;
                        }
                        if (ty == 0) {
                            ty--;
                        }
                        if (tx == this.mapTiles[0].length - 1) {
                            tx++;
                        }
                        if (ty == this.mapTiles.length - 1) {
                            ty++;
                        }
                    }
                    object.init(tx, ty, frames, info, markerId, this.levelStates[level]);
                    this.dynamicObjects.addElement(object);
                }
            }
        }
        return true;
    }

    /**
     * Starts a game from defaults in the playing phase (4) and runs the global event 0 scripts; a
     * level is entered only if one of them changes level.
     */
    final boolean startNewGame() {
        this.resetState();
        this.stateSlot(0, 4, true);
        this.runEvent(0, false);
        return true;
    }

    /**
     * Collision query around pixel (px, py) with half extents offX and offY. Returns the hero
     * (unless it is ignore) or the first dynamic object whose box meets it, ignore when the box
     * leaves the map or meets blocking terrain, and null when the place is free. In strict mode a
     * frameless marker counts only while ignore is moving or when its event 4 handler returns
     * true.
     */
    final Sprite findSpriteAt(int px, int py, int offX, int offY, Sprite ignore, boolean strict) {
        short[] mapPos = this.mapToWorld(px, py, null, false);
        short worldX = mapPos[0];
        short worldY = mapPos[1];
        int cx = mapPos[0] / this.tileSize[0];
        int cy = mapPos[1] / this.tileSize[1];
        short[] box = new short[]{(short) (mapPos[0] - offX), (short) (mapPos[1] - offY), (short) (mapPos[0] + offX), (short) (mapPos[1] + offY)};
        if (ignore != this.hero && this.hero.collides(box, cx, cy)) {
            return this.hero;
        }
        for (int i = 0; i < this.dynamicObjects.size(); i++) {
            Sprite spr = (Sprite) this.dynamicObjects.elementAt(i);
            if (spr != ignore && spr.collides(box, cx, cy)) {
                if (!strict || spr.frames != null || ignore.getMoveState() != 0) {
                    return spr;
                }
                if (spr.handleEvent(4, 0)) {
                    return spr;
                }
            }
        }
        if (box[0] < 0 || box[1] < 0 || box[2] >= this.scratch[10] * this.tileSize[0] || box[3] >= this.scratch[11] * this.tileSize[1]) {
            return ignore;
        }
        byte hw = (byte) (this.tileSize[0] >> 1);
        byte hh = (byte) (this.tileSize[1] >> 1);
        // The point's offset from its cell center picks the neighbours tested: right of center
        // takes cx and cx + 1, otherwise cx - 1 and cx, and the same for rows. Example: 24-pixel
        // cells and worldX 30 give cx 1, center 36, offset -6, so columns 0 and 1.
        int mapX = worldX - (cx * this.tileSize[0] + hw);
        int mapY = worldY - (cy * this.tileSize[1] + hh);
        int startX = -1;
        int startY = -1;
        int beginCellX = (cx - 1) * this.tileSize[0];
        int beginCellY = (cy - 1) * this.tileSize[1];
        if (mapX > 0) {
            startX++;
            beginCellX += this.tileSize[0];
        }
        if (mapY > 0) {
            startY++;
            beginCellY += this.tileSize[1];
        }
        // Top-left corners of the four quarters in the bit order of tileCollision: top-left,
        // top-right, bottom-right, bottom-left.
        byte corners[][] = {{0, 0}, {hw, 0}, {hw, hh}, {0, hh}};

        // check the 2x2 cells around the point against tiles and collision masks
        for (int yy = 0; yy < 2; yy++) {
            for (int xx = 0; xx < 2; xx++) {
                int curX = cx + startX + xx;
                int curY = cy + startY + yy;
                if (curX < 0 || curX >= this.scratch[10] || curY < 0 || curY >= this.scratch[11]) {
                    continue;
                }
                int tileId;
                if ((tileId = this.mapTiles[curY][curX] >> this.mapParams[2] & this.tileMasks[1]) > 0) {
                    byte frameSet = this.tileImageIds[0][tileId - 1];
                    int info;
                    // Object tiles whose frame info has bits 4-9 clear block the whole cell;
                    // others block a box around the cell center with half extents from info bits
                    // 16-23 and 24-31.
                    if ((((info = this.canvasRef.frameInfo[frameSet]) >> 4) & 63) == 0) {
                        short[] tileBox = new short[]{
                            (short) (beginCellX + xx * this.tileSize[0]),
                            (short) beginCellY,
                            0, 0
                        };
                        tileBox[2] = (short) (tileBox[0] + this.tileSize[0]);
                        tileBox[3] = (short) (tileBox[1] + this.tileSize[1]);
                        if (Display.intersects(box, tileBox)) {
                            return ignore;
                        }
                    } else {
                        int bcx = info >> 16 & 255;
                        int bcy = info >> 24 & 255;
                        int bx = beginCellX + (this.tileSize[0] >> 1) + xx * this.tileSize[0];
                        int by = beginCellY + (this.tileSize[1] >> 1);
                        if (Display.intersects(box, new short[]{(short) (bx - bcx),
                            (short) (by - bcy),
                            (short) (bx + bcx),
                            (short) (by + bcy)})) {
                            return ignore;
                        }
                    }
                }
                short[] tileBox = new short[]{
                    (short) (beginCellX + xx * this.tileSize[0]),
                    (short) beginCellY,
                    0, 0
                };
                tileBox[2] = (short) (tileBox[0] + this.tileSize[0]);
                tileBox[3] = (short) (tileBox[1] + this.tileSize[1]);
                if (Display.intersects(box, tileBox)) {
                    int floorId;
                    // Floor value 0 blocks.
                    if ((floorId = (this.mapTiles[curY][curX] >> this.mapParams[1] & this.tileMasks[0]) * 2) < 2) {
                        return ignore;
                    }
                    if (this.tileCollision[floorId - 1] == 15) {
                        return ignore;
                    }
                    if (this.tileCollision[floorId - 1] != 0) {
                        // each set bit blocks one quarter of the cell
                        for (int b = 0; b < 4; b++) {
                            // Example: collision bits 5 (0101) block the top-left and bottom-right
                            // quarters, each inset 2 pixels on every side.
                            if ((this.tileCollision[floorId - 1] >> b & 1) != 0) {
                                short[] quarterBox = new short[]{(short) (beginCellX + xx * this.tileSize[0] + corners[b][0] + 2),
                                    (short) (beginCellY + corners[b][1] + 2),
                                    0, 0
                                };
                                quarterBox[2] = (short) (quarterBox[0] + hw - 4);
                                quarterBox[3] = (short) (quarterBox[1] + hh - 4);
                                if (Display.intersects(box, quarterBox)) {
                                    return ignore;
                                }
                            }
                        }
                    }
                }
            }
            beginCellY += this.tileSize[1];
        }
        return null;
    }

    /**
     * Switches to map music, stopping battle music; does nothing with sound off, and any player
     * error is swallowed.
     */
    final void startMapMusic() {
        try {
            if (this.soundOn) {
                if (this.battleMusic.getState() == Player.STARTED) {
                    this.battleMusic.stop();
                }
                if (this.mapMusic.getState() != Player.STARTED) {
                    this.mapMusic.start();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Switches to battle music, stopping map music, under the same rules as startMapMusic.
     */
    final void startBattleMusic() {
        try {
            if (this.soundOn) {
                if (this.mapMusic.getState() == Player.STARTED) {
                    this.mapMusic.stop();
                }
                if (this.battleMusic.getState() != Player.STARTED) {
                    this.battleMusic.start();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inverse of mapToScreen. In pixel mode the numerators are scaled by the cell size. In cell
     * mode (inCells) a negative coordinate is reported as -1 instead of being divided.
     */
    final short[] mapToWorld(int tx, int ty, short[] outOpt, boolean inCells) {
        if (outOpt == null) {
            outOpt = this.scratch;
        }
        // Solves the projection of mapToScreen for row and column; the divisor is the determinant
        // of the step matrix.
        int outY = this.mapParams[7] * tx + this.mapParams[6] * ty - this.scratch[10] * this.mapParams[7] * this.mapParams[6];
        if (!inCells) {
            outY *= this.tileSize[1];
        }
        if (outY < 0 && inCells) {
            outOpt[1] = -1;
        } else {
            // Example with steps [6] = [8] = 24, [7] = [9] = 0 and 24-pixel cells: in pixel mode y
            // stays y (24 * y * 24 / 576); in cell mode it becomes y / 24.
            outOpt[1] = (short) (outY / (this.mapParams[7] * this.mapParams[9] + this.mapParams[6] * this.mapParams[8]));
        }
        int outX = this.mapParams[8] * tx - this.mapParams[9] * ty + this.mapParams[9] * this.mapParams[7] * this.scratch[10];
        if (!inCells) {
            outX *= this.tileSize[0];
        }
        if (outX < 0 && inCells) {
            outOpt[0] = -1;
        } else {
            outOpt[0] = (short) (outX / (this.mapParams[6] * this.mapParams[8] + this.mapParams[9] * this.mapParams[7]));
        }
        return outOpt;
    }

    /**
     * After a confirmed save prompt, runs event 3 for the global and level lists and the sprites,
     * the same exit sequence as a level change, then writes the save; a failed write shows a
     * message and returns false. Otherwise play resumes and true is returned.
     */
    final boolean offerSave(boolean confirm) {
        if (confirm) {
            if (this.canvasRef.confirm(this.canvasRef.getText(7, -1))) {
                this.runEvent(3, false);
                this.runEvent(3, true);
                this.notifySprites(3, 0);
                if (!this.saveGame(0)) {
                    this.canvasRef.showMessage(this.canvasRef.getText(4, 5), null);
                    return false;
                }
            }
        }
        this.canvasRef.enterGame(this);
        return true;
    }

    /**
     * Puts the session back to new-game values: no level states, flags or packed state (so phase 0
     * and frame 0), 1000 gold, three of item 8 and default hero stats. Only the learned flag of
     * each skill is restored; progress values in column 1 are left as they are.
     */
    final void resetState() {
        int h;
        for (h = 0; h < this.levelStates.length; h++) {
            this.levelStates[h] = null;
        }
        for (h = 0; h < this.unlockBits.length; h++) {
            this.unlockBits[h] = 0;
        }
        for (h = 0; h < this.packedState.length; h++) {
            this.packedState[h] = 0;
        }
        this.restartPending = false;
        this.mode = -1;
        this.goldBalance = 1000;
        this.selectedHero = 0;
        for (h = 0; h < this.itemCounts.length; h++) {
            this.itemCounts[h] = 0;
        }
        this.itemCounts[8] = 3;
        for (h = 0; h < this.heroStats.length; h++) {
            for (int hs = 0; hs < this.heroStats[h].length; hs++) {
                this.heroStats[h][hs] = this.heroStatsDefault[h][hs];
            }
        }
        for (h = 0; h < this.skillProgress.length; h++) {
            for (int pr = 0; pr < this.skillProgress[h].length; pr++) {
                this.skillProgress[h][pr][0] = this.skillProgressDefault[h][pr][0];
            }
        }
    }

    /**
     * Sets every hero back to waiting with no skill and clears the enemy's critical flag.
     */
    final void clearActions() {
        for (int target = 0; target < this.heroStats.length; target++) {
            this.heroStats[target][15] = -1;
            this.heroStats[target][16] = -1;
        }
        this.enemies[0][10] = 0;
    }

    /**
     * One game tick with the key pressed, if any. Returns true only while restartPending is set.
     */
    final boolean update(int key) {
        if (this.restartPending) {
            return true;
        }
        this.packedState[0]++;
        int state = this.stateSlot(0, 0, false);
        if (this.suspended) {
            this.canvasRef.setPaintMode(-1);
            this.suspended = false;
            this.canvasRef.setPaintMode(1);
            this.canvasRef.invalidate();
        }
        // Phase 2 (first visit) runs event 0 and falls through to phase 1 (any entry), which runs
        // event 1; both then fall into phase 3 and move to phase 4, where keys are handled. Phase
        // 5 ends the tick at once.
        switch (state) {
            case 2:
                this.runEvent(0, true);
                this.notifySprites(0, 0);
            case 1:
                this.runEvent(1, true);
                this.notifySprites(1, 0);
                this.dirtyFlags |= 3;
            case 3: {
                this.stateSlot(0, 4, true);
                break;
            }
            case 4: {
                if (key == -7 && this.mode == -1) {
                    this.mode = 0;
                    this.canvasRef.invalidate();
                    return false;
                }
                if (key == Canvas.KEY_NUM1) {
                    this.interactWithTarget();
                }
                // Key 42 toggles sound. Turning it off pauses the music at once. Turning it back
                // on resumes on this tick through startMapMusic or startBattleMusic.
                if (key == Canvas.KEY_STAR) {
                    this.soundOn = !this.soundOn;
                    if (!this.soundOn) {
                        this.pauseMusic();
                    }
                    this.canvasRef.invalidate();
                }
                if (this.mode == 8) {
                    this.startBattleMusic();
                } else {
                    this.startMapMusic();
                }
                if (this.mode == -1) {
                    // The hero gets the key first; only if it does not use it do the dynamic
                    // objects see it. When the hero uses it the tick ends here, skipping the
                    // countdowns and the redraw.
                    if (!this.hero.handleEvent(-1, key)) {
                        this.notifySprites(-1, key);
                        break;
                    }
                    return false;
                }
                this.handleModeKey(key);
                this.canvasRef.flush();
                break;
            }
            case 5: {
                return false;
            }
            default:
                break;
        }
        // slots 4 and 5 hold countdown timers that fire event type 8 when they expire
        for (int slot = 4; slot <= 5; slot++) {
            int remaining;
            // Example: opcode 2 writing 3 into slot 4 fires event 8 of the global list on the
            // third tick after; slot 5 fires the level list instead.
            if ((remaining = this.stateSlot(slot, 0, false)) > 0) {
                remaining--;
                this.stateSlot(slot, remaining, true);
                if (remaining <= 0) {
                    this.runEvent(8, slot == 5);
                }
            }
        }
        if (this.dirtyFlags != 0) {
            // Bit 1 rebuilds the sorted list from the hero and every dynamic object; addSprite
            // drops the ones out of view.
            if ((this.dirtyFlags & 2) != 0 && this.mode == -1) {
                this.sprites.removeAllElements();
                this.addSprite(this.hero);
                for (int i = 0; i < this.dynamicObjects.size(); i++) {
                    this.addSprite((Sprite) this.dynamicObjects.elementAt(i));
                }
            }
            this.canvasRef.flush();
        }
        return false;
    }

    /**
     * Sends an event to dynamic objects in order and stops at the first that handles it.
     */
    private void notifySprites(int type, int key) {
        for (int l = 0; l < this.dynamicObjects.size(); l++) {
            if (((Sprite) this.dynamicObjects.elementAt(l)).handleEvent(type, key)) {
                break;
            }
        }
    }

    /**
     * Writes the whole session as one record, in the order loadGame reads: gold, item counts, hero
     * stats, skill progress, sound flag, packed state, length-prefixed level states, flags, hero
     * and dynamic objects. Needs a loaded map. The old store is deleted and a new one holds the
     * single record; returns true once the record is added.
     */
    final boolean saveGame(int param0) {
        if (this.mapTiles == null) {
            return false;
        }
        boolean ret = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                dos.writeInt(this.goldBalance);
                for (int i = 0; i < this.itemCounts.length; i++) {
                    dos.writeByte(this.itemCounts[i]);
                }
                for (int hero = 0; hero < this.heroStats.length; hero++) {
                    for (int statIdx = 0; statIdx < this.heroStats[hero].length; statIdx++) {
                        dos.writeShort(this.heroStats[hero][statIdx]);
                    }
                }
                for (int hero = 0; hero < this.skillProgress.length; ++hero) {
                    for (int progIdx = 0; progIdx < this.skillProgress[hero].length; progIdx++) {
                        dos.writeShort(this.skillProgress[hero][progIdx][0]);
                        dos.writeShort(this.skillProgress[hero][progIdx][1]);
                    }
                }
                dos.writeBoolean(this.soundOn);
                this.canvasRef.writeArray(dos, this.packedState, 1);
                for (int lv = 0; lv < this.levelStates.length; lv++) {
                    if (this.levelStates[lv] == null) {
                        dos.writeByte(0);
                    } else {
                        dos.writeByte(this.levelStates[lv].length);
                        dos.write(this.levelStates[lv]);
                    }
                }
                this.canvasRef.writeArray(dos, this.unlockBits, 1);
                this.hero.save(dos);
                for (int n = 0; n < this.dynamicObjects.size(); n++) {
                    ((Sprite) this.dynamicObjects.elementAt(n)).save(dos);
                }
                RecordStore.deleteRecordStore(this.saveStoreName);
            } catch (Exception localException) {
            }
            dos.close();
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(this.saveStoreName, true);
            try {
                rs.addRecord(data, 0,
                        data.length);
            } finally {
                rs.closeRecordStore();
            }
            ret = true;
        } catch (Exception localException1) {
        }
        return ret;
    }

    /**
     * Enemy attack on one hero. With one living hero it hits hero 0 if present and alive, else
     * hero 1; with two it picks at random. Damage is scaled by calcDefense, doubled when critical
     * and halved when the victim guards. Example: attack 60 against 80% gives 48, 96 when
     * critical, 24 when guarding without a critical.
     */
    final void enemyStrike() {
        int dmg = this.calcAttack(0, 0);
        int[] active = this.countActive();
        int victim = active[0] == 1 ? (((this.heroStats[0][0] != -1) && (this.heroStats[0][2] > 0)) ? 0 : 1) : (Math.abs(this.random.nextInt() % 2));
        dmg = dmg * this.calcDefense(victim, this.enemies[0][1]) / 100 * (this.enemies[0][10] == 0 ? 1 : 2);
        dmg = dmg / (this.heroStats[victim][16] == 9 ? 2 : 1);
        this.heroStats[victim][2] -= dmg;
        this.addFloatingText(this.heroStats[victim][13], this.heroStats[victim][14], dmg);
        if (this.heroStats[victim][2] <= 0) {
            this.heroStats[victim][2] = 0;
        }
        // placeHeroes lays out the survivors again and clears every action; with no one left the
        // defeat message shows, the battle view is left and restartPending halts play.
        this.placeHeroes();
        if (this.countActive()[0] == 0) {
            this.canvasRef.showMessage(this.canvasRef.getText(17, 8), null);
            this.canvasRef.exitGame(this);
            this.canvasRef.showScreen(this.midletHandle, 3);
            this.canvasRef.enterGame(this);
            this.restartPending = true;
        }
    }

    /**
     * Every living party hero with an action below 5 (attack or skill) hits the enemy once; the
     * numbers stack 16 pixels apart per hero index.
     */
    final void heroesStrike() {
        for (int i = 0; i < this.heroStats.length; i++) {
            if (this.heroStats[i][0] != -1 && this.heroStats[i][9] == 1
                    && this.heroStats[i][16] < 5 && this.heroStats[i][2] > 0) {
                int dmg = this.calcAttack(i, -1);
                this.enemies[0][3] -= dmg;
                this.addFloatingText(this.enemies[0][8], this.enemies[0][9] - i * 16, dmg);
            }
        }
    }

    /**
     * Moves the camera so pixel (px, py), or that cell when inCells, sits at the viewport center,
     * clamped so the map never leaves a gap. Returns false if nothing changed and force is false;
     * otherwise it recomputes the visible cell range and sets dirty bit 0. Example: viewport 0-128
     * and px 30 give offset 64 - 30 = 34, clamped to 0.
     */
    final boolean centerView(int px, int py, boolean inCells, boolean force) {
        if (inCells) {
            this.mapToScreen(px, py, this.scratch);
            px = this.scratch[0];
            py = this.scratch[1];
        }
        short oldCamX = this.scratch[6];
        short oldCamY = this.scratch[7];
        this.scratch[6] = (short) ((this.viewport[2] + this.viewport[0] >> 1) - px);
        if (this.scratch[6] > this.viewport[0]) {
            this.scratch[6] = this.viewport[0];
        }
        if ((this.viewport[2] - this.scratch[6]) > this.scratch[8]) {
            this.scratch[6] = (short) (this.viewport[2] - this.scratch[8]);
        }
        this.scratch[7] = (short) ((this.viewport[3] + this.viewport[1] >> 1) - py);
        if (this.scratch[7] > this.viewport[1]) {
            this.scratch[7] = this.viewport[1];
        }
        if ((this.viewport[3] - this.scratch[7]) > this.scratch[9]) {
            this.scratch[7] = (short) (this.viewport[3] - this.scratch[9]);
        }
        if (!force && oldCamX == this.scratch[6] && oldCamY == this.scratch[7]) {
            return false;
        }
        if (this.mapParams[0] < 2) {
            // Grid layouts clip to the covered cells, rounding the end up. Example: 24-pixel
            // cells, offset -30 and viewport 0-128 give columns 1 up to, not including, (128 + 30
            // + 23) / 24 = 7.
            this.scratch[2] = (short) ((this.viewport[0] - this.scratch[6]) / this.mapParams[10]);
            this.scratch[4] = (short) ((this.viewport[2] - this.scratch[6] + this.mapParams[10] - 1) / this.mapParams[10]);
            this.scratch[3] = (short) ((this.viewport[1] - this.scratch[7]) / this.mapParams[11]);
            this.scratch[5] = (short) ((this.viewport[3] - this.scratch[7] + this.mapParams[11] - 1) / this.mapParams[11]);
            if (this.scratch[2] < 0) {
                this.scratch[2] = 0;
            }
            if (this.scratch[3] < 0) {
                this.scratch[3] = 0;
            }
            if (this.scratch[5] > this.scratch[11]) {
                this.scratch[5] = this.scratch[11];
            }
            if (this.scratch[4] > this.scratch[10]) {
                this.scratch[4] = this.scratch[10];
            }
        } else {
            // Other layouts walk the whole map and cull per cell while drawing.
            this.scratch[2] = this.scratch[3] = 0;
            this.scratch[4] = this.scratch[10];
            this.scratch[5] = this.scratch[11];
        }
        this.dirtyFlags |= 1;
        return true;
    }

    /**
     * Puts a number in the first free slot; with all three busy it is not shown.
     */
    final void addFloatingText(int px, int py, int val) {
        for (int i = 0; i < this.floatingTexts.length; i++) {
            if (this.floatingTexts[i][2] == -1) {
                this.floatingTexts[i][0] = px;
                this.floatingTexts[i][1] = py;
                this.floatingTexts[i][2] = val;
                this.floatingTexts[i][3] = 0;
                break;
            }
        }
    }

    /**
     * Reads the item's eight bonus fields (2-8 and 10) and, when hero is not -1, applies fields 2
     * and 3 as HP and MP restores capped at the hero's maxima. Example: 150 of 200 HP plus 100
     * gives 200.
     */
    final int[] itemEffects(int hero, int itemId) {
        int[] result = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        result[0] = this.getStat(1, itemId, 2, 0, this.textBuffer, false);
        result[1] = this.getStat(1, itemId, 3, 0, this.textBuffer, false);
        result[2] = this.getStat(1, itemId, 4, 0, this.textBuffer, false);
        result[3] = this.getStat(1, itemId, 5, 0, this.textBuffer, false);
        result[4] = this.getStat(1, itemId, 6, 0, this.textBuffer, false);
        result[5] = this.getStat(1, itemId, 7, 0, this.textBuffer, false);
        result[6] = this.getStat(1, itemId, 8, 0, this.textBuffer, false);
        result[7] = this.getStat(1, itemId, 10, 0, this.textBuffer, false);
        if (hero != -1) {
            this.heroStats[hero][2] += result[0];
            if (this.heroStats[hero][2] > this.heroStats[hero][3] * 20 + this.calcBonus(hero, 0)) {
                this.heroStats[hero][2] = (short) (this.heroStats[hero][3] * 20 + this.calcBonus(hero, 0));
            }
            this.heroStats[hero][8] += result[1];
            if (this.heroStats[hero][8] > this.heroStats[hero][7] * 10 + this.calcBonus(hero, 1)) {
                this.heroStats[hero][8] = (short) (this.heroStats[hero][7] * 10 + this.calcBonus(hero, 1));
            }
        }
        return result;
    }

    /**
     * Sets up a battle against enemyId drawn with sprite: stops bgmSound, clears floating numbers,
     * loads the battle map and sheet, fills the enemy row, places the heroes and waits for hero
     * choice (state 1).
     */
    final void startBattle(int sprite, int enemyId) {
        if (this.soundOn) {
            this.bgmSound.stop();
        }
        for (int ft = 0; ft < this.floatingTexts.length; ft++) {
            this.floatingTexts[ft][2] = -1;
        }
        // Enemy 14 uses battle map 13, and every other enemy uses map 12.
        if (enemyId == 14) {
            this.canvasRef.loadBattleMap(13, this, true);
        } else {
            this.canvasRef.loadBattleMap(12, this, true);
        }
        this.canvasRef.loadSheet(4, this.canvasRef.battleSheet, true);
        this.spawnEnemy(enemyId, sprite);
        this.placeHeroes();
        this.mode = 8;
        this.sceneState = 1;
    }

    /**
     * Enemy id 0 is a random encounter. In levels 9 and 11 it copies the stronger hero's level and
     * four stats; elsewhere it uses sprite 5 and table entry 5 or 6. For any other id, the
     * sprite argument is used. Max and current HP always start at [4]*20.
     */
    final void spawnEnemy(int enemyID, int sprite) {
        System.out.println("npcID:" + enemyID);
        if (enemyID == 0) {
            // Random encounters become enemy 5 or 6.
            enemyID = 5 + Math.abs(this.random.nextInt() % 2);
            if (this.stateSlot(2, 0, false) == 11 || this.stateSlot(2, 0, false) == 9) {
                this.enemies[0][0] = (short) (2 + Math.abs(this.random.nextInt() % 3));
                // In levels 9 and 11 the enemy mirrors whichever hero has the higher level, hero 0
                // on a tie.
                int target = this.levelOf(0, this.heroStats[0][1]) >= this.levelOf(1, this.heroStats[1][1]) ? 0 : 1;
                this.enemies[0][1] = (short) this.levelOf(0, this.heroStats[target][1]);
                for (int j = 0; j < 4; j++) {
                    this.enemies[0][4 + j] = this.heroStats[target][3 + j];
                }
                this.enemies[0][2] = this.enemies[0][3] = (short) (this.enemies[0][4] * 20);
                return;
            }
            this.enemies[0][0] = 5;
        } else {
            this.enemies[0][0] = (short) sprite;
        }
        if (enemyID == 14) {
            this.enemies[0][0] = 2;
        }
        for (int j = 0; j < 4; j++) {
            // Enemy table fields 2-5 fill [4]-[7] and field 1 the level. Example: field 2 of 5
            // gives 100 max HP.
            this.enemies[0][4 + j] = (short) this.getStat(0, enemyID, 2 + j, 0, this.textBuffer, false);
        }
        this.enemies[0][1] = (short) this.getStat(0, enemyID, 1, 0, this.textBuffer, false);
        this.enemies[0][2] = this.enemies[0][3] = (short) (this.enemies[0][4] * 20);
    }

    /**
     * Places living heroes on the battle stage. A lone hero takes the middle spot, heroPos[2].
     * heroCursor ends on the last living hero.
     */
    final void placeHeroes() {
        int[] active = this.countActive();
        // Three stage spots; with two heroes they take spots 0 and 1.
        int[][] heroPos = new int[][]{{Display.screenWidth / 2 + 24, this.stageY - 8}, {Display.screenWidth / 2 + 36 + 6, this.stageY + 4}, {Display.screenWidth / 2 + 24 + 12, this.stageY}};
        int slot = 0;
        for (short i = 0; i < this.heroStats.length; i++) {
            if (this.heroStats[i][0] != -1 && this.heroStats[i][9] == 1 && this.heroStats[i][2] > 0) {
                this.heroCursor = i;
                if (active[0] == 1) {
                    this.heroStats[i][13] = (short) heroPos[2][0];
                    this.heroStats[i][14] = (short) heroPos[2][1];
                } else {
                    this.heroStats[i][13] = (short) heroPos[slot][0];
                    this.heroStats[i][14] = (short) heroPos[slot][1];
                }
                slot++;
            }
        }
        this.enemies[0][8] = (short) (Display.screenWidth / 2 - 32);
        this.enemies[0][9] = (short) (this.stageY - 8);
        // Clearing actions here means every call, including the one after each enemy hit, resets
        // all choices.
        this.clearActions();
    }

    /**
     * Writes tile into one layer of a cell; returns false for a layer outside 0-4, a layer whose
     * mask is 0, or a cell outside the map. The value is masked so other layers stay intact.
     * Example: mask 31 at shift 5 with tile 40 stores 8 in bits 5-9.
     */
    final boolean setTile(int col, int row, int layer, int tile) {
        if (layer < 0 || layer > 4) {
            return false;
        }
        int mask = this.tileMasks[layer];
        if (mask == 0) {
            return false;
        }
        byte shift = this.mapParams[layer + 1];
        if (col < 0 || row < 0 || row >= this.mapTiles.length || col >= this.mapTiles[row].length) {
            return false;
        }
        int value = tile & mask;
        this.mapTiles[row][col] &= ~(mask << shift);
        this.mapTiles[row][col] |= (value << shift);
        return true;
    }

    /**
     * Refills menuEntries for a list mode and resets scroll and highlight. Visible rows are the
     * screen's line count minus 5, cut down to the entry count. Example: 208 / 16 = 13 lines give
     * 8 rows, and 3 entries leave 3. With no entries menuRows is 0 and the highlighted entry reads
     * -1.
     */
    final void buildMenu(int catOffset, int mode) {
        this.scrollOffset = 0;
        this.menuCount = 0;
        this.menuCursorRow = 0;
        this.menuRows = (short) (Display.screenHeight / this.canvasRef.lineHeight - 5);
        for (int m = 0; m < this.menuEntries.length; m++) {
            this.menuEntries[m] = -1;
        }
        switch (mode) {
            case 1: {
                for (int stat = 1; stat < 9; stat++) {
                    this.menuEntries[this.menuCount] = (short) stat;
                    this.menuCount++;
                }
                break;
            }
            case 2: {
                for (int skill = 0; skill < this.skillProgress[this.selectedHero].length; skill++) {
                    if (this.skillProgress[this.selectedHero][skill][0] != -1) {
                        this.menuEntries[this.menuCount] = (short) skill;
                        this.menuCount++;
                    }
                }
                break;
            }
            case 3: {
                // equipment for the selected slot; hero 0 and hero 1 use different weapon ranges
                for (int item = 0; item < this.itemCounts.length; item++) {
                    int kind;
                    // Field 1 is the kind: slot 0 lists kind 1 and slot 1 kind 2. Example: an
                    // owned kind-1 item 17 is listed only for hero 1.
                    if (this.itemCounts[item] > 0 && (kind = this.getStat(1, item, 1, 0, this.textBuffer, false)) == this.equipSlot + 1) {
                        if (kind == 1) {
                            if (this.selectedHero == 0 && item < 17 || this.selectedHero == 1 && item > 16) {
                                this.menuEntries[this.menuCount] = (short) item;
                                this.menuCount++;
                            }
                        } else {
                            this.menuEntries[this.menuCount] = (short) item;
                            this.menuCount++;
                        }
                    }
                }
                break;
            }
            case 4: {
                for (int item = 0; item < this.itemCounts.length; item++) {
                    if (this.itemCounts[item] > 0) {
                        int kind;
                        // Usable items are kinds 0 and 4.
                        if ((kind = this.getStat(1, item, 1, 0, this.textBuffer, false)) == 0 || kind == 4) {
                            this.menuEntries[this.menuCount] = (short) item;
                            this.menuCount++;
                        }
                    }
                }
                break;
            }
            case 5: {
                for (int item = 0; item < this.itemCounts.length; item++) {
                    if (this.itemCounts[item] > 0) {
                        this.menuEntries[this.menuCount] = (short) item;
                        this.menuCount++;
                    }
                }
                break;
            }
            case 6: {
                for (int item = 0; item < this.itemCounts.length; item++) {
                    // The shop lists every kind-0 item, owned or not.
                    if (this.itemCounts[item] >= 0) {
                        if (this.getStat(1, item, 1, 0, this.textBuffer, false) == 0) {
                            this.menuEntries[this.menuCount] = (short) item;
                            this.menuCount++;
                        }
                    }
                }
                break;
            }
            case 7: {
                for (int item = 0; item < this.itemCounts.length; item++) {
                    if (this.itemCounts[item] > 0) {
                        if (this.getStat(1, item, 1, 0, this.textBuffer, false) == 0) {
                            this.menuEntries[this.menuCount] = (short) item;
                            this.menuCount++;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        if (this.menuCount < this.menuRows) {
            this.menuRows = this.menuCount;
        }
    }

    /**
     * Stops whichever player is running; errors are swallowed.
     */
    final void pauseMusic() {
        try {
            if (this.mapMusic.getState() == Player.STARTED) {
                this.mapMusic.stop();
            }
            if (this.battleMusic.getState() == Player.STARTED) {
                this.battleMusic.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs every entry of script whose type is eventType and whose level condition matches; a
     * nonzero condition compares with ownLevel when bit 27 is set and with levelFilter otherwise.
     * Choices and conditions run the same script again under event types 9, 10 and 11. Returns
     * true after a level change, which ends the walk, or when an event-4 entry ran.
     */
    final boolean runScript(int[] script, int eventType, int levelFilter, int ownLevel, String[] params, Sprite obj) {
        if (script == null) {
            return false;
        }
        // levelStateAt answers 7 when the level has no state array or the index is out of range, so a
        // filter of 7 means nothing runs.
        if (levelFilter == 7) {
            return false;
        }
        boolean processed = false;
        for (int i = 0; i < script.length; i++) {
            // bits 28-31: event type, bits 24-26: level condition, bit 27: compare against own level
            if ((script[i] >> 28 & 15) != eventType) {
                continue;
            }
            if ((script[i] >> 24 & 7) != 0) {
                int rawLevel = (script[i] >> 27) & 1;
                if (!(rawLevel != 0 ? ((script[i] >> 24 & 7) == ownLevel) : ((script[i] >> 24 & 7) == levelFilter))) {
                    continue;
                }
            }
            if (eventType == 4) {
                // Event 4 entries first reset the hero's action to state[9] and mark the event as
                // handled.
                this.hero.setAction(this.hero.state[9], 0);
                this.canvasRef.invalidate();
                processed = true;
            }
            // bits 20-23: opcode
            switch (script[i] >> 20 & 15) {
                case 13: {
                    // Teleport within the level: column bits 10-15, row bits 0-5; the hero's pixel
                    // position follows through mapToScreen.
                    byte col = (byte) (script[i] >> 10 & 63);
                    byte row = (byte) (script[i] & 63);
                    this.hero.state[0] = col;
                    this.hero.state[1] = row;
                    this.mapToScreen(col, row, this.hero.position);
                    break;
                }
                case 6: {
                    // Target in bits 10-19 and amount in bits 0-9 biased by 500, so -500 to 523;
                    // example, 510 is +10. Targets: 0 gold, 40 gold times 10, 50-53 teach skill
                    // target - 50 to hero k, and anything else adds k of item target - 1 with a
                    // message.
                    int target = script[i] >> 10 & 1023;
                    int k = (script[i] & 1023) - 500;
                    switch (target) {
                        case 0: {
                            System.out.println("money:" + k);
                            this.goldBalance += k;
                            break;
                        }
                        case 40: {
                            System.out.println("money:" + k * 10);
                            this.goldBalance += k * 10;
                            break;
                        }
                        case 50:
                        case 51:
                        case 52:
                        case 53: {
                            this.skillProgress[k][target - 50][0] = 0;
                            this.skillProgress[k][target - 50][1] = 0;
                            break;
                        }
                        default: {
                            String template = this.canvasRef.getText(17, 5);
                            this.itemCounts[target - 1] += k;
                            String[] msgParams = new String[]{"", ""
                                        + (k > 0 ? ("+" + Integer.toString(k)) : Integer.toString(k))};
                            this.getStat(1, target - 1, 0, 0, msgParams, false);
                            String message = this.canvasRef.format(template, msgParams);
                            this.canvasRef.showMessage(message, null);
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    if (obj != null) {
                        // Configures the owning object from bits 12-19, bits 8-15 minus 25 and the
                        // hero's state[5], then sets its action from bits 0-2.
                        int level = script[i] >> 12 & 255;
                        System.out.println("nLevel:" + level);
                        obj.configure(level, (script[i] >> 8 & 255) - 25, this.hero.state[5]);
                        obj.setAction(script[i] & 7, 0);
                    }
                    break;
                }
                case 0: {
                    // The text index in bits 10-17 selects the params entry, and each of its lines
                    // is shown in turn.
                    int text = script[i] >> 10 & 255;
                    String[] lines = this.canvasRef.splitText(params[text]);
                    for (int j = 0; j < lines.length; j++) {
                        int[] speaker = null;
                        char first;
                        // '@' lines are spoken by the script owner, '^' lines by the hero
                        if ((first = lines[j].charAt(0)) == '@' && obj != null) {
                            speaker = obj.getDialogInfo();
                            lines[j] = lines[j].substring(1);
                        } else if (first == '^') {
                            speaker = this.hero.getDialogInfo();
                            lines[j] = lines[j].substring(1);
                        }
                        this.canvasRef.showMessage(lines[j], speaker);
                    }
                    break;
                }
                case 12: {
                    // A menu is offered only when bits 0-7 are 0 and the text has a prompt and at
                    // least one option. Option k reruns the script as event 11 with level filter k
                    // + 2 and own level k; example, the second option (k 1) runs event-11 entries
                    // whose condition is 3, or 1 with bit 27 set.
                    int text = script[i] >> 14 & 63;
                    int value = script[i] & 255;
                    String[] parts;
                    if (value <= 0 && (parts = this.canvasRef.splitText(params[text])).length > 1) {
                        String prompt = parts[0];
                        String[] options = new String[parts.length - 1];
                        for (int o = 0; o < options.length; o++) {
                            options[o] = parts[o + 1];
                        }
                        int k = this.canvasRef.choose(prompt, options);
                        if (k >= 0) {
                            this.runScript(script, 11, k + 2, k, params, obj);
                        }
                    }
                    break;
                }
                case 11: {
                    int text = script[i] >> 14 & 63;
                    // Text bits 14-19, check bits 8-13, value bits 0-7.
                    int check = script[i] >> 8 & 63;
                    int value = script[i] & 255;
                    // conditions run event 9 when met and event 10 otherwise
                    switch (check) {
                        case 0: {
                            if (this.goldBalance >= value) {
                                this.runScript(script, 9, levelFilter, ownLevel, params, obj);
                                break;
                            }
                            this.runScript(script, 10, levelFilter, ownLevel, params, obj);
                            break;
                        }
                        case 30: {
                            boolean enough = true;
                            // Check 30: every item 2-7 must be held in at least the amount of its
                            // field 9.
                            for (int item = 2; item < 8; item++) {
                                int reqQty = this.getStat(1, item, 9, 0, this.textBuffer, false);
                                if (this.itemCounts[item] < reqQty) {
                                    enough = false;
                                    break;
                                }
                            }
                            if (enough) {
                                this.runScript(script, 9, levelFilter, ownLevel, params, obj);
                                break;
                            }
                            this.runScript(script, 10, levelFilter, ownLevel, params, obj);
                            break;
                        }
                        case 31: {
                            // Check 31: hero 0 must have item 12 in column 10 and item 11 in
                            // column 11.
                            if (this.heroStats[0][10] == 12 && this.heroStats[0][11] == 11) {
                                this.runScript(script, 9, levelFilter, ownLevel, params, obj);
                                break;
                            }
                            this.runScript(script, 10, levelFilter, ownLevel, params, obj);
                            break;
                        }
                        case 40: {
                            if (this.goldBalance >= value * 10) {
                                this.runScript(script, 9, levelFilter, ownLevel, params, obj);
                                break;
                            }
                            this.runScript(script, 10, levelFilter, ownLevel, params, obj);
                            break;
                        }
                        default: {
                            // Other codes ask a yes/no question, the text that bits 14-19 pick.
                            // Any nonzero value in bits 0-7 takes the failure branch without asking.
                            if (value > 0 || !this.canvasRef.confirm(params[text])) {
                                this.runScript(script, 10, levelFilter, ownLevel, params, obj);
                                break;
                            }
                            this.runScript(script, 9, levelFilter, ownLevel, params, obj);
                        }
                    }
                    break;
                }
                case 2: {
                    // Countdown from bits 0-19: an owning object keeps it in position[2];
                    // otherwise the level list uses slot 5 and the global list slot 4, which
                    // update counts down.
                    int k = script[i] & 1048575;
                    if (obj != null) {
                        obj.position[2] = (short) k;
                        break;
                    }
                    if (script == this.eventScripts[0]) {
                        this.stateSlot(5, k, true);
                        break;
                    }
                    this.stateSlot(4, k, true);
                    break;
                }
                case 1: {
                    // Level change, skipped while the owning object is moving. Level bits 12-19,
                    // column 7-11, row 2-6, direction 0-1. Exit events run before the new level
                    // loads, and the walk stops here with true.
                    if (obj != null && obj.getMoveState() > 0) {
                        break;
                    }
                    int k = script[i] >> 12 & 255;
                    int destCol = script[i] >> 7 & 31;
                    int destRow = script[i] >> 2 & 31;
                    int destDir = script[i] & 3;
                    this.runEvent(3, true);
                    this.notifySprites(3, 0);
                    this.suspended = true;
                    this.enterLevel(k, destCol, destRow, destDir);
                    this.centerView(destCol, destRow, true, true);
                    this.sprites.removeAllElements();
                    this.addSprite(this.hero);
                    // All dirty bits make the next update rebuild and repaint the new level.
                    this.dirtyFlags = 127;
                    return true;
                }
                case 3: {
                    int k = script[i] >> 12 & 255;
                    // Writes value bits 0-3 into level k's state at index bits 4-11.
                    this.levelStateAt(k, script[i] >> 4 & 255, script[i] & 15, true);
                    if (k == this.stateSlot(2, 0, false)) {
                        for (int m = 0; m < this.dynamicObjects.size(); m++) {
                            this.dynamicObjects.elementAt(m);
                        }
                    }
                    break;
                }
                case 4: {
                    // Opens the shop with every kind-0 item listed.
                    this.mode = 6;
                    this.buildMenu(0, 6);
                    break;
                }
                case 14: {
                    // Tile write: column bits 15-19, row 10-14, layer 7-9, tile 0-6.
                    this.setTile(script[i] >> 15 & 31, script[i] >> 10 & 31, script[i] >> 7 & 7, script[i] & 127);
                    break;
                }
                case 9: {
                    // Value 100 adds hero 1 to the party, 101 requests a restart, above 101 starts
                    // a boss battle with enemy value - 100, and any other value a normal battle
                    // with that enemy id; battles start only outside battle and from an owning
                    // object, whose state[5] gives the sprite. Example: 105 is a boss battle with
                    // enemy 5.
                    if ((script[i] & 255) == 100) {
                        this.heroStats[1][9] = 1;
                    } else if ((script[i] & 255) == 101) {
                        this.restartPending = true;
                    } else if ((script[i] & 255) > 101) {
                        this.bossMode = true;
                        if (this.mode != 8 && obj != null) {
                            this.startBattle((script[i] & 255) - 100, obj.state[5]);
                            this.pendingSprite = obj;
                        }
                    } else if (this.mode != 8 && obj != null) {
                        this.bossMode = false;
                        this.startBattle((script[i] & 255), obj.state[5]);
                        this.pendingSprite = obj;
                    }
                    break;
                }
                case 10: {
                    // Flag index in bits 1-10, value in bit 0. Example: index 70 is bit 6 of
                    // unlockBits[2].
                    int bitIndex = script[i] >> 1 & 1023;
                    int bitValue = script[i] & 1;
                    int row = bitIndex / 32;
                    int colInRow = bitIndex % 32;
                    this.unlockBits[row] &= ~(1 << colInRow);
                    this.unlockBits[row] |= (bitValue << colInRow);
                    break;
                }
                case 7: {
                    break;
                }
                case 8: {
                    // Level bits 10-17, index bits 0-4, value bits 5-9. Zero values are not
                    // written; in the current level every object whose state[8] equals the index
                    // gets state[7] set to -1.
                    int current = this.stateSlot(2, 0, false);
                    int level = script[i] >> 10 & 255;
                    int index = script[i] & 31;
                    int value = script[i] >> 5 & 31;
                    if (this.levelStates[level] != null) {
                        if (value > 0) {
                            this.levelStates[level][index] = (byte) value;
                        }
                        if (level == current) {
                            for (int o = 0; o < this.dynamicObjects.size(); o++) {
                                Sprite dyn = (Sprite) this.dynamicObjects.elementAt(o);
                                if (dyn.state[8] == index) {
                                    dyn.state[7] = -1;
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return processed;
    }

    /**
     * With levelList true, runs the current level's script list, filtered by byte 0 of that level's
     * state array. Otherwise runs the global list with slot 1 as both filters.
     */
    private void runEvent(int eventType, boolean levelList) {
        int scriptLevel = this.stateSlot(1, 0, false);
        if (levelList) {
            if (this.eventScripts != null) {
                this.runScript(this.eventScripts[0], eventType, this.levelStateAt(-1, 0, 0, false), scriptLevel, this.levelTexts[0], null);
            }
            return;
        }
        this.runScript(this.canvasRef.scripts, eventType, scriptLevel, scriptLevel, this.canvasRef.texts, null);
    }

    /**
     * Reads one field of entry id in table category, loading the table on first use. Field 0
     * ignores the category, writes entry id of text group 19 into buf[0] and returns 0; other
     * fields come from canvasRef.getTableValue.
     */
    final int getStat(int category, int id, int field, int reserved, String[] buf, boolean full) {
        if (this.pools[category].isEmpty()) {
            this.canvasRef.loadTable(category, this.pools[category]);
        }
        if (field == 0) {
            buf[0] = this.canvasRef.getText(19, id);
            return 0;
        } else {
            return this.canvasRef.getTableValue(this.pools[category], id, field, reserved, buf, full);
        }
    }
}
