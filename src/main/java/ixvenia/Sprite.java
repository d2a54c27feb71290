/*
 * Holds one map object's cell, pixel position, action, countdown and script index in short arrays.
 * Each tick advances its animation, runs the countdown down to event 8 and moves a walking object
 * a pixel share of a step at a time. Other events go to BattleScreen.runScript with the object's
 * own script list. step claims the target cell at once, and collides tests both the standing and
 * the target place. save and load write and read state and position in the same order.
 */
package ixvenia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A map object: a person, a chest or a monster, or a marker without frames (a door, a patch of
 * grass) that fires its event 4 when the hero steps against it.
 */
public class Sprite {

    // Ticks an object takes to walk one cell.
    static final int STEP_TICKS = 12;
    protected final BattleScreen game;
    // 0 column, 1 row, 2 action (0-3 facing, 4-7 walking), 3 animation tick, 4 ticks left of the
    // current step, 5 level (the enemy id of its fight), 6 cells left to walk (below 0 it
    // wanders), 7 -1 once gone, 8 script index, 9 facing.
    short[] state;
    // 0-1 map pixels of its centre, 2 the countdown to its event 8.
    short[] position;
    int[][] frames;
    /**
     * Bits 16-23 are the half-width and bits 24-31 the half-height of the box that step tests
     * with; collides uses the same fields.
     */
    int info;
    /**
     * One byte per script list, passed to runScript with the list of the same index.
     */
    private byte[] levelState;

    Sprite(BattleScreen game, int col, int row) {
        this.game = game;
        this.state = new short[10];
        this.position = new short[3];
        this.state[0] = (short) col;
        this.state[1] = (short) row;
    }

    final void init(int col, int row, int[][] frames, int info, int script, byte[] levelState) {
        // Everything is cleared, state 7 included, so a reused object comes back even if it was
        // gone.
        for (int i = 0; i < this.state.length; i++) {
            this.state[i] = 0;
        }
        this.state[0] = (short) col;
        this.state[1] = (short) row;
        this.state[8] = (short) script;
        this.frames = frames;
        this.info = info;
        this.levelState = levelState;
        this.game.mapToScreen(col, row, this.position);
        this.position[2] = 0;
        // A new object faces direction 3 and stands still.
        this.setAction(3, 0);
    }

    /**
     * Actions 0-3 face a DIRECTIONS index, 4-7 walk that way.
     */
    final void setAction(int action, int frame) {
        this.state[2] = (short) action;
        this.state[3] = (short) frame;
        // The facing is the action's low two bits, so walking action 5 faces 1.
        this.state[9] = (short) (action & 3);
    }

    /**
     * Script opcode 5: the level is the enemy id of the object's fight; a walking action goes on
     * for offset cells, or wanders when offset is below 0.
     */
    final void configure(int level, int offset, int heroLevel) {
        this.state[5] = (short) level;
        this.state[6] = (short) offset;
    }

    /**
     * Nonzero while the object walks.
     */
    final int getMoveState() {
        // A walking action answers at least 1 even between steps. Example: action 5 with 0 ticks
        // left answers 1; action 2 with 0 ticks answers 0.
        return this.state[2] >= 4 ? this.state[4] + 1 : this.state[4];
    }

    /**
     * Type -1 is the tick: the countdown runs down to event 8 and a walking object takes its
     * steps. Other types run the object's own script list.
     */
    boolean handleEvent(int type, int key) {
        // A gone object ignores every event, the tick included.
        if (this.state[7] == -1) {
            return false;
        }
        if (type != -1) {
            return this.game.runScript(this.game.eventScripts[this.state[8]], type, this.levelState[this.state[8]], this.state[5],
                    this.game.levelTexts[this.state[8]], this);
        }
        this.state[3]++;
        // 0 means no countdown; a countdown of 1 fires event 8 on this tick and then stays 0.
        if (this.position[2] > 0 && --this.position[2] == 0) {
            this.handleEvent(8, 0);
        }
        if (this.state[4] > 0) {
            // Example: a 24-pixel tile gives 2 pixels a tick over 12 ticks.
            this.move(this.game.tileSize[0] / STEP_TICKS);
        } else if (this.state[2] >= 4) {
            // No cells left, so it stops and faces its last way.
            if (this.state[6] == 0) {
                this.setAction(this.state[9], 0);
            } else {
                // A negative count picks a random direction for every step and never counts down.
                int dir = this.state[6] < 0 ? this.game.randomBelow(4) : this.state[9];
                this.setAction(dir + 4, 0);
                // Only a step that started uses up a cell; a blocked step is tried again on the
                // next tick.
                if (this.step(dir, STEP_TICKS) && this.state[6] > 0) {
                    this.state[6]--;
                }
            }
        }
        return false;
    }

    /**
     * Starts a one-cell step if findSpriteAt finds the way free; the cell is taken at once.
     */
    final boolean step(int dir, int ticks) {
        // The point one tile away from the centre in that direction.
        short[] to = this.game.toScreen(this.position[0], this.position[1], this.game.tileSize[0], dir);
        int x = to[0];
        int y = to[1];
        if (this.game.findSpriteAt(x, y, this.info >> 16 & 255, this.info >> 24 & 255, this, true) != null) {
            return false;
        }
        // The cell is taken before the walk, so other objects see it as occupied while this one is
        // still moving.
        short[] cell = this.game.mapToWorld(x, y, null, true);
        this.state[0] = cell[0];
        this.state[1] = cell[1];
        this.state[4] = (short) ticks;
        this.game.dirtyFlags |= 2;
        return true;
    }

    final void move(int pixels) {
        // Moves along the facing, state 9.
        short[] to = this.game.toScreen(this.position[0], this.position[1], pixels, this.state[9]);
        this.position[0] = to[0];
        this.position[1] = to[1];
        this.state[4]--;
        this.game.dirtyFlags |= 2;
    }

    /**
     * The speaker of a dialogue line: the object's frames as it faces now.
     */
    final int[] getDialogInfo() {
        return this.frames == null ? null : this.frames[this.state[9]];
    }

    void draw(Graphics g, short[] viewport) {
        if (this.frames != null && this.state[7] != -1) {
            // The frame changes every 4 ticks; scratch 6 and 7 are added to the map position to
            // place it on the screen.
            this.game.canvasRef.drawAnim(g, this.frames[this.state[2]], this.position[0] + this.game.scratch[6],
                    this.position[1] + this.game.scratch[7], this.state[3] >> 2, -1, viewport);
        }
    }

    /**
     * Above every tile: the seconds left of a running countdown.
     */
    final void drawOverlay(Graphics g, short[] viewport) {
        if (this.position[2] > 0 && this.state[7] != -1) {
            // Ticks left turned into whole seconds, rounded up by the + 1. Example: 45 ticks give
            // 45 * 50 / 1000 = 2, plus 1 = 3.
            Display.drawText(Integer.toString(this.position[2] * Display.TICK / 1000 + 1), this.position[0] + this.game.scratch[6] - 3,
                    this.position[1] + this.game.scratch[7] - this.game.tileSize[1], g, 16777215, 0);
        }
    }

    final boolean isVisible(short[] viewport) {
        int x = this.position[0] + this.game.scratch[6];
        int y = this.position[1] + this.game.scratch[7];
        int size = this.game.tileSize[0];
        // A tile of margin on each side, so an object partly in view is still drawn.
        return this.frames != null && this.state[7] != -1 && x + size > viewport[0] && x - size < viewport[2]
                && y + size > viewport[1] && y - size < viewport[3];
    }

    /**
     * Rows down, and in a row columns right to left, as drawTiles walks the map.
     */
    final int sortKey(int mapKind) {
        // Example: row 3, column 5 gives 5 * 256 - 5 = 1275. The row always wins while columns
        // stay below 256.
        return (this.state[1] + 2) * 256 - this.state[0];
    }

    /**
     * Whether the box meets the object where it stands or in the cell it is walking to. A marker
     * fills its cell.
     */
    final boolean collides(short[] box, int cx, int cy) {
        if (this.state[7] == -1) {
            return false;
        }
        // A marker uses half a tile each way, so its box fills its cell.
        int hw = this.frames == null ? this.game.tileSize[0] >> 1 : this.info >> 16 & 255;
        int hh = this.frames == null ? this.game.tileSize[1] >> 1 : this.info >> 24 & 255;
        short[] cell = this.game.mapToScreen(this.state[0], this.state[1], new short[2]);
        // The first box is where it stands now, the second the centre of the cell it holds, which
        // is the target cell during a step.
        return Display.intersects(box, new short[]{(short) (this.position[0] - hw), (short) (this.position[1] - hh),
            (short) (this.position[0] + hw), (short) (this.position[1] + hh)})
                || Display.intersects(box, new short[]{(short) (cell[0] - hw), (short) (cell[1] - hh), (short) (cell[0] + hw),
                    (short) (cell[1] + hh)});
    }

    /**
     * Its fight was won: the object is gone.
     */
    final void defeat() {
        this.state[7] = -1;
    }

    final void save(DataOutputStream out) throws IOException {
        // Ten state shorts and then three position shorts, 26 bytes; load reads the same order.
        // frames, info and levelState are not written.
        for (int i = 0; i < this.state.length; i++) {
            out.writeShort(this.state[i]);
        }
        for (int i = 0; i < this.position.length; i++) {
            out.writeShort(this.position[i]);
        }
    }

    final void load(DataInputStream in) throws IOException {
        for (int i = 0; i < this.state.length; i++) {
            this.state[i] = in.readShort();
        }
        for (int i = 0; i < this.position.length; i++) {
            this.position[i] = in.readShort();
        }
    }
}
