package jec.utils;

import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

	/**
	 * Shifts a date by the offset of the given zone (null: the JVM's), so that formatting the
	 * result in the JVM zone prints the UTC wall time of the original date.
	 */
	public static Date convertDate(Date date, TimeZone zone) {
		if (zone == null) {
			zone = TimeZone.getDefault();
		}
		// The offset is taken at the date itself, so daylight saving counts. For example,
		// +7,200,000 ms moves the date two hours back.
		return new Date(date.getTime() - zone.getOffset(date.getTime()));
	}
}
