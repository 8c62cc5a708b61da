/*
 * ExchangeGeneralException subtype whose two constructors pass a message and optional cause
 * upward.
 */
package jec;

public class ExchangeWrappedException extends ExchangeGeneralException
{
  public ExchangeWrappedException(String message)
  {
    super(message);
  }

  public ExchangeWrappedException(String message, Exception exc)
  {
    super(message, exc);
  }
}
