/*
 * The tick walks the hero in steps of HERO_STEP_TICKS ticks instead of STEP_TICKS and turns
 * direction keys into steps; every other event type goes to Sprite's script handling.
 */
package ixvenia;

import javax.microedition.lcdui.Canvas;

/**
 * The hero: a Sprite that the arrows and 2/4/6/8 turn and walk, one cell at a time, with the view
 * following it.
 */
final class HeroState extends Sprite {

    // Ticks the hero takes to walk one cell.
    static final int HERO_STEP_TICKS = 4;

    HeroState(BattleScreen game) {
        super(game, 0, 0);
    }

    /**
     * On the tick a direction key turns the hero and starts a step when the way is free; it
     * answers true for a key it used. The step is tested while the hero stands still, so a
     * marker in the way fires its event 4.
     */
    boolean handleEvent(int type, int key) {
        if (type != -1) {
            return super.handleEvent(type, key);
        }
        // The animation tick runs on every tick, walking or not.
        this.state[3]++;
        if (this.state[4] > 0) {
            // Example: a 16-pixel tile gives 4 pixels a tick, 16 pixels over the 4 ticks.
            this.move(this.game.tileSize[0] / HERO_STEP_TICKS);
            // On the step's last tick the hero goes back to its facing action.
            if (this.state[4] == 0) {
                this.setAction(this.state[9], 0);
            }
            this.game.centerView(this.position[0], this.position[1], false, false);
            return false;
        }
        int dir;
        switch (key) {
            case -3:
            case Canvas.KEY_NUM4:
                dir = 0;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                dir = 1;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                dir = 2;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                dir = 3;
                break;
            default:
                return false;
        }
        // The hero turns even when the way is blocked.
        this.setAction(dir, 0);
        if (this.step(dir, HERO_STEP_TICKS)) {
            // The walking action (dir + 4) is set only once a step has started.
            this.setAction(dir + 4, 0);
        }
        this.game.centerView(this.position[0], this.position[1], false, false);
        // Marked changed even after only a turn, so the new facing is drawn.
        this.game.dirtyFlags |= 2;
        return true;
    }
}
