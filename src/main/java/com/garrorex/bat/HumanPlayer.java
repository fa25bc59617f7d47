package com.garrorex.bat;

import javax.microedition.lcdui.Canvas;

/**
 * Something that takes human button input, NOT AI
 *
 */
final class HumanPlayer extends Strategy {
	/** Adjust unit based on what button player is holding down */
	public final boolean decide(int key, int holdFrames, int heldKey, boolean keyDown) {
		// holdFrames counts up from 1 while the key is held, so 5 frames of RIGHT pass 1+2+3+4+5 =
		// 15 in total.
		switch (key) {
			case Canvas.LEFT:
				target.adjustAngle(-holdFrames);
				break;
			case Canvas.RIGHT:
				target.adjustAngle(holdFrames);
				break;
			case Canvas.UP:
				target.adjustPower(holdFrames * 2);
				break;
			case Canvas.DOWN:
				target.adjustPower(-2 * holdFrames);
				break;
			case Canvas.FIRE:
				// Only FIRE ends the turn.
				return true;
		}
		return false;
	}

}//HumanPlayer
