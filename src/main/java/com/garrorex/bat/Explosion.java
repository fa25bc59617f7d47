package com.garrorex.bat;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Class that represents and animates explosions.
 *
 */
public final class Explosion {

	public int worldX;

	public int worldY;

	public int worldZ;

	public int framesLeft;

	public final static int FRAMES = 15;

	public static Image image;

	/**
	 * Initializes graphics and world coordinates.
	 * 
	 * @param worldX
	 *            horizontal position
	 * @param worldY
	 *            vertical position
	 * @param worldZ
	 *            depth position
	 */
	public Explosion(final int worldX, final int worldY, final int worldZ) {
		if (image == null) {
			try {
				image = Image.createImage("/images/explosion.png");
			} catch (IOException ie) {
				System.out.println("PROBLEM CREATING EXPLOSION Image!!!!!!");
			}
		}
		this.worldX = worldX >> 10;
		this.worldY = worldY;
		this.worldZ = worldZ;
		framesLeft = FRAMES;
	}

	/**
	 * Animates via decrements, returns false when should be deleted.
	 * 
	 * @return returns true iff frames are still shown
	 */
	public final boolean tick() {
		framesLeft--;
		if (framesLeft > 0)
			return true;
		return false;
	}

	/**
	 * Calculates position for drawing current frame.
	 * 
	 * @param g
	 *            painter
	 * @param viewX
	 *            position of view relative to the world
	 */
	public final void paint(final Graphics g, final int viewX) {
		final int defaultMinimapHeight = Battlefield.bufferHeight;
		final int drawY = defaultMinimapHeight - Battlefield.toScreenHeight(worldY) + Battlefield.minimapHeight;
		final int drawX = worldX - viewX + Battlefield.halfWidth;
		final int pixel = 35;
		// 5 x 3 frames
		g.setClip(drawX - pixel / 2, drawY - pixel * 7 / 10, pixel, pixel * 7 / 5);
		// Frame \ 15
		// Temp 15 14 13 12 11
		// Calc 0 1 2 3 4 /5
		// temp 10 9 8 7 6
		// calc 5 6 7 8 9
		// temp 5 4 3 2 1
		// calc 10 11 12 13 14
		g.drawImage(image, drawX - pixel / 2 - ((FRAMES - framesLeft) % 5) * pixel, drawY - pixel * 7 / 10 - ((FRAMES - framesLeft) / 5) * pixel * 7 / 5, Graphics.TOP | Graphics.LEFT);
	}
}
