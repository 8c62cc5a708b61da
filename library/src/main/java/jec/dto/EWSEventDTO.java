/*
 * Holds one calendar event: dates, description, location, busy status, reminder, importance,
 * priority, sensitivity, recurrence flags and rule, categories, time zone strings and attendees.
 * Many fields start with defaults rather than null: busy status "Busy", reminder off at 15
 * minutes, importance 1, priority 5, sensitivity "Normal", and an empty attendee list. Attendees
 * are added one at a time through addTo onto the list that getTo returns, while setTo replaces
 * that list outright. No setter validates its value.
 */
package jec.dto;

import java.io.Serializable;
import java.util.Date;

public class EWSEventDTO extends EWSDTO implements Serializable {

	/**
	 * Expected busy status strings. setBusyStatus accepts any string, and a new event starts with
	 * BUSY.
	 */
	public static final String _calendarBusyStatus_BUSY = "Busy";
	public static final String _calendarBusyStatus_FREE = "Free";
	public static final String _calendarBusyStatus_TENTATIVE = "Tentative";
	public static final String _calendarBusyStatus_OUT_OF_OFFICE = "OOF";

	private String busyStatus = _calendarBusyStatus_BUSY;

	// Private Variables
	private String description = null;
	private String location = null;
	private boolean recurrent = false;
	
	private boolean recurrenceMasterRecord=false;  //true if appointment is a recurring master record.
	
	/**
	 * Null unless set. recurrent, recurrenceMasterRecord and this rule are set separately and
	 * never checked against each other.
	 */
	private EWSRecurrence recurrenceRule= null;

	
	private String categoriesStr;
	/**
	 * Package access, so other jec.dto classes can set it directly. It tells whether description
	 * holds html.
	 */
	boolean htmlDescription = false;

	private boolean appendDescription = false;
	
	/**
	 * Both zone strings are null until set and are stored unparsed. One is for all-day events and
	 * one is general.
	 */
	private String allDayEventTimeZoneStr = null;
	private String timezoneStr = null;


	public String getAllDayEventTimeZoneStr() {
		return allDayEventTimeZoneStr;
	}

	public void setAllDayEventTimeZoneStr(String allDayEventTimeZoneStr) {
		this.allDayEventTimeZoneStr = allDayEventTimeZoneStr;
	}

	public String getTimezoneStr() {
		return timezoneStr;
	}

	public void setTimezoneStr(String timezoneStr) {
		this.timezoneStr = timezoneStr;
	}

	public boolean isAppendDescription() {
		return appendDescription;
	}

	public void setAppendDescription(boolean appendDescription) {
		this.appendDescription = appendDescription;
	}

	public boolean isHtmlDescription() {
		return htmlDescription;
	}

	public void setHtmlDescription(boolean htmlDescription) {
		this.htmlDescription = htmlDescription;
	}

	public String getCategoriesStr() {
		return categoriesStr;
	}

	public void setCategoriesStr(String categories) {
		this.categoriesStr = categories;
	}

	public EWSRecurrence getRecurrenceRule() {
		return recurrenceRule;
	}

	public void setRecurrenceRule(EWSRecurrence recurrenceRule) {
		this.recurrenceRule = recurrenceRule;
	}
	private String organizer;

	public String getOrganizer() {
		return organizer;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public String getBusyStatus() {
		return busyStatus;
	}

	public void setBusyStatus(String busyStatus) {
		this.busyStatus = busyStatus;
	}




	public void addTo(ExchangeEventAttendeeDTO to) {
		// Appends to whatever list recipients currently holds. After setTo(null), a call here
		// throws NullPointerException.
		recipients.add(to);
	}

	private boolean allDayEvent = false;

	public boolean isAllDayEvent() {
		return allDayEvent;
	}

	public void setAllDayEvent(boolean allDayEvent) {
		this.allDayEvent = allDayEvent;
	}

	public boolean isRecurrent() {
		return recurrent;
	}

	public void setRecurrent(boolean recurrent) {
		this.recurrent = recurrent;
	}

	// Returns the event description
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isReminderIsSet() {
		return reminderIsSet;
	}

	public void setReminderIsSet(boolean reminderIsSet) {
		this.reminderIsSet = reminderIsSet;
	}

	// If reminder is set, this references
	// minutes before start of the event
	public int getReminderMinutesBeforeStart() {
		// The 15 minute default only matters once reminderIsSet is true. The setter takes any int,
		// including negative ones.
		return reminderMinutesBeforeStart;
	}

	// This sets the time before the start date/time that a reminder will be
	// triggered
	public void setReminderMinutesBeforeStart(int reminderMinutesBeforeStart) {
		this.reminderMinutesBeforeStart = reminderMinutesBeforeStart;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}






	public String getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}

	
	
	public AttendeeList getTo() {
		return recipients;
	}

	public void setTo(AttendeeList recipients) {
		// Replaces the whole list, so attendees added earlier through addTo are dropped. The list
		// is kept by reference, not copied.
		this.recipients = recipients;
	}

	public boolean isRecurrenceMasterRecord() {
		return recurrenceMasterRecord;
	}

	public void setRecurrenceMasterRecord(boolean recurrenceMasterRecord) {
		this.recurrenceMasterRecord = recurrenceMasterRecord;
	}

	/**
	 * Although declared after the methods, these initializers run when the object is built, before
	 * any method can be called.
	 */
	private boolean reminderIsSet = false;
	private int reminderMinutesBeforeStart = 15;

	private Date startDate = null;
	private Date endDate = null;
	

	/**
	 * Importance and priority are ints stored unchecked, unlike the string importance used for
	 * tasks.
	 */
	private int importance = 1;
	private int priority = 5;
	private String sensitivity = "Normal";
	private ExchangeEventAttendeeDTO attendee = null;
	/**
	 * Starts as an empty list, so addTo works on a new event without calling setTo first.
	 */
	private AttendeeList recipients = new AttendeeList();
}
