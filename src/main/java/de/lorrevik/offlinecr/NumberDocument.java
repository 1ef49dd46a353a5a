/*
 * Swing text model that filters each inserted string down to digits, plus commas and slashes when
 * the constructor enables them, and then cuts it to fit a character limit. insertString runs
 * filterText before applying the limit, so the limit counts only characters that survive
 * filtering.
 */
package de.lorrevik.offlinecr;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** Ein Document, das nur Zahlen akzeptiert. */
public class NumberDocument extends PlainDocument
{
  /**
   * Zero or a negative value means no limit, because insertString checks it only when it is
   * positive.
   */
  private int limit = 0;
  private boolean decimal;
  private boolean slash;

  public NumberDocument(int limit, boolean acceptDecimal, boolean acceptSlashes)
  {
    setLimit(limit);
    decimal = acceptDecimal;
    slash = acceptSlashes;
  }

  public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
  {
    String insert;

    // A null insert is ignored.
    if (str == null)
    {
      return;
    }
    insert = filterText(str);
    if (getLimit() > 0)
    {
      // Remaining room: a limit of 5 with 3 characters present leaves 2, so inserting "1234"
      // stores "12"; with no room left nothing is inserted.
      final int len = getLimit() - getLength();
      if (len >= insert.length())
      {
        super.insertString(offset, insert, a);
      } else if (len > 0)
      {
        super.insertString( offset, insert.substring(0, len), a );
      }
    } else {
      super.insertString(offset, insert, a);
    }
  }

  /**
   * Entfernt alle Nicht-Ziffern; Kommas bleiben erhalten, falls erlaubt,
   * ebenso '/' (wobei '-' zu '/' wird), falls Schr\u00e4gstriche erlaubt sind.
   */
  protected String filterText(String s)
  {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < s.length(); ++i)
    {
      char ch = s.charAt(i);
      if (Character.isDigit(ch))
      {
        sb.append(ch);
      } else
      {
        if (decimal && ch == ',')
        {
          sb.append(ch);
        }
        if (slash)
        {
          if (ch == '/')
          {
            sb.append(ch);
          }
          if (ch == '-')
          {
            // With slashes enabled, "12-05" becomes "12/05".
            sb.append('/');
          }
        }
      }
    }
    return sb.toString();
  }

  /** Liefert die max. Zeichenanzahl oder 0, falls keine Beschr\u00e4nkung. */
  public int getLimit()
  {
    return limit;
  }
  public void setLimit(int limit)
  {
    this.limit = limit;
  }

}
