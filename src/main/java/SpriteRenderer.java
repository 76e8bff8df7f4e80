/*
 * Wraps an LCDUI Graphics and its Nokia DirectGraphics view for drawing, with a cache of images
 * loaded by index on demand. Each image comes from a per-index PNG resource or, failing that, from
 * one packed archive of offsets and PNG bytes. setGraphics must be called before any draw, because
 * both graphics fields start null. setColor and setColorValue keep an opaque ARGB copy of the
 * colour for polygon fills, and the clip-based draws leave their clip in place.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {

    /**
     * One slot per image index; getImage loads a null slot on first use.
     */
    private Image[] images;

    private Graphics graphics;

    private DirectGraphics directGraphics;

    /**
     * ARGB copy of the last colour set through setColor or setColorValue; only fillPolygon reads
     * it.
     */
    private int color;

    protected SpriteRenderer(short imageCount) {
        graphics = null;
        directGraphics = null;
        images = new Image[imageCount];
    }

    public final void loadImage(int imageIndex) {

        try {
            // An image that is already cached returns at once. A missing PNG makes createImage
            // throw, and control falls through to the archive.
            if (images[imageIndex] == null)
                images[imageIndex] = Image.createImage("/" + imageIndex + ".png");
            return;
        } catch (Exception e) {
        }
        // fall back to the packed image archive
        try {
            DataInputStream inputStream = SaveStorage.openResource("/image.dat");
            // header: entry count, then count + 1 offsets
            int[] offsets = new int[inputStream.readInt() + 1];
            // An index at or past the entry count skips reading, so the slot stays null.
            if (imageIndex < offsets.length - 1) {
                for (int i = 0; i < offsets.length; i++)
                    offsets[i] = inputStream.readInt();
                byte[] imageData = new byte[offsets[imageIndex + 1] - offsets[imageIndex]];
                // skip runs after the offset table has been read, so offsets count from the end of
                // the header, and an entry's size is the gap to the next offset. Example: offsets
                // 0, 120, 300 make image 1 180 bytes long, starting 120 bytes past the header.
                inputStream.skip(offsets[imageIndex]);
                inputStream.read(imageData);
                images[imageIndex] = Image.createImage(imageData, 0, imageData.length);
            }
            inputStream.close();
        } catch (Exception e2) {
            // Any read or decode failure is swallowed and the slot stays null, so getImage then
            // returns null.
            return;
        }
    }

    private Image getImage(int imageIndex) {
        if (images[imageIndex] == null)
            loadImage(imageIndex);
        return images[imageIndex];
    }

    public final int getImageWidth(int imageIndex) {
        return getImage(imageIndex).getWidth();
    }

    public final int getImageHeight(int imageIndex) {
        return getImage(imageIndex).getHeight();
    }

    /**
     * Only drops references; the next use of each index loads the image again.
     */
    public final void clearImages() {
        for (int i = 0; i < images.length; i++)
            images[i] = null;
    }

    protected final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
    }

    public final void drawImage(int imageIndex, int x, int y) {
        graphics.drawImage(getImage(imageIndex), x, y, 0);
    }

    public final void drawImageInClip(
            int imageIndex, int clipX, int clipY, int clipWidth, int clipHeight,
            int offsetX, int offsetY
    ) {
        setClip(clipX, clipY, clipWidth, clipHeight);
        // The clip set here stays in force for later draws.
        drawImage(imageIndex, clipX + offsetX, clipY + offsetY);
    }

    public final void drawString(String text, int x, int y) {
        graphics.drawString(text, x, y, 0);
    }

    public final void drawRect(int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public final void fillArc(int arc1, int arc2, int arc3, int arc4, int arc5, int arc6) {
        graphics.fillArc(arc1, arc2, arc3, arc4, arc5, arc6);
    }

    public final void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void setColor(int r, int g, int b) {
        graphics.setColor(r, g, b);
        // -16777216 is 0xFF000000, a fully opaque alpha. Red 255, green 128 and blue 0 give
        // 0xFFFF8000.
        color = -16777216 + (r << 16) + (g << 8) + b;
    }

    public final void setColorValue(int color) {
        graphics.setColor(color);
        // Expects a 0xRRGGBB value without alpha bits, because the alpha is added rather than
        // masked in.
        this.color = -16777216 + color;
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    public final void fillPolygon(int[] x, int[] y) {
        // DirectGraphics takes the colour as an argument, not from the Graphics state, so the
        // stored ARGB copy is passed here.
        directGraphics.fillPolygon(x, 0, y, 0, x.length, color);
    }

    public final void fillTriangle(int ax, int ay, int bx, int by, int cx, int cy) {
        // sort the vertices by x
        if (ax > bx) {
            int tmp = ax;
            ax = bx;
            bx = tmp;
            tmp = ay;
            ay = by;
            by = tmp;
        }
        if (bx > cx) {
            int tmp = bx;
            bx = cx;
            cx = tmp;
            tmp = by;
            by = cy;
            cy = tmp;
        }
        if (ax > bx) {
            int tmp = ax;
            ax = bx;
            bx = tmp;
            tmp = ay;
            ay = by;
            by = tmp;
        }

        // Each edge's y offset at column i is i * (2 * dy + 1) / dx / 2, which rounds to the
        // nearest pixel for positive slopes. For ay 0, by 4 and dxAB 2, column 1 gets 9 / 2 = 4,
        // then 2.
        int lenAB = (by - ay) * 2 + 1;
        int dxAB = bx - ax;
        int lenAC = (cy - ay) * 2 + 1;
        int dxAC = cx - ax;
        int lenBC = (cy - by) * 2 + 1;
        int dxBC = cx - bx;

        // Columns ax up to bx - 1 span from edge AB to edge AC; when A and B share an x, this part
        // is skipped.
        if (dxAB != 0 && dxAC != 0)
            for (int i = 0; i < dxAB; i++)
                graphics.drawLine(ax + i, ay + i * lenAB / dxAB / 2, ax + i, ay + i * lenAC / dxAC / 2);
        // Columns bx through cx span from edge BC to edge AC, whose position is taken dxAB columns
        // further along. If all three x values are equal, nothing is drawn.
        if (dxBC != 0 && dxAC != 0)
            for (int i = 0; i <= dxBC; i++)
                graphics.drawLine(bx + i, by + i * lenBC / dxBC / 2, bx + i, ay + (i + dxAB) * lenAC / dxAC / 2);
    }

    public final void drawImageTransformed(
            int imageIndex, int x, int y, int clipWidth, int clipHeight,
            int offsetX, int offsetY, int transform
    ) {
        setClip(x, y, clipWidth, clipHeight);
        // 8192: horizontally flipped, anchor from the right edge of the clip
        if (transform == 8192) {
            directGraphics.drawImage(
                    getImage(imageIndex), (x - offsetX - getImage(imageIndex).getWidth()) + clipWidth, y +
                            offsetY, 0, transform
            );
            return;
        }
        // Other transforms anchor by height: the image bottom sits offsetY above the clip bottom.
        // With y 10, clipHeight 20, height 30 and offsetY 0, the image is drawn from y 0.
        directGraphics.drawImage(
                getImage(imageIndex), x + offsetX, (y - offsetY -
                        getImage(imageIndex).getHeight()) + clipHeight, 0, transform
        );
    }
}
