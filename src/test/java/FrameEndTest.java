import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The end of a frame in each rule set, judged by the rules after a real shot: the table is set as
 * late in a frame (the break done, the other balls potted), the cue ball sends the deciding ball
 * into the top-left pocket, and the frame goes to the side the rule set names.
 */
public class FrameEndTest {
    /**
     * From the main menu, a quick match of the game type at row downs of screen 80, up to the first
     * aim of the player (side 0).
     */
    static void startMatch(long end, int downs) throws InterruptedException {
        assertEquals(50, Host.waitFor(end, 50));
        Host.ready(end);
        Host.press(53);
        assertEquals(80, Host.waitFor(end, 80));
        Host.ready(end);
        for (int i = 0; i < downs; i++) {
            Host.press(56);
        }
        Host.press(53);
        assertEquals(510, Host.waitFor(end, 510));
        Thread.sleep(300);
        Host.press(53);
        assertEquals(520, Host.waitFor(end, 520));
        GameState.activeSide = 0;
        GameState.breakMade = true;
    }

    /**
     * Leaves only the cue ball, ball and keep on the table (the others as potted), puts ball on the
     * top-left pocket's line with the cue ball behind it, shoots and returns the winner the rules
     * chose (winningSide) once the frame has ended.
     */
    static int potInTopLeft(long end, int ball, int keep) throws InterruptedException {
        for (int i = 1; i < 16 && GameState.ballNodes[i] != null; i++) {
            EffectNode node = GameState.ballNodes[i];
            if (node.number != ball && node.number != keep) {
                node.removed = true;
                node.outOfPlay = true;
                node.potted = true;
                node.setPosition(0, 0);
            } else if (node.number == ball) {
                node.setPosition(24 << 14, -25 << 14);
            } else {
                node.setPosition(100 << 14, -180 << 14);
            }
        }
        GameState.ballNodes[0].setPosition(44 << 14, -45 << 14);
        Rng.set(GameState.aimVector, -20 << 14, 20 << 14);
        // the messages of the set-up (assignGroups's) take an OK each before the aim does
        while (GameState.queuedMessageCount > 0 && System.currentTimeMillis() < end) {
            Host.press(53);
        }
        Host.press(53);
        assertEquals(530, Host.waitFor(end, 530));
        Thread.sleep(500);
        Host.press(53);
        // the frame's end (580), in rule set 5 after its score card (579)
        while (GameState.screenId != 580 && GameState.screenId != 579 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameState.winningSide;
    }

    static void backToMenu(long end) throws InterruptedException {
        while (GameState.screenId != 50 && System.currentTimeMillis() < end) {
            if (GameState.screenId == 320) {
                // "play again?": no
                Host.press(56);
            }
            Host.press(53);
            Thread.sleep(300);
        }
    }

    @Test
    public void theDecidingBallGivesTheFrameToTheSideTheRulesName() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 120000;
        assertEquals(30, Host.waitFor(end, 30));
        Host.press(53);

        // eight-ball (rule set 0): side 0 has the solids; the 8 after all of them wins
        startMatch(end, 0);
        GameState.assignGroups(0, 1);
        GameState.legalBallMasks[0] = 256;
        GameState.legalBallMasks[1] = 256;
        assertEquals(0, potInTopLeft(end, 8, 9));
        backToMenu(end);

        // the 8 with a solid still on the table loses
        startMatch(end, 0);
        GameState.assignGroups(0, 1);
        assertEquals(1, potInTopLeft(end, 8, 1));
        backToMenu(end);

        // rule set 1 (reds and yellows) judges the 8 after the group by its own rules
        startMatch(end, 1);
        GameState.assignGroups(0, 1);
        GameState.legalBallMasks[0] = 256;
        GameState.legalBallMasks[1] = 256;
        assertEquals(0, potInTopLeft(end, 8, 9));
        backToMenu(end);

        // rule set 5: side 0 took 3 strokes for its 3 balls; side 1's third ball in its second
        // stroke is the better score and wins
        startMatch(end, 3);
        GameState.activeSide = 1;
        GameState.shootoutStrokes[0] = 3;
        GameState.shootoutPotted[0] = 3;
        GameState.shootoutStrokes[1] = 1;
        GameState.shootoutPotted[1] = 2;
        assertEquals(1, potInTopLeft(end, 1, 2));
        backToMenu(end);

        // rule set 2: the 9 potted off a first contact with the lowest ball wins
        startMatch(end, 2);
        GameState.targetBallNumber = 9;
        GameState.legalBallMasks[1] = 1 << 9;
        GameState.legalBallMasks[5] = 1 << 9;
        assertEquals(0, potInTopLeft(end, 9, 9));
    }
}
