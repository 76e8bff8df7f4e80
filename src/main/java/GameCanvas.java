import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private GameEngine               controller;
    public int                       sleepMillis = 40;
    protected static final Font      font = Font.getFont(64, 0, 8);
    private int                      shakeX;
    private int                      shakeY;
    private int                      shakeAmount;

    protected GameCanvas(GameEngine midlet)
    {
        this.controller = midlet;
    }

    protected final void hideNotify()
    {
        this.controller.paused = true;
        this.controller.updateScreen();
    }

    protected final void showNotify()
    {
        if (this.controller.paused)
        {
            this.controller.paused = false;
        }
        else
        {
            this.setShake(true, 16777215);
        }
    }

    protected final void paint(Graphics graphics)
    {
        graphics.setFont(font);
        SpriteRenderer renderer;
        (renderer = this.controller.graphics).setGraphics(graphics);
        renderer.translate(this.shakeX, this.shakeY);
        this.controller.paintScreen();

        if (this.shakeY > 0 || this.shakeX > 0)
        {
            renderer.translate(-this.shakeX, -this.shakeY);
            renderer.setClip(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight());
            renderer.setColorValue(this.shakeAmount);
        }

        if (this.shakeY > 0)
        {
            renderer.fillRect(0, 0, ((Canvas)this.controller.canvas).getWidth(), this.shakeY);
            renderer.fillRect(0, 128 + this.shakeY, ((Canvas)this.controller.canvas).getWidth(), this.shakeY + 1);
        }

        if (this.shakeX > 0)
        {
            renderer.fillRect(0, this.shakeY, this.shakeX, 128);
            renderer.fillRect(this.shakeX + 128, this.shakeY, this.shakeX + 1, 128);
        }
    }

    protected final void keyReleased(int keyCode)
    {
        this.controller.keyRepeated(keyCode);
    }

    protected final void keyPressed(int keyCode)
    {
        this.controller.keyPressed(keyCode);
    }

    public final void setShake(boolean enabled, int color)
    {
        if (enabled)
        {
            this.shakeX = (((Canvas)this).getWidth() - 128) / 2;
            this.shakeY = (((Canvas)this).getHeight() - 128) / 2;
            this.shakeAmount = color;
        }
        else
        {
            this.shakeX = 0;
            this.shakeY = 0;
        }
    }

    public final void run()
    {
        while (!this.controller.stopped)
        {
            if (!this.controller.paused)
            {
                ((Canvas)this).repaint();
                ((Canvas)this).serviceRepaints();
            }

            try
            {
                Thread.sleep(this.sleepMillis);
            }
            catch (Exception e) { }
        }
    }
}
