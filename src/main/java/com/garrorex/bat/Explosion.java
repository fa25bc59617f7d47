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

	public int radius;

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
	 * @param radius
	 *            crater radius, in terrain columns
	 */
	public Explosion(final int worldX, final int worldY, final int radius) {
		if (image == null) {
			try {
				image = Image.createImage("/images/explosion.png");
			} catch (IOException ie) {
				System.out.println("PROBLEM CREATING EXPLOSION Image!!!!!!");
			}
		}
		this.worldX = worldX >> 10;
		this.worldY = worldY;
		this.radius = radius;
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
		final int drawY = Battlefield.bufferHeight - Battlefield.toScreenHeight(worldY) + Battlefield.minimapHeight;
		final int drawX = worldX - viewX + Battlefield.halfWidth;
		final int frameWidth = 35;
		// 5 x 3 frames
		g.setClip(drawX - frameWidth / 2, drawY - frameWidth * 7 / 10, frameWidth, frameWidth * 7 / 5);
		// framesLeft 15 to 11 show the first row's frames 0 to 4, 10 to 6 the second row's, 5 to 1
		// the third row's
		g.drawImage(image, drawX - frameWidth / 2 - ((FRAMES - framesLeft) % 5) * frameWidth, drawY - frameWidth * 7 / 10 - ((FRAMES - framesLeft) / 5) * frameWidth * 7 / 5, Graphics.TOP | Graphics.LEFT);
	}
}
