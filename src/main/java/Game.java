import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The game's canvas: shows the game's name in the sprite font and repaints it from a loop thread. */
final class Game extends Canvas implements Runnable {

    /** The game's state; g[0] is the current state. */
    static int[] g = new int[1];

    /** The loop thread; any other thread, or null, stops the loop. */
    private static Thread loop;

    /** The game's sprite sheet, holding its font. */
    final SpriteSheet sheet;

    /** Read the sprite sheet from the jar and decode its frames for each palette. */
    Game() {
        setFullScreenMode(true);
        byte[] data = null;
        try {
            final InputStream in = getClass().getResourceAsStream("/font.bin");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // read() returns -1 only at the end of the stream, so every byte of the resource is
            // copied.
            for (int b = in.read(); b >= 0; b = in.read()) {
                out.write(b);
            }
            in.close();
            data = out.toByteArray();
        } catch (final IOException e) {
        }
        sheet = new SpriteSheet(data, 0);
        for (int p = 0; p < sheet.paletteCount; p++) {
            // Frames are decoded for every palette here, before the first paint.
            sheet.loadFrames(p, 0, -1, -1);
        }
    }

    /** Show the game and start its loop. */
    static final void start() {
        GloftHERO.display.setCurrent(GloftHERO.game);
        resume();
    }

    /** Stop the loop. */
    static final void pause() {
        // The loop thread sees that it is no longer loop and returns after its current sleep;
        // nothing interrupts it.
        loop = null;
    }

    /** Start the loop again. */
    static final void resume() {
        // A new thread each time; any earlier one sees loop changed and ends, so only one thread
        // repaints.
        loop = new Thread(GloftHERO.game);
        loop.start();
    }

    /** Repaint at a steady rate until paused or the MIDlet is destroyed. */
    public final void run() {
        // Destroying the MIDlet clears GloftHERO.game, which also ends the loop.
        while (loop == Thread.currentThread() && GloftHERO.game == this) {
            repaint();
            try {
                // 50 ms between repaints gives about 20 a second.
                Thread.sleep(50);
            } catch (final InterruptedException e) {
            }
        }
    }

    /** Clear the screen and draw the game's name centred on it. */
    protected final void paint(final Graphics gr) {
        gr.setColor(0);
        gr.fillRect(0, 0, getWidth(), getHeight());
        sheet.drawWrappedText(gr, "GloftHERO", getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }
}
