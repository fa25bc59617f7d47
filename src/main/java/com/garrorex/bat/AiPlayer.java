package com.garrorex.bat;

import app.evtanex.EvtaNex;

/**
 * Computer player that plans shots and steps angle and power towards them.
 *
 */
final class AiPlayer extends Strategy {

	public static final int MODE_AGGRESSIVE = 0;

	public static final int MODE_NORMAL = 1;

	public static final int MODE_DEFENSIVE = 2;

	/** how many planning rounds stray randomly from the target, per mode */
	private static int[] PHASE_LENGTHS = new int[] { 6, 4, 3 };

	private int mode;

	private boolean needsPlanning = true;

	private int aim;

	private int plannedPower;

	private int stepsTaken;

	private int roundsOnTarget;

	private Tank currentTarget;

	private int aimX;

	private int aimHeight;

	private int baseSpeed;

	public final boolean decide(int key, int holdFrames, int heldKey, boolean keyDown) {

		// plan a new shot
		if (needsPlanning) {

			roundsOnTarget++;

			// if the current target is dead, pick another

			if (currentTarget != null && currentTarget.health > 0) {
				// only adjust the aim when the target is not too close
				if (Math.abs(aimX - target.lastImpactX) >= 4) {
					if (aim < 90) {
						aim += Math.abs(Battlefield.random.nextInt() % 5) + 3;
						if (aim > 85)
							aim = 85; // keeps it in the air
					} else {
						aim -= Math.abs(Battlefield.random.nextInt() % 5) + 3;
						if (aim < 95)
							aim = 95;
					}
				}
			} else {
				currentTarget = BattleCanvas.pickLivingUnit();
				roundsOnTarget = 0;
				aim = currentTarget.posX > target.posX ? 150 + Battlefield.random.nextInt() % 10 : 60 + Battlefield.random.nextInt() % 10;
			}

			// for the first rounds on a target, aim beside it, nearer each round
			if (PHASE_LENGTHS[mode] - roundsOnTarget <= 0) {
				aimX = currentTarget.posX;
			} else {
				aimX = currentTarget.posX;
				int strayOffset = 20 + (PHASE_LENGTHS[mode] - roundsOnTarget) * (60 / PHASE_LENGTHS[mode]) + Math.abs(Battlefield.random.nextInt()) % 15;
				if (Battlefield.random.nextInt() > 0)
					strayOffset *= -1;
				aimX += strayOffset;
			}
			if (aimX >= Battlefield.terrainHeights.length) {
				aimHeight = Battlefield.terrainHeights[Battlefield.terrainHeights.length - 1];
			} else {
				if (aimX < 0)
					aimHeight = Battlefield.terrainHeights[0];
				else
					aimHeight = Battlefield.terrainHeights[aimX];
			}
			int verticalDist = currentTarget.groundY - target.groundY; // positive if up hill
			int horizontalDist = Math.abs(aimX - target.posX);
			int elevation = 90 - Math.abs(aim - 90); // in degrees
			// find the lowest power whose shot reaches the terrain height at the aimed position
			int trialPower = 10;
			int shotHeight;
			do {
				int time = EvtaNex.divide(EvtaNex.toFixed(horizontalDist), EvtaNex.multiply(EvtaNex.toFixed(trialPower), EvtaNex.cos(EvtaNex.multiply(EvtaNex
						.toFixed(elevation), Tank.DEGREES_TO_RADIANS))));
				if (time >= EvtaNex.toFixed(119)) { // too long a flight for the gravity term to fit an int: far too weak
					shotHeight = Integer.MIN_VALUE;
					trialPower++;
					continue;
				}
				int startHeight = EvtaNex.toFixed(target.groundY);
				int gravityDrop = EvtaNex.multiply(EvtaNex.toFixed(37), EvtaNex.multiply(time, time));
				shotHeight = EvtaNex.toInt(EvtaNex.subtract(EvtaNex.add(startHeight, EvtaNex.multiply(EvtaNex.multiply(EvtaNex
						.toFixed(trialPower), EvtaNex.sin(EvtaNex.multiply(EvtaNex.toFixed(elevation), Tank.DEGREES_TO_RADIANS))), time)), gravityDrop)) << 10;
				trialPower++;
			} while (shotHeight < aimHeight && trialPower < 400); // stop once high enough or at maximum power
			plannedPower = trialPower - 1;
			stepsTaken = 0;
			needsPlanning = false;
		}
		// shot is ready when power and angle match the plan
		if (target.power == plannedPower && target.angle == aim) {
			needsPlanning = true;
			return true;
		}
		stepsTaken++;
		stepTowardTarget();
		return false;
	}

	private void stepTowardTarget() {
		// adjust angle and power of shot towards a given set
		if (target.angle != aim) {
			// gradually change to desired angle
			if (aim > target.angle) {
				target.adjustAngle(stepsTaken);
				if (aim < target.angle) {
					target.setAngle(aim);
				}
			} else {
				target.adjustAngle(-stepsTaken);
				if (aim > target.angle) {
					target.setAngle(aim);
				}
			}
		} else {
			if (target.power > plannedPower) {
				target.adjustPower(-2 * stepsTaken);
				if (target.power < plannedPower) {
					target.setPower(plannedPower);
				}
			} else {
				target.adjustPower(2 * stepsTaken);
				if (target.power > plannedPower) {
					target.setPower(plannedPower);
				}
			}
		}
	}

	public AiPlayer(int level) {
		mode = level;
	}
}
