/*
 * Plays a single game of a human against the computer through the Phone helpers, in five tests
 * that must run in their @Order. Each test starts from the screen the previous one left behind.
 * The first test picks a large map from the menu and stores the two tanks. Next the human tries
 * every control and fires a MIRV. Then the computer takes its turn, and the human destroys its own
 * tank. Last, the winner screen leads through the register prompt to a new game.
 */
package com.garrorex.bat;

import static javax.microedition.lcdui.Canvas.DOWN;
import static javax.microedition.lcdui.Canvas.FIRE;
import static javax.microedition.lcdui.Canvas.LEFT;
import static javax.microedition.lcdui.Canvas.RIGHT;
import static javax.microedition.lcdui.Canvas.UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One game of a human against the computer, played as a player plays it. */
@TestMethodOrder(OrderAnnotation.class)
class GameTest {

	/**
	 * These are set by the first test and read by all the later ones, so a later test run on its
	 * own finds them null.
	 */
	private static Tank human, computer;

	@BeforeAll
	static void launch() {
		Phone.start();
		Phone.toMenu();
	}

	/** The game waits for the human's keys. */
	private static void humansTurn() {
		// Going by the first test's labels, players()[0] is the human. A turn is only counted as
		// started once no animation is running, because keys pressed mid-flight would fall in the
		// wrong turn.
		Phone.waitFor("the human's turn", () -> !Battlefield.animating
				&& Phone.field(BattleCanvas.class, "activePlayer") == Phone.players()[0]);
	}

	@Test
	@Order(1)
	void newGameFollowsTheMenu() {
		// MapSize L, Minimap Off, then Start
		Phone.press(DOWN, 3);
		Phone.press(RIGHT);
		Phone.press(DOWN);
		Phone.press(RIGHT);
		Phone.press(DOWN);
		Phone.press(FIRE);
		// The game starts on the canvas's own thread after it polls the key, so this waits for the
		// state to change rather than checking it at once.
		Phone.waitFor("a game", () -> BattleCanvas.screenState == BattleCanvas.STATE_PLAYING);
		Strategy[] players = Phone.players();
		assertEquals("Human 1", players[0].label);
		assertEquals("AI 1", players[1].label);
		assertTrue(players[0] instanceof HumanPlayer && players[1] instanceof AiPlayer);
		human = Battlefield.tanks[0];
		computer = Battlefield.tanks[1];
		assertEquals(2, Battlefield.tanks.length);
		for (Tank tank : Battlefield.tanks) {
			// A tank's groundY is the stored terrain height at its column, shifted right by 10
			// bits.
			assertEquals(Battlefield.terrainHeights[tank.posX] >> 10, tank.groundY);
		}
		// Map size L gives a map five screens wide, and the minimap being Off gives it a height of
		// 0.
		assertEquals(5 * BattleCanvas.screenWidth, Battlefield.terrainWidth);
		assertEquals(0, Battlefield.minimapHeight);
		BattleCanvas canvas = (BattleCanvas) Phone.current();
		assertNotNull(Phone.command(canvas, "Weapon"));
		assertNotNull(Phone.command(canvas, "Scroll"));
		assertNull(Phone.command(canvas, "Register"));
	}

	@Test
	@Order(2)
	void humanAimsSwitchesShellAndScrollsThenFiresAMirvThatSplits() {
		humansTurn();
		Phone.holdUntil(LEFT, "angle 0", () -> human.angle == 0);
		Phone.holdUntil(RIGHT, "angle 180", () -> human.angle == 180);
		Phone.holdUntil(DOWN, "power 5", () -> human.power == 5);
		Phone.holdUntil(UP, "power 400", () -> human.power == 400);
		// This pause lets further key polls pass, so the asserts would catch an angle or a power
		// that had run past its limit.
		Phone.sleep(200);
		assertEquals(180, human.angle);
		assertEquals(400, human.power);
		Phone.command("Weapon");
		// Two presses of Weapon bring shellType back to 0.
		assertEquals(1, human.shellType);
		Phone.command("Weapon");
		assertEquals(0, human.shellType);
		// Scroll: LEFT and RIGHT pan the view instead of turning the barrel
		Phone.command("Scroll");
		int camera = Battlefield.cameraX;
		// The pan runs LEFT when the camera is right of halfWidth, and RIGHT otherwise.
		int pan = camera > Battlefield.halfWidth ? LEFT : RIGHT;
		Phone.holdUntil(pan, "the view to pan", () -> Battlefield.cameraX != camera);
		assertEquals(180, human.angle);
		Phone.command("Scroll");
		humansTurn();
		// a MIRV at full power, steeply toward the far side of the map: it leaves the map
		Phone.command("Weapon");
		// Angles above 90 point right. So 110 aims across the map from the left half, and 70 from
		// the right half.
		Phone.aim(human, human.posX < Battlefield.terrainWidth / 2 ? 110 : 70);
		Phone.press(FIRE);
		// A count of 3 is the MIRV itself plus the two shells it splits into.
		Phone.waitFor("the MIRV to split into two more shells", () -> Battlefield.projectileCount == 3);
	}

	@Test
	@Order(3)
	void computerPlansAndFiresAtTheHuman() {
		// a shell that hits a hill at once lives too short a time to be seen, so wait for the turn to pass
		Phone.waitFor("the computer's turn", () -> BattleCanvas.currentPlayer == 1);
		// The turn is back to the human only once play returns to player 0 and the shell's
		// animation has ended.
		Phone.waitFor("the computer's shot and its end", () -> BattleCanvas.currentPlayer == 0 && !Battlefield.animating);
		// it aimed toward the human: angles below 90 point left
		assertEquals(human.posX > computer.posX, computer.angle > 90);
	}

	@Test
	@Order(4)
	void aShellStraightUpFallsBackAndDestroysItsTank() {
		humansTurn();
		Phone.command("Weapon");
		assertEquals(0, human.shellType);
		Phone.aim(human, 90);
		// Fired straight up at the lowest power, the shell falls back onto its own tank.
		Phone.holdUntil(DOWN, "power 5", () -> human.power == 5);
		// The height at the tank's column is saved before the shot, so the crater can be seen
		// afterwards as a smaller stored value.
		int ground = Battlefield.terrainHeights[human.posX];
		Phone.press(FIRE);
		Phone.waitFor("the shot's end", () -> BattleCanvas.screenState == BattleCanvas.STATE_WINNER);
		assertTrue(human.health <= 0);
		assertTrue(computer.health > 0);
		assertTrue(Battlefield.terrainHeights[human.posX] < ground);
	}

	@Test
	@Order(5)
	void theWinnerScreenLeadsToTheRegisterPromptAndTheMenuForANewGame() {
		// On the winner screen, currentPlayer indexes the survivor.
		assertEquals("AI 1", Phone.players()[BattleCanvas.currentPlayer].label);
		// FIRE is only held once the winner screen has counted more than 40 frames.
		Phone.waitFor("the splash time", () -> (Integer) Phone.field(BattleCanvas.class, "stateFrames") > 40);
		Phone.holdUntil(FIRE, "the register prompt", () -> BattleCanvas.screenState == BattleCanvas.STATE_REGISTER);
		Phone.startDefaultGame();
		// Both tanks of the new game start alive, unlike the destroyed tank of the last game.
		assertTrue(Battlefield.tanks[0].health > 0 && Battlefield.tanks[1].health > 0);
	}
}
