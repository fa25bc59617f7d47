package com.garrorex.bat;

import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.Test;

/** The game menu's rows, its cursor, its values, and the rule for starting a game. */
class MenuTest {

	private static int cursor() {
		return (Integer) Phone.field(BattleCanvas.class, "menuCursor");
	}

	@Test
	void cursorWrapsValuesStepOntoChoicesAndStartNeedsAHumanAndTwoUnits() throws ReflectiveOperationException {
		Phone.start();
		Phone.toMenu();
		rowsStayApartOnAShortScreen();
		int[] selections = (int[]) Phone.field(BattleCanvas.class, "menuSelections");
		assertArrayEquals(new int[] {1, 1, 1, 1, 0, 0}, selections);
		// UP from Humans wraps to Start, DOWN wraps back
		Phone.press(UP);
		assertEquals(5, cursor());
		Phone.press(DOWN);
		assertEquals(0, cursor());
		// at least one human: there is no choice left of "1"
		Phone.press(LEFT);
		assertEquals(1, selections[0]);
		Phone.press(RIGHT, 3);
		assertEquals(3, selections[0]);
		Phone.press(LEFT, 2);
		// AI down to 0, difficulty up to Hard and no further
		Phone.press(DOWN);
		Phone.press(LEFT, 2);
		assertEquals(0, selections[1]);
		Phone.press(DOWN);
		Phone.press(RIGHT, 2);
		assertEquals(2, selections[2]);
		// one human and no AI: Start does nothing
		Phone.press(DOWN, 3);
		assertEquals(5, cursor());
		Phone.press(FIRE);
		assertEquals(BattleCanvas.STATE_MENU, BattleCanvas.screenState);
		// one human and one AI: Start begins a game
		Phone.press(UP, 4);
		Phone.press(RIGHT);
		Phone.press(DOWN, 4);
		Phone.press(FIRE);
		Phone.waitFor("a game", () -> BattleCanvas.screenState == BattleCanvas.STATE_PLAYING);
		assertEquals(2, Battlefield.tanks.length);
	}

	private static void rowsStayApartOnAShortScreen() throws ReflectiveOperationException {
		Field height = BattleCanvas.class.getDeclaredField("screenHeight");
		height.setAccessible(true);
		int full = height.getInt(null);
		height.setInt(null, 128);
		BattleCanvas.buildMenuBackground();
		int[] rows = (int[]) Phone.field(BattleCanvas.class, "menuRowY");
		height.setInt(null, full);
		BattleCanvas.buildMenuBackground();
		int rowHeight = ((Font) Phone.field(BattleCanvas.class, "itemFont")).getHeight();
		for (int i = 2; i < rows.length; i++) {
			assertTrue(rows[i] - rows[i - 1] >= rowHeight, "rows " + rows[i - 1] + " and " + rows[i]);
		}
	}
}
