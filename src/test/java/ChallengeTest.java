import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Challenges: the level's rack loads, its script judges the shot, a pass clears the challenge and
 * opens the next, a miss leaves it open, and the cheat menu's Win frame passes it too; yes to the
 * first match's offer of a lesson loads the lesson from inside the match.
 */
public class ChallengeTest {
    @Test
    public void theScriptPassesAPotAndFailsAMiss() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 90000;
        Host.mainMenu(end);
        // the cheat menu's Win frame clears the challenge as its script would (560), not as a
        // match's frame (580)
        GameState.secretOptionEnabled = true;
        GameState.challengeGroup = 0;
        GameState.matchStartHintPending = false;
        ScreenOps.changeState(180);
        aim(end);
        AwardTest.cheat(end, 0);
        assertEquals(320, Host.waitFor(end, 320));
        assertEquals(2, GameState.challengeStates[0][0]);
        Host.press(56);
        Host.press(53);
        assertEquals(180, Host.waitFor(end, 180));
        Host.ready(end);
        // the first-match offer of a lesson is past; the hub's challenge list of category 2 (its challenge 1 is open from the start)
        GameState.challengeGroup = 1;
        GameState.matchStartHintPending = false;
        ScreenOps.changeState(180);
        shoot(end, true);
        assertEquals(2, GameState.challengeStates[1][0]);
        assertEquals(1, GameState.challengeStates[1][1]);
        // back to the list, then the challenge just opened, missed
        Host.press(56);
        Host.press(53);
        assertEquals(180, Host.waitFor(end, 180));
        Thread.sleep(1000);
        Host.press(56);
        assertEquals(1, GameState.menuSelection);
        shoot(end, false);
        assertEquals(9, GameState.challengeId);
        assertEquals(1, GameState.challengeStates[1][1]);
        assertEquals(0, GameState.challengeStates[1][2]);
        // play again as a new career's first match: yes to the offer of a lesson loads the first lesson
        GameState.matchStartHintPending = true;
        Host.press(53);
        assertEquals(60, Host.waitFor(end, 60));
        Thread.sleep(300);
        Host.press(53);
        assertEquals(630, Host.waitFor(end, 630));
        assertEquals(572, GameState.pagedTextId);
    }

    /** Picks the list's current challenge and reads its intro, up to the aim. */
    private static void aim(long end) throws Exception {
        assertEquals(180, Host.waitFor(end, 180));
        Thread.sleep(600);
        Host.press(53);
        assertEquals(630, Host.waitFor(end, 630));
        Thread.sleep(300);
        Host.press(53);
        assertEquals(520, Host.waitFor(end, 520));
    }

    /** Picks the list's current challenge, reads its intro, and pots ball 3 in pocket 0 or shoots beside it. */
    private static void shoot(long end, boolean atBall) throws Exception {
        aim(end);
        Thread.sleep(300);
        // the cue ball aimed at the spot from where it sends ball 3 into pocket 0
        EffectNode ball = GameState.ballNodes[3];
        int[] toPocket = Rng.vector(GameState.pocketNodes[0].posX - ball.posX, GameState.pocketNodes[0].posY - ball.posY);
        Rng.setLength(toPocket, EffectNode.DIAMETER);
        Rng.set(GameState.aimVector, ball.posX - toPocket[0] - GameState.cueBall.posX,
                ball.posY - toPocket[1] - GameState.cueBall.posY);
        if (!atBall) {
            Rng.set(GameState.aimVector, -GameState.aimVector[1], GameState.aimVector[0]);
        }
        Host.press(53);
        assertEquals(530, Host.waitFor(end, 530));
        // the stroke (540) takes the power the meter stands at: half power
        ((GameState) GloftMPL3.display.getCurrent()).keyPressed(53);
        while (GameState.screenId == 530) {
            Thread.yield();
        }
        GameState.shotPower = 8192;
        Thread.sleep(150);
        ((GameState) GloftMPL3.display.getCurrent()).keyReleased(53);
        assertEquals(320, Host.waitFor(end, 320));
    }
}
