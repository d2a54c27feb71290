/*
 * Each test provokes one refused action and checks both the message and that the game can go on.
 * The actions are loading with no save, buying or casting without the means, selecting in an empty
 * list, entering a level with no file, and fleeing a boss. The rig tests call BattleScreen methods
 * straight from the test thread, with answering closing the dialogs they open. The other tests
 * drive the running game.
 */
package ixvenia;

import static ixvenia.Play.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Harmless mistakes that the game checks for: each is answered and the game goes on. */
public class MistakesTest {

    @Test
    public void continueWithoutASaveSaysSo() throws Exception {
        start();
        try {
            // Removes any save so Continue finds none. Deleting a store that does not exist
            // throws, and that is ignored.
            RecordStore.deleteRecordStore((String) get(g, "saveStoreName"));
        } catch (Exception e) {
            // no save yet
        }
        // Continue, then Yes to loading.
        pick(1);
        pick(0);
        assertEquals("No saved game.", said());
        await("the title", Play::atTitle);
        greetingOnBlack();
    }

    @Test
    public void shopWithTooLittleGoldSaysSo() throws Exception {
        BattleScreen b = rig();
        b.mode = 6;
        b.buildMenu(0, 6);
        set(b, "goldBalance", 19);
        // The first shop row costs more than 19 gold. -5 closes the refusal, and the shop (mode 6)
        // stays open.
        assertEquals(Arrays.asList("Not enough gold."), answering(() -> b.handleShopKey(-5), -5));
        assertEquals(0, items(b)[0]);
        assertEquals(19, num(b, "goldBalance"));
        assertEquals(6, b.mode);
    }

    @Test
    public void skillWithTooLittleMpSaysSo() throws Exception {
        BattleScreen b = rig();
        b.startBattle(3, 1);
        ((short[][][]) get(b, "skillProgress"))[0][1][0] = 0;
        // 24 MP is below skill 1's cost. The skill list (sceneState 4) stays open, and slot 16
        // keeps -1 with no action chosen.
        stats(b)[0][8] = 24;
        set(b, "sceneState", 4);
        b.buildMenu(0, 2);
        assertEquals(Arrays.asList("Not enough MP."), answering(() -> b.handleStateKey(-5), -5));
        assertEquals(4, num(b, "sceneState"));
        assertEquals(-1, stats(b)[0][16]);
    }

    @Test
    public void emptyItemListIsDrawnAndIgnoresSelect() throws Exception {
        BattleScreen b = rig();
        // Bread (item 8) is the rig's only item, so the list is left empty.
        items(b)[8] = 0;
        b.mode = 4;
        b.buildMenu(0, 4);
        assertEquals(0, num(b, "menuCount"));
        assertEquals(-1, ((short[]) get(b, "menuEntries"))[0]);
        // Drawing the empty list must not throw.
        b.render(Image.createImage(176, 220).getGraphics());
        b.handleItemUseKey(-5);
        assertEquals(4, b.mode);
        // -7 leaves the list for mode 0.
        b.handleItemUseKey(-7);
        assertEquals(0, b.mode);
    }

    @Test
    public void levelWithoutAFileSendsTheGameBackToTheTitle() throws Exception {
        BattleScreen b = rig();
        assertFalse(rigDisplay.loadLevel(5, b, true));
        // enterLevel returns false and opens one message. Closing it leaves a restart pending,
        // which the next update acts on.
        List<String> said = answering(() -> assertEquals(false, call(b, "enterLevel", 5, 1, 1, 0)), -5);
        assertEquals(1, said.size());
        assertEquals(1, num(b, "restartPending"));
        assertTrue(b.update(0));
    }

    @Test
    public void bossRefusesFleeingAndAPartyWipeEndsAtTheTitle() throws Exception {
        toTheFields();
        teleport(7, 9);
        press(49);
        assertEquals("None shall cross this bridge!", said());
        await("the battle", () -> num(g, "mode") == 8);
        // The bridge guard at 7,9 starts a boss battle with 800 HP, where fleeing (command 4) is
        // refused.
        assertEquals(1, num(g, "bossMode"));
        short[] enemy = ((short[][]) get(g, "enemies"))[0];
        assertEquals(800, enemy[2]);
        assertEquals(2, enemy[0]);
        assertEquals("battle map 13", 28, g.animIds[1][2]);
        command(4);
        assertEquals("There is no escape!", said());
        assertEquals(8, num(g, "mode"));
        // Aren at 1 HP falls to the next strike, and the lost battle returns to the title.
        stats(g)[0][2] = 1;
        command(1);
        assertEquals("The party has fallen...", said());
        await("the title", Play::atTitle);
    }
}
