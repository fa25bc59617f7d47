package com.garrorex.bat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that a new game and the computer's turns rest on, on a battlefield of their own. */
class BattlefieldTest {

	private static int width, height;

	@BeforeAll
	static void launch() {
		Phone.start();
		Phone.toMenu();
		width = BattleCanvas.screenWidth;
		height = Phone.current().getHeight();
	}

	@Test
	void smallMapWithMinimapAndFourTanksApart() {
		new Battlefield(width, height, 4, true, 0);
		assertEquals(3 * width, Battlefield.terrainWidth);
		assertEquals(2 * height / 8, Battlefield.minimapHeight);
		assertEquals(5 * height / 8, Battlefield.bufferHeight);
		assertEquals(4, Battlefield.tanks.length);
		for (Tank a : Battlefield.tanks) {
			assertEquals(Battlefield.terrainHeights[a.posX] >> 10, a.groundY);
			for (Tank b : Battlefield.tanks) {
				assertTrue(a == b || Math.abs(a.posX - b.posX) >= 2 * Battlefield.terrainWidth / 12);
			}
		}
	}

	@Test
	void cameraEasesOntoTheTankWithoutPassingIt() {
		new Battlefield(width, height, 2, true, 0);
		int tank = Battlefield.cameraX + Battlefield.terrainWidth / 4;
		int furthest = Battlefield.cameraX;
		while (Battlefield.scrollToward(tank)) {
			furthest = Math.max(furthest, Battlefield.cameraX);
		}
		assertEquals(tank, Battlefield.cameraX);
		assertTrue(furthest <= tank, "passed " + tank + " at " + furthest);
	}

	@Test
	void computerKeepsFiringAfterManyMisses() {
		new Battlefield(width, height, 2, true, 0);
		// the computer drives the left tank, so its only target stands to the right
		keepsFiring(Battlefield.tanks[0].posX < Battlefield.tanks[1].posX ? 0 : 1);
		// a large map with the tanks at its two ends: the weakest steep shots take the longest flights
		new Battlefield(width, height, 2, true, 2);
		placeTanks(5, Battlefield.terrainWidth - 5);
		keepsFiring(0);
	}

	@Test
	void computerDoesNotShellItselfAtAFarTarget() {
		new Battlefield(width, height, 2, true, 2);
		// level ground, so that no hill stops a rightly planned shot
		Arrays.fill(Battlefield.terrainHeights, Battlefield.terrainHeights[0]);
		placeTanks(Battlefield.terrainWidth / 4, 3 * Battlefield.terrainWidth / 4);
		Tank tank = Battlefield.tanks[1];
		AiPlayer computer = computerDriving(1);
		for (int shot = 0; shot < 15; shot++) {
			readyShot(computer, tank, shot);
			Projectile shell = tank.fire();
			int column;
			while ((column = shell.step()) == -2) {
			}
			assertTrue(column == -1 || Math.abs(column - tank.posX) >= shell.lifetime,
					"shot " + shot + " at angle " + tank.angle + ", power " + tank.power
							+ " lands on column " + column + ", beside " + tank.posX);
			tank.lastImpactX = column;
		}
	}

	private static void placeTanks(int first, int second) {
		Battlefield.tanks[0].posX = first;
		Battlefield.tanks[1].posX = second;
		for (Tank tank : Battlefield.tanks) {
			tank.placeOnTerrain(Battlefield.terrainHeights);
		}
	}

	/** A computer player for the tank at index, whose turn it is. */
	private static AiPlayer computerDriving(int index) {
		BattleCanvas.currentPlayer = index;
		AiPlayer computer = new AiPlayer(AiPlayer.MODE_NORMAL);
		computer.setTarget(Battlefield.tanks[index]);
		return computer;
	}

	/** Lets the computer plan and turn its barrel until the shot is ready. */
	private static void readyShot(AiPlayer computer, Tank tank, int shot) {
		int steps = 0;
		while (!computer.decide(0, 0, 0, false)) {
			if (++steps > 1000) {
				fail("shot " + shot + " never ready: angle " + tank.angle + ", power " + tank.power);
			}
		}
	}

	private static void keepsFiring(int left) {
		Tank tank = Battlefield.tanks[left];
		AiPlayer computer = computerDriving(left);
		for (int shot = 0; shot < 200; shot++) {
			// each shot lands far from where it was aimed
			tank.lastImpactX = -1000;
			readyShot(computer, tank, shot);
			assertTrue(tank.angle > 90, "aims right, at " + tank.angle);
		}
	}
}
