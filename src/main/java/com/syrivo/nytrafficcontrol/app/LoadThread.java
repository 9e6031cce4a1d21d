/*
 * Runs GameView.load() on its own thread instead of the caller's.
 */
package com.syrivo.nytrafficcontrol.app;

class LoadThread extends Thread {
	GameView view;

	LoadThread(GameView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.load();
	}
}
