import org.w3c.dom.Attr;

/**
 * An Attr whose value may change over time; getSequencedValue returns every value together with
 * its period.
 */
public interface TAttr extends Attr{

	/**
	 * @return The sequenced value of this attribute
	 */
	public SequencedValue getSequencedValue();
	
}
