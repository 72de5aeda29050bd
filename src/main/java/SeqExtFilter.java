/*
 * Accepts non-element nodes, and elements that TDOMUtil.nodeInExtent places inside the document's
 * extent. Timestamp and timevarying-attr elements are always rejected, and for a TreeWalker a
 * reject also skips their subtrees.
 */
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

class SeqExtFilter implements NodeFilter{

	TDocumentImpl tdoc;
	protected SeqExtFilter(TDocumentImpl tdoc){
		this.tdoc = tdoc;
	}

	public short acceptNode(Node node){
		if (!(node instanceof Element))
			return NodeFilter.FILTER_ACCEPT;
		Element e = (Element)node;
		if (e.getNodeName().equals("timestamp") || e.getNodeName().equals("timevarying-attr"))
			return NodeFilter.FILTER_REJECT;
		if (TDOMUtil.nodeInExtent(tdoc, e)){
			return NodeFilter.FILTER_ACCEPT;			
		}
		else
			return NodeFilter.FILTER_REJECT;
	}
}
