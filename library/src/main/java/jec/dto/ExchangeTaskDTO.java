/*
 * Carries one task's data as plain fields with getters and setters: text fields, dates,
 * completion, priority, categories, reminder and assignment settings. Priority, status and percent
 * complete are free strings that the setters store unchecked, and the PRIORITY constants give the
 * usual priority values. Only the constructor does more than copy a value, seeding the inherited
 * URL id.
 */
package jec.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class ExchangeTaskDTO extends ExchangeDTO implements Serializable {
  
  
  public static final String PRIORITY_LOW = "Low";
  public static final String PRIORITY_NORMAL = "Normal";
  public static final String PRIORITY_HIGH = "High";

  private String subject;
  private String from;
  private String description;
  private boolean completed;
  private String uid;
  private Date creationDate;
  private Date lastModifiedDate;
  private Date dueDate;
  private Date startDate;
  /**
   * Kept as a string, not a number, so its text and range are whatever the caller stores.
   */
  private String percentComplete;
  private String priority;
  private String status;
  /**
   * Null until set; getCategories returns this same Vector, so changes made through it show up in
   * the task.
   */
  private Vector categories = null;
  /**
   * Defaults are a null address and sendTask false; the two are stored independently and neither
   * setter checks the other.
   */
  private String assignEmail = null;
  private boolean sendTask = false;
  
  private boolean reminder = false;
  /**
   * The reminder starts off with no date; the flag and the date are set separately and nothing
   * here ties them together.
   */
  private Date reminderDate = null;
  
  /**
   * Importance of the task, kept apart from the priority.
   */
  private String importance;
  
  /**
   * @return Returns the importance.
   */
  public String getImportance() {
    return importance;
  }
  
  /**
   * @param importance The importance to set.
   */
  public void setImportance(String importance) {
    this.importance = importance;
  }
  
  /**
   * @return Returns the reminderDate.
   */
  public Date getReminderDate() {
    return reminderDate;
  }
  
  /**
   * @param reminderDate The reminderDate to set.
   */
  public void setReminderDate(Date reminderDate) {
    this.reminderDate = reminderDate;
  }
  
  /**
   * @return Returns the reminder.
   */
  public boolean isReminder() {
    return reminder;
  }
  
  /**
   * @param reminder The reminder to set.
   */
  public void setReminder(boolean reminder) {
    this.reminder = reminder;
  }

  public ExchangeTaskDTO()
  {
	// Seeds the inherited URL id with the current time in milliseconds as decimal digits, so a new
	// task has a value before any setter runs.
	this.setUniqueIdForUrl(""+System.currentTimeMillis());
  }

/**
 * @return Returns the categories.
 */
public Vector getCategories() {
  return categories;
}

/**
 * @param categories The categories to set.
 */
public void setCategories(Vector categories) {
  this.categories = categories;
}

public void setSubject(String subject ) {
    this.subject = subject;
  }
  
  public void setFrom(String from ) {
    this.from = from;
  }
  
  public void setDescription(String description ) {
    this.description = description;
  }
  
  public void setUid(String uid ) {
    this.uid = uid;
  }
  
  public void setIsCompleted(boolean completed ) {
    this.completed = completed;
  }
  
  public String getSubject() {
    return subject;
  }
  
  public String getFrom() {
    return from;
  }
  
  public String getDescription() {
    return description;
  }
  
  public boolean isCompleted() {
    return completed;
  }
  
  public String getUid() {
    return uid;
  }

  public void setCreationDate(Date creationDate ) {
    this.creationDate = creationDate;
  }
  
  public Date getCreationDate() {
    return creationDate;
  }
  
  public void setLastModifiedDate(Date lastModifiedDate ) {
    this.lastModifiedDate = lastModifiedDate;
  }
  
  public Date getLastModifiedDate() {
    return lastModifiedDate;
  }
  
  public void setDueDate(Date dueDate ) {
    this.dueDate = dueDate;
  }

  public void setStartDate(Date startDate ) {
    this.startDate = startDate;
  }
  
  public void setPercentComplete(String percentComplete ) {
    this.percentComplete = percentComplete;
  }
  
  /**
   * Stores the text as given; it is not matched against the PRIORITY constants.
   */
  public void setPriority(String priority ) {
    this.priority =priority;
  }

  public Date getDueDate() {
    return dueDate;
  }
  
  public Date getStartDate() {
    return startDate;
  }
  
  public String getPercentComplete() {
    return percentComplete;
  }
  
  public String getPriority() {
    return priority;
  }

public String getStatus() {
    return status;
}

public void setStatus(String status) {
    this.status = status;
}

  /**
   * @return Returns the assignEmail.
   */
  public String getAssignEmail() {
    return assignEmail;
  }
  /**
   * @param assignEmail The assignEmail to set.
   */
  public void setAssignEmail(String assignEmail) {
    this.assignEmail = assignEmail;
  }

  
  /**
   * @return Returns the sendTask.
   */
  public boolean isSendTask() {
    return sendTask;
  }
  /**
   * @param sendTask The sendTask to set.
   */
  public void setSendTask(boolean sendTask) {
    this.sendTask = sendTask;
  }
}
