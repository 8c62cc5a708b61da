/*
 * ExchangeSearchCriteria variant whose constructor overwrites the "AND" operator set by super with
 * "OR".
 */
package jec;

public class OrSearchCriteria extends ExchangeSearchCriteria
{
  public OrSearchCriteria(String subjectSearchStr, String senderSearchStr, String recipientSearchStr, int startIndex, int maxCount)
    throws InvalidSearchCriteriaException
  {
    super(subjectSearchStr, senderSearchStr, recipientSearchStr, startIndex, maxCount);
    this._operator = "OR";
  }
}
