/*
 * Holds recurrence settings as plain values: a rule string, a count, an interval and an end date
 * kept as text. The defaults are a weekday daily rule, a count of 10, an interval of 1 and a
 * far-future UTC end date, and the setters store values without checks.
 */
package jec.dto;

import java.io.Serializable;

public class ExchangeFolderSearchCriteria  implements Serializable {

  public int typeZero=0;
  public int typeOne=1;
  public int typeTwo=2;
  public int typeThree=3;
  public int typeFour=4;
  
  private String rule="FREQ=DAILY;BYDAY=MO,TU,WE,TH,FR;WKST=MO";
  private int count=10;
  private int interval=1;
  private String endDate="9999-12-31T05:00:00.000Z";
    
  public String getRule() {
    return rule;
  }
  
  public void setRule(String value) {
    this.rule = value;
  }
  
  public int getCount() {
    return count;
  }
  
  public void setCount(int value) {
    this.count = value;
  }
  
  public int getInterval() {
    return interval;
  }
  
  public void setInterval(int value) {
    this.interval = value;
  }
  
  public String getEndDate() {
    return endDate;
  }
  
  public void setEndDate(String value) {
    this.endDate = value;
  }
    
  
}
