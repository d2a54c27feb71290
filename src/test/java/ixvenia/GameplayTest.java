/*
 * Drives the running game through Play's helpers. Each test starts from the title or a new game,
 * sends keys to the shared Display, and reads the shared BattleScreen's private fields by
 * reflection to check the result. The small readers here each pull one field out of that screen,
 * such as gold, unlock bits or menu entries. All tests share one MIDlet, so each one resets
 * through start, newGame or toTheFields. State is changed only inside calm, block or teleport,
 * which first park the loop thread in the game menu. The walk traces below show which cell each
 * key code reaches.
 */
package ixvenia;

import static ixvenia.Play.*;
import static org.junit.Assert.*;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.media.Player;

import org.junit.Test;

/** Each part of the game, played through the running MIDlet with keys. */
public class GameplayTest {

    static int gold() throws Exception {
        return num(g, "goldBalance");
    }

    static boolean flag(int i) throws Exception {
        // Bit i is kept in word i / 32 at bit i % 32, so flag(37) reads bit 5 of the second int.
        return (((int[]) get(g, "unlockBits"))[i / 32] >> (i % 32) & 1) == 1;
    }

    static byte[] levelState(int level) throws Exception {
        return ((byte[][]) get(g, "levelStates"))[level];
    }

    static short[] entries() throws Exception {
        return (short[]) get(g, "menuEntries");
    }

    static short[][][] skills() throws Exception {
        return (short[][][]) get(g, "skillProgress");
    }

    /** The colour of the object's frame at its centre on the screen. */
    static void drawn(Sprite s) throws Exception {
        // scratch[6] and scratch[7] hold the view's x and y offsets, so a map pixel plus them
        // gives the screen pixel. The current frame (index state[2]) must show its first colour
        // value, without alpha, at the sprite's position.
        assertEquals(s.frames[s.state[2]][0] & 0xFFFFFF, pixel(s.position[0] + g.scratch[6], s.position[1] + g.scratch[7]));
    }

    @Test
    public void startsOnTheTitleMenu() throws Exception {
        start();
        assertArrayEquals(new String[]{"New game", "Continue", "Exit"}, options());
        // Gives the loop time to draw its first frame before any pixel is read.
        Thread.sleep(100);
        assertEquals(0, pixel(2, 2));
        boolean title = false;
        // Scans a 96 by 25 block from 40,50, with i % 96 as the column and i / 96 as the row. A
        // single white pixel counts as the title.
        for (int i = 0; i < 25 * 96; i++) {
            title |= pixel(40 + i % 96, 50 + i / 96) == 0xFFFFFF;
        }
        assertTrue("the title text", title);
    }

    @Test
    public void newGameEntersLevelZeroAndDrawsIt() throws Exception {
        assertTrue(newGame().startsWith("Welcome, traveller!"));
        // Slot 2 of the game state holds the current level.
        assertEquals(0, g.stateSlot(2, 0, false));
        heroAt(3, 2);
        assertEquals(10, g.dynamicObjects.size());
        Thread.sleep(150);
        assertEquals("facing down", 0x2448AA, g.hero.frames[g.hero.state[2]][0] & 0xFFFFFF);
        drawn(g.hero);
        drawn(object(g, 1));
        // The centre of cell 4,4 is 4 * 24 + 12 = 108 px on the map, shifted by the view offsets.
        assertEquals("grass", 0x3A8C3A, pixel(4 * 24 + 12 + g.scratch[6], 4 * 24 + 12 + g.scratch[7]));
        assertEquals("water", 0x2A5AC8, pixel(6 * 24 + 12 + g.scratch[6], 12 + g.scratch[7]));
    }

    @Test
    public void walkStopsAtObjectsWaterEdgesAndTreesAndTheViewFollows() throws Exception {
        newGame();
        calm();
        // 52 steps left from 3,2 to 2,2. 50 only turns the hero up (state[9] 2), because the elder
        // at 2,1 blocks the step.
        walk(52);
        heroAt(2, 2);
        walk(50);
        heroAt(2, 2);
        assertEquals("turned up to the elder", 2, g.hero.state[9]);
        // Three -4 steps go right to 5,2 and -1 goes up to 5,1. 54 then tries to step right onto
        // the water at 6,1 and does not move.
        walk(-4, -4, -4, -1, 54);
        heroAt(5, 1);
        // -1 goes up to row 0. 50 pushes against the top edge and the hero stays.
        walk(-1, 50);
        heroAt(5, 0);
        // The view centres the hero: 88 is half the 176 px screen width, so the offset is 88 - 132
        // = -44.
        assertEquals(88 - (5 * 24 + 12), g.scratch[6]);
        // 56 and -2 go down to 5,1 and 5,2, then seven -4 steps reach 12,2.
        walk(56, -2, -4, -4, -4, -4, -4, -4, -4);
        heroAt(12, 2);
        // The map is 14 cells (336 px) wide. Centring on x 300 would give an offset of 88 - 300 =
        // -212, so it is clamped at 176 - 336 = -160.
        assertEquals("the view stops at the map edge", 176 - 14 * 24, g.scratch[6]);
        // The tree at 12,3 blocks the step down.
        walk(56);
        heroAt(12, 2);
        Thread.sleep(100);
        drawn(g.hero);
    }

    @Test
    public void talkRunsTheElderAndSaysNobodyIsThere() throws Exception {
        newGame();
        calm();
        Sprite elder = object(g, 1);
        // From 3,2, key 49 reaches the elder at 2,1. The conversation alternates speakers until
        // the question.
        press(49);
        assertEquals("Welcome, traveller.", said(elder));
        assertEquals("Thank you, elder.", said(g.hero));
        assertEquals("Monsters roam the fields south of the gate.", said(elder));
        assertEquals("Will you help us?", question());
        assertArrayEquals(new String[]{"Yes", "No"}, pick(0));
        assertEquals("Bless you! Take this for the road.", said(elder));
        await("the map", () -> !dialog());
        // New games start with 1000 gold, so the elder's gift is 100. The script also sets unlock
        // bit 5 and writes 2 into level 0's slot 1, which makes the next talk take the other line.
        assertEquals(1100, gold());
        assertTrue(flag(5));
        assertEquals(2, levelState(0)[1]);
        press(49);
        assertEquals("With that much gold, buy potions at the shop!", said(elder));
        // One step right, at 4,2, key 49 finds no one to talk to.
        walk(-4);
        press(49);
        assertEquals("There is nobody here.", said(g.hero));
    }

    @Test
    public void markersAndLevelEventsRun() throws Exception {
        newGame();
        // Slot 5 holds level 0's countdown, armed on entry to some value from 201 to 300.
        int armed = g.stateSlot(5, 0, false);
        assertTrue("level countdown " + armed, armed > 200 && armed <= 300);
        // Calling slot 5 with 3 and true while the loop is parked brings on the countdown's event,
        // the bell message.
        block(() -> g.stateSlot(5, 3, true));
        assertEquals("A bell rings in the distance.", said());
        calm();
        // Seven steps right reach 10,2, -1 goes up to 10,1, and the last -4 steps onto the well
        // marker at 11,1, which sends the hero to 10,10.
        walk(-4, -4, -4, -4, -4, -4, -4, -1, -4);
        assertTrue(all().startsWith("You slip into the old well..."));
        heroAt(10, 10);
        // Three steps left reach 7,10. The fourth step down from 7,13 leaves the map into level
        // 10, at 7,0 facing down (state[9] 3).
        walk(-3, -3, -3, -3, -2, -2, -2, -2);
        assertEquals("The fields south of the village. Monsters lurk here.", all());
        assertEquals(10, g.stateSlot(2, 0, false));
        heroAt(7, 0);
        assertEquals(3, g.hero.state[9]);
        // After the switch, level 0's slot 0 holds 2 and unlock bit 1 is set.
        assertEquals("level 0 left", 2, levelState(0)[0]);
        assertTrue(flag(1));
        // Stepping up from row 0 of level 10 returns to level 0 at 6,13, facing up, and sets bit
        // 10.
        walk(-1);
        assertEquals("Welcome back to the village.", all());
        assertEquals(0, g.stateSlot(2, 0, false));
        heroAt(6, 13);
        assertEquals(2, g.hero.state[9]);
        assertTrue("level 10 left", flag(10));
        calm();
        walk(-1, -1, -1, -1, -1);
        heroAt(6, 8);
    }

    @Test
    public void scriptEffectsChangeTheGame() throws Exception {
        newGame();
        Sprite dog = object(g, 6);
        // The dog (script 6) starts with -25 in state[6] and walks on its own until calm stops it.
        assertEquals(-25, dog.state[6]);
        await("the dog wanders", () -> dog.state[0] != 4 || dog.state[1] != 7);
        calm();
        walk(-4, -4, -4, -4, -2);
        press(49);
        assertEquals("You open the chest. / Short Sword +1 / Leather Mail +1 / Oak Staff +1", all());
        // The chest adds 300 to the starting 1000 gold and one each of items 9, 11 and 17.
        assertEquals(1300, gold());
        assertArrayEquals(new byte[]{1, 1, 1}, new byte[]{items(g)[9], items(g)[11], items(g)[17]});
        assertEquals(2, levelState(0)[3]);
        walk(-3, -3, -3, -3, -3, -2, -2);
        press(49);
        assertTrue(all().contains("Aren learns Slash and Cleave."));
        short[][][] sk = skills();
        // After the lesson, Aren's skills 0 and 1 hold 0 and his skill 2 stays at -1 (locked).
        // Mira's skill 1 stays locked and her skill 3 opens.
        assertArrayEquals(new short[]{0, 0, -1, -1, 0}, new short[]{sk[0][0][0], sk[0][1][0], sk[0][2][0], sk[1][1][0], sk[1][3][0]});
        walk(-2, -2);
        press(49);
        assertEquals("Bread will be ready soon. Wait a moment.", said());
        // While the baker waits, object 7's third position value climbs past 50, and level 0's
        // slot 7 reads 2. Once the bread is handed over, the slot drops to 1.
        assertTrue(object(g, 7).position[2] > 50);
        assertEquals(2, levelState(0)[7]);
        assertEquals("Fresh bread, here you are! / Bread +1", all());
        // Three loaves from the start plus one.
        assertEquals(4, items(g)[8]);
        assertEquals(1, levelState(0)[7]);
        teleport(10, 5);
        press(49);
        assertTrue(all().endsWith("Welcome, Mira."));
        assertEquals(1, stats(g)[1][9]);
        assertEquals(2, levelState(0)[5]);
        // state[7] of -1 marks an object that has left the map, as it does for the defeated grass
        // later.
        assertEquals("Mira leaves the map", -1, object(g, 5).state[7]);
        teleport(6, 8);
        press(49);
        assertEquals("I will open the gate for you.", said());
        // Opening the gate clears bits 4 to 7 of its cell, mapTiles[9][6], which is row 9, column
        // 6.
        assertEquals(0, g.mapTiles[9][6] >> 4 & 15);
        walk(-2, -2, -2, -2, -2, -2);
        all();
        calm();
        // From 7,15 one step down enters the cave level and its message.
        teleport(7, 15);
        walk(-2);
        assertEquals("A cold cave. Your own shadows move on the walls.", all());
        teleport(5, 7);
        press(49);
        assertTrue(all().endsWith("The land is safe again. The end."));
        // The ending restarts the game, and a new game afterwards must still show its greeting on
        // black.
        await("the title after the restart", Play::atTitle);
        greetingOnBlack();
    }

    @Test
    public void gameMenuShowsStatusSkillsEquipmentAndItems() throws Exception {
        newGame();
        calm();
        block(() -> {
            // Gives the party items 9, 11 and 17, has Mira join with 100 HP and unlocks her skill
            // 2, all while the loop waits in the menu.
            items(g)[9] = items(g)[11] = items(g)[17] = 1;
            stats(g)[1][9] = 1;
            stats(g)[1][2] = 100;
            skills()[1][2][0] = 0;
        });
        press(-7);
        assertArrayEquals(new String[]{"Status", "Skills", "Equipment", "Items"}, pick(0));
        await("status", () -> num(g, "mode") == 1);
        assertEquals(8, entries()[7]);
        // -4 selects the next hero, Mira.
        press(-4);
        assertEquals(1, num(g, "selectedHero"));
        press(-7);
        pick(1);
        await("skills", () -> num(g, "mode") == 2);
        assertEquals(2, entries()[0]);
        // -3 goes back to Aren. All his skills are locked on a new game, so the list is empty and
        // marked -1.
        press(-3);
        assertEquals(-1, entries()[0]);
        press(-4, -7);
        pick(2);
        await("equipment", () -> num(g, "mode") == 3);
        // One -2 press is taken to bring the equipment cursor back to slot 0 when it stands
        // elsewhere.
        if (num(g, "equipSlot") != 0) {
            press(-2);
        }
        // -5 opens slot 0's choices, headed by item 17. Equipping it, moving down to slot 1 and
        // taking item 11 there fills Mira's slots 10 and 11.
        press(-5);
        assertEquals(17, entries()[0]);
        press(-5, -2, -5, -5);
        assertArrayEquals(new short[]{17, 11}, new short[]{stats(g)[1][10], stats(g)[1][11]});
        // Back to Aren, up to slot 0, then open its list, which starts with item 9.
        press(-3, -1, -5);
        assertEquals(9, entries()[0]);
        press(-4);
        // With the list open, -4 shows Mira's list for that slot, which is empty.
        assertEquals("Mira's list", -1, entries()[0]);
        press(-3);
        press(-5);
        assertEquals(9, stats(g)[0][10]);
        // Choosing the equipped entry again takes it off. Item 9 goes back to the bag while 11 and
        // 17 stay on Mira.
        press(-5, -5);
        assertEquals("unequipped", -1, stats(g)[0][10]);
        assertArrayEquals(new byte[]{1, 0, 0}, new byte[]{items(g)[9], items(g)[11], items(g)[17]});
        press(-7);
        pick(3);
        await("items", () -> num(g, "mode") == 4);
        assertEquals(8, entries()[0]);
        press(-5);
        assertEquals("Use it on whom?", question());
        assertArrayEquals(new String[]{"Aren", "Mira"}, pick(1));
        // Bread heals 30, so Mira's 100 HP become 130 and three loaves become two.
        assertEquals(130, stats(g)[1][2]);
        assertEquals(2, items(g)[8]);
        press(-7);
        closeMenu();
    }

    @Test
    public void shopSellsAfterAConfirm() throws Exception {
        newGame();
        calm();
        walk(-3, -2);
        press(49);
        assertEquals("Welcome to my shop!", said());
        await("the shop", () -> num(g, "mode") == 6);
        assertEquals(8, entries()[8]);
        // -2 moves to row 1, item 1. Buying it costs 50, leaving 950.
        press(-2, -5);
        assertEquals("Buy this?", question());
        pick(0);
        assertEquals(1, items(g)[1]);
        assertEquals(950, gold());
        // A second buy answered No (row 1) leaves both the item count and the gold as they were.
        press(-5);
        pick(1);
        assertEquals(1, items(g)[1]);
        assertEquals(950, gold());
        press(-7);
        await("the map", () -> num(g, "mode") == -1);
    }

    @Test
    public void battleInTheGrassIsWon() throws Exception {
        toTheFields();
        block(() -> {
            // Aren starts with 9 experience and his skill 0 unlocked.
            stats(g)[0][1] = 9;
            skills()[0][0][0] = 0;
        });
        Sprite grass = object(g, 4);
        teleport(4, 3);
        // The step down from 4,3 into the grass (script 4) starts the fight.
        walk(-2);
        assertEquals("Something leaps out of the grass!", said());
        await("the battle", () -> num(g, "mode") == 8);
        // enemy[2] is the foe's full HP and enemy[3] its current HP.
        short[] enemy = ((short[][]) get(g, "enemies"))[0];
        assertEquals(5, enemy[0]);
        assertTrue(enemy[2] == 100 || enemy[2] == 120);
        // Command 1 guards: Aren is hit, but the foe loses nothing.
        command(1);
        round();
        int hp = stats(g)[0][2];
        assertTrue("struck", hp < 200);
        assertEquals("a guard does not strike", enemy[2], enemy[3]);
        // Command 3 lists items with bread first. Using it heals 30, capped at 200.
        command(3);
        assertEquals(8, entries()[0]);
        press(-5, -5);
        assertEquals(2, items(g)[8]);
        assertEquals(Math.min(200, hp + 30), stats(g)[0][2]);
        round();
        assertTrue(stats(g)[0][2] < Math.min(200, hp + 30));
        // Command 2 lists skills. Using skill 0 leaves Aren 90 MP and sets the skill's second
        // value to 5.
        command(2);
        assertEquals(0, entries()[0]);
        press(-5);
        round();
        assertEquals(90, stats(g)[0][8]);
        assertEquals(5, skills()[0][0][1]);
        assertTrue(enemy[3] < enemy[2]);
        // Attacks with command 0 until the battle ends or a message opens.
        while (num(g, "mode") == 8 && !dialog()) {
            command(0);
            round();
        }
        // Experience is (enemy[1] + 1) * 4, so enemy[1] of 2 gives 12.
        int exp = (enemy[1] + 1) * 4;
        // The victory messages come in order: experience, possibly gold, the drop with its count,
        // then the level-up. They are closed until the map returns.
        String said = String.join(" / ", messagesUntil(() -> num(g, "mode") == -1));
        Matcher m = Pattern.compile("You gain " + exp + " experience\\.( / You find gold: (\\d+))? / .* \\+(\\d) / Aren grows stronger!")
                .matcher(said);
        assertTrue(said, m.matches());
        // Aren's experience becomes 9 plus the gain, and the level-up sets stats[0][3] to 13.
        assertEquals(9 + exp, stats(g)[0][1]);
        assertEquals(13, stats(g)[0][3]);
        assertEquals(1000 + (m.group(2) == null ? 0 : Integer.parseInt(m.group(2))), gold());
        // The drop is one of items 2 to 7, all empty before the battle, so their sum must equal
        // the count shown.
        int drop = Integer.parseInt(m.group(3));
        for (int i = 2; i < 8; i++) {
            drop -= items(g)[i];
        }
        assertEquals("the drop", 0, drop);
        assertEquals("the grass is gone", -1, grass.state[7]);
        await("the map", () -> g.stateSlot(0, 0, false) == 4 && !dialog());
    }

    @Test
    public void saveAndContinueBringTheGameBack() throws Exception {
        newGame();
        calm();
        // Two steps right to 5,2 before the save.
        walk(-4, -4);
        block(() -> {
            set(g, "goldBalance", 777);
            stats(g)[0][1] = 42;
            skills()[0][1][0] = 0;
        });
        // -6 asks to save, and row 0 answers Yes.
        press(-6);
        assertEquals("Save the game?", question());
        pick(0);
        await("the map", () -> !dialog());
        walk(-4);
        // Changes made after the save that the load must undo, including moving the dog to column
        // 9.
        block(() -> {
            set(g, "goldBalance", 1);
            stats(g)[0][1] = 0;
            object(g, 6).state[0] = 9;
        });
        toTitle();
        // Continue (row 1), then Yes to loading.
        pick(1);
        assertEquals("Load the saved game?", question());
        pick(0);
        await("play", () -> num(d, "playing") == 1 && g.stateSlot(0, 0, false) == 4);
        Thread.sleep(200);
        // A load does not run the level's enter events, so no message opens.
        assertFalse("no enter events after a load", dialog());
        assertEquals(777, gold());
        assertEquals(42, stats(g)[0][1]);
        heroAt(5, 2);
        // 5 * 24 + 12 = 132 px, the centre of column 5.
        assertEquals(5 * 24 + 12, g.hero.position[0]);
        // The dog is back on 4,7 with state[6] of 0, as calm left it before the save.
        assertArrayEquals("the dog, still", new short[]{4, 7, 0}, new short[]{object(g, 6).state[0], object(g, 6).state[1], object(g, 6).state[6]});
        assertEquals("saving ran the leave event", 2, levelState(0)[0]);
        assertEquals("the skill learned", 0, skills()[0][1][0]);
        drawn(g.hero);
        toTitle();
        newGame();
        // A new game after a load locks the skills again and resets gold to 1000.
        assertEquals("New game locks the skills again", -1, skills()[0][1][0]);
        assertEquals(1000, gold());
    }

    @Test
    public void musicPlaysAndStarTurnsSoundOffAndOn() throws Exception {
        newGame();
        calm();
        Player map = (Player) get(g, "mapMusic");
        Player battle = (Player) get(g, "battleMusic");
        assertEquals("audio/midi", map.getContentType());
        assertEquals("audio/midi", battle.getContentType());
        // 42 toggles the sound, so it is switched on first if it is off.
        if (num(g, "soundOn") == 0) {
            press(42);
        }
        await("map music", () -> map.getState() == Player.STARTED);
        press(42);
        assertEquals(0, num(g, "soundOn"));
        // Gives the players 200 ms to stop before both are checked.
        Thread.sleep(200);
        assertNotEquals(Player.STARTED, map.getState());
        assertNotEquals(Player.STARTED, battle.getState());
        press(42);
        assertEquals(1, num(g, "soundOn"));
        await("map music again", () -> map.getState() == Player.STARTED);
    }
}
