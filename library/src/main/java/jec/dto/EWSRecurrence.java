package jec.dto;

import java.io.Serializable;

/**
 * The recurrence of an event: one whole &lt;t:Recurrence&gt; element, without XML declaration.
 */
public class EWSRecurrence implements Serializable {
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private String xmlStr;

	public EWSRecurrence(String xmlStr) {
		this.xmlStr = xmlStr;
	}

	public String getXmlStr() {
		return xmlStr;
	}
}
