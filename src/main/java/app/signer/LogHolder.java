/*
 * Holds a single static logger, created when the class first loads.
 */
package app.signer;

import logging.Logger2;
import logging.LoggerFactory;

public final class LogHolder {
	public static final Logger2 LOGGER = LoggerFactory.getLogger(LogHolder.class);
}
