/*
 * Holds one name and value pair and turns it into an equality WHERE clause for a query.
 */
package jec.dto;

public class ExchangeSearchFilter extends QueryCondition {
	private String value;
	
	private String name;

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public ExchangeSearchFilter(String name, String value) {
		this.name=name;
		this.value=value;
	}

	/**
	 * The result starts with a space, and each part doubles its own quote character. Example: name
	 * a"b and value O'Neil give WHERE "a""b"='O''Neil'.
	 */
	public String buildWhereClause() {
		String whereClause ="";
        whereClause=whereClause+" WHERE";
        whereClause= whereClause+" \""+doubleQuoteChar(name, "\"")+"\"";
		whereClause=whereClause+"="+"'"+doubleQuoteChar(value, "'")+"'";
		return whereClause;
	}

	private static String doubleQuoteChar(String s, String quote) {
		if (s == null)
			return null;
		return s.replace(quote, quote + quote);
	}
}
