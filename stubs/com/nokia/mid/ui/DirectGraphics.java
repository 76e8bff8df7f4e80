// Stand-in for the phone's Nokia UI API: mirrored images and filled polygons drawn through MIDP
// 2.0's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	/**
	 * manipulation 8192 mirrors left to right, 16384 top to bottom, 0 draws as it is; anchor 0 is
	 * the top left corner.
	 */
	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		if (manipulation == 8192) {
			transform = Sprite.TRANS_MIRROR;
		} else if (manipulation == 16384) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
		        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Fills the polygon as a fan of triangles from its first corner; the alpha byte is dropped. */
	public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
		int color = graphics.getColor();
		graphics.setColor(argb & 0xFFFFFF);
		for (int i = 1; i + 1 < n; i++) {
			graphics.fillTriangle(xs[xOffset], ys[yOffset], xs[xOffset + i], ys[yOffset + i],
			        xs[xOffset + i + 1], ys[yOffset + i + 1]);
		}
		graphics.setColor(color);
	}
}
