/*
 * Full-screen canvas that passes paint and key events to a GameEngine and, from run on its own
 * thread, repaints every sleepMillis milliseconds until the engine reports stopped. Repaints are
 * skipped while the engine's paused flag is set. hideNotify sets that flag, and the next
 * showNotify clears it. The engine draws into a 128 by 128 area, which paint shifts by the border
 * offsets and then surrounds with solid bars.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private GameEngine               controller;
    /**
     * Delay between frames in run, and also the polling interval while paused.
     */
    public int                       sleepMillis = 40;
    protected static final Font      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int                      borderX;
    private int                      borderY;
    private int                      borderColor;

    protected GameCanvas(GameEngine controller)
    {
        this.controller = controller;
    }

    protected final void hideNotify()
    {
        this.controller.paused = true;
        this.controller.hideScreen();
    }

    protected final void showNotify()
    {
        // A show that follows a hide only resumes. A show with paused clear recomputes the border
        // offsets from the current canvas size.
        if (this.controller.paused)
        {
            this.controller.paused = false;
        }
        else
        {
            this.setBorder(true, 16777215);
        }
    }

    protected final void paint(Graphics graphics)
    {
        graphics.setFont(font);
        SpriteRenderer renderer = this.controller.graphics;
        renderer.setGraphics(graphics);
        renderer.translate(this.borderX, this.borderY);
        this.controller.paintScreen();

        // The translation is undone before the bars are drawn, so they use screen coordinates and
        // a clip covering the whole canvas.
        if (this.borderY > 0 || this.borderX > 0)
        {
            renderer.translate(-this.borderX, -this.borderY);
            renderer.setClip(0, 0, getWidth(), getHeight());
            renderer.setColorValue(this.borderColor);
        }

        if (this.borderY > 0)
        {
            renderer.fillRect(0, 0, this.controller.canvas.getWidth(), this.borderY);
            // The extra row covers an odd leftover: height 209 gives borderY 40, so the bottom bar
            // spans rows 168 to 208.
            renderer.fillRect(0, 128 + this.borderY, this.controller.canvas.getWidth(), this.borderY + 1);
        }

        if (this.borderX > 0)
        {
            renderer.fillRect(0, this.borderY, this.borderX, 128);
            renderer.fillRect(this.borderX + 128, this.borderY, this.borderX + 1, 128);
        }
    }

    protected final void keyReleased(int keyCode)
    {
        this.controller.keyReleased(keyCode);
    }

    protected final void keyPressed(int keyCode)
    {
        this.controller.keyPressed(keyCode);
    }

    public final void setBorder(boolean enabled, int color)
    {
        if (enabled)
        {
            // Centres the 128-pixel area. For example, a 176 by 208 screen gives borderX 24 and
            // borderY 40.
            this.borderX = (getWidth() - 128) / 2;
            this.borderY = (getHeight() - 128) / 2;
            this.borderColor = color;
        }
        else
        {
            this.borderX = 0;
            this.borderY = 0;
        }
    }

    public final void run()
    {
        while (!this.controller.stopped)
        {
            if (!this.controller.paused)
            {
                repaint();
                serviceRepaints();
            }

            try
            {
                Thread.sleep(this.sleepMillis);
            }
            catch (Exception e) { }
        }
    }
}
