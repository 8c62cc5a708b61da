package jec.dto;

import java.io.Serializable;

/**
 * Free/busy data of one attendee over a time window.
 */
public class UserAvailabilityData implements Serializable {
}
