/*
 * Checks BattleScreen's numeric rules on rigged games: level and skill thresholds, the attack and
 * defence formulas, equipment bonuses and item effects, the lists buildMenu fills for each menu
 * mode, and the enemy rows spawnEnemy writes. Tests that need exact numbers use steady(), whose
 * random source draws 0, so every formula can be traced in integers. Stats, items and skills are
 * changed straight in the arrays returned by stats, items and get, so each write is what the next
 * call sees.
 */
package ixvenia;

import static ixvenia.Play.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/** Levels, battle formulas, equipment bonuses, the menus' lists and the enemies a fight spawns. */
public class StatsRulesTest {

    /** A game whose random numbers are all 0. */
    static BattleScreen steady() throws Exception {
        BattleScreen b = rig();
        set(b, "random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        return b;
    }

    static short[] enemy(BattleScreen b) throws Exception {
        return ((short[][]) get(b, "enemies"))[0];
    }

    @Test
    public void levelsFollowTheThresholds() throws Exception {
        BattleScreen b = rig();
        // Level 1 starts at 10 experience and the top level, 16, at 14290; 30000 stays 16.
        int[][] exp = {{0, 0}, {9, 0}, {10, 1}, {25, 2}, {14289, 15}, {14290, 16}, {30000, 16}};
        for (int[] e : exp) {
            assertEquals("experience " + e[0], e[1], b.levelOf(1, e[0]));
        }
        short[][][] skills = (short[][][]) get(b, "skillProgress");
        // Skill levels rise from 1 at progress 20 to 4 at 90, and 500 stays 4; skill 3 uses the
        // same steps.
        int[][] progress = {{0, 0, 0}, {0, 19, 0}, {0, 20, 1}, {0, 35, 2}, {0, 89, 3}, {0, 90, 4}, {0, 500, 4}, {3, 89, 3}, {3, 90, 4}};
        for (int[] p : progress) {
            skills[1][p[0]][1] = (short) p[1];
            assertEquals("skill " + p[0] + " at " + p[1], p[2], b.skillLevel(1, p[0]));
        }
    }

    @Test
    public void attackAndDefenceFormulas() throws Exception {
        BattleScreen b = steady();
        short[][] h = stats(b);
        // Integer division: (0 + 400 - 20) / 4 = 95.
        assertEquals((0 * 3 + 200 * 2 - 20) / 4, b.calcAttack(0, -1));
        h[0][1] = 19;
        assertEquals("experience 19 counts as 20: level 2", (2 * 3 + 200 * 2 - 20) / 4, b.calcAttack(0, -1));
        h[0][10] = 12;
        // Equipment 12 adds 30 to the stat and 50 afterwards: (6 + 460 - 20) / 4 + 50 = 111 + 50 =
        // 161.
        assertEquals("power 50, attack 30", (2 * 3 + 230 * 2 - 20) / 4 + 50, b.calcAttack(0, -1));
        assertEquals((0 * 2 + 200 - 20) / 4, b.calcAttack(1, -1));
        h[1][11] = 19;
        // (215 - 20) / 4 = 48.
        assertEquals("armour adds speed 15", (0 * 2 + 215 - 20) / 4, b.calcAttack(1, -1));
        ((short[][][]) get(b, "skillProgress"))[1][1][0] = 0;
        h[1][15] = 1;
        // The skill adds 40 and is paid for in the same call, which leaves MP at 75 and progress
        // at 5: (255 - 20) / 4 = 58.
        assertEquals("skill 1 at level 0: attack 40", (0 * 2 + 255 - 20) / 4, b.calcAttack(1, -1));
        assertEquals("its MP paid", 75, h[1][8]);
        assertEquals("its progress", 5, ((short[][][]) get(b, "skillProgress"))[1][1][1]);
        b.spawnEnemy(4, 1);
        // With the enemy attacking: (8 + 150 - 20) / 4 = 34.
        assertEquals("level 4, stats 80 and 70", (4 * 2 + 80 + 70 - 20) / 4, b.calcAttack(0, 0));
        // Defence as a percentage: 100 - 200 / 10 = 80, then 100 - 335 / 11 = 70 and, with armour
        // 13, 100 - 260 / 12 = 79.
        assertEquals(100 - 100 * 2 / (2 + 8), b.calcDefense(0, 2));
        assertEquals(100 - (105 + 115 * 2) / (2 + 9), b.calcDefense(1, 2));
        h[0][11] = 13;
        assertEquals(100 - 130 * 2 / (4 + 8), b.calcDefense(0, 4));
    }

    @Test
    public void equipmentBonusesRaiseTheCapsOfHealing() throws Exception {
        BattleScreen b = rig();
        short[][] h = stats(b);
        h[1][10] = 18;
        h[1][11] = 27;
        assertEquals(20, b.calcBonus(1, 0));
        assertEquals(30, b.calcBonus(1, 1));
        assertEquals(0, b.calcBonus(0, 0));
        // With hero -1 itemEffects returns the item's eight effect values; the first two feed
        // h[][2] and h[][8].
        assertArrayEquals(new int[]{400, 100, 0, 0, 0, 0, 0, 0}, b.itemEffects(-1, 6));
        assertArrayEquals(new int[]{0, 0, 0, 10, 0, 10, 1, 1}, b.itemEffects(-1, 27));
        h[1][2] = 50;
        h[1][8] = 40;
        // Item 6 would lift 50 and 40 to 450 and 140, yet hero 1 ends at 220 and 130: the gains
        // stop at caps that follow the bonuses of 20 and 30 above.
        b.itemEffects(1, 6);
        assertEquals(220, h[1][2]);
        assertEquals(130, h[1][8]);
        h[0][2] = 100;
        b.itemEffects(0, 0);
        assertEquals(160, h[0][2]);
        assertEquals(100, h[0][8]);
    }

    static short[] list(BattleScreen b, int mode) throws Exception {
        b.buildMenu(0, mode);
        short[] e = (short[]) get(b, "menuEntries");
        int n = num(b, "menuCount");
        // The list ends with a -1 sentinel at index menuCount.
        assertEquals(-1, e[n]);
        // 220 / 15 - 5 = 14 - 5 = 9 rows at most.
        assertEquals(Math.min(n, 220 / 15 - 5), num(b, "menuRows"));
        return Arrays.copyOf(e, n);
    }

    @Test
    public void menusListWhatTheyShow() throws Exception {
        BattleScreen b = rig();
        byte[] it = items(b);
        it[0] = 1;
        it[9] = 1;
        it[11] = 1;
        it[15] = 1;
        it[17] = 1;
        it[22] = 2;
        assertArrayEquals(new short[]{1, 2, 3, 4, 5, 6, 7, 8}, list(b, 1));
        ((short[][][]) get(b, "skillProgress"))[0][1][0] = 0;
        // A skill is listed once its progress entry [0] is 0 rather than -1; hero 1 has none.
        assertArrayEquals(new short[]{1}, list(b, 2));
        assertArrayEquals(new short[]{9}, list(b, 3));
        set(b, "equipSlot", (short) 1);
        assertArrayEquals(new short[]{11, 22}, list(b, 3));
        set(b, "selectedHero", (short) 1);
        assertArrayEquals(new short[]{}, list(b, 2));
        assertArrayEquals(new short[]{11, 22}, list(b, 3));
        set(b, "equipSlot", (short) 0);
        assertArrayEquals(new short[]{17}, list(b, 3));
        assertArrayEquals(new short[]{0, 8, 15}, list(b, 4));
        // Mode 5 lists the items held, 0, 9, 11, 15, 17 and 22, in index order, with 8 among them.
        assertArrayEquals(new short[]{0, 8, 9, 11, 15, 17, 22}, list(b, 5));
        assertArrayEquals(new short[]{0, 1, 2, 3, 4, 5, 6, 7, 8}, list(b, 6));
        assertArrayEquals(new short[]{0, 8}, list(b, 7));
    }

    @Test
    public void fightsSpawnTheirEnemies() throws Exception {
        BattleScreen b = steady();
        short[][] h = stats(b);
        // Slot 2 holds the level, and spawnEnemy(0, 3) picks a different enemy on levels 10, 11
        // and 9.
        b.stateSlot(2, 10, true);
        b.spawnEnemy(0, 3);
        // In every row shown the third and fourth values start equal, and the third is 20 times
        // the fifth: 5 × 20 = 100, 10 × 20 = 200, 12 × 20 = 240, 8 × 20 = 160.
        assertArrayEquals("random: sprite 5, enemy 5", new short[]{5, 1, 100, 100, 5, 45, 40, 40}, Arrays.copyOf(enemy(b), 8));
        b.stateSlot(2, 11, true);
        h[1][1] = 30;
        b.spawnEnemy(0, 3);
        assertArrayEquals("the shadow of Mira", new short[]{2, 3, 200, 200, 10, 100, 100, 100}, Arrays.copyOf(enemy(b), 8));
        b.stateSlot(2, 9, true);
        h[0][1] = 50;
        h[0][3] = 12;
        b.spawnEnemy(0, 3);
        // Hero 0's value of 12 at index 3 reappears as the copy's fifth value.
        assertArrayEquals("the shadow of Aren", new short[]{2, 4, 240, 240, 12, 200, 100, 100}, Arrays.copyOf(enemy(b), 8));
        b.spawnEnemy(3, 4);
        assertArrayEquals(new short[]{4, 3, 160, 160, 8, 70, 60, 50}, Arrays.copyOf(enemy(b), 8));
        b.spawnEnemy(14, 6);
        assertArrayEquals("the dragon", new short[]{2, 8, 800, 800}, Arrays.copyOf(enemy(b), 4));
    }
}
