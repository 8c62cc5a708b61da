package jec;

/**
 * An EWS search restriction: one whole &lt;Restriction&gt; element of the messages namespace, whose
 * children carry the t: (types) prefix, e.g.
 * &lt;Restriction&gt;&lt;t:IsEqualTo&gt;&lt;t:FieldURI FieldURI="item:Subject"/&gt;&lt;t:FieldURIOrConstant&gt;&lt;t:Constant Value="x"/&gt;&lt;/t:FieldURIOrConstant&gt;&lt;/t:IsEqualTo&gt;&lt;/Restriction&gt;
 */
public class EWSSearchExpression {
	/**
	 * Stored as given: this class neither parses nor checks the XML, and null is accepted.
	 */
	private String searchXmlStr;

	public EWSSearchExpression(String searchXmlStr) {
		this.searchXmlStr = searchXmlStr;
	}

	public String getSearchXmlStr() {
		return searchXmlStr;
	}
}
