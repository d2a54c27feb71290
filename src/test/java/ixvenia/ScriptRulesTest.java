/*
 * Feeds BattleScreen.runScript hand-packed int words and checks the fields those words change,
 * read through the name-based helpers get, set and num from Play. Every test starts from a fresh
 * rig(), so nothing carries from one test to the next. A word keeps its event in bits 28-31, a
 * condition in bits 24-27 and an opcode in bits 20-23, as gold() builds it. The tests cover event
 * and level filtering, then state, flag, tile, hero and object words, party and fight words,
 * dialogue branches and warps. They end with the packed slot, tile and level-state helpers those
 * words write through.
 */
package ixvenia;

import static ixvenia.Play.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** How runScript decodes its words, and the packed registers and tiles that words change. */
public class ScriptRulesTest {

    /** Opcode 6, gold: bits 0-9 less 500. */
    static int gold(int event, int condition, int amount) {
        // 0x600000 puts opcode 6 in bits 20-23, so gold(7, 2, 10) is 0x72600000 | 510; amounts
        // from -500 to 523 keep 500 + amount inside the ten low bits.
        return event << 28 | condition << 24 | 0x600000 | (500 + amount);
    }

    static int goldOf(BattleScreen b) throws Exception {
        return num(b, "goldBalance");
    }

    @Test
    public void eventTypeAndLevelConditionsChooseTheWords() throws Exception {
        BattleScreen b = rig();
        int[] s = {gold(7, 0, 1), gold(7, 2, 10), gold(7, 8 | 3, 100), gold(8, 0, 200)};
        // runScript answers false for a run of gold words and for a null script; the event-4 word
        // and a warp make it answer true.
        assertFalse(b.runScript(s, 7, 2, 3, null, null));
        b.runScript(s, 7, 3, 2, null, null);
        b.runScript(s, 8, 2, 3, null, null);
        b.runScript(s, 7, 7, 3, null, null);
        // The first run pays the words for conditions 0, 2 and 8 | 3 (111), the second only
        // condition 0 (1), the event-8 run only the event-8 word (200), and level 7 pays nothing,
        // not even condition 0: 1000 + 312 = 1312.
        assertEquals("111 + 1 + 200, and nothing on filter 7", 1312, goldOf(b));
        assertFalse(b.runScript(null, 7, 0, 0, null, null));
        // Action 6 gives the event-4 word something to stop; state[2] holds the action number, 6
        // before and 2 after.
        b.hero.setAction(6, 0);
        assertTrue(b.runScript(new int[]{gold(4, 0, 0)}, 4, 0, 0, null, null));
        assertEquals("event 4 stops the hero", 2, b.hero.state[2]);
    }

    @Test
    public void stateWordsDecodeTheirFields() throws Exception {
        BattleScreen b = rig();
        Sprite dog = object(b, 6);
        byte[] state = ((byte[][]) get(b, "levelStates"))[0];
        int[] unlock = (int[]) get(b, "unlockBits");
        // Opcode 2 puts its low value, 0x64 = 100, into the given object's position[2]; with no
        // object it writes slot 5 when the script is the array held in eventScripts[0], and slot 4
        // otherwise.
        b.runScript(new int[]{0x00200064}, 0, 1, 1, null, dog);
        assertEquals(100, dog.position[2]);
        b.eventScripts[0] = new int[]{0x00200010};
        b.runScript(b.eventScripts[0], 0, 1, 1, null, null);
        b.runScript(new int[]{0x00200020}, 0, 1, 1, null, null);
        assertEquals("the level's list: slot 5", 16, b.stateSlot(5, 0, false));
        assertEquals(32, b.stateSlot(4, 0, false));
        b.runScript(new int[]{
            0x00300075, // level 0, state 7 becomes 5
            0x008000A3, // level 0, state 3 becomes 5, its objects gone
            0x00800004, // level 0, state 4 kept, its objects gone
            0x00A0004B, // flag 37 set
            0x00A00003, 0x00A00002, // flag 1 set, then cleared
            0x00D02C05, // hero placed at column 11, row 5
            0x00E00000 | 5 << 15 | 4 << 10 | 1 << 7 | 2, // column 5, row 4, layer 1: tile 2
            0x00503006, // object level 3, 0x30 - 25 cells, action 6
        }, 0, 1, 1, null, dog);
        // State 4 still reads 1, so the 0x008 word with no new value clears that state's objects
        // without changing the state.
        assertArrayEquals(new byte[]{5, 5, 1}, new byte[]{state[7], state[3], state[4]});
        // Removed objects get -1 in state[7]: objects 3 and 4 here, while object 1 keeps 0.
        assertArrayEquals(new int[]{-1, -1, 0}, new int[]{object(b, 3).state[7], object(b, 4).state[7], object(b, 1).state[7]});
        // A flag word's low bit sets (1) or clears (0) and the rest is the flag number: 0x4B is 37
        // << 1 | 1, landing in word 37 / 32 = 1 at bit 37 % 32 = 5, while 0x03 then 0x02 leave
        // flag 1, in word 0, at 0.
        assertArrayEquals(new int[]{0, 1 << 5}, Arrays.copyOf(unlock, 2));
        // 0x2C05 is 11 << 10 | 5; the hero's cell goes to state[0] and state[1] and its position
        // to the cell's middle, cell × 24 + 12, so column 11 gives 276.
        assertArrayEquals(new short[]{11, 5, 11 * 24 + 12, 5 * 24 + 12},
                new short[]{b.hero.state[0], b.hero.state[1], b.hero.position[0], b.hero.position[1]});
        // mapTiles is indexed [row][column], and each layer keeps its tile in its own four bits,
        // layer 1 in bits 4-7.
        assertEquals(0x0021, b.mapTiles[4][5]);
        // The object word fills the given object: state[5] gets 3, state[6] gets 23 and state[2]
        // the action 6.
        assertArrayEquals(new short[]{3, 23, 6, 2}, new short[]{dog.state[5], dog.state[6], dog.state[2], dog.state[9]});
    }

    @Test
    public void partyAndFightWordsDecodeTheirFields() throws Exception {
        BattleScreen b = rig();
        short[][][] skills = (short[][][]) get(b, "skillProgress");
        skills[1][2][1] = 40;
        assertEquals(Arrays.asList("Mana Drop +2"), answering(() -> b.runScript(new int[]{
            gold(0, 0, -20), 0x00600000 | 40 << 10 | 503, // less 20 gold, then 10 times 3 more
            0x00600000 | 52 << 10 | 501, // skill 2 for hero 1
            0x00600000 | 5 << 10 | 502, // two of item 4
            0x00900064, // hero 1 joins
        }, 0, 1, 1, null, null), -5));
        // 1000 - 20 + 10 × 3 = 1010; hero 1's skill 2 is reset from progress 40 to {0, 0}, while
        // hero 0's entry stays -1.
        assertEquals(1010, goldOf(b));
        assertArrayEquals(new short[]{0, 0}, skills[1][2]);
        assertEquals(-1, skills[0][2][0]);
        assertEquals(2, items(b)[4]);
        assertEquals(1, stats(b)[1][9]);
        Sprite baker = object(b, 7);
        baker.state[5] = 3;
        b.runScript(new int[]{0x00900004}, 0, 1, 1, null, null);
        // A fight word needs an object: with none, mode stays -1.
        assertEquals("no fight without an object", -1, b.mode);
        // The baker's state[5] of 3 yields mode 8 and the same first three enemy values that
        // spawnEnemy(3, 4) gives in StatsRulesTest.
        b.runScript(new int[]{0x00900004}, 0, 1, 1, null, baker);
        assertEquals(8, b.mode);
        assertEquals(0, num(b, "bossMode"));
        assertArrayEquals("sprite 4, enemy 3", new short[]{4, 3, 160}, Arrays.copyOf(((short[][]) get(b, "enemies"))[0], 3));
        assertSame(baker, get(b, "pendingSprite"));
        assertEquals("battle map 12", 23, b.animIds[1][2]);
        // mode goes back to -1, the value it had before the first fight.
        b.mode = -1;
        object(b, 1).state[5] = 14;
        b.runScript(new int[]{0x00900066}, 0, 1, 1, null, object(b, 1));
        assertEquals(1, num(b, "bossMode"));
        assertEquals("battle map 13", 28, b.animIds[1][2]);
        b.runScript(new int[]{0x00900065}, 0, 1, 1, null, null);
        assertEquals(1, num(b, "restartPending"));
    }

    @Test
    public void dialogueWordsShowTextsAndBranch() throws Exception {
        BattleScreen b = rig();
        String[] texts = {"@one|^two", "Which?|A|B", "Sure?"};
        int[] s = {
            0x70000000, 0x70C04000, // text 0, then a choice of text 1
            gold(11, 2, 1), gold(11, 3, 2), // option 0 (condition 2), option 1 (condition 3)
            0x60B00000 | 40 << 8 | 50, // 500 gold or more?
            0x50B00000 | 2 << 14 | 7 << 8, // a question, text 2
            gold(9, 0, 10), gold(10, 0, 20), // met, not met
        };
        // '|' splits a text into separate showings, and the leading @ and ^ are not shown; the
        // choice text shows once per answer, and the answers -2 then -5 end on option 1, the
        // condition-3 word, which pays 2.
        assertEquals(Arrays.asList("one", "two", "Which?", "Which?"), answering(() -> b.runScript(s, 7, 1, 1, texts, object(b, 1)), -5, -5, -2, -5));
        assertEquals("option 1", 1002, goldOf(b));
        set(b, "goldBalance", 499);
        // 499 is below the test word's 500, so the event-6 run takes the not-met word: 499 + 20 =
        // 519.
        b.runScript(s, 6, 1, 1, texts, null);
        assertEquals("not met", 519, goldOf(b));
        // Answering -7 to Sure? counts as not met, paying 20 more.
        assertEquals(Arrays.asList("Sure?"), answering(() -> b.runScript(s, 5, 1, 1, texts, null), -7));
        assertEquals("cancelled: not met", 539, goldOf(b));
    }

    @Test
    public void warpWordEntersTheLevelAtItsCell() throws Exception {
        BattleScreen b = rig();
        // The shifts place level 10 from bit 12, column 7 in bits 7-11, row 5 in bits 2-6 and 1 in
        // the low two bits, which ends up in hero.state[9].
        int warp = 0x00100000 | 10 << 12 | 7 << 7 | 5 << 2 | 1;
        Sprite dog = object(b, 6);
        dog.setAction(4, 0);
        // The dog is walking (action 4), so the warp does not happen and slot 2, which holds the
        // level, stays 0.
        b.runScript(new int[]{warp}, 0, 1, 1, null, dog);
        assertEquals("not while its owner walks", 0, b.stateSlot(2, 0, false));
        // With no object the warp goes through and runScript answers true, but the gold word after
        // it never runs.
        assertTrue(b.runScript(new int[]{warp, gold(0, 0, 5)}, 0, 1, 1, null, null));
        assertArrayEquals(new int[]{10, 2, 7, 5, 1}, new int[]{b.stateSlot(2, 0, false), b.stateSlot(0, 0, false),
            b.hero.state[0], b.hero.state[1], b.hero.state[9]});
        assertEquals("no word after a warp", 1000, goldOf(b));
        assertEquals("level 0's leave event", 2, ((byte[][]) get(b, "levelStates"))[0][0]);
    }

    @Test
    public void stateSlotKeepsEachSlotApart() throws Exception {
        BattleScreen b = rig();
        b.packedState[1] = b.packedState[2] = 0;
        int[] values = {4, 0xAB, 10, 0xFF, 300, 0xFFFF};
        for (int slot = 0; slot < 6; slot++) {
            b.stateSlot(slot, values[slot], true);
        }
        b.stateSlot(1, 0x12, true);
        b.stateSlot(4, 301, true);
        // Slots 0-3 are the bytes of packedState[1], lowest first, and slots 4 and 5 the low and
        // high halves of packedState[2]; rewriting slots 1 and 4 leaves their neighbours alone,
        // and 0xFF and 0xFFFF read back as 255 and 65535, not negative.
        assertEquals(0xFF0A1204, b.packedState[1]);
        assertEquals(0xFFFF012D, b.packedState[2]);
        for (int slot = 0; slot < 6; slot++) {
            assertEquals(new int[]{4, 0x12, 10, 0xFF, 301, 0xFFFF}[slot], b.stateSlot(slot, 0, false));
        }
    }

    @Test
    public void setTileAndLevelStateAtStayInBounds() throws Exception {
        BattleScreen b = rig();
        // Columns or rows of -1 or 14 and layers outside 0-3 are refused, and the map keeps its
        // tile.
        int[][] wrong = {{-1, 0, 0}, {0, -1, 0}, {14, 0, 0}, {0, 14, 0}, {0, 0, 5}, {0, 0, -1}, {0, 0, 4}};
        for (int[] w : wrong) {
            assertFalse(Arrays.toString(w), b.setTile(w[0], w[1], w[2], 1));
        }
        assertEquals(0x0021, b.mapTiles[0][0]);
        assertTrue(b.setTile(2, 3, 2, 0x1F));
        // Layer 2 sits in bits 8-11, so 0x1F is stored as 0xF.
        assertEquals("masked to its nibble", 0x0F01, b.mapTiles[3][2]);
        // A level of 5 or a state index of 12 or -1 reads 7, while index 11 is in range; level -1
        // reads the current level, which here shows the 6 just written to level 0.
        assertEquals(7, b.levelStateAt(5, 0, 0, false));
        assertEquals(7, b.levelStateAt(0, 12, 0, false));
        assertEquals(7, b.levelStateAt(0, -1, 0, false));
        assertEquals(0, b.levelStateAt(0, 2, 6, true));
        assertEquals(6, b.levelStateAt(-1, 2, 0, false));
        assertEquals(1, b.levelStateAt(0, 11, 0, false));
    }
}
