package com.garrorex.bat;

/**
 * A base class for the players, human or computer.
 *
 */
public abstract class Strategy {

	String label;

	/** Reference to unit controlled by this strategy */
	Tank target;

	/**
	 * Chooses the next step of the controlled unit. Called every turn, as a form of polling.
	 * 
	 * @return true if can decide to fire
	 */
	public abstract boolean decide(int key, int holdFrames, int heldKey, boolean keyDown);

	public void setTarget(Tank target) {
		this.target = target;
	}
}
