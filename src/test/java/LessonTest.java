import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A lesson from the tutorial list: its intro and guide, the cue turned onto its ball, the shot
 * judged by the lessons' rules, the lesson marked done.
 */
public class LessonTest {
    @Test
    public void lessonOneRunsToItsEndAndIsDone() throws Exception {
        Host.start();
        long end = System.currentTimeMillis() + 90000;
        Host.mainMenu(end);
        ScreenOps.changeState(130);
        assertEquals(130, Host.waitFor(end, 130));
        Thread.sleep(300);
        Host.press(53);
        // the lesson's guide (800 shows it through 630), then the aim
        assertEquals(630, Host.waitFor(end, 630));
        assertEquals(572, GameState.meterTarget);
        Thread.sleep(300);
        Host.press(53);
        assertEquals(520, Host.waitFor(end, 520));
        Host.press(53);
        assertEquals(530, Host.waitFor(end, 530));
        GameState canvas = (GameState) GloftMPL3.display.getCurrent();
        canvas.keyPressed(53);
        while (GameState.screenId == 530) {
            Thread.yield();
        }
        GameState.energyLevel = 8192;
        Thread.sleep(150);
        canvas.keyReleased(53);
        assertEquals(320, Host.waitFor(end, 320));
        assertEquals(1, GameState.pathTargetY);
    }
}
