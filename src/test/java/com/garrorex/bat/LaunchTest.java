package com.garrorex.bat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** The MIDlet shows the logo splash, then the title splash, then the game menu. */
class LaunchTest {

	@Test
	void startAppShowsTheSplashesThenTheMenu() {
		BGMid midlet = Phone.start();
		Phone.waitFor("the canvas", () -> Phone.current() instanceof BattleCanvas);
		assertEquals(BattleCanvas.STATE_LOGO, BattleCanvas.screenState);
		Phone.waitFor("the title splash", () -> BattleCanvas.screenState == BattleCanvas.STATE_TITLE);
		Phone.toMenu();
		assertSame(midlet, Phone.midlet());
	}
}
