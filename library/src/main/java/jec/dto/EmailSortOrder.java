/*
 * Builds a query ORDER BY clause from a sort type and a field name, defaulting to received date
 * ascending. The two date types always sort on the fixed received-date property and ignore the
 * field name; the two field types sort on the stored name inside double quotes.
 */
package jec.dto;

public class EmailSortOrder extends QueryCondition{
	public static int SORT_DATE_ASC = 1;
	public static int SORT_DATE_DESC = 2;
	public static int SORT_FIELD_ASC = 3;
	public static int SORT_FIELD_DESC = 4;
	
	private int sortType = SORT_DATE_ASC;
	private String fieldName = "urn:schemas:httpmail:datereceived";
	

	public EmailSortOrder(){
	}
	public EmailSortOrder(int sortType){
		this.sortType = sortType;
	}
	

	public EmailSortOrder(int sortType, String fieldName){
		this.sortType = sortType;
		this.fieldName = fieldName;
	}

	public void setSortType(int sortType){
	    this.sortType = sortType;
	}
	public int getSortType(){
	    return sortType;
	}

	/**
	 * Any sort type other than the four constants leaves the result null. Example: SORT_FIELD_DESC
	 * with the name a"b gives ORDER BY "a""b" DESC followed by a trailing space.
	 */
	public String buildOrderBy(){
		String orderBy = null;
		 
		if(getSortType() == SORT_DATE_ASC){
			orderBy = "ORDER BY \""+"urn:schemas:httpmail:datereceived"+"\" ";
			orderBy = orderBy+"ASC ";
		}else if(getSortType() == SORT_DATE_DESC){
			orderBy = "ORDER BY \""+"urn:schemas:httpmail:datereceived"+"\" ";
			orderBy = orderBy+"DESC ";
		}else if (getSortType() == SORT_FIELD_DESC){
			orderBy = "ORDER BY \""+quoteFieldName(fieldName)+"\" ";
			orderBy = orderBy+"DESC ";			
		}else if (getSortType() == SORT_FIELD_ASC){
			orderBy = "ORDER BY \""+quoteFieldName(fieldName)+"\" ";
			orderBy = orderBy+"ASC ";			
		}
		
		return orderBy;
	}

	private static String quoteFieldName(String s) {
		if (s == null)
			return null;
		return s.replace("\"", "\"\"");
	}

}
