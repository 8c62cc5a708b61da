package jec.dto;

import java.util.ArrayList;

/**
 * The attendees (ExchangeEventAttendeeDTO) of an event.
 */
public class AttendeeList extends ArrayList {

	/**
	 * True if some attendee is required (type 1).
	 */
	public boolean hasRequired() {
		return hasType(1);
	}

	/**
	 * True if some attendee is optional (type 3).
	 */
	public boolean hasOptional() {
		return hasType(3);
	}

	/**
	 * Every element must be an ExchangeEventAttendeeDTO, or the cast throws. An empty list gives
	 * false.
	 */
	private boolean hasType(int type) {
		for (int i = 0; i < size(); i++) {
			if (((ExchangeEventAttendeeDTO) get(i)).getType() == type) {
				return true;
			}
		}
		return false;
	}
}
