/*
 * Holds one car's position, lane, speed, movement state (one of the STATE_ constants) and timing
 * flags. contains() hit-tests a point against the car's scaled image box.
 */
package com.syrivo.nytrafficcontrol.app;

class Car {
	public static final int STATE_MOVING = 0;
	public static final int STATE_STOPPING = 1;
	public static final int STATE_STOPPED = 2;

	public CarImage image;

	public float x, y;

	public int lane;

	int speed;

	int startTime;

	int state;

	int stopTime;

	boolean beepedAfterStop = false;

	boolean pendingCleanup = false;

	public boolean contains(int x, int y) {
		return x >= this.x && y >= this.y && x < this.x + image.width
				&& y < this.y + image.height;
	}
}
