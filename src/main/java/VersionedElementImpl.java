/*
 * Presents an element whose content changes over valid time as a single DOM Element, backed by a
 * list of representative elements in tdoc's document, each carrying its own timestamp.
 * find_versions splits the representatives into versions, grouping those whose direct children
 * match in node type, name, verid and text, and getVersion wraps each group in a cached
 * SequencedElementImpl. Child edits (addVersion, appendChild, insertBefore, removeChild) write
 * into every representative whose time overlaps the change, often after splitting representatives
 * at period edges with TDOMUtil, and normally end by regrouping versions. Attributes are kept
 * either as plain DOM attributes or as timevarying-attr child elements holding name, value,
 * vtbegin and vtend. Child reads such as getFirstChild follow version 0, the group that holds the
 * earliest representative.
 */
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class VersionedElementImpl extends TimeVaryingElement implements VersionedElement{
	/**
	 * Temporal document: its doc holds the real DOM nodes, seq_extent bounds the edits, sdf
	 * formats the vtbegin and vtend dates, and getNextVerid issues new verids.
	 */
	TDocumentImpl tdoc;
	/**
	 * Null for a root or for a clone. When it is a VersionedElementImpl, addVersion writes sibling
	 * pieces into its representatives and then regroups its versions.
	 */
	Node parent;
	/**
	 * Built lazily by getAttributes and null until then. Every attribute method calls
	 * getAttributes first so that the map exists.
	 */
	MyNamedNodeMap attr_map;
	ArrayList version_list;                             // list of the different versions. Each version is stored as an ArrayList
	/**
	 * Maps a version's list of representatives to its SequencedElementImpl wrapper. find_versions
	 * replaces it with an empty table, so wrappers from an earlier grouping are not reused.
	 */
	Hashtable seq_ele_table;
	/**
	 * Maps a child verid to the list of child elements that carry it. After lookupVeridChild has
	 * run for a verid, it maps that verid to the wrapper built from the list.
	 */
	Hashtable verid_child_table;
	String element_name; 
	/**
	 * An empty string means no verid has been assigned yet. addVersion assigns one only once a
	 * second version appears.
	 */
	String verid; 
	
	VersionedElementImpl(TDocumentImpl tdoc, String element_name) {
		attr_map = null;
		this.tdoc = tdoc;
		parent = null;
		rep_elements = new ArrayList();
		this.element_name = element_name;
		verid = "";
	}
	
	/**
	 * Selection sort by begin time into a fresh this.rep_elements. The argument list is emptied as
	 * it goes, which also works when it is the old field itself, as in addVersion. The comparison
	 * is strictly before, so of two equal begins the earlier one in the list comes first. Ends by
	 * regrouping versions.
	 */
	void order_rep_elements(ArrayList rep_elements){
		int smallest_ind;
		Period p, p_ele;
		this.rep_elements = new ArrayList();
		while (rep_elements.size() > 0){
			smallest_ind = 0;
			// p tracks the earliest begin seen so far in the list that remains.
			p = TDOMUtil.getTimestamp(tdoc, (Element) rep_elements.get(0));
			for (int i = 1; i < rep_elements.size(); i++){
				p_ele = TDOMUtil.getTimestamp(tdoc, (Element) rep_elements.get(i));
				if (p_ele.getBegin().before(p.getBegin())){
					smallest_ind = i;
					p = p_ele;
				}
			}
			this.rep_elements.add(rep_elements.remove(smallest_ind));
		}
		find_versions();
	}
	
	/**
	 * rep_elements must be non-empty, because the name and the verid are read from the earliest
	 * representative. getAttribute yields an empty string when verid is absent, which keeps the
	 * no-verid state.
	 */
	VersionedElementImpl(TDocumentImpl tdoc, Node parent, ArrayList rep_elements) {
		this.tdoc = tdoc;
		this.parent = parent;
		// Ordering must run before get(0) so that the name and verid come from the earliest
		// representative.
		order_rep_elements(rep_elements);
		find_versions();
		Element ele = (Element) this.rep_elements.get(0);
		element_name = ele.getNodeName();
		verid = ele.getAttribute("verid"); 
	}
	
	// for inserting case
	public void addVersion(Element ele, Period valid_time_period) {
		int i, j;
		Period tmp_valid_timestamp;
		ArrayList rep_elements_to_be_removed = new ArrayList();
		ArrayList sibling_rep_to_be_saved;
		
		if (!(ele instanceof SequencedElementImpl)){
			throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "version is not of type sequencedelement");
		}
		
		SequencedElementImpl se = (SequencedElementImpl) ele;
		
		// A period that does not touch the sequence extent leaves everything unchanged.
		Period vtp = valid_time_period.intersect(tdoc.seq_extent);
		if (vtp == null)
			return;
		
		Node n, tmp_ele, parent_n;
		Element ele_j, child, repNode, new_n;
		
		sibling_rep_to_be_saved = new ArrayList();
		for (i = 0; i < se.rep_elements.size(); i++) {
			n = (Node) se.rep_elements.get(i);
			// Each piece of the new version is limited to vtp; a piece with no time left is
			// skipped.
			new_n = TDOMUtil.filterByPeriod(tdoc, (Element) n, vtp);
			if (new_n == null)
				continue;
			sibling_rep_to_be_saved.add(new_n);
			tmp_valid_timestamp = TDOMUtil.getTimestamp(tdoc, new_n);			
			
			for (j = 0; j < rep_elements.size(); j++) {
				ele_j = (Element) rep_elements.get(j);
				Period np = TDOMUtil.getNodeLife(tdoc, ele_j);	
				
				// Existing representatives entirely inside the new timestamp are dropped. Partial
				// overlaps are replaced in place by a trimmed copy, or dropped if the trim leaves
				// nothing; one that outlasts the new timestamp on both sides also keeps a copy of
				// its part after it.
				if (tmp_valid_timestamp.cover(np)) {
					rep_elements_to_be_removed.add(ele_j);		// to delete low-level representations of the element
				} else if (tmp_valid_timestamp.overlapWith(np)) {
					// For example, an existing life from 1 to 10 and a new timestamp from 4 to 6
					// leave a piece from 1 to 4 in place of the original, and a piece from 6 to 10
					// that is appended to rep_elements and inserted after it.
					if (np.getBegin().before(tmp_valid_timestamp.getBegin())) {
						tmp_ele = TDOMUtil.filterByPeriod(tdoc, ele_j, new Period(
							np.getBegin(),
							tmp_valid_timestamp.getBegin()));
						if (np.getEnd().after(tmp_valid_timestamp.getEnd())) {
							Element after_ele = TDOMUtil.filterByPeriod(tdoc, ele_j, new Period(
								tmp_valid_timestamp.getEnd(),
								np.getEnd()));
							if (after_ele != null) {
								// Appending during the j loop extends the loop bound, so this new
								// piece is also tested against the current new timestamp.
								rep_elements.add(after_ele);
								if (ele_j.getParentNode() instanceof Element)
									ele_j.getParentNode().insertBefore(after_ele, ele_j.getNextSibling());
							}
						}
					}
					else
						tmp_ele = TDOMUtil.filterByPeriod(tdoc, ele_j,
								new Period(tmp_valid_timestamp.getEnd(),
								np.getEnd()));
					if (tmp_ele != null) {
						rep_elements.set(j, tmp_ele);
						parent_n = ele_j.getParentNode();
						if (parent_n instanceof Element) {
							parent_n.insertBefore(tmp_ele, ele_j);
							parent_n.removeChild(ele_j);
						}
					}
					else
						rep_elements_to_be_removed.add(ele_j);
				}
			}
		}
		
		// Only a versioned parent receives the new pieces in its DOM. Otherwise they become
		// representatives without being inserted here.
		if (parent != null)
			if (parent instanceof VersionedElementImpl) {
				Period p;
				ArrayList siblings2 = new ArrayList();
				for (j = 0; j < ((VersionedElementImpl)parent).rep_elements.size(); j++) {
					repNode =   (Element) ((VersionedElementImpl)parent).rep_elements.get(j);  
					p = TDOMUtil.getTimestamp(tdoc, repNode);
					for (i = 0; i < sibling_rep_to_be_saved.size(); i++){
						n = (Node) sibling_rep_to_be_saved.get(i);
						// Each new piece is cut to one parent representative's timestamp, so a
						// piece spanning two parent representatives yields one child in each.
						child = TDOMUtil.filterByPeriod(tdoc, (Element) n, p);  // add siblings to the parent nodes
						if (child != null) {
							Node tmp_node = null;
							Element tmp_ele2 = null;
							// The new child goes before the first of this element's
							// representatives found under the same parent representative. When
							// none is found, tmp_node stays null and insertBefore appends.
							for (int kk = 0; kk < rep_elements.size(); kk++){
								tmp_ele2 = (Element) rep_elements.get(kk);
								if (tmp_ele2.getParentNode().equals(repNode)) {
									tmp_node = tmp_ele2;
									break;
								}
							}  
							siblings2.add(repNode.insertBefore(child, tmp_node));
						}
					}
				}
				// The nodes actually inserted under the parent replace the unplaced pieces as the
				// ones to keep.
				sibling_rep_to_be_saved = siblings2;
			}
		
		// delete parts that should be removed 
		for (i = 0; i < rep_elements_to_be_removed.size(); i++) {
			n = (Node) rep_elements_to_be_removed.get(i);			
			rep_elements.remove(n);
			parent_n = n.getParentNode();
			if (parent_n instanceof Element)
				parent_n.removeChild(n);
		}
		
		// add parts that need to be added
		rep_elements.addAll(sibling_rep_to_be_saved);
		// Trimmed parts outside the extent stay in the document but are no representatives.
		for (i = rep_elements.size() - 1; i >= 0; i--)
			if (!TDOMUtil.nodeInExtent(tdoc, (Node) rep_elements.get(i)))
				rep_elements.remove(i);
		// Re-sorting also regroups versions, because order_rep_elements calls find_versions.
		order_rep_elements(rep_elements);
		find_versions();
		
		// set attribute verid
		if (version_list.size() > 1 || verid.length() > 0) {
			if (verid.length() == 0)
				verid = tdoc.getNextVerid();
			for (i = 0; i < rep_elements.size(); i++){
				n = (Node) rep_elements.get(i);
				((Element)n).setAttribute("verid", verid);
			}
		}
		
		// The parent's children changed, so its own version grouping must be rebuilt.
		if (parent instanceof VersionedElementImpl)
			((VersionedElementImpl)parent).find_versions();
	}
	
	/**
	 * Lists the direct children of n, skipping nodes the filter rejects. A run of elements sharing
	 * a non-empty verid counts once, as its first element. prev changes only on verid elements, so
	 * a verid-less node inside a run does not split it. Every verid element is also added to
	 * verid_child_table, once however often n is listed.
	 */
	ArrayList getValidChildren(Element n){
		ArrayList children = new ArrayList();
		String prev = "";
		
		// TS_TAttrFilterOut decides which children are skipped; the walk starts at n and visits
		// only its direct children through firstChild and nextSibling.
		TreeWalker tw = ((DocumentTraversal) tdoc.doc).createTreeWalker(n, NodeFilter.SHOW_ALL, new TS_TAttrFilterOut(tdoc), false);
	    Node node = tw.firstChild();
		while (node != null) {
			if (node instanceof Element) {
				Element ele = (Element) node; 
				String verid = ele.getAttribute("verid");
				if (verid.length() == 0) 
					children.add(node);
				else {
					if (!verid.equals(prev)) {
						children.add(node);
						prev = verid;
					}
					// verid_child_table must already exist; find_versions creates it before
					// calling this method.
					ArrayList list = (ArrayList) verid_child_table.get(verid);
					if (list == null)
						list = new ArrayList();
					if (!list.contains(ele))
						list.add(ele);
					verid_child_table.put(verid, list);
				}
			}
			else 
				children.add(node);
			tw.setCurrentNode(node);
	   	 	node = tw.nextSibling();
		}
		
		return children;
	}
	
	
	
	/**
	 * Splits rep_elements into versions. Each version starts with the earliest representative
	 * still unassigned and collects every later one whose valid children match that seed's. For
	 * example, if A and C each hold the text x and B holds an element p, seed A rejects B and
	 * takes C, giving [[A, C], [B]]. Both lookup tables are reset, and they are refilled as
	 * children are listed.
	 */
	void find_versions() {
		// A copy is consumed, so rep_elements itself keeps its order and content.
		ArrayList nodes = (ArrayList) rep_elements.clone();
		version_list = new ArrayList();
		verid_child_table = new Hashtable();
		seq_ele_table = new Hashtable();
		
		while(nodes.size() > 0) {
			Element seed = (Element) nodes.remove(0);
			ArrayList list = new ArrayList();
			list.add(seed);
			ArrayList children = getValidChildren(seed);	
			int i = 0;
			while (i < nodes.size()) {
				Element ele_i = (Element) nodes.get(i);
				ArrayList children2 = getValidChildren(ele_i);
				// Matching is always against the seed, not against the last element added to the
				// group.
				if (compareChildren(children, children2)) {
					list.add(ele_i);
					nodes.remove(i);
				} else 
					i++;
			}
			version_list.add(list);
		}
	}
	
	/**
	 * True when both lists have the same length and, position by position, the same node type.
	 * Elements must also have the same verid and node name, and other nodes the same node value.
	 * Other attributes and deeper descendants are not compared.
	 */
	boolean compareChildren(ArrayList children1, ArrayList children2){
		if (children1.size() != children2.size())
			return false;
		
		Node n1, n2;
		Element ele1, ele2;
		
		for (int i = 0; i < children1.size(); i++)
		{
			n1 = (Node) children1.get(i);
			n2 = (Node) children2.get(i);
			if (n1.getNodeType() != n2.getNodeType())
				return false;
			if (n1 instanceof Element) {
				ele1 = (Element) n1;
				ele2 = (Element) n2;
				if (!ele1.getAttribute("verid").equals(ele2.getAttribute("verid")))
					return false;
				if (!ele1.getNodeName().equals(ele2.getNodeName()))
					return false;
			} else {
				if (!n1.getNodeValue().equals(n2.getNodeValue()))
					return false;
			}
		}		
		return true;
	}
	
	/**
	 * verid is expected to be one recorded by the latest find_versions. The first lookup wraps the
	 * stored list in a VersionedElementImpl whose parent is this element and caches it in place of
	 * the list, so later lookups return the same wrapper while the table lasts.
	 */
	Node lookupVeridChild(String verid){
		Object obj = verid_child_table.get(verid);
		ArrayList rep_list;
		if (obj instanceof Element)
			return (Node) obj;
		rep_list = (ArrayList) obj;
		VersionedElementImpl ve = new VersionedElementImpl(tdoc, this, rep_list);
		verid_child_table.put(verid, ve);
		return ve;
	}
	
	// use table
	public Element getVersion(int version) throws TDOMException{
		if (version >= version_list.size())
			throw new TDOMException(TDOMException.INVALID_INDEX, "");
		ArrayList rep_list = (ArrayList) version_list.get(version);
		Element node = (Element) seq_ele_table.get(rep_list);
		if (node == null) {
			// The wrapper gets its own copy of the list, so the list used as the table key is not
			// shared with it.
			node = new SequencedElementImpl(tdoc, this, (ArrayList) rep_list.clone());
			seq_ele_table.put(rep_list, node);
		}
		return node;
	}
	
	public int getNumVersion(){
		return version_list.size();
	}
	
	/**
	 * One period for each representative, taken from its own timestamp.
	 */
	public PeriodSet getValidTimeStamp() throws TDOMException {
		PeriodSet ps = new PeriodSet();
		Element ele;
		for (int i = 0; i < rep_elements.size(); i++) {
			ele = (Element) rep_elements.get(i);
			ps.addPeriod(TDOMUtil.getTimestamp(tdoc, ele));
		}
		return ps;
	}
	
	/**
	 * Unlike getVersion, an index past the end gives null instead of an exception.
	 */
	public PeriodSet getValidTimeStampOfVersion(int version) throws TDOMException {
		if (version >= version_list.size())
			return null;
		ArrayList rep_list = (ArrayList)version_list.get(version);
		PeriodSet ps = new PeriodSet();
		Element ele;
		for (int i = 0; i < rep_list.size(); i++) {
			ele = (Element) rep_list.get(i);
			ps.addPeriod(TDOMUtil.getTimestamp(tdoc, ele));
		}
		return ps;
	}
	
	/**
	 * Scans the children of the parent's given version for this object and returns the node just
	 * before it. The result is null when this object is first or the parent is not versioned, and
	 * the last child when this object is not found.
	 */
	public Node getPreviousSiblingInParentVersion(int version) throws TDOMException {
		if (!(parent instanceof VersionedElementImpl))
			return null;
		
		VersionedElementImpl parentNode = (VersionedElementImpl) parent;		
		NodeList children = parentNode.getVersion(version).getChildNodes();
		Node prev = null;
		
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			if (n.equals(this))
				break;
			prev = n;
		}
		return prev;
	}
	
	/**
	 * Mirror of the previous-sibling search, scanning from the end. The result is null when this
	 * object is the last child, and the first child when this object is not among the children.
	 */
	public Node getNextSiblingInParentVersion(int version) throws TDOMException {
		if (!(parent instanceof VersionedElement))
			return null;
		
		Element version_of_parent = ((VersionedElement) parent).getVersion(version);
		if (version_of_parent == null) 
			return null;
		NodeList children = version_of_parent.getChildNodes();
		Node next = null;
		Node child;
		
		for (int i = children.getLength() - 1; i >= 0; i--){
			child = children.item(i);
			if (child.equals(this))
				break;
			next = child;
		}
		return next;
	}
	
	  public String getAttribute(String name) {
		  return null;
	  }

	  /**
	   * Attribute objects come from the lazily built map, not from any single representative.
	   */
	  public Attr getAttributeNode(String name) {
		  getAttributes();
		  return (Attr) attr_map.getNamedItem(name);
	  }

	  public Attr getAttributeNodeNS(String namespaceURI, 
	                                 String localName) {
		  return null;
	  }

	  public String getAttributeNS(String namespaceURI, 
	                               String localName) {
		  return null;
	  }

	  /**
	   * TDOMException must be unchecked, since this method declares none. Child access follows
	   * version 0, the group of the earliest representative.
	   */
	  public NodeList getChildNodes() {
		  return getVersion(0).getChildNodes();
	  }

	  /**
	   * Collects matches from the children of every version. A direct child is added only once,
	   * even when it shows up in several versions. Deeper levels are searched only through
	   * VersionedElementImpl children, whose results are appended without that duplicate check.
	   */
	  public NodeList getElementsByTagName(String name) {
		  Node n;
		  NodeList seqNodes, nodeList;
		  MyNodeList myNodList = new MyNodeList();
		  
		  for (int i = 0; i < getNumVersion(); i++) {
			  seqNodes = getVersion(i).getChildNodes();
			  for (int j = 0; j < seqNodes.getLength(); j++){
				  n = seqNodes.item(j);
				  if ((n.getNodeName()).equals(name) && (!myNodList.nodes.contains(n)))
					  myNodList.add(n);
				  if (n instanceof VersionedElementImpl) {
					  nodeList = ((Element) n).getElementsByTagName(name);
					  for (int k = 0; k < nodeList.getLength(); k++)
						  myNodList.add(nodeList.item(k));
				  }
			  }
		  }
		  return myNodList;
	  }

	  public NodeList getElementsByTagNameNS(String namespaceURI, 
	                                                     String localName) {
		  return null;
	  }

	  public String getTagName() {
		  return ((Element) rep_elements.get(0)).getTagName();
	  }

	  /**
	   * True only when the attribute's timestamps run without a gap across the whole sequence
	   * extent. The first begin must equal the extent begin, the last end must equal the extent
	   * end, and each end must equal the next begin. For example, with extent 1 to 10, pieces 1 to
	   * 4 and 4 to 10 give true, while 1 to 4 and 5 to 10 give false at i equal to 1.
	   */
	  public boolean hasAttribute(String name) {
		  getAttributes();
		  Attr attrnode = (Attr) attr_map.getNamedItem(name);
		  if (attrnode != null) {
			  // now we need to check all elements
			  SequencedValue sequenced_value = ((TAttr) attrnode).getSequencedValue();
			  int length = sequenced_value.getLength();	// to make sure that it starts from the beginning and and the end 
			  Date d1;
			  Date end_date = (sequenced_value.getTimestamp(0)).getBegin();  // to compare if each the end time = next start time
			  
			  d1 = (sequenced_value.getTimestamp(length-1)).getEnd();
			  if ((end_date.compareTo(tdoc.seq_extent.getBegin()) != 0) || (d1.compareTo(tdoc.seq_extent.getEnd()) != 0))
				  return false;
			  end_date = (sequenced_value.getTimestamp(0)).getEnd();
			  
			  for (int i = 1; i < length; i++) {
				  d1 = (sequenced_value.getTimestamp(i)).getBegin();
				  if (end_date.compareTo(d1) != 0)   // there exists a gap
					  return false;
				  end_date = (sequenced_value.getTimestamp(i)).getEnd();
			  }
			  
			  return true;
		  }
		  else
			  return false;
	  }

	  /**
	   * Unlike hasAttribute, true if the attribute exists at any time at all.
	   */
	  public boolean hasSeqAttribute(String name) {
		  getAttributes();
		  Attr attrnode = (Attr) attr_map.getNamedItem(name);
		  if (attrnode != null)
			  return true;
		  else 
			  return false;
	  }
	  
	  public boolean hasAttributeNS(String namespaceURI, 
	                                String localName) {
		  return false;
	  }

	  /**
	   * The stored attribute must be a SequencedAttrImpl. remove is called on it before it leaves
	   * the map, and a missing name does nothing.
	   */
	  public void removeAttribute(String name) {
		  getAttributes();
		  SequencedAttrImpl sequenced_attr = (SequencedAttrImpl) attr_map.getNamedItem(name);
		  if (sequenced_attr == null) 
			  return;
		  sequenced_attr.remove();
		  attr_map.removeNamedItem(name);
	  }

	  /**
	   * oldAttr must be a SequencedAttrImpl held in attr_map.
	   */
	  public Attr removeAttributeNode(Attr oldAttr) {
		  if (oldAttr == null)
			  return null;
		  String name = oldAttr.getNodeName();
		  ((SequencedAttrImpl) oldAttr).remove();
		  attr_map.removeNamedItem(name);
		  return null;
	  }

	  public void removeAttributeNS(String namespaceURI, String localName) {}

	  /**
	   * Replaces any earlier values. A representative whose whole life lies in seq_extent gets a
	   * plain DOM attribute. Any other representative gets a timevarying-attr child stamped with
	   * that representative's timestamp.
	   */
	  public void setAttribute(String name, String value) {
		  // Also builds attr_map, which the final setNamedItem relies on.
		  removeAttribute(name);
		  Element ele;		  
				  		  
		  for (int i = 0; i < rep_elements.size(); i++){
			  ele =   (Element) rep_elements.get(i);
			  Period np = TDOMUtil.getNodeLife(tdoc, ele);
			  
			  
			  if (tdoc.seq_extent.cover(np)) { // if node lifetime cover sequence time perid: then we simply set up attribute
				  ele.setAttribute(name, value);
			  } else {
				  DocumentTraversal dt = (DocumentTraversal) ele.getOwnerDocument();
				  TreeWalker tw = dt.createTreeWalker(ele, NodeFilter.SHOW_ELEMENT, new TSFilterIn(), false);
				  // The marker goes right after the first child that TSFilterIn accepts, or at the
				  // start when there is no such child.
				  Node n = tw.firstChild();
				  Node ref_n;
				  if (n == null)
					  ref_n = ele.getFirstChild();
				  else
					  ref_n = n.getNextSibling();
				  Period time_stamp_of_the_element = TDOMUtil.getTimestamp(tdoc, ele);
				
				  // we insert a new node "timevarying-attr"  -- to indicate that ele has this attribute
				  Element timevaryingattr = tdoc.doc.createElement("timevarying-attr");
				  timevaryingattr.setAttribute("name", name);
				  timevaryingattr.setAttribute("value", value);					
				  timevaryingattr.setAttribute("vtbegin", tdoc.sdf.format(time_stamp_of_the_element.getBegin()));
				  timevaryingattr.setAttribute("vtend", tdoc.sdf.format(time_stamp_of_the_element.getEnd()));
				  ele.insertBefore(timevaryingattr, ref_n);
			  }
		  }
	  				  
		  // The map entry is replaced by a fresh attribute object for the name.
		  attr_map.setNamedItem(new SequencedAttrImpl(tdoc, this, name));
	  }

	  /**
	   * newAttr must be a SequencedAttrImpl. Each value is written, as a timevarying-attr child,
	   * to every representative whose timestamp meets the value's timestamp, stamped with their
	   * intersection. For example, a value over 2 to 8 and a representative over 5 to 12 give
	   * vtbegin 5 and vtend 8. Plain DOM attributes are never used here.
	   */
	  public Attr setAttributeNode(Attr newAttr) {
		  removeAttribute(newAttr.getNodeName());
		  SequencedValue sequenced_value = ((SequencedAttrImpl) newAttr).getSequencedValue();
		  Period vt;
		  String value;
		  Node ele_node, childnode;
		  
		  for (int i = 0; i < sequenced_value.getLength(); i++) {
			  value = sequenced_value.getValue(i);
			  vt = sequenced_value.getTimestamp(i);
			  
			  for (int j = 0; j < rep_elements.size(); j++) {
				  ele_node = (Node) rep_elements.get(j);
			  	  Period vt2 = TDOMUtil.getTimestamp(tdoc, (Element) ele_node);
			  	  
				  Period intersect = vt.intersect(vt2);  
				  
				  if (intersect != null){
					  Element timevaryingattr = tdoc.doc.createElement("timevarying-attr");
					  timevaryingattr.setAttribute("name", newAttr.getName());
					  timevaryingattr.setAttribute("value", value);					
					  timevaryingattr.setAttribute("vtbegin", tdoc.sdf.format(intersect.getBegin()));
					  timevaryingattr.setAttribute("vtend", tdoc.sdf.format(intersect.getEnd()));
					  DocumentTraversal dt = (DocumentTraversal) tdoc.doc;
					  TreeWalker tw = dt.createTreeWalker(ele_node, NodeFilter.SHOW_ELEMENT, new TSFilterIn(), false);
					  childnode = tw.firstChild();
					  // Placed after the first child that TSFilterIn accepts, as in setAttribute.
					  if (childnode != null)
						  ele_node.insertBefore(timevaryingattr, childnode.getNextSibling());
					  else
						  ele_node.insertBefore(timevaryingattr, ele_node.getFirstChild());
				  }
			  }
	  	  }  	  
		  SequencedAttrImpl attrimpl = new SequencedAttrImpl(tdoc, this, newAttr.getNodeName());
		  attr_map.setNamedItem(attrimpl);
		  return attrimpl;
	  }

	  public Attr setAttributeNodeNS(Attr newAttr) {
		  return null;
	  }

	  public void setAttributeNS(String namespaceURI, 
	                             String qualifiedName, 
	                             String value) {}

	  /**
	   * Copies the child into each representative that overlaps it in time, removes the source
	   * nodes of the child, and regroups versions. It always returns null.
	   */
	  public Node appendChild(Node ele) {
		  ArrayList list;
			  
		  if (ele instanceof TTextImpl){
			  TTextImpl te = (TTextImpl) ele;
			  String value = te.getNodeValue();
			  
			  PeriodSet p = new PeriodSet();
			  
			  for (int i = 0; i < te.rep_texts.size(); i++)
				  p.addPeriod(TDOMUtil.getTimestamp(tdoc, (Node) te.rep_texts.get(i)));
			  
			  // Splitting this element's representatives at each begin and end of the text's
			  // periods gives pieces that the overlap test below can pick one by one.
			  for (int i = 0; i < p.getLength(); i++) {
				  Period period = p.getPeriod(i); 
				  TDOMUtil.splitAt(tdoc, rep_elements, period.getBegin());
				  TDOMUtil.splitAt(tdoc, rep_elements, period.getEnd());						  
			  }
			  for (int i = 0; i < rep_elements.size(); i++){
				  Element n = (Element) rep_elements.get(i);
				  Period ps = TDOMUtil.getTimestamp(tdoc, n);
				  int j = 0;
				  // j stops at the first text period that overlaps the piece; reaching the end
				  // means no overlap.
				  while ((j < p.getLength()) && (!(p.getPeriod(j).overlapWith(ps))))
					  j++;
				  if (j < p.getLength())
					  n.appendChild(tdoc.doc.createTextNode(value));
			  }
		  } else if (ele instanceof Element) {					  
			  // Any Element child must be a TimeVaryingElement; only its representatives inside
			  // seq_extent are copied.
			  TimeVaryingElement e = (TimeVaryingElement) ele;
			  
			  Node n;
			  Element ele_node;
			  ArrayList tmplist = new ArrayList();
			  
			  for (int i = 0; i < e.rep_elements.size(); i++) {
				  ele_node = TDOMUtil.filterByPeriod(tdoc, (Element) e.rep_elements.get(i), tdoc.seq_extent);
				  if (ele_node != null) {
					  tmplist.add(ele_node);
				  }
			  }
			  Element elem;
			  // Returns before any change or regrouping when the child has nothing inside the
			  // extent.
			  if (tmplist.size() == 0) 
				  return null;
			  
			  for (int i = 0; i < rep_elements.size(); i++) {
				  elem = (Element) rep_elements.get(i);
				  Period tmp = TDOMUtil.getTimestamp(tdoc, elem);
				  for (int j = 0; j < tmplist.size(); j++){
					  ele_node = (Element) tmplist.get(j);
					  // Each copy is cut to the receiving representative's timestamp, so it never
					  // outlives its new parent.
					  Element tmp_ele = TDOMUtil.filterByPeriod(tdoc, ele_node, tmp);
					  if (tmp_ele != null) {
						  String verid = tmp_ele.getAttribute("verid");
						  if (verid.length() == 0)						
							  elem.appendChild(tmp_ele);
						  else {
							  DocumentTraversal dt = (DocumentTraversal) tdoc.doc;
							  // A copy with a verid goes before the first child that
							  // VeridElementFilter accepts for that verid, or at the end when
							  // there is none.
							  TreeWalker tw = dt.createTreeWalker(elem, NodeFilter.SHOW_ELEMENT, new VeridElementFilter(tdoc, verid), false);
							  n = tw.firstChild();
							  if (n == null)
								  elem.appendChild(tmp_ele);
							  else  			
								  elem.insertBefore(tmp_ele, n);
						  }
					  } 
				  }  					  
			  }
		  } else {
			  Element ele_node;
			  Period tmp = TDOMUtil.getTimestamp(tdoc, ele);
			  TDOMUtil.splitAt(tdoc, rep_elements, tmp.getBegin());
			  TDOMUtil.splitAt(tdoc, rep_elements, tmp.getEnd());						
			  for (int i = 0; i < rep_elements.size(); i++){
				  ele_node = (Element) rep_elements.get(i);
				  if (tmp.overlapWith(TDOMUtil.getTimestamp(tdoc, ele_node)))  	  		  
					  ele_node.appendChild(ele.cloneNode(true));
			  }	
		  }
		  
		  // delete the node that is already been added
		  if (ele instanceof Element) {
			  // Elements other than VersionedElementImpl are cast to SequencedElementImpl, so any
			  // other Element type fails here.
			  if(ele instanceof VersionedElementImpl)
				  list = ((VersionedElementImpl)ele).rep_elements;
			  else
				  list = ((SequencedElementImpl)ele).rep_elements;
			  
			  // The source's representatives are split at the extent edges before being detached.
			  TDOMUtil.splitAt(tdoc, list, tdoc.seq_extent.getBegin());
			  TDOMUtil.splitAt(tdoc, list, tdoc.seq_extent.getEnd());
			  for (int i = 0; i < list.size(); i++) {
				  Node n = (Node) list.get(i);
				  if (n.getParentNode() != null)
					  n.getParentNode().removeChild(n);
			  }
		  } else if (ele instanceof TTextImpl) {
			  // A text child is detached through its representative text nodes, after its parent's
			  // representatives are split at the extent edges.
			  Element parent_node = ((TTextImpl)ele).parent;
			  if (parent_node != null) {
				  if(parent_node instanceof VersionedElementImpl)
					  list = ((VersionedElementImpl)parent_node).rep_elements;
				  else
					  list = ((SequencedElementImpl)parent_node).rep_elements;
				  
				  TDOMUtil.splitAt(tdoc, list, tdoc.seq_extent.getBegin());
				  TDOMUtil.splitAt(tdoc, list, tdoc.seq_extent.getEnd());
				  
				  for (int i = 0; i < ((TTextImpl)ele).rep_texts.size(); i++) {
					  Node n = (Node) ((TTextImpl)ele).rep_texts.get(i);
					  if (n.getParentNode() != null)
						  n.getParentNode().removeChild(n);
				  }
			  }
		  } else {
			  if (ele.getParentNode() != null)
				  ele.getParentNode().removeChild(ele);
		  }
		  find_versions();
		  return null;
	  }
	  
	  /**
	   * Clones every representative, deep or shallow as asked, into a new wrapper with no parent.
	   * It needs at least one representative, since the constructor reads the first one.
	   */
	  public Node cloneNode(boolean deep) {
		 ArrayList rep_element_list = new ArrayList();
		 for (int i = 0; i < rep_elements.size(); i++) {
			 rep_element_list.add(((Element)rep_elements.get(i)).cloneNode(deep));
		 }		 
		 
		 return new VersionedElementImpl(tdoc, null, rep_element_list);
	  }

	  /**
	   * Built once and cached. Names come from the real attributes of every representative and
	   * from the name attribute of each child that TVAttrFilterIn accepts. The Hashtable removes
	   * duplicate names, and the Integer values are only placeholders. Because addVersion writes
	   * verid onto representatives, verid can appear here.
	   */
	  public NamedNodeMap getAttributes() {
		  if (attr_map != null)
			  return attr_map;
		  
		  Hashtable hash = new Hashtable();
		  NamedNodeMap nnm;
		  Element ele;
		  
		  for (int i = 0; i < rep_elements.size(); i++) {
			  ele = (Element) rep_elements.get(i);
			  nnm = ele.getAttributes();
			  for (int j = 0; j < nnm.getLength(); j++) {
				  Attr attr = (Attr) nnm.item(j);
				  hash.put(attr.getNodeName(), new Integer(0));
			  }
			  
			  DocumentTraversal dt = (DocumentTraversal) ele.getOwnerDocument();
			  TreeWalker tw = dt.createTreeWalker(ele, NodeFilter.SHOW_ELEMENT, new TVAttrFilterIn(tdoc), false);
			  Node childnode = tw.firstChild();
			  while (childnode != null) {
				  Element setattr = (Element) childnode;
				  hash.put(setattr.getAttribute("name"), new Integer(0));
				  tw.setCurrentNode(childnode);
				  childnode = tw.nextSibling();
			  }
		  }
		  
		  attr_map = new MyNamedNodeMap();
		  
		  for (Enumeration e = hash.keys(); e.hasMoreElements();) {
			  String attr_name = (String)e.nextElement();
			  SequencedAttrImpl sequenced_attr = new SequencedAttrImpl(tdoc, this, attr_name);
			  attr_map.setNamedItem(sequenced_attr);
		  }
		  return attr_map;
	  }

	  /**
	   * Follows version 0, like getChildNodes.
	   */
	  public Node getFirstChild() {
		  return getVersion(0).getFirstChild();
	  }

	  public Node getLastChild() {
		  return getVersion(0).getLastChild();
	  }

	  public String getLocalName() {
		  return null;
	  }

	  public String getNamespaceURI() {
		  return null;
	  }

	  /**
	   * Taken from the earliest representative, so rep_elements must not be empty.
	   */
	  public String getNodeName() {
		  return ((Element) rep_elements.get(0)).getNodeName();
	  }

	  public short getNodeType() {
		  return Node.ELEMENT_NODE;
	  }

	  public String getNodeValue() {
		  return null;
	  }

	  public org.w3c.dom.Document getOwnerDocument() {
		  return tdoc;
	  }

	  public Node getParentNode() {
		  return parent;
	  }

	  public String getPrefix() {
		  return null;
	  }

	  /**
	   * Always null; sibling order depends on a version, so the getPrevious and getNext
	   * SiblingInParentVersion methods are used instead.
	   */
	  public Node getPreviousSibling() {
		  return null;
	  }

	  public Node getNextSibling() {
		  return null;
	  }

	  public boolean hasAttributes() {
		  getAttributes();
		  if (attr_map.getLength() > 0)
			  return true;
		  else
			  return false;
	  }

	  /**
	   * True when any representative has a child that TS_TAttrFilterOut lets through.
	   */
	  public boolean hasChildNodes() {
		  Element ele;
		  for (int i = 0; i < rep_elements.size(); i++) {
			  ele = (Element) rep_elements.get(i);
			  DocumentTraversal dt = (DocumentTraversal) ele.getOwnerDocument();
			  TreeWalker tw = dt.createTreeWalker(ele, NodeFilter.SHOW_ALL, new TS_TAttrFilterOut(tdoc), false);
			  Node childnode = tw.firstChild();
			  if (childnode != null)
				  return true;
		  }
		  return false;
	  }

	  /**
	   * A null reference or a SequencedElementImpl reference returns null with no change.
	   * Otherwise the reference nodes are collected from this element's representatives, the new
	   * child is copied before them where time overlaps, its source nodes are detached, and
	   * versions are regrouped.
	   */
	  public Node insertBefore(Node newChild, 
							   Node refChild) {
		  if (refChild == null)
			  return null;
		  
		  ArrayList list;
		  Period tmp_valid_timestamp;
		  ArrayList refNodes = new ArrayList();
		  
		  if (refChild instanceof SequencedElementImpl)
			  return null;
		  else if (refChild instanceof VersionedElementImpl) {
			  VersionedElementImpl refNode_seq = (VersionedElementImpl) refChild;
			  for (int i = 0; i < refNode_seq.rep_elements.size(); i++) {
				  Element ele = (Element) refNode_seq.rep_elements.get(i);
				  // Only pieces of the reference that sit directly under one of this element's
				  // representatives are used.
				  if (this.rep_elements.contains(ele.getParentNode())){
					  String verid = ele.getAttribute("verid");
					  if (verid.length() == 0)
						  refNodes.add(ele);
					  else {
						  Node childnode = ele;
						  // For a verid run, the walk goes back to the first element of the run,
						  // so the insert lands before the whole run; the contains check keeps
						  // each run start once.
						  while (childnode.getPreviousSibling() != null) {
							  childnode = childnode.getPreviousSibling();
							  if (!((childnode instanceof Element) && ((Element)childnode).getAttribute("verid").equals(verid)))
								  break;
							  ele = (Element) childnode;
						  }
						  if (!refNodes.contains(ele))
							  refNodes.add(ele);
					  }
				  }
			  }  		  			
		  } else if (refChild instanceof TTextImpl) {
			  TTextImpl txt = (TTextImpl)refChild;
			  for (int i = 0; i < txt.rep_texts.size(); i++) {
				  Node nd = (Node) txt.rep_texts.get(i);
				  if (this.rep_elements.contains(nd.getParentNode())) {
					  refNodes.add(nd);
				  }
			  }
		  } else {
			  refNodes = new ArrayList();
			  refNodes.add(refChild);
		  }
		  
		  if (newChild instanceof TTextImpl) {
			  TTextImpl te = (TTextImpl) newChild;
			  String value = te.getNodeValue();
			  
			  PeriodSet p = new PeriodSet();
			  Node ele_node;
			  
			  for (int i = 0; i < te.rep_texts.size(); i++)
				  p.addPeriod(TDOMUtil.getTimestamp(tdoc, (Node) te.rep_texts.get(i)));
			  
			  // anchor_element markers are placed before the reference nodes before splitting, so
			  // each split piece still has a marker that shows where the text goes.
			  Element anchorNode = tdoc.doc.createElement("anchor_element");
			  for (int i = 0; i < refNodes.size(); i++) {
				  ele_node = (Node) refNodes.get(i);
				  Node anchorClone = anchorNode.cloneNode(true);
				  ele_node.getParentNode().insertBefore(anchorClone, ele_node);
			  }
			  
			  for (int i = 0; i < p.getLength(); i++) {
				  Period period = p.getPeriod(i); 
				  TDOMUtil.splitAt(tdoc, rep_elements, period.getBegin());
				  TDOMUtil.splitAt(tdoc, rep_elements, period.getEnd());						  
			  }
			  
			  int j;
			  Element n;
			  Text text = tdoc.doc.createTextNode(value);
			  for (int i = 0; i < rep_elements.size(); i++){
				  n = (Element) rep_elements.get(i);
				  Period ps = TDOMUtil.getTimestamp(tdoc, n);
				  j = 0;
				  while ((j < p.getLength()) && (!(p.getPeriod(j).overlapWith(ps))))
					  j++;
				  if (j < p.getLength()) {
					  Node ref = null;
					  NodeList childnodes = n.getChildNodes();
					  for (int k = 0; k < childnodes.getLength(); k++) {
						  if (childnodes.item(k).getNodeName().equals("anchor_element")) {
							  ref = childnodes.item(k);
							  break;
						  }  
					  }
					  // A piece that overlaps the text but holds no marker gets no copy.
					  if (ref != null)
						  n.insertBefore(text.cloneNode(true), ref);
				  }
			  }
			  
			  // The split pieces carry clones of the markers, so every marker in the document goes.
			  NodeList anchors = tdoc.doc.getElementsByTagName("anchor_element");
			  while (anchors.getLength() > 0)
				  anchors.item(0).getParentNode().removeChild(anchors.item(0));
			  
		  }else if (newChild instanceof Element) {
			  ArrayList tmplist = new ArrayList();					
			  // newChild must be a TimeVaryingElement with at least one representative inside
			  // the sequence extent.
			  TimeVaryingElement sequenced_node = (TimeVaryingElement) newChild;
			  for (int i = 0; i < sequenced_node.rep_elements.size(); i++) {
				  Element ele = TDOMUtil.filterByPeriod(tdoc, (Element) sequenced_node.rep_elements.get(i), tdoc.seq_extent);
				  if (ele != null) {
					  tmplist.add(ele);
				  }
			  }
			  Element elem, ele;
			  Node ele_node;
			  // tmplist must be non-empty, or get(0) throws.
			  String verid = ((Element)tmplist.get(0)).getAttribute("verid");
			  			  
			  for (int i = 0; i < refNodes.size(); i++) {
				  ele_node = (Node) refNodes.get(i);
				  elem = (Element) ele_node.getParentNode();
				  // Copies are cut to the timestamp of the representative that holds the reference
				  // node; this branch splits no representatives.
				  tmp_valid_timestamp = TDOMUtil.getTimestamp(tdoc, elem);	  		  
				  for (int j = 0; j < tmplist.size(); j++){
					  ele = (Element) tmplist.get(j);
					  Element tmp_ele = TDOMUtil.filterByPeriod(tdoc, ele, tmp_valid_timestamp);
					  if (tmp_ele != null) 						
						  elem.insertBefore(tmp_ele, ele_node);
				  }
			  }
		  }
		  else{						
			  Node n;
			  Element ele_node;
			  // The remaining node kinds use the same marker approach as text, with a deep clone
			  // as the copy.
			  tmp_valid_timestamp = TDOMUtil.getTimestamp(tdoc, newChild);
			  
			  Element anchorNode = tdoc.doc.createElement("anchor_element");
			  for (int i = 0; i < refNodes.size(); i++) {
				  n = (Node) refNodes.get(i);
				  Node anchorClone = anchorNode.cloneNode(true);
				  n.getParentNode().insertBefore(anchorClone, n);
			  }
			  
			  TDOMUtil.splitAt(tdoc, rep_elements, tmp_valid_timestamp.getBegin());
			  TDOMUtil.splitAt(tdoc, rep_elements, tmp_valid_timestamp.getEnd());						
			  
			  for (int i = 0; i < rep_elements.size(); i++){
				  ele_node = (Element) rep_elements.get(i);
				  if (tmp_valid_timestamp.overlapWith(TDOMUtil.getTimestamp(tdoc, ele_node))) { 
					  Node ref = null;
					  NodeList childnodes = ele_node.getChildNodes();
					  for (int h = 0; h < childnodes.getLength(); h++) {
						  if (childnodes.item(h).getNodeName().equals("anchor_element")) {
							  ref = childnodes.item(h);
							  break;
						  }  
					  }
					  if (ref != null)
						  ele_node.insertBefore(newChild.cloneNode(true), ref);
				  }
			  }
			  
			  // The split pieces carry clones of the markers, so every marker in the document goes.
			  NodeList anchors = tdoc.doc.getElementsByTagName("anchor_element");
			  while (anchors.getLength() > 0)
				  anchors.item(0).getParentNode().removeChild(anchors.item(0));
		  }	
		  
		  // delete the node that is already been added
		  if (newChild instanceof Element) {
			  if(newChild instanceof VersionedElementImpl)
				  list = ((VersionedElementImpl)newChild).rep_elements;
			  else
				  list = ((SequencedElementImpl)newChild).rep_elements;
			  
			  TDOMUtil.splitAt(tdoc, list, tdoc.seq_extent.getBegin());
			  TDOMUtil.splitAt(tdoc, list, tdoc.seq_extent.getEnd());
			  for (int i = 0; i < list.size(); i++) {
				  Node n = (Node) list.get(i);
				  if (n.getParentNode() != null)
					  n.getParentNode().removeChild(n);
			  }
		  } else if (newChild instanceof TTextImpl) {
			  Element parent_node = ((TTextImpl)newChild).parent;
			  if (parent_node != null) {
				  if(parent_node instanceof VersionedElementImpl)
					  list = ((VersionedElementImpl)parent_node).rep_elements;
				  else
					  list = ((SequencedElementImpl)parent_node).rep_elements;
				  
				  TDOMUtil.splitAt(tdoc, list, tdoc.seq_extent.getBegin());
				  TDOMUtil.splitAt(tdoc, list, tdoc.seq_extent.getEnd());
				  
				  for (int i = 0; i < ((TTextImpl)newChild).rep_texts.size(); i++) {
					  Node n = (Node) ((TTextImpl)newChild).rep_texts.get(i);
					  if (n.getParentNode() != null)
						  n.getParentNode().removeChild(n);
				  }
			  }
		  } else {
			  if (newChild.getParentNode() != null)
				  newChild.getParentNode().removeChild(newChild);
		  }
		  
		  find_versions();
		  return null;
	   }

	  public boolean isSupported(String feature, 
	                             String version) {
		  return true;
	  }

	  public void normalize() {}

	  /**
	   * A SequencedElementImpl is ignored and null is returned. Otherwise only the part of the
	   * child inside seq_extent is removed, versions are regrouped, and oldChild is returned.
	   */
	  public Node removeChild(Node oldChild) {
		  if (oldChild instanceof SequencedElementImpl)
			  return null;
		  
		  if (oldChild instanceof TTextImpl) {
			  // Representatives are split at the extent edges before their text nodes are removed.
			  TDOMUtil.splitAt(tdoc, rep_elements, tdoc.seq_extent.getBegin());
			  TDOMUtil.splitAt(tdoc, rep_elements, tdoc.seq_extent.getEnd());
			  TTextImpl txt = (TTextImpl)oldChild;
			  Node nd;
			  Element ele;
			  for (int i = 0; i < txt.rep_texts.size(); i++) {
				  nd = (Node) txt.rep_texts.get(i);
				  ele = (Element) nd.getParentNode();
				  if (rep_elements.contains(ele))
					  ele.removeChild(nd);
			  }
		  } else if (oldChild instanceof Element) {
			  // then we have to check the link of every representative again 
			  TimeVaryingElement tv_node = (TimeVaryingElement) oldChild;
			  Element ele_node;
			  Node parent;
			  Period np;
			  
			  for (int i = 0; i < tv_node.rep_elements.size(); i++){
				  ele_node = (Element) tv_node.rep_elements.get(i);
				  parent = ele_node.getParentNode();
				  if (rep_elements.contains(parent)) {
					  // has to fix the lifetime like time varying node 
					  np = TDOMUtil.getNodeLife(tdoc, ele_node);	
					  // The parts of the child outside seq_extent are put back as filtered copies
					  // before the original is removed. For example, a life from 0 to 20 with
					  // extent 5 to 10 leaves copies for 0 to 5 and 10 to 20.
					  if (np.getBegin().before(tdoc.seq_extent.getBegin())) {
						  parent.insertBefore(TDOMUtil.filterByPeriod(tdoc, ele_node, 
									  new Period(np.getBegin(), tdoc.seq_extent.getBegin())), ele_node);
					  }
					  if (np.getEnd().after(tdoc.seq_extent.getEnd())) {
						  parent.insertBefore(TDOMUtil.filterByPeriod(tdoc, ele_node, 
								  new Period( tdoc.seq_extent.getEnd(), np.getEnd())), ele_node);
					  }
					  
					  parent.removeChild(ele_node);
				  }
			  }
		} else{
			  TDOMUtil.splitAt(tdoc, rep_elements, tdoc.seq_extent.getBegin());
			  TDOMUtil.splitAt(tdoc, rep_elements, tdoc.seq_extent.getEnd());
			  
			  Node ele = oldChild.getParentNode();
			  // A plain node is removed only when its parent is one of the representatives left
			  // after the split.
			  if (rep_elements.contains(ele))
				  ele.removeChild(oldChild);
		  }	
		  
		  find_versions();
		  return oldChild;
		  
	  }

	  /**
	   * Inserts newChild before oldChild, then removes oldChild, so the cases where insertBefore
	   * does nothing apply here too. It always returns null.
	   */
	  public Node replaceChild(Node newChild, Node oldChild) {			
		  insertBefore(newChild, oldChild);
		  removeChild(oldChild);
		  return null;  
	  }

	  public void setNodeValue(String nodeValue) {}

	  public void setPrefix(String prefix) {}	  	
}
