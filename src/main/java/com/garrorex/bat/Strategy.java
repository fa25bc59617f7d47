package com.garrorex.bat;

/**
 * A base class for computer player strategies.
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
	public abstract boolean decide(int radius, int anxiety, int weight, boolean includeWeight);

	public void setTarget(Tank target) {
		this.target = target;
	}
}
