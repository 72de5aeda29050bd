/*
 * Extends DOMException with codes for time modes, date formats, time instants, time extents and
 * indices.
 */
import org.w3c.dom.DOMException;

public class TDOMException extends DOMException  {
	/**
	 * The constructor sets this field and the inherited one to the same code.
	 */
	public short code; //hides the inherited code field
	
	public final static short INAPPROP_TIME_MODE = 102;
	public final static short INVALID_DATE_FORMAT = 103;
	public final static short INVALID_TIME_INSTANT = 104;
	public final static short INVALID_TIME_EXTENT = 105;
	public final static short INVALID_INDEX = 110;

	public final static short MODE_FIXED = 106;
	
	protected TDOMException(short code, String message) {
		super(code, message);
		this.code=code;
	}

}
