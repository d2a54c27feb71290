/*
 * Checks BattleScreen.findSpriteAt and the save record on rig screens that no loop drives, calling
 * their methods straight from the test thread. findSpriteAt takes a point, a box size, the mover
 * and a strict flag. It answers the blocking object, the mover itself when a tile or the map edge
 * blocks, or null when the way is free.
 */
package ixvenia;

import static ixvenia.Play.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** What stops a mover in findSpriteAt, and the save record. The rig's level 0 has 24 px cells. */
public class MapRulesTest {

    /** The pixel centre of a column or row. */
    static int px(int cell) {
        // Cell 4 gives 108.
        return cell * 24 + 12;
    }

    @Test
    public void tilesFloorsAndTheMapEdgeBlock() throws Exception {
        BattleScreen b = rig();
        Sprite h = b.hero;
        assertNull("grass", b.findSpriteAt(px(4), px(4), 10, 10, h, true));
        // x 26 lies 2 px inside column 1, so only something covering the whole cell catches it.
        assertSame("a wall fills its cell", h, b.findSpriteAt(24 + 2, px(9), 2, 2, h, true));
        assertSame("the gate", h, b.findSpriteAt(px(6), px(9), 10, 10, h, true));
        assertSame("a tree's box", h, b.findSpriteAt(px(12), px(3), 10, 10, h, true));
        // x 290 is 2 px into column 12, to the left of the tree's narrower box.
        assertNull("beside a tree's box", b.findSpriteAt(12 * 24 + 2, px(3), 2, 2, h, true));
        assertSame("water, mask 15", h, b.findSpriteAt(px(6), px(1), 10, 10, h, true));
        // The map is 14 cells (336 px) each way. A 10 px box at x 5, or at y 331, counts as over
        // the edge.
        assertSame("the left edge", h, b.findSpriteAt(5, px(4), 10, 10, h, true));
        assertSame("the bottom edge", h, b.findSpriteAt(px(4), 14 * 24 - 5, 10, 10, h, true));
        // Setting cell 4,4 to no floor makes it block.
        b.setTile(4, 4, 0, 0);
        assertSame("no floor", h, b.findSpriteAt(px(4), px(4), 10, 10, h, true));
    }

    @Test
    public void quarterMasksBlockTheirQuarter() throws Exception {
        BattleScreen b = rig();
        // Points in the four quarters of cell 4,4, which spans 96 to 119 px: 100 falls in the
        // first half and 116 in the second, going clockwise from the top left.
        int[][] at = {{100, 100}, {116, 100}, {116, 116}, {100, 116}};
        for (int bit = 0; bit < 4; bit++) {
            // Entry 1 is the mask that cell 4,4 uses, and bit q blocks only quarter q. For
            // example, mask 4 blocks only the point 116,116.
            b.tileCollision[1] = (short) (1 << bit);
            for (int q = 0; q < 4; q++) {
                boolean blocked = b.findSpriteAt(at[q][0], at[q][1], 1, 1, b.hero, true) == b.hero;
                assertEquals("mask " + (1 << bit) + ", quarter " + q, q == bit, blocked);
            }
        }
    }

    @Test
    public void objectsTheHeroAndMarkersStopMovers() throws Exception {
        BattleScreen b = rig();
        Sprite elder = object(b, 1);
        Sprite well = object(b, 9);
        assertSame(elder, b.findSpriteAt(px(2), px(1), 10, 10, b.hero, true));
        assertSame("the hero stops others", b.hero, b.findSpriteAt(px(3), px(2), 10, 10, object(b, 6), true));
        elder.defeat();
        assertNull("a defeated object is gone", b.findSpriteAt(px(2), px(1), 10, 10, b.hero, true));
        // Row 14 is one past the last row of the 14-row map.
        assertEquals("a border marker sits outside the map", 14, object(b, 10).state[1]);
        assertSame("not strict: found, not fired", well, b.findSpriteAt(px(11), px(1), 10, 10, b.hero, false));
        b.hero.state[4] = 2;
        assertSame("a moving mover: found, not fired", well, b.findSpriteAt(px(11), px(1), 10, 10, b.hero, true));
        b.hero.state[4] = 0;
        // Emptying script 9's event table takes away its event 4.
        b.eventScripts[9] = new int[0];
        assertNull("a marker with no event 4 lets movers by", b.findSpriteAt(px(11), px(1), 10, 10, b.hero, true));
    }

    @Test
    public void theSaveRecordBringsBackTheGame() throws Exception {
        BattleScreen b = rig();
        // A screen that never entered a level refuses to save.
        assertFalse("no level, no save", new BattleScreen(rigDisplay, 12).saveGame(0));
        set(b, "goldBalance", 4321);
        items(b)[5] = 7;
        stats(b)[1][9] = 1;
        stats(b)[0][2] = 123;
        ((short[][][]) get(b, "skillProgress"))[1][3] = new short[]{0, 35};
        set(b, "soundOn", false);
        ((byte[][]) get(b, "levelStates"))[0][2] = 9;
        ((int[]) get(b, "unlockBits"))[3] = 0x55;
        // Changes the load must bring back: the hero moved to 5,2, object 3 defeated, and object
        // 7's third position value set to 40.
        b.hero.state[0] = 5;
        b.mapToScreen(5, 2, b.hero.position);
        object(b, 3).defeat();
        object(b, 7).position[2] = 40;
        assertTrue(b.saveGame(0));
        BattleScreen c = new BattleScreen(rigDisplay, 12);
        assertTrue(c.loadGame(false));
        assertEquals(4321, num(c, "goldBalance"));
        assertArrayEquals(items(b), items(c));
        assertArrayEquals(stats(b), stats(c));
        assertArrayEquals((short[][][]) get(b, "skillProgress"), (short[][][]) get(c, "skillProgress"));
        assertEquals(0, num(c, "soundOn"));
        assertArrayEquals((byte[][]) get(b, "levelStates"), (byte[][]) get(c, "levelStates"));
        assertArrayEquals((int[]) get(b, "unlockBits"), (int[]) get(c, "unlockBits"));
        assertArrayEquals(b.hero.state, c.hero.state);
        assertArrayEquals(b.hero.position, c.hero.position);
        assertEquals(-1, object(c, 3).state[7]);
        assertEquals(40, object(c, 7).position[2]);
        // A loaded game stands in state 3 rather than the play state 4 used after enter events.
        assertEquals("loaded: no enter events", 3, c.stateSlot(0, 0, false));
        assertEquals(0, c.stateSlot(2, 0, false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three ints written with code 1 take 16 bytes. readArray with the same code gives back -1
        // and 1 << 30 unchanged.
        rigDisplay.writeArray(new DataOutputStream(out), new int[]{7, -1, 1 << 30}, 1);
        assertEquals(16, out.size());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertArrayEquals(new int[]{7, -1, 1 << 30}, (int[]) rigDisplay.readArray(in, 0, 1));
    }
}
