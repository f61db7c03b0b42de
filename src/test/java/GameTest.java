/*
 * Boots the GloftHERO MIDlet in MicroEmulator's headless device and watches its screen through a
 * repaint listener that is hooked in by reflection. The listener runs on the emulator's thread. It
 * counts repaints and keeps the last frame's pixels in static fields, which the tests on JUnit's
 * thread sample after sleeping. The tests must run in name order, because each one inherits the
 * MIDlet state that the one before left behind: shown and looping, then paused and resumed, then
 * painted, then destroyed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The MIDlet's jobs, run in MicroEmulator's headless device; the tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /** Repaints of the headless screen, and its pixels and width as last painted. */
    static volatile int repaints;
    /**
     * Replaced by a new array on each repaint, so a test that reads the reference once holds one
     * whole frame.
     */
    static volatile int[] screen;
    static int width;

    /** Start the MIDlet and count the screen's repaints. */
    @BeforeClass
    public static void boot() throws Exception {
        Headless.main(new String[]{"--appclassloader", "system", "GloftHERO"});
        // The emulator context is a private field of the device display, so reflection opens it;
        // in headless mode its display component is cast to NoUiDisplayComponent.
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        EmulatorContext emulator = (EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay());
        ((NoUiDisplayComponent) emulator.getDisplayComponent()).addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                int[] px = new int[image.getWidth() * image.getHeight()];
                width = image.getWidth();
                image.getRGB(px, 0, width, 0, 0, width, image.getHeight());
                screen = px;
                repaints++;
            }
        });
    }

    /** Repaints seen in the given time. */
    static int repaintsIn(long millis) throws InterruptedException {
        int before = repaints;
        Thread.sleep(millis);
        return repaints - before;
    }

    /** Whether a thread runs the game's loop. */
    static boolean loopRuns() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("Game") && frame.getMethodName().equals("run")) return true;
            }
        }
        return false;
    }

    @Test
    public void test1StartShowsTheGameAndItsLoopPaints() throws Exception {
        // The loop sleeps 50 ms between repaints, so 500 ms allows about ten; asking for three
        // leaves room for a slow scheduler.
        assertTrue(repaintsIn(500) >= 3);
        assertSame(GloftHERO.game, Display.getDisplay(GloftHERO.instance).getCurrent());
    }

    @Test
    public void test2PauseStopsTheLoopAndStartResumesIt() throws Exception {
        Game game = GloftHERO.game;
        GloftHERO.instance.pauseApp();
        // Lets a loop caught mid-sleep wake, notice the pause and exit, and lets any queued
        // repaint land before counting starts.
        Thread.sleep(200);
        assertEquals(0, repaintsIn(300));
        GloftHERO.instance.startApp();
        assertSame(game, GloftHERO.game);
        assertTrue(repaintsIn(500) >= 3);
    }

    @Test
    public void test3PaintDrawsTheNameInTheFontColour() throws Exception {
        Thread.sleep(200);
        int[] px = screen;
        int w = width, lit = 0, minX = w, maxX = 0;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & 0xFFFFFF) == 0xF8F8F8) {
                lit++;
                minX = Math.min(minX, i % w);
                maxX = Math.max(maxX, i % w);
            } else {
                assertEquals(0, px[i] & 0xFFFFFF);
            }
        }
        // Nine 5x7 glyph blocks, 6 pixels apart, centred on the screen.
        assertEquals(9 * 35, lit);
        // The expected edges assume a text width of 9 × 6 = 54, trailing gap included, so HCENTER
        // puts the left edge at w/2 − 27; the ninth glyph's last column is 8 × 6 + 4 = 52 further
        // right.
        assertEquals(w / 2 - 27, minX);
        assertEquals(w / 2 - 27 + 52, maxX);
    }

    @Test
    public void test4DestroyEndsTheLoop() throws Exception {
        assertTrue(loopRuns());
        GloftHERO.instance.destroyApp(true);
        assertNull(GloftHERO.game);
        // Game.run checks GloftHERO.game == this on each pass, so once game is null the loop ends
        // after at most one 50 ms sleep.
        Thread.sleep(300);
        assertFalse(loopRuns());
    }
}
