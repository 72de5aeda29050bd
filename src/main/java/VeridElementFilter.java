import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

class VeridElementFilter implements NodeFilter
{
	TDocumentImpl tdoc;
	String verid;
	
	protected VeridElementFilter(TDocumentImpl tdoc, String verid)
	{
		this.tdoc = tdoc;
		this.verid = verid;
	}

	// filter in elements for the verid number; also applicable to a time-varying document (tdoc != null)
	public short acceptNode(Node n)
	{
		// The filter must only see elements; any other node type throws ClassCastException here.
		Element e = (Element) n;

		// in tdoc mode, first check if the element is within the sequenced vtextent
		if (tdoc != null && !TDOMUtil.nodeInExtent(tdoc, e))
			return NodeFilter.FILTER_REJECT;
			
		// Then, check if the element is in the desired version
		if (e.getAttribute(Terms.VERID).equals(verid))
			return NodeFilter.FILTER_ACCEPT;

        return NodeFilter.FILTER_REJECT;
	}
}
