package org.welrano.decklight.bridge;

import java.util.logging.Level;

/**
 * Immutable log entry sent to the client: level, where it came from, the item's client id, error type,
 * text and engine time.
 */
public class LogMessage {

	/** What the item id refers to. The ordinal goes over OSC. */
	public enum LocationType {
		DECKLIGHT, BOUNCELET, PORT
	}

	private final Level level;
	private final LocationType location;
	private final int itemId;
	private final String errorType;
	private final String message;
	private final long time;

	public LogMessage(Level level, LocationType location, int itemId, String errorType, String message,
			long time) {
		this.level = level;
		this.location = location;
		this.itemId = itemId;
		this.errorType = errorType;
		this.message = message;
		this.time = time;
	}

	public Level getLevel() {
		return level;
	}

	public LocationType getLocation() {
		return location;
	}

	public int getItemId() {
		return itemId;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getMessage() {
		return message;
	}

	public long getTime() {
		return time;
	}
}
