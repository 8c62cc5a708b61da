/*
 * Plain holder pairing a numeric code with a label and a detail text; the code starts at zero and
 * both strings at null, each with a getter and setter.
 */
package jec.dto;

public class ExchangeCodeLabel {
  
  private int code;
  
  private String label;
  
  private String detail;
  
  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }
  
  public String getLabel() {
    return label;
  }
  
  public void setLabel(String label) {
    this.label = label;
  }
  
  public String getDetail() {
    return detail;
  }
  
  public void setDetail(String detail) {
    this.detail = detail;
  }
}
