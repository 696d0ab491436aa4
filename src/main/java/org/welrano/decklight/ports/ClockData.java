package org.welrano.decklight.ports;

/**
 * One clock tick: its time in seconds of server time and the clock speed in ticks per second.
 * A bean, so it can be sent as a struct.
 */
public class ClockData {

	private double time;
	private double speed;

	public ClockData() {
	}

	public ClockData(double time, double speed) {
		this.time = time;
		this.speed = speed;
	}

	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}
}
