/*
 * Checked exception that carries a message together with its cause.
 */
package de.lorrevik.offlinecr;

public class WriteJournalException extends Exception
{
  public WriteJournalException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
