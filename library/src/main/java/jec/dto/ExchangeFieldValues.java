package jec.dto;

/**
 * Seven positional string slots with no meaning fixed here; callers decide which field each one
 * holds. All start null, and no setter validates, trims or copies. The accessors follow no numeric
 * order in this file: after second come fifth, fourth, seventh, sixth, and third.
 */
public class ExchangeFieldValues {
	
	private String firstValue;
	
	private String secondValue;
	
	private String thirdValue;
	private String fourthValue;
	private String fifthValue;
	private String sixthValue;
	private String seventhValue;
	
	/**
	 * @return Returns the firstValue.
	 */
	public String getFirstValue() {
		return firstValue;
	}
	/**
	 * @param firstValue The firstValue to set.
	 */
	public void setFirstValue(String firstValue) {
		this.firstValue = firstValue;
	}
	/**
	 * @return Returns the secondValue.
	 */
	public String getSecondValue() {
		return secondValue;
	}
	/**
	 * @param secondValue The secondValue to set.
	 */
	public void setSecondValue(String secondValue) {
		this.secondValue = secondValue;
	}
	
	/**
	 * @return Returns the fifthValue.
	 */
	public String getFifthValue() {
		return fifthValue;
	}
	/**
	 * @param fifthValue The fifthValue to set.
	 */
	public void setFifthValue(String fifthValue) {
		this.fifthValue = fifthValue;
	}
	/**
	 * @return Returns the fourthValue.
	 */
	public String getFourthValue() {
		return fourthValue;
	}
	/**
	 * @param fourthValue The fourthValue to set.
	 */
	public void setFourthValue(String fourthValue) {
		this.fourthValue = fourthValue;
	}
	/**
	 * @return Returns the seventhValue.
	 */
	public String getSeventhValue() {
		return seventhValue;
	}
	/**
	 * @param seventhValue The seventhValue to set.
	 */
	public void setSeventhValue(String seventhValue) {
		this.seventhValue = seventhValue;
	}
	/**
	 * @return Returns the sixthValue.
	 */
	public String getSixthValue() {
		return sixthValue;
	}
	/**
	 * @param sixthValue The sixthValue to set.
	 */
	public void setSixthValue(String sixthValue) {
		this.sixthValue = sixthValue;
	}
	/**
	 * @return Returns the thirdValue.
	 */
	public String getThirdValue() {
		return thirdValue;
	}
	/**
	 * @param thirdValue The thirdValue to set.
	 */
	public void setThirdValue(String thirdValue) {
		this.thirdValue = thirdValue;
	}
}
