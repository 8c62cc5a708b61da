package jec.dto;

/**
 * An EWS sort order: one whole &lt;SortOrder&gt; element of the messages namespace, e.g.
 * &lt;SortOrder&gt;&lt;t:FieldOrder Order="Descending"&gt;&lt;t:FieldURI FieldURI="item:Subject"/&gt;&lt;/t:FieldOrder&gt;&lt;/SortOrder&gt;
 */
public class EWSSorter {
	/**
	 * Set only by the constructor and never checked as XML here.
	 */
	private String xmlString;

	public EWSSorter(String xmlString) {
		this.xmlString = xmlString;
	}

	public String getXmlString() {
		return xmlString;
	}
}
