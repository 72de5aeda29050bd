/*
 * Accepts only element nodes named timestamp, in any letter case, and rejects every other node
 * during a DOM traversal.
 */
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

/**
 * filter returns  elements of tagname 'timestamp' (IN).
 */
class TSFilterIn implements NodeFilter {

	public short acceptNode(Node n) {
		if (!(n instanceof Element)) {
			return FILTER_REJECT;
		}

		if (n.getNodeName().equalsIgnoreCase("timestamp")) {
			return FILTER_ACCEPT;
		}

		return FILTER_REJECT;
	}
}
