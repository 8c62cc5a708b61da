/*
 * Holds subject, sender and recipient search strings, paging values and an optional folder id, and
 * writes the subject and operator into fields inherited from SearchCriteria. Both constructors
 * turn a null search string into ".*" and set the operator to "AND"; the getters return the stored
 * values unchanged.
 */
package jec;

public class ExchangeSearchCriteria extends SearchCriteria
{
  private String senderSearchStr;
  private String recipientSearchStr;
  /**
   * startIndex and maxCount are stored without range checks, so zero or negative values pass
   * through.
   */
  private int startIndex;
  private int maxCount;
  private String folderId;

  public String getFolderId()
  {
    return this.folderId;
  }

  /**
   * Sets no folder id, so getFolderId returns null. For example, (null, "sales", null, 0, 50)
   * gives subject ".*", sender "sales", recipient ".*", start 0 and max 50.
   */
  public ExchangeSearchCriteria(String subjectSearchStr, String senderSearchStr, String recipientSearchStr, int startIndex, int maxCount)
    throws InvalidSearchCriteriaException
  {
    if (subjectSearchStr == null)
      this._subjectSearchStr = ".*";
    else {
      this._subjectSearchStr = subjectSearchStr;
    }
    if (senderSearchStr == null)
      this.senderSearchStr = ".*";
    else {
      this.senderSearchStr = senderSearchStr;
    }
    if (recipientSearchStr == null)
      this.recipientSearchStr = ".*";
    else {
      this.recipientSearchStr = recipientSearchStr;
    }
    this.startIndex = startIndex;
    this.maxCount = maxCount;
    // Subclasses such as OrSearchCriteria overwrite this after super returns.
    this._operator = "AND";
  }

  public ExchangeSearchCriteria(String subjectSearchStr, String senderSearchStr, String recipientSearchStr, int startIndex, int maxCount, String folderId)
    throws InvalidSearchCriteriaException
  {
    if (subjectSearchStr == null)
      this._subjectSearchStr = ".*";
    else {
      this._subjectSearchStr = subjectSearchStr;
    }
    if (senderSearchStr == null)
      this.senderSearchStr = ".*";
    else {
      this.senderSearchStr = senderSearchStr;
    }
    if (recipientSearchStr == null)
      this.recipientSearchStr = ".*";
    else {
      this.recipientSearchStr = recipientSearchStr;
    }
    this.startIndex = startIndex;
    this.maxCount = maxCount;
    this.folderId = folderId;
    this._operator = "AND";
  }

  public String getRecipientSearchStr() {
    return this.recipientSearchStr;
  }

  public int getMaxCount() {
    return this.maxCount;
  }

  public int getStartIndex() {
    return this.startIndex;
  }

  public String getSenderSearchStr() {
    return this.senderSearchStr;
  }
}
