import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element that keeps several versions, each addressed by an int verid and valid over a
 * PeriodSet. VeridElementFilter matches verid as an attribute string, so the two forms must agree.
 * The sibling lookups return null when no sibling exists at that version.
 */
public interface VersionedElement extends Element
{
	// getValidTimeStamp()
	//
	// @outputs
	// return value: valid-time stamp of the versioned element
	//
	// returns a period set that contains the time when the versioned element is valid
	public PeriodSet getValidTimeStamp();
	
	// getNumVersion()
	//
	// @outputs
	// return value: number of versions that the versioned element has
	//
	// returns the number of versions that the versioned element has
	public int getNumVersion();
	
	// getVersion()
	//
	// @inputs
	// verid: version number
	//
	// @outputs
	// return value: a version element that corresponds to the verid version number
	//
	// returns a version element that corresponds to the verid version number
	public Element getVersion(int verid) throws TDOMException;
	
	// getValidTimeStampOfVersion()
	//
	// @inputs
	// verid: version number
	//
	// @outputs
	// return value: a period set that contains the time when a version is valid
	//
	// returns a period set that contains the time when a version is valid
	public PeriodSet getValidTimeStampOfVersion(int verid);
	
	// getPreviousSiblingInParentVersion()
	//
	// @inputs
	// verid: version number
	//
	// @outputs
	// return value: the sibling node that the VersionedElement object has to this point of time (verid)
	// 		NULL if none exists
	//
	// returns the sibling node that the VersionedElement object has to this point of time (verid)
	public Node getPreviousSiblingInParentVersion(int verid) throws TDOMException;
	
	// getNextSiblingInParentVersion()
	//
	// @inputs
	// verid: version number
	//
	// @outputs
	// return value: the sibling node that the VersionedElement object has to this point of time (verid)
	// 		NULL if none exists
	//
	// returns the sibling node that the VersionedElement object has to this point of time (verid)
	public Node getNextSiblingInParentVersion(int verid) throws TDOMException;
	
	/**
	 * Takes the version element and a single Period. Unlike getVersion, it declares no
	 * TDOMException.
	 */
	public void addVersion(Element e, Period p);
	
	
	// hasSeqAttribute()
	//
	// @inputs seq_name: attribute name
	//
	// @outputs
	// return value: true if the element has the (sequenced) attribute
	//
	// returns whether the element has the (sequenced) attribute
	public boolean hasSeqAttribute(String seq_name);
}
