import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The lessons from the tutorial list: each, played with the shot its guide asks for, is judged by
 * the lessons' rules as passed and marked done; "no" to playing it again returns to the list. A
 * jump in the first lesson fails it.
 */
public class LessonTest {
    @Test
    public void eachLessonPassesByItsShotAndNoReturnsToTheList() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 300000;
        Host.mainMenu(end);
        ScreenOps.changeState(130);
        // lesson 2 cuts ball 3 into pocket 0 firmly (the cue ball runs on to ball 9), lesson 3 jumps
        // softly over ball 5, the others play ball 3 straight
        int[] power = {8192, 13000, 4500, 8192};
        for (int lesson = 0; lesson < 4; lesson++) {
            assertEquals(130, Host.waitFor(end, 130));
            Host.ready(end);
            for (int i = 0; i < lesson; i++) {
                Host.press(56);
            }
            Host.press(53);
            // lesson 1 is first played with a soft jump, which its rules fail: it starts again
            for (boolean jump = lesson == 0; ; jump = false) {
                // the lesson's guide (800 shows it through 630), then the aim
                while (GameState.screenId != 510 && GameState.screenId != 520 && System.currentTimeMillis() < end) {
                    if (GameState.screenId == 630) {
                        assertEquals(572 + lesson, GameState.pagedTextId);
                        Host.press(53);
                    }
                    Thread.sleep(300);
                }
                if (lesson == 2) {
                    Host.placeCueBall(end);
                    // the jump tab, which the shot's view forces in this lesson
                    GameState.shotType = 2;
                }
                if (jump) {
                    GameState.shotType = 2;
                }
                Thread.sleep(300);
                EffectNode ball = GameState.ballNodes[3];
                int[] toPocket = Rng.vector(GameState.pocketNodes[0].posX - ball.posX, GameState.pocketNodes[0].posY - ball.posY);
                Rng.setLength(toPocket, lesson == 1 ? EffectNode.DIAMETER : 0);
                Rng.set(GameState.aimVector, ball.posX - toPocket[0] - GameState.cueBall.posX,
                        ball.posY - toPocket[1] - GameState.cueBall.posY);
                Host.press(53);
                assertEquals(530, Host.waitFor(end, 530));
                GameState canvas = (GameState) GloftMPL3.display.getCurrent();
                canvas.keyPressed(53);
                while (GameState.screenId == 530) {
                    Thread.yield();
                }
                GameState.shotPower = jump ? 4500 : power[lesson];
                Thread.sleep(150);
                canvas.keyReleased(53);
                if (!jump) {
                    break;
                }
                while (GameState.screenId != 320 && GameState.screenId != 630 && System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                }
                assertEquals(630, GameState.screenId);
            }
            assertEquals(320, Host.waitFor(System.currentTimeMillis() + 30000, 320));
            assertEquals(1 << lesson, GameState.lessonDoneBits & 1 << lesson);
            Host.press(56);
            Host.press(53);
        }
        assertEquals(130, Host.waitFor(end, 130));
    }
}
