import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

// filter that filters in nodes relevant to a specified time within the timevarying-attr container
class TVAttrFilterIn implements NodeFilter
{
	TDocumentImpl tdoc;
	
	protected TVAttrFilterIn(TDocumentImpl tdoc)
	{
		this.tdoc = tdoc;
	}
	
	/**
	 * Accepts only timevarying-attr elements, matched ignoring case, that TDOMUtil.attrInExtent
	 * places in the extent. A TreeWalker also skips the children of rejected nodes.
	 */
	public short acceptNode(Node n)
	{
		if (!(n instanceof Element))
			return NodeFilter.FILTER_REJECT;
			
		if (n.getNodeName().equalsIgnoreCase(Terms.TVATTR) && 
			TDOMUtil.attrInExtent(tdoc, (Element) n))
        		return NodeFilter.FILTER_ACCEPT;
        	
        return NodeFilter.FILTER_REJECT;
	}
}
