/*
 * Checked exception offering the four standard constructor forms, each passing its arguments
 * directly to Exception; it carries no state of its own.
 */
package com.hp.mobileprint.cloud.eprint.job;

@SuppressWarnings("serial")
public class EprintException extends Exception
{
  private static final long VERSION_ID = 522856813968909582L;

  public EprintException()
  {
    super();
  }

  public EprintException(String detailMessage)
  {
    super(detailMessage);
  }

  public EprintException(String detailMessage, Throwable throwable)
  {
    super(detailMessage, throwable);
  }

  public EprintException(Throwable throwable)
  {
    super(throwable);
  }

}
