package jec;

/**
 * Subject pattern and the operator ("AND" or "OR") that joins the search terms.
 */
public class SearchCriteria {
	/**
	 * There are no setters; the fields are protected, so only subclasses or package code set them.
	 */
	protected String _subjectSearchStr;
	protected String _operator;

	public String getSubjectSearchStr() {
		return _subjectSearchStr;
	}

	public String getOperator() {
		return _operator;
	}
}
