import java.util.Date;

import org.w3c.dom.Document;

public interface TDocument extends Document {
  /**
   * Mode values returned by getMode.
   */
  public static final short MODE_REPRESENTATIONAL = 1;
  public static final short MODE_CURRENT = 2;
  public static final short MODE_SEQUENCED = 3;

  public void setModeRepresentational() throws TDOMException;
  /**
   *
   * @param format       the format of the date string
   * @param curtime      the current time
   * @throws TDOMException   when format error occurred.
   */
  public void setModeCurrent(String format, String curtime) throws
      TDOMException;
  public void setModeCurrent(String format, Date curtime) throws
      TDOMException;
  public void setModeSequenced(String format, String start, String end) throws
      TDOMException;
  public void setModeSequenced(String format, Period p) throws
      TDOMException;

  public short getMode();
  /**
   * TDOMUtil.nodeAtInstant passes this pattern to SimpleDateFormat to read vtbegin and vtend.
   */
  public String getDateFormat() throws TDOMException;
  /**
   * nodeAtInstant compares against this instant with both bounds inclusive.
   */
  public Date getCurrentInstant() throws TDOMException;
  public Period getSequencedExtent() throws TDOMException;

  /**
   * Creates a versioned element in the document.
   *
   * @param tagName   the name of the new element to be created
   * @return the new versioned element
   * @throws TDOMException     if any error occured.
   */
  public VersionedElement createVersionedElement(String tagName) throws
      TDOMException;
}
