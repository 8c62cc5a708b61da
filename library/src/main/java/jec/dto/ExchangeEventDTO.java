/*
 * Carries one calendar event's data: times, text fields, reminder, status, importance, recurrence
 * flags, categories and attendees. Most members just store and return fields. The logic sits in
 * the date formatters, which choose all-day or normal formatting from the all-day flag and the
 * event span and hand the work to ExchangeHelper. The no-shift date getters fall back to the plain
 * dates and cache that fallback. The attendee list is filtered by attendee type into
 * comma-separated address strings, and setImportance keeps importance within the LOW to HIGH
 * range.
 */
package jec.dto;

import java.util.Date;
import java.util.Vector;

import jec.framework.support.ExchangeHelper;
import jec.utils.AppLogger;

public class ExchangeEventDTO extends ExchangeDTO {
  	
  //known values for the PR_BUSY_STATUS field
  public static final String _calendarBusyStatus_BUSY = "Busy";
  public static final String _calendarBusyStatus_FREE = "Free";
  public static final String _calendarBusyStatus_TENTATIVE = "Tentative";
  public static final String _calendarBusyStatus_OUT_OF_OFFICE = "OOF";
  
  public static final int EVENT_INSTANCE_TYPE_SINGLE = 0;  
  public static final int EVENT_INSTANCE_TYPE_MASTER_RECURRING = 1;
  public static final int EVENT_INSTANCE_TYPE_INSTANCE_RECURRING = 2;
  public static final int EVENT_INSTANCE_TYPE_EXCEPTION_RECURRING = 3;
  
  //known values for the PR_IMPORTANCE field
  public static final int IMPORTANCE_LOW = 0;
  public static final int IMPORTANCE_NORMAL = 1;
  public static final int IMPORTANCE_HIGH = 2;
  
  
  private String eventId = null;
  private boolean allDayEvent = false;
  private boolean recurrent = false;
  private String description = null;
  private String location = null;
  private String subject = null;
  
  private boolean reminderIsSet = false;
  /**
   * Default lead time of 15 minutes, kept even while reminderIsSet is false.
   */
  private int reminderMinutesBeforeStart = 15;
  
  
  private Date startDate = null;
  private Date endDate = null;
  
  private Date lastModifiedDate = null;
  
  private boolean recurrenceExceptionConf = false;
  private boolean allDayEventManualConf = false;

  /**
   * Start and end dates without the time zone shift.
   * When unset, the getters fall back to startDate and endDate.
   */
  private Date startDateNoTzShift = null;
  private Date endDateNoTzShift = null;
  
  /**
   * Defaults to Busy; setBusyStatus stores any string without checking it against the constants
   * above.
   */
  private String busyStatus = _calendarBusyStatus_BUSY;

  private int importance = IMPORTANCE_NORMAL;
  private int priority = 5;
  
  private String timezone;
  private String organizer;
  
  private String allDayEventTimeShiftGMTString = null;
  private ExchangeEventAttendeeDTO from = null;
  /**
   * Starts as an empty list so addTo works on a new event; setTo replaces the list object itself.
   */
  private AttendeeList to = new AttendeeList();
  /**
   * 86,400,000 ms; both formatters compare the event span against it.
   */
  private static long ONE_DAY_MILLIS = 1000 * 60 * 60 * 24;
  
  /**
   * Defaults to the text Normal; categories stays null until setCategories runs.
   */
  private String sensitivity = "Normal";
  private Vector categories = null;
  
  private String rrule = null;
  private boolean recurrenceMasterRecord = false;
  /**
   * Has no initializer, so it is 0, matching EVENT_INSTANCE_TYPE_SINGLE, until setInstanceType
   * runs.
   */
  private int instanceType;
  
  public boolean isRecurrenceExceptionConf() {
    return recurrenceExceptionConf;
  }

  public void setRecurrenceExceptionConf(boolean recurrenceExceptionConf) {
    this.recurrenceExceptionConf = recurrenceExceptionConf;
  }

  public boolean isAllDayEventManualConf() {
    return allDayEventManualConf;
  }

  public void setAllDayEventManualConf(boolean allDayEventManualConf) {
    this.allDayEventManualConf = allDayEventManualConf;
  }
  
  public Date getLastModifiedDate() {
    return lastModifiedDate;
  }

  public void setLastModifiedDate(Date lastModifiedDate) {
    this.lastModifiedDate = lastModifiedDate;
  }
  
  public int getInstanceType()
  {
    return instanceType;
  }
  
  public void setInstanceType(int instanceType)
  {
    this.instanceType = instanceType;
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
  
  /**
   * Returns false when categories is null or empty. Each element is cast to String and compared
   * with equals, so elements must be non-null Strings, and a null argument matches nothing. The
   * scan continues after a match, which does not change the result.
   */
  public boolean containsCategory(String category)
  {
    boolean found = false;
    if (categories != null && categories.size() > 0)
      for (int i=0; i<categories.size(); i++)
        if (((String)categories.get(i)).equals(category))
          found = true;
    
    return found;
  }
  
	public String getFormattedStartDate() 
	{
		String formattedDate = "";

    // Returns an empty string, not null, when there is no start date.
    if (startDate == null)
      return formattedDate;
    
		// All-day formatting applies only when the flag is set and the end is missing or less than
		// one day after the start. Example: a start at 00:00 and an end at 23:59 the same day span
		// 86,340,000 ms and take this branch. An exact 24-hour span of 86,400,000 ms, or a two-day
		// event, falls through to formatDate.
		if(this.allDayEvent && 
        (
          this.endDate==null || this.endDate.getTime() - this.startDate.getTime() < ONE_DAY_MILLIS 
         )
      ) 
    {
      if (allDayEventTimeShiftGMTString != null)
        formattedDate = ExchangeHelper.formatAllDayStartDate(this.startDate, allDayEventTimeShiftGMTString);
      else
        formattedDate = ExchangeHelper.formatAllDayStartDate(this.startDate, this.timezone);
		}
    else 
			formattedDate = ExchangeHelper.formatDate(this.startDate);

		return formattedDate;
	}
	
	public String getFormattedEndDate() {	
		String formattedDate="";	
		// Uses the same all-day test as the start formatter. In that case the end text is built
		// from the start date by formatAllDayEndDate, and endDate is read only for the span check.
		if (this.allDayEvent && 
        ( 
        this.endDate==null || 
        this.endDate.getTime() - this.startDate.getTime() < ONE_DAY_MILLIS 
        )
      ) 
    {	    
			if (allDayEventTimeShiftGMTString != null)
				formattedDate =  ExchangeHelper.formatAllDayEndDate(new Date(this.startDate.getTime()), allDayEventTimeShiftGMTString);
			else
				formattedDate =  ExchangeHelper.formatAllDayEndDate(new Date(this.startDate.getTime()), this.timezone);
		} 
    else 
			formattedDate =  ExchangeHelper.formatDate(this.endDate);
			
		return formattedDate;
	}
    
	/**
	 * Renders the flag as the text 1 or 0.
	 */
	public String getFormattedAllDayEvent() {
		String allDayEventStr = "0";
		if (this.allDayEvent)
			allDayEventStr = "1";
		return allDayEventStr;
	}

	public boolean getIsAllDayEvent() {
		return allDayEvent;
	}

	public void setIsAllDayEvent(boolean allDayEvent) {
		this.allDayEvent = allDayEvent;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * getId and getUid both return eventId, while toString prints the inherited URL id instead.
	 */
	public String getId() {
		return eventId;
	}

  public String getUid() {
    return eventId;
  }

	public void setId(String id) {
		this.eventId = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBusyStatus() {
		return busyStatus;
	}

	public void setBusyStatus(String busyStatus) {
		this.busyStatus = busyStatus;
	}

  public boolean getIsRecurrent() {
    return recurrent;
  }

  public void setIsRecurrent(boolean recurrent) {
    this.recurrent = recurrent;
  }
  
  public String toString() {
    return "id: "+this.getUniqueIdForUrl()+" "+
    "subject: "+ getSubject()+" "+
    "startDate: "+getStartDate()+" "+
    "endDate: "+getEndDate();
  }
  
  /**
   * 
   * @return importance of the event. See the constants here 
   * (IMPORTANCE_LOW, IMPORTANCE_NORMAL, IMPORTANCE_HIGH)
   */
  public int getImportance() {
    return importance;
  }
  
  /**
   * Set the importance. Use values given here (IMPORTANCE_LOW, IMPORTANCE_NORMAL, IMPORTANCE_HIGH).
   * Invalid values fall back to IMPORTANCE_NORMAL.
   */
  public void setImportance(int importance) {
    // Example: 5 or -1 logs an error and stores 1 (NORMAL); 0, 1 and 2 are stored unchanged.
    if (importance > IMPORTANCE_HIGH || importance < IMPORTANCE_LOW){
      AppLogger.getLogger().error("importance field is not valid setting default ("+IMPORTANCE_NORMAL+").");
      importance = IMPORTANCE_NORMAL;
    }
    this.importance = importance;
  }
  

  /**
   * Sets the timezone of the event.
   */
  public void setTimezone(String timezone) {
    this.timezone = timezone;
  }
  
  
  /**
   * Set the string for allday event gmt timezone shift.
   * It is preferred over the timezone when formatting the dates of all day events.
   */
  public void setAllDayEventTimeShiftGMTString(String allDayEventTimeShiftGMTString)
  {
    this.allDayEventTimeShiftGMTString = allDayEventTimeShiftGMTString;
  }

  /**
   * Sender of the event.
   */
  public ExchangeEventAttendeeDTO getFrom() {
    return from;
  }
  
  
  public void setFrom(ExchangeEventAttendeeDTO sender) {
    this.from = sender;
  }
  
  
  /**
   * List of attendees.
   */
  public AttendeeList getTo() {
    return to;
  }
  
  public void setTo(AttendeeList to) {
    this.to = to;
  }
  
  
  /**
   * Return the priority for this event. The default value is 5.
   */
  public int getPriority() {
    return priority;
  }
  
  
  public void setPriority(int priority) {
    this.priority = priority;
  }
  
  
  /**
   * Appends to the current list object, so after setTo it adds to the list that was passed in.
   */
  public void addTo(ExchangeEventAttendeeDTO attendee) {
    to.add(attendee);
  }


  
  /**
   * Joins the addresses of attendees whose type is 1, in list order, with the separator
   * space-comma. Example: a@x then b@y gives "a@x ,b@y", and no match gives an empty string. Each
   * element is cast to ExchangeEventAttendeeDTO.
   */
  public String getToEmailAsStr()
  {
	StringBuffer buffer=new StringBuffer();
	for(int i=0;i<to.size();i++)
	{
	  if(((ExchangeEventAttendeeDTO)to.get(i)).getType()==1)
	  {
	  	if(buffer.length()!=0)
	  	{
	  		buffer.append(" ,");
	  		buffer.append(((ExchangeEventAttendeeDTO)to.get(i)).getEmailAddr());
	  	}
	  	else
	  	{
	  		buffer.append(((ExchangeEventAttendeeDTO)to.get(i)).getEmailAddr());
	  	}
	  } 
	}
	return buffer.toString();
  }

	/**
	 * Same join as getToEmailAsStr but keeps attendees of type 3. The two methods share no code,
	 * so a change to the separator must be made in both.
	 */
	public String getCcEmailAsStr()
	{
	  StringBuffer buffer=new StringBuffer();
	  for(int i=0;i<to.size();i++)
	  {
		if(((ExchangeEventAttendeeDTO)to.get(i)).getType()==3)
		{
		if(buffer.length()!=0)
		{
		  buffer.append(" ,");
		  buffer.append(((ExchangeEventAttendeeDTO)to.get(i)).getEmailAddr());
		}
		else
		{
		  buffer.append(((ExchangeEventAttendeeDTO)to.get(i)).getEmailAddr());
		}
      } 
	  }
	  return buffer.toString();
	}    
    

  /**
   * Setter for internal variable.
   * 
   * Sets the date.
   */
  public void setEndDateNoTzShift(Date endDateNoTzShift)
  {
	this.endDateNoTzShift = endDateNoTzShift;
  }
	
  /**
   * Setter for internal variable
   * 
   * Sets the date.
   */
	public void setStartDateNoTzShift(Date startDateNoTzShift)
	{
	  this.startDateNoTzShift = startDateNoTzShift;
	}

	/**
	 * Returns the end date without time zone shift.
	 * If it is not set, the end date is stored and returned instead.
	 */
	public Date getEndDateNoTzShift()
	{
	  // The fallback is written into the field, so a later setEndDate does not change this result.
	  // Example: with endDate A, call this getter, then setEndDate(B); it still returns A until
	  // setEndDateNoTzShift(null) clears it.
	  if(this.endDateNoTzShift == null) this.endDateNoTzShift = this.endDate;
	  return this.endDateNoTzShift;
	}
	
	
    /**
     * Returns the start date without time zone shift.
     * If it is not set, the start date is stored and returned instead.
     */
    public Date getStartDateNoTzShift()
    {
      // Same caching as the end getter: the first call with no value stores the current startDate,
      // and later start changes are not seen.
      if(this.startDateNoTzShift == null) this.startDateNoTzShift = this.startDate;
      return this.startDateNoTzShift;
	}


    /**
     * returns the organizer of the event 
     */
    public String getOrganizer() {
      return this.organizer;
    }
    
    
    /**
     * Sets the organizer of the event 
     * @param organizer
     */
    public void setOrganizer(String organizer) {
      this.organizer = organizer;
    }


    public String getTimezone() {
        return this.timezone;
    }


    public boolean isReminderIsSet()
    {
    	return reminderIsSet;
    }


    public int getReminderMinutesBeforeStart()
    {
    	return reminderMinutesBeforeStart;
    }


    public void setReminderIsSet(boolean reminderIsSet)
    {
    	this.reminderIsSet = reminderIsSet;
    }


    public void setReminderMinutesBeforeStart(int reminderMinutesBeforeStart)
    {
    	this.reminderMinutesBeforeStart = reminderMinutesBeforeStart;
    }
    

	public String getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}

	public String getRrule() {
		return rrule;
	}

	public void setRrule(String rrule) {
		this.rrule = rrule;
	}
	
	
	public boolean isRecurrenceMasterRecord()
	{
	  return recurrenceMasterRecord;
	}
	
	public void setRecurrenceMasterRecord(boolean recurrenceMasterRecord)
	{
	  this.recurrenceMasterRecord = recurrenceMasterRecord;
	}

}
