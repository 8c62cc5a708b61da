/*
 * Holds the summary of a task: subject, sender, creation, modification, due and start dates,
 * percent complete, importance, status, reminder time and sensitivity. Status and importance are
 * strings; the constants give the expected values, but the setters accept any string.
 * setIsCompleted writes status and percent together, and isCompleted is derived from status alone.
 * The fields are protected, so EWSTaskDTO's copy constructor reads them directly.
 */
package jec.dto;

import java.io.Serializable;
import java.util.Date;

public class EWSTaskShallowDTO extends EWSDTO implements Serializable {

	public static final String STATUS_NotStarted = "NotStarted";
	public static final String STATUS_InProgress = "InProgress";
	public static final String STATUS_Completed = "Completed";
	public static final String STATUS_WaitingOnOthers = "WaitingOnOthers";
	public static final String STATUS_Deferred = "Deferred";

	public static final String IMPORTANCE_Low = "Low";
	public static final String IMPORTANCE_Normal = "Normal";
	public static final String IMPORTANCE_High = "High";

	protected String _from;
	protected Date _creationDate;
	protected Date _lastModifiedDate;
	protected Date _dueDate;
	protected Date _startDate;
	/**
	 * Kept as a string such as "100", not a number, and never checked against status.
	 */
	protected String _percentComplete;
	protected String _importance;
	protected String _status;

	protected Date reminderDueBy;

	protected String sensitivity;

	public String getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}
		
	/**
	 * subject is a field inherited from EWSDTO.
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setFrom(String from) {
		_from = from;
	}

	/**
	 * Sets two fields at once. true gives Completed and "100"; false gives InProgress and "50".
	 * Either way it replaces any earlier status, such as Deferred, and any percent.
	 */
	public void setIsCompleted(boolean completed) {
		if (completed) {
			_status = STATUS_Completed;
			_percentComplete = "100";
		} else {
			_status = STATUS_InProgress;
			_percentComplete = "50";
		}
	}

	public String getSubject() {
		return subject;
	}

	public String getFrom() {
		return _from;
	}

	// True when the status is STATUS_Completed
	public boolean isCompleted() {
		// Calling equals on the constant makes a null status return false, so a new task reports
		// not completed. setStatus("Completed") also makes this true without touching the percent.
		return STATUS_Completed.equals(_status);
	}

	public void setCreationDate(Date date) {

		_creationDate = date;

	}

	public Date getCreationDate() {

		return _creationDate;

	}

	public void setLastModifiedDate(Date date) {

		_lastModifiedDate = date;

	}

	public Date getLastModifiedDate() {

		return _lastModifiedDate;

	}

	public void setDueDate(Date date) {

		_dueDate = date;

	}

	public void setStartDate(Date date) {

		_startDate = date;

	}

	public void setPercentComplete(String percent) {

		_percentComplete = percent;

	}

	public void setImportance(String importance) {

		_importance = importance;

	}

	public Date getDueDate() {

		return _dueDate;

	}

	public Date getStartDate() {

		return _startDate;

	}

	public String getPercentComplete() {

		return _percentComplete;

	}

	public String getImportance() {

		return _importance;

	}

	public String getStatus() {

		return _status;

	}

	
	/**
	 * Stores any string, and does not update _percentComplete the way setIsCompleted does.
	 */
	public void setStatus(String status){
		_status = status;
	}

	
	public Date getReminderDueBy() {
		return reminderDueBy;
	}

	public void setReminderDueBy(Date reminderDueBy) {
		this.reminderDueBy = reminderDueBy;
	}

}
