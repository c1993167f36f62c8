/*
 * Lazily creates and returns one shared InstanceHolder; the static block only requests a logger
 * and discards it.
 */
package app.signer;

import logging.LoggerFactory;

public final class InstanceHolder {
	static {
		LoggerFactory.getLogger(InstanceHolder.class);
	}
	
	public static InstanceHolder getInstance() {
		if (instance == null) {
			instance = new InstanceHolder();
		}
		return instance;
	}
    public static InstanceHolder instance;
}
