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

	private int planSteps;

	private int stepsTaken;

	private int ticks;

	private Tank currentTarget;

	private int currentPosition;

	private int speed;

	private int baseSpeed;

	private final void resetState() {

	}

	public final boolean decide(int radius, int anxiety, int weight, boolean includeWeight) {

		// plan a new shot
		if (needsPlanning) {

			ticks++;

			// if the current target is dead, pick another

			if (currentTarget != null && currentTarget.health > 0) {
				// only adjust the aim when the target is not too close
				if (java.lang.Math.abs(currentPosition - target.targetIndex) >= 4) {
					if (aim < 90) {
						aim += java.lang.Math.abs(Battlefield.random.nextInt() % 5) + 3;
						if (aim > 85)
							aim = 85; // keeps it in the air
					} else {
						aim -= java.lang.Math.abs(Battlefield.random.nextInt() % 5) + 3;
						if (aim < 95)
							aim = 95;
					}
				}
			} else {
				currentTarget = BattleCanvas.pickLivingUnit();
				ticks = 0;
				aim = currentTarget.posX > target.posX ? 150 + Battlefield.random.nextInt() % 10 : 60 + Battlefield.random.nextInt() % 10;
			}

			// stray order: approach via random stray
			if (PHASE_LENGTHS[mode] - ticks <= 0) {
				currentPosition = currentTarget.posX;
			} else {
				currentPosition = currentTarget.posX;
				int iterations = 20 + (PHASE_LENGTHS[mode] - ticks) * (60 / PHASE_LENGTHS[mode]) + java.lang.Math.abs(Battlefield.random.nextInt()) % 15;
				if (Battlefield.random.nextInt() > 0)
					iterations *= -1;
				currentPosition += iterations;
			}
			if (currentPosition >= Battlefield.terrainHeights.length) {
				speed = Battlefield.terrainHeights[Battlefield.terrainHeights.length - 1];
			} else {
				if (currentPosition < 0)
					speed = Battlefield.terrainHeights[0];
				else
					speed = Battlefield.terrainHeights[currentPosition];
			}
			int verticalDist = currentTarget.groundY - target.groundY; // positive if up hill
			int horizontalDist = java.lang.Math.abs(currentPosition - target.posX);
			int tangentialSpeed = 90 - java.lang.Math.abs(aim - 90); // elevation in degrees
			// find the lowest power whose shot reaches the terrain height at the aimed position
			int startingSpeed = 10;
			int extrapolatedSpeed;
			do {
				int time = EvtaNex.divide(EvtaNex.toFixed(horizontalDist), EvtaNex.multiply(EvtaNex.toFixed(startingSpeed), EvtaNex.cos(EvtaNex.multiply(EvtaNex
						.toFixed(tangentialSpeed), Tank.ANGLE_BIAS))));
				if (time >= EvtaNex.toFixed(724)) { // too long a flight to square in fixed point: far too weak
					extrapolatedSpeed = Integer.MIN_VALUE;
					startingSpeed++;
					continue;
				}
				int distanceLoss = EvtaNex.toFixed(target.groundY);
				int secondOrderDrag = EvtaNex.multiply(EvtaNex.fromString("37"), EvtaNex.multiply(time, time));
				extrapolatedSpeed = EvtaNex.toInt(EvtaNex.subtract(EvtaNex.add(distanceLoss, EvtaNex.multiply(EvtaNex.multiply(EvtaNex
						.toFixed(startingSpeed), EvtaNex.sin(EvtaNex.multiply(EvtaNex.toFixed(tangentialSpeed), Tank.ANGLE_BIAS))), time)), secondOrderDrag)) << 10;
				startingSpeed++;
			} while (extrapolatedSpeed < speed && startingSpeed < 400); // stop once high enough or at maximum power
			planSteps = startingSpeed - 1;
			stepsTaken = 0;
			needsPlanning = false;
		}
		// shot is ready when power and angle match the plan
		if (target.power == planSteps && target.angle == aim) {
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
				target.adjustAngle(+1 * stepsTaken);
				if (aim < target.angle) {
					target.setAngle(aim);
				}
			} else {
				target.adjustAngle(-1 * stepsTaken);
				if (aim > target.angle) {
					target.setAngle(aim);
				}
			}
		} else {
			if (target.power > planSteps) {
				target.adjustPower(-2 * stepsTaken);
				if (target.power < planSteps) {
					target.setPower(planSteps);
				}
			} else {
				target.adjustPower(+2 * stepsTaken);
				if (target.power > planSteps) {
					target.setPower(planSteps);
				}
			}
		}
	}

	public AiPlayer(int strategy) {
		mode = strategy;
	}
}
