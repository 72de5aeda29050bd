import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * filter returns nodes except element with tagname 'timestamp','timevarying-attr'
 * and valid during the sequenced extent (OUT). 
 */
class TS_TAttrFilterOut implements NodeFilter {
	TDocumentImpl tdoc;

	protected TS_TAttrFilterOut(TDocumentImpl tdoc) {
		this.tdoc=tdoc;
	}

	/**
	 * Non-elements pass. An element passes only if it is not named timestamp or timevarying-attr
	 * and is valid within the sequenced extent. In a TreeWalker, a rejected element's subtree is
	 * skipped.
	 */
	public short acceptNode(Node n) {
		if (! (n instanceof Element)) {
			return FILTER_ACCEPT;
		}

		String nodename=n.getNodeName();
		if (nodename.equalsIgnoreCase("timestamp")
				||nodename.equalsIgnoreCase("timevarying-attr")){
			return FILTER_REJECT;
		}
		
		if (TDOMUtil.nodeInExtent(tdoc,n)){
			return FILTER_ACCEPT;
		}
		return FILTER_REJECT;
	}
}
