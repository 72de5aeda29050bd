/*
 * Presents one element of a temporal document as it stands at the document's current instant. In
 * the underlying DOM, that element is held as several representation elements, one per stretch of
 * time, tied together by a shared verid attribute and timestamped through TDOMUtil. Read calls
 * such as getChildNodes and getAttributes build wrapper views from the first representation and
 * cache them. getChildNodes first groups same-verid child versions into child wrappers through
 * findVeridChildren. Mutating calls split representations at the current instant, move or clone
 * the raw DOM nodes into the matching parent versions by period, and then reset the child cache so
 * the next read rebuilds it.
 */
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * Wraps a list of representation elements of one element; reads go mostly through index 0, while
 * writes walk the whole list.
 */
public class CurrentElementImpl extends TimeVaryingElement{
	
	/**
	 * The representation at index 0 of rep_elements; tag name, node name, child walks and
	 * attribute reads all come from it.
	 */
	Element first;
	
	/**
	 * Cache of CurrentAttrImpl views, built by getAttributes on first use; setAttribute and
	 * removeAttribute keep it in step with the DOM.
	 */
	MyNamedNodeMap attr_map = null;
	/**
	 * Cache of the child view; mutators set it to null, on this node and on the former wrapper
	 * parent of a node moved in, so the next getChildNodes call rebuilds it.
	 */
	MyNodeList children = null;
	
	/**
	 * Maps a verid to the wrapper for the child with that verid; findVeridChildren replaces it
	 * with a new table of new wrappers each time it runs.
	 */
	Hashtable verid_child_table;
	
	/**
	 * Wrapper parent, or null for a newly created or cloned element.
	 */
	Node parent;
	TDocumentImpl tdoc;
	/**
	 * Shared by all representations; read from the first one's attribute, which gives an empty
	 * string when absent.
	 */
	String verid;
	
	/**
	 * Creates an element not yet placed in the document: one representation with a fresh verid and
	 * a timestamp child running from the current instant to the open end date.
	 */
	protected CurrentElementImpl(TDocumentImpl tdoc, String tag_name){
		
		this.tdoc = tdoc;
		
		this.parent = null;
		
		Element ele = tdoc.doc.createElement(tag_name);
		Element timestamp = tdoc.doc.createElement("timestamp");
		try{
		timestamp.setAttribute("vtbegin", tdoc.sdf.format(tdoc.cur_instant));
		timestamp.setAttribute("vtend", "9999-12-31");
		}catch(Exception e){
			
		}
		this.verid = tdoc.getNextVerid();
		ele.setAttribute("verid", this.verid);
		ele.appendChild(timestamp);
		
		this.rep_elements = new ArrayList();
		this.rep_elements.add(ele);
		
		this.first = ele;
	}
	
	/**
	 * Wraps existing representation nodes; the list is copied, so later changes to the caller's
	 * list do not reach this wrapper, and its first entry must be an Element.
	 */
	protected CurrentElementImpl(TDocumentImpl tdoc, Node parent, ArrayList elements){
		this.tdoc = tdoc;
		this.parent = parent;
		
		this.rep_elements = new ArrayList();
		this.rep_elements.addAll(elements);
		
		this.first = (Element)this.rep_elements.get(0);
		
		verid = this.first.getAttribute("verid");
	}
	
	/**
	 * Rebuilds verid_child_table: for each versioned child of the first representation, it gathers
	 * that child's versions across all representations, orders them by time and keeps the unbroken
	 * run from the earliest.
	 */
	void findVeridChildren(){
		verid_child_table = new Hashtable();
		
		// Records verids already grouped, so later versions of the same child, met again by the
		// outer walk, are skipped.
		Hashtable ht = new Hashtable();
		TreeWalker temp_tw = ((DocumentTraversal)tdoc.doc).createTreeWalker(this.first, 
				NodeFilter.SHOW_ELEMENT, new SeqExtFilter(tdoc), false);
		for(Element temp_e = (Element)temp_tw.firstChild(); temp_e!=null;
			temp_e=(Element)temp_tw.nextSibling()){
			String verid = temp_e.getAttribute("verid");
			if(verid.length()>0 && ht.get(verid)==null){
				ht.put(verid, new Integer(0));
				ArrayList verid_children = new ArrayList();
				verid_children.add(temp_e);
				
				// A walker over the whole document filtered by VeridElementFilter for this verid;
				// placed on temp_e, its nextSibling steps through the following same-verid
				// siblings.
				TreeWalker inner_tw = ((DocumentTraversal)tdoc.doc).createTreeWalker(tdoc.doc.getDocumentElement(), 
						NodeFilter.SHOW_ELEMENT, new VeridElementFilter(tdoc, verid), false);
				inner_tw.setCurrentNode(temp_e);
				for(Element temp2_e=(Element)inner_tw.nextSibling(); temp2_e!=null;
						temp2_e = (Element)inner_tw.nextSibling()){
					
					Period temp_period = TDOMUtil.getTimestamp(tdoc, temp2_e);
					// Insert before the first stored version whose begin is at or after this
					// version's end, else at the end. Example: stored [1,2) and [3,4), a version
					// ending at 3 fails against begin 1, matches begin 3, and goes to index 1.
					int k = verid_children.size();
					for(int i=0;i<verid_children.size();i++){
						Period period1 = TDOMUtil.getTimestamp(tdoc, (Element)verid_children.get(i));
						if(temp_period.getEnd().compareTo(period1.getBegin())<=0){
							k=i;
							break;
						}
					}
					
					verid_children.add(k, temp2_e);
					inner_tw.setCurrentNode(temp2_e);
				}
				
				Element ele = (Element)verid_children.get(0);
				// The child is shown only if its earliest version holds at the current instant;
				// the versions under the other representations, index 1 on, are then merged in by
				// the same ordering rule.
				if(TDOMUtil.nodeAtInstant(tdoc, ele)){
					for(int i=1;i<this.rep_elements.size();i++){
						inner_tw.setCurrentNode((Element)this.rep_elements.get(i));
						for(Element child =(Element)inner_tw.firstChild(); child!=null; child=(Element)inner_tw.nextSibling()){
							Period temp_period = TDOMUtil.getTimestamp(tdoc, child);
							int k = verid_children.size();
							for(int j=0;j<verid_children.size();j++){
								Period period1 = TDOMUtil.getTimestamp(tdoc, (Element)verid_children.get(j));
								if(temp_period.getEnd().compareTo(period1.getBegin())<=0){
									k=j;
									break;
								}
							}
							verid_children.add(k, child);
							inner_tw.setCurrentNode(child);
						}
					}
					
					{
						// Keep only versions that join end to begin, starting from the earliest;
						// the first gap ends the run. Example: [1,2), [2,3), [5,6) keeps the first
						// two, since end 3 differs from begin 5.
						ArrayList temp_array = new ArrayList();
						temp_array.add(verid_children.get(0));
						Date temp_instant = TDOMUtil.getTimestamp(tdoc, (Element)verid_children.get(0)).getEnd();
						for(int i=1;i<verid_children.size();i++){
							Element e = (Element)verid_children.get(i);
							Period temp_period = TDOMUtil.getTimestamp(tdoc, e);
							if(temp_instant.compareTo(temp_period.getBegin())!=0){
								break;
							}
							temp_array.add(e);
							temp_instant = temp_period.getEnd();
						}
						verid_children = temp_array;
						
					}
					
					// The wrapper's parent is this element, and its verid comes from the first
					// kept version.
					verid_child_table.put(verid, new CurrentElementImpl(tdoc, this, verid_children));
				}
			}
			// nextSibling steps from the walker's current node, so it is set back to the loop
			// node.
			temp_tw.setCurrentNode(temp_e);
		}
		
	}
	
	public String getTagName() {
		return this.first.getTagName();
	}

	/**
	 * Returns the cached list when present; otherwise it regroups the versioned children and
	 * builds a view of the first representation's children in document order.
	 */
	public NodeList getChildNodes() {
		if(children != null){
			return children;
		}
		
		findVeridChildren();
		
		children = new MyNodeList();
		
		TreeWalker temp_tw = ((DocumentTraversal)tdoc.doc).createTreeWalker(this.first,
				NodeFilter.SHOW_ALL, new SeqExtFilter(tdoc), false);
		
		Hashtable ht = new Hashtable();
		for(Node temp_n = temp_tw.firstChild(); temp_n!=null; temp_n=temp_tw.nextSibling()){
			if(temp_n instanceof Element){
				Element temp_e = (Element)temp_n;
				String verid = temp_e.getAttribute("verid");
				// A versioned child adds one wrapper at its first appearance, and only if
				// findVeridChildren stored one for that verid.
				if(verid.length()>0){
					if(ht.get(verid)==null){
						CurrentElementImpl temp_ele_impl = (CurrentElementImpl)this.verid_child_table.get(verid);
						if(temp_ele_impl!=null){
							children.add(temp_ele_impl);
						}
						ht.put(verid, new Integer(0));
					}
				}
				else if(TDOMUtil.nodeAtInstant(tdoc, temp_e)){
					ArrayList array = new ArrayList();
					array.add(temp_e);
					children.add(new CurrentElementImpl(tdoc, this, array));
				}
			}
			else if(temp_n instanceof Text){
				Text temp_text = (Text)temp_n;
				
				ArrayList array = new ArrayList();
				array.add(temp_text);
				
				// k counts every node before the text among the first representation's DOM
				// children. The node at index k in each other representation is taken as a version
				// of this text when it is a Text.
				Node itr_n = temp_text.getPreviousSibling();
				int k = 0;
				while(itr_n!=null){
					k++;
					itr_n = itr_n.getPreviousSibling();
				}
				
				for(int i=1;i<this.rep_elements.size();i++){
					Element ele = (Element)this.rep_elements.get(i);
					Node n = ele.getChildNodes().item(k);
					if(n instanceof Text){
						array.add(n);
					}
				}
				children.add(new TTextImpl(tdoc, this, array));
			}
			else{
				children.add(temp_n);
			}
			
			temp_tw.setCurrentNode(temp_n);
		}
		
		return children;
	}

	/**
	 * Adds each matching element child, then that child's own getElementsByTagName results, so a
	 * parent precedes its descendants; non-element children are skipped and the name is compared
	 * literally, with no wildcard.
	 */
	public NodeList getElementsByTagName(String tag_name) {
		getChildNodes();
		
		MyNodeList list = new MyNodeList();	
		
		for(int i=0;i<children.getLength();i++){
			
			Node n = children.item(i);
			
			if(n instanceof Element){
				
				if(n.getNodeName().equals(tag_name)){
					list.add(n);
				}
				
				NodeList nl = ((Element)n).getElementsByTagName(tag_name);
				if(nl.getLength()>0){
					for(int j=0;j<nl.getLength();j++){
						list.add(nl.item(j));
					}
				}
			}
		}
		
		return list;
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return null;
	}

	public Node appendChild(Node new_node) {
		if(new_node instanceof Element){
			
			// An Element argument must be a CurrentElementImpl wrapper, or this cast throws.
			CurrentElementImpl temp_ele = (CurrentElementImpl) new_node;
			
			String verid = temp_ele.verid;
			
			TDOMUtil.splitAt(tdoc, temp_ele.rep_elements, tdoc.cur_instant);
			
			// Each version's period is read before it is detached, so index j of array lines up
			// with index j of the moved element's rep_elements.
			ArrayList array = new ArrayList();
			for(int i=0;i<temp_ele.rep_elements.size();i++){
				Node ele = (Node)temp_ele.rep_elements.get(i);
				Node parent = ele.getParentNode();
				array.add(TDOMUtil.getTimestamp(tdoc, ele));
				if(parent!=null){
					parent.removeChild(ele);
				}
			}
			// The old wrapper parent lost DOM children, so its child cache is cleared.
			if(temp_ele.parent instanceof CurrentElementImpl){
				((CurrentElementImpl)temp_ele.parent).children = null;
			}
			
			// Two-pointer merge: i walks this element's versions and j the moved element's
			// versions, both in list order.
			int i=0;
			int j=0;
			while(i<this.rep_elements.size() && j<temp_ele.rep_elements.size()){
				Element current_e = (Element)this.rep_elements.get(i);
				Period current_period = TDOMUtil.getTimestamp(tdoc, current_e);
				
				// For a versioned child, insert before the first same-verid child of this parent
				// version; with none, or with no verid, next_sibling stays null and insertBefore
				// appends.
				Node next_sibling = null;
				if(verid.length()>0){
					TreeWalker temp_tw = ((DocumentTraversal)tdoc.doc).createTreeWalker(current_e, 
							NodeFilter.SHOW_ELEMENT, new VeridElementFilter(null, verid), false);
					next_sibling = temp_tw.firstChild();
				}
				
				while(j<temp_ele.rep_elements.size()){
					Element e = (Element)temp_ele.rep_elements.get(j);
					Period temp_period = (Period)array.get(j);
					
					// A version that fits inside the parent version moves whole. Otherwise a copy
					// clipped to the parent's period is inserted, the parent advances, and the
					// same child version is tried on the next parent version.
					if(current_period.cover(temp_period)){
						TDOMUtil.setTimestamp(tdoc, e, temp_period);
						current_e.insertBefore(e, next_sibling);
						j++;
					}
					else{
						current_e.insertBefore(TDOMUtil.filterByPeriod(tdoc, e, current_period), next_sibling);
						i++;
						break;
					}
				}
			}
			
			this.children = null;
			getChildNodes();
			
			// Returns the wrapper freshly built for the verid, or the last entry of the rebuilt
			// list for an unversioned child.
			if(verid.length()>0){
				return (Element) verid_child_table.get(verid);
			}
			else{
				return children.item(children.getLength()-1);
			}
		}
		else if(new_node instanceof Text){
			// This element's versions, and the text's former wrapper parent's versions, are split
			// at the current instant before the text versions move.
			TDOMUtil.splitAt(tdoc, rep_elements, tdoc.cur_instant);
			
			TTextImpl temp_text = (TTextImpl)new_node;
			if(temp_text.parent instanceof CurrentElementImpl){
				CurrentElementImpl temp_ele = (CurrentElementImpl)temp_text.parent;
				TDOMUtil.splitAt(tdoc, temp_ele.rep_elements, tdoc.cur_instant);
				temp_ele.children = null;
			}
			
			ArrayList array = new ArrayList();
			for(int i=0;i<temp_text.rep_texts.size(); i++){
				Node text = (Node)temp_text.rep_texts.get(i);
				Node parent = text.getParentNode();
				array.add(TDOMUtil.getTimestamp(tdoc, text));
				if(parent!=null){
					parent.removeChild(text);
				}
			}
			
			int i=0;
			int j=0;
			while(i<this.rep_elements.size() && j<temp_text.rep_texts.size()){
				Text text = (Text)temp_text.rep_texts.get(j);
				Period temp_period = (Period)array.get(j);
				
				while(i<this.rep_elements.size()){
					Element ele = (Element)this.rep_elements.get(i);
					Period period1 = TDOMUtil.getTimestamp(tdoc, ele);
					
					// Per parent version: if the text lasts at least to its end, a clone goes in
					// and the same text meets the next version. If the text ends where the version
					// begins, the next text version is taken. Otherwise the parent splits at the
					// text's end and the text node itself goes into version i.
					if(temp_period.getEnd().compareTo(period1.getEnd())>=0){
						ele.appendChild(text.cloneNode(true));
						i++;
					}
					else if(temp_period.getEnd().compareTo(period1.getBegin())==0){
						j++;
						break;
					}
					else{
						TDOMUtil.splitAt(tdoc, rep_elements, temp_period.getEnd());
						
						((Element)this.rep_elements.get(i)).appendChild(text);
						i++;
						j++;
						break;
					}
				}
			}
			
			this.children = null;
			getChildNodes();
			
			return children.item(children.getLength()-1);
		}
		else{
			// Other node kinds: after the split, every representation gets its own deep clone, and
			// the original leaves its old parent.
			TDOMUtil.splitAt(tdoc, rep_elements, tdoc.cur_instant);
			
			for(int i=0;i<rep_elements.size();i++){
				Element ele = (Element)rep_elements.get(i);
				ele.appendChild(new_node.cloneNode(true));
			}
			
			Node parent = new_node.getParentNode();
			if(parent!=null){
				parent.removeChild(new_node);
			}
			
			this.children = null;
			getChildNodes();
			
			return children.item(children.getLength()-1);
		}
	}

	/**
	 * Clones each representation, deep or shallow as asked, into a parentless wrapper; the clone
	 * keeps the verid attribute, so it shares this element's verid, while a shallow clone also
	 * drops the timestamp child.
	 */
	public Node cloneNode(boolean is_deep) {
		ArrayList array = new ArrayList();
		for(int i=0;i<this.rep_elements.size();i++){
			Element ele = (Element)this.rep_elements.get(i);
			array.add(ele.cloneNode(is_deep));
		}
		return new CurrentElementImpl(tdoc, null, array);
	}

	public Node getFirstChild() {
		getChildNodes();
		return this.children.item(0);
	}

	public Node getLastChild() {
		getChildNodes();
		return this.children.item(this.children.getLength()-1);
	}

	/**
	 * Namespaces are not tracked: local name and namespace read as empty strings, and the prefix
	 * reads as null.
	 */
	public String getLocalName() {
		return "";
	}

	public String getNamespaceURI() {
		return "";
	}

	public String getNodeName() {
		return this.first.getNodeName();
	}

	public short getNodeType() {
		return Node.ELEMENT_NODE;
	}

	public String getNodeValue() {
		return "";
	}

	/**
	 * Returns the TDocumentImpl wrapper, not the DOM document it holds.
	 */
	public Document getOwnerDocument() {
		return tdoc;
	}

	public Node getParentNode() {
		return parent;
	}

	public String getPrefix() {
		return null;
	}

	/**
	 * Scans the parent's child view, matched with equals, and returns the entry just before this
	 * one; with no Element parent, as for a new or cloned element, the result is null.
	 */
	public Node getPreviousSibling() {
		if(!(parent instanceof Element)){
			return null;
		}
		
		NodeList siblings = parent.getChildNodes();
		Node prev = null;
		for(int i=0;i<siblings.getLength();i++){
			Node temp_node = siblings.item(i);
			if(this.equals(temp_node)){
				break;
			}
			prev = temp_node;
		}
		return prev;
	}

	/**
	 * Mirror of getPreviousSibling, scanning from the end of the parent's child view.
	 */
	public Node getNextSibling() {
		if(!(parent instanceof Element)){
			return null;
		}
		
		NodeList siblings = parent.getChildNodes();
		Node next = null;
		for(int i=siblings.getLength()-1;i>=0;i--){
			Node temp_node = siblings.item(i);
			if(this.equals(temp_node)){
				break;
			}
			next = temp_node;
		}
		return next;
	}

	public boolean hasChildNodes() {
		getChildNodes();
		if(children.getLength()>0){
			return true;
		}
		else{
			return false;
		}
	}

	public Node insertBefore(Node new_node, Node ref_node) {
		// A null reference appends, as in the DOM.
		if(ref_node == null){
			return appendChild(new_node);
		}
		// Turns the reference into the raw nodes it stands for inside this element's
		// representations, so the new node can be placed before each of them version by version.
		ArrayList ref_array = new ArrayList();
		if(ref_node instanceof CurrentElementImpl){
			CurrentElementImpl ref_ele = (CurrentElementImpl)ref_node;
			for(int i=0;i<ref_ele.rep_elements.size();i++){
				Element rep_ele = (Element)ref_ele.rep_elements.get(i);
				// Only representation nodes whose DOM parent is one of this element's own are
				// used; others are reported on standard output and skipped.
				if(this.rep_elements.contains(rep_ele.getParentNode())){
					String verid = rep_ele.getAttribute("verid");
					if(verid.length()==0){
						ref_array.add(rep_ele);
					}
					else{
						// For a versioned reference, step back over directly preceding same-verid
						// sibling elements to the start of that run, so insertion lands before the
						// whole group; contains keeps each start once.
						Element e = rep_ele;
						Node n = rep_ele.getPreviousSibling();
						while(n!=null && n instanceof Element && 
								((Element)n).getAttribute("verid").equals(verid)){
							e = (Element)n;
							n = n.getPreviousSibling();
						}
						if(!ref_array.contains(e)){
							ref_array.add(e);
						}
					}
				}
				else{
					System.out.println("Error: parent doesn't contain reference child!");
				}
			}
		}
		else if(ref_node instanceof TTextImpl){
			TTextImpl ref_text = (TTextImpl)ref_node;
			for(int i=0;i<ref_text.rep_texts.size();i++){
				Node text = (Node)ref_text.rep_texts.get(i);
				if(this.rep_elements.contains(text.getParentNode())){
					ref_array.add(text);
				}
				else{
					System.out.println("Error: parent doesn't contain reference child!");
				}
			}
		}
		else{
			// Any other reference is used as given.
			ref_array = new ArrayList();
			ref_array.add(ref_node);
		}
		
		if(new_node instanceof TTextImpl){
			TDOMUtil.splitAt(tdoc, rep_elements, tdoc.cur_instant);
			
			// A ref_anchor marker goes before each reference node so the position survives the
			// later splitAt calls, whose new pieces carry copies of it.
			Element anchor_ele = tdoc.doc.createElement("ref_anchor");
			for(int i=0;i<ref_array.size();i++){
				Node n = (Node)ref_array.get(i);
				n.getParentNode().insertBefore(anchor_ele.cloneNode(true), n);
			}
			
			TTextImpl temp_text = (TTextImpl)new_node;
			if(temp_text.parent instanceof CurrentElementImpl){
				CurrentElementImpl temp_ele = (CurrentElementImpl)temp_text.parent;
				TDOMUtil.splitAt(tdoc, temp_ele.rep_elements, tdoc.cur_instant);
				temp_ele.children = null;
			}
			
			ArrayList array = new ArrayList();
			for(int i=0;i<temp_text.rep_texts.size(); i++){
				Node text = (Node)temp_text.rep_texts.get(i);
				Node parent = text.getParentNode();
				array.add(TDOMUtil.getTimestamp(tdoc, text));
				if(parent!=null){
					parent.removeChild(text);
				}
			}
			
			int i=0;
			int j=0;
			while(i<this.rep_elements.size() && j<temp_text.rep_texts.size()){
				Text text = (Text)temp_text.rep_texts.get(j);
				Period temp_period = (Period)array.get(j);
				
				while(i<rep_elements.size()){
					Element ele = (Element)this.rep_elements.get(i);
					Period period1 = TDOMUtil.getTimestamp(tdoc, ele);
					
					// A parent version holding no marker has no reference position; it is passed
					// over, and the same text version meets the next one.
					if(ele.getElementsByTagName("ref_anchor").getLength()==0){
						i++;
						break;
					}
					
					// Same three cases as in appendChild, but each text goes before the version's
					// marker instead of at the end.
					if(temp_period.getEnd().compareTo(period1.getEnd())>=0){
						Node anchor = ele.getElementsByTagName("ref_anchor").item(0);
						ele.insertBefore(text.cloneNode(true), anchor);
						i++;
					}
					else if(temp_period.getEnd().compareTo(period1.getBegin())==0){
						j++;
						break;
					}
					else{
						TDOMUtil.splitAt(tdoc, rep_elements, temp_period.getEnd());
						
						Element ele2 = (Element)this.rep_elements.get(i);
						Node anchor = ele2.getElementsByTagName("ref_anchor").item(0);
						ele2.insertBefore(text.cloneNode(true), anchor);
						i++;
						j++;
						break;
					}
				}
			}
			
			// The split pieces carry clones of the markers, so every marker in the document goes.
			NodeList anchors = tdoc.doc.getElementsByTagName("ref_anchor");
			// The tag list is live, so removing its item 0 shrinks it until it is empty.
			while(anchors.getLength()>0){
				anchors.item(0).getParentNode().removeChild(anchors.item(0));
			}
			
			this.children = null;
			getChildNodes();
			
			return null;
		}
		else if(new_node instanceof CurrentElementImpl){
			CurrentElementImpl new_element = (CurrentElementImpl)new_node;
			String verid = new_element.verid;
			
			// The moving element's versions are split, their periods recorded in list order, and
			// the nodes detached, as in appendChild.
			TDOMUtil.splitAt(tdoc, new_element.rep_elements, tdoc.cur_instant);
			
			ArrayList array = new ArrayList();
			for(int i=0;i<new_element.rep_elements.size();i++){
				Node ele = (Node)new_element.rep_elements.get(i);
				Node parent = ele.getParentNode();
				array.add(TDOMUtil.getTimestamp(tdoc, ele));
				if(parent!=null){
					parent.removeChild(ele);
				}
			}
			if(new_element.parent instanceof CurrentElementImpl){
				((CurrentElementImpl)new_element.parent).children = null;
			}
		
			// Same two-pointer merge as appendChild, except that i walks the reference nodes and
			// each one's DOM parent is the target version.
			int i=0;
			int j=0;
			while(i<ref_array.size() && j<new_element.rep_elements.size()){
				Node ref_n = (Node)ref_array.get(i);
				Element parent = (Element)ref_n.getParentNode();
				Period parent_period = TDOMUtil.getTimestamp(tdoc, parent);
				
				Node next_sibling = null;
				if(verid.length()>0){
					TreeWalker temp_tw = ((DocumentTraversal)tdoc.doc).createTreeWalker(
							parent, NodeFilter.SHOW_ELEMENT, new VeridElementFilter(null, verid), false);
					next_sibling = temp_tw.firstChild();
					if(next_sibling!=null){
						ref_n = next_sibling;
					}
				}
				
				while(j<new_element.rep_elements.size()){
					Element e = (Element)new_element.rep_elements.get(j);
					Period temp_period = (Period)array.get(j);
					
					if(parent_period.cover(temp_period)){
						TDOMUtil.setTimestamp(tdoc, e, temp_period);
						parent.insertBefore(e, ref_n);
						j++;
					}
					else{
						// The clipped copy goes before the same-verid sibling, or before the
						// reference node when there is none.
						parent.insertBefore(TDOMUtil.filterByPeriod(tdoc, e, parent_period), ref_n);
						i++;
						break;
					}
					
				}
			}
			
			this.children = null;
			getChildNodes();
			
			if(verid.length()>0){
				return (Element) verid_child_table.get(verid);
			}
			else{
				return null;
			}
		}
		else{
			// Other node kinds: a clone goes before each reference whose parent's period overlaps
			// the node's period, stopping at the first reference that does not overlap.
			TDOMUtil.splitAt(tdoc, rep_elements, tdoc.cur_instant);
			
			Period temp_period = TDOMUtil.getTimestamp(tdoc, new_node);
			if(new_node.getParentNode()!=null){
				new_node.getParentNode().removeChild(new_node);
			}
			
			for(int i=0;i<ref_array.size();i++){
				Node n = (Node)ref_array.get(i);
				Period ref_period = TDOMUtil.getTimestamp(tdoc, n.getParentNode());
				if(temp_period.overlapWith(ref_period)){
					n.getParentNode().insertBefore(new_node.cloneNode(true), n);
				}
				else{
					break;
				}
			}
			
			return null;
		}
	}

	public boolean isSupported(String feature, String version) {
		return true;
	}

	public void normalize() {	
	}

	/**
	 * Splits at the current instant, then removes the matching raw nodes whose DOM parent is one
	 * of this element's representations; nodes found elsewhere stay in place, and the argument is
	 * returned.
	 */
	public Node removeChild(Node old_node) {
		if(old_node instanceof TTextImpl){
			TDOMUtil.splitAt(tdoc, rep_elements, tdoc.cur_instant);
			
			TTextImpl temp_texts = (TTextImpl)old_node;
			for(int i=0;i<temp_texts.rep_texts.size();i++){
				Node text = (Node)temp_texts.rep_texts.get(i);
				Element parent = (Element)text.getParentNode();
				if(this.rep_elements.contains(parent)){
					parent.removeChild(text);
				}
			}
		}
		else if(old_node instanceof CurrentElementImpl){
			CurrentElementImpl current = (CurrentElementImpl)old_node;
			TDOMUtil.splitAt(tdoc, current.rep_elements, tdoc.cur_instant);
			
			for(int j=0;j<current.rep_elements.size();j++){
				Node ele = (Node)current.rep_elements.get(j);
				Node parent = ele.getParentNode();
				if(this.rep_elements.contains(parent)){
					parent.removeChild(ele);
				}
			}
		}
		else{
			TDOMUtil.splitAt(tdoc, rep_elements, tdoc.cur_instant);
			
			Node parent = old_node.getParentNode();
			if(this.rep_elements.contains(parent)){
				parent.removeChild(old_node);
			}
		}
		
		this.children = null;
		
		return old_node;
	}

	/**
	 * Inserts the new node before the old one, then removes the old one; returns null.
	 */
	public Node replaceChild(Node new_node, Node old_node) {
		insertBefore(new_node, old_node);
		removeChild(old_node);
		return null;
	}

	public void setNodeValue(String nodeValue) {
	}

	public void setPrefix(String prefix) {	
	}

	/**
	 * Builds the attribute view if needed and reports whether it holds any entry.
	 */
	public boolean hasAttributes() {
		getAttributes();
		if(attr_map.getLength()>0){
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * An absent name reads as an empty string, as DOM's Element.getAttribute does.
	 */
	public String getAttribute(String name) {
		getAttributes();
		Attr attr = (Attr)attr_map.getNamedItem(name);
		if(attr!=null){
			return attr.getValue();
		}
		else{
			return "";
		}
	}

	public Attr getAttributeNode(String name) {
		getAttributes();
		return (Attr)attr_map.getNamedItem(name);
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		return null;
	}

	public String getAttributeNS(String namespaceURI, String localName) {
		return null;
	}

	public boolean hasAttribute(String name) {
		getAttributes();
		if(attr_map.getNamedItem(name)!=null){
			return true;
		}
		else {
			return false;
		}
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return false;
	}

	/**
	 * No-op when the name is not in the current view; otherwise the attribute's own remove runs
	 * before its map entry is dropped.
	 */
	public void removeAttribute(String name) {	
		getAttributes();
		CurrentAttrImpl ca = (CurrentAttrImpl)attr_map.getNamedItem(name);
		if(ca != null){
			ca.remove();
			attr_map.removeNamedItem(name);
		}
	}

	/**
	 * The argument must be a CurrentAttrImpl; its name comes from the node, and null is returned
	 * rather than the removed node.
	 */
	public Attr removeAttributeNode(Attr oldAttr) {
		String name = oldAttr.getNodeName();
		CurrentAttrImpl temp_attr = (CurrentAttrImpl) oldAttr;
		temp_attr.remove();
		
		attr_map.removeNamedItem(name);
		return null;
	}

	public void removeAttributeNS(String namespaceURI, String localName) {
	}

	/**
	 * Routes through setAttribute, then returns the map entry stored under that name.
	 */
	public Attr setAttributeNode(Attr newAttr) {
		setAttribute(newAttr.getName(), newAttr.getValue());
		return (Attr) attr_map.getNamedItem(newAttr.getNodeName());
	}

	public Attr setAttributeNodeNS(Attr newAttr) {
		return null;
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {

	}

	/**
	 * An attribute already in the view is updated through its CurrentAttrImpl; a new one is
	 * written into the representations directly.
	 */
	public void setAttribute(String name, String value) {
		getAttributes();
		CurrentAttrImpl ca = (CurrentAttrImpl)attr_map.getNamedItem(name);
		if(ca!=null){
			ca.setValue(value);
		}
		else{
			TreeWalker temp_tw = ((DocumentTraversal)tdoc.doc).createTreeWalker(
					first, NodeFilter.SHOW_ELEMENT, new TVAttrFilterIn(tdoc), false);
			
			//remove current tv attributes
			ArrayList array = new ArrayList();
			// Matches are collected during the walk and removed afterwards, so the walker never
			// sits on a detached node.
			for(Element temp_e = (Element)temp_tw.firstChild(); temp_e!=null;temp_e=(Element)temp_tw.nextSibling()){
				if(temp_e.getAttribute("name").equals(name)){
					array.add(temp_e);
				}
				temp_tw.setCurrentNode(temp_e);
			}
			for(int i=0;i<array.size();i++){
				first.removeChild((Node)array.get(i));
			}
			
			Period node_life = TDOMUtil.getNodeLife(tdoc, this.first);
			
			// An element whose life begins at the current instant gets a plain attribute on its
			// first representation; otherwise a timevarying-attr child records the value from now
			// to the end of the element's life.
			if(node_life.getBegin().compareTo(tdoc.cur_instant)==0){
				first.setAttribute(name, value);
			}
			else{
				
				Element timevarying_attr = tdoc.doc.createElement("timevarying-attr");
				timevarying_attr.setAttribute("name", name);
				timevarying_attr.setAttribute("value", value);
				timevarying_attr.setAttribute("vtbegin", tdoc.sdf.format(tdoc.cur_instant));
				timevarying_attr.setAttribute("vtend", tdoc.sdf.format(node_life.getEnd()));
				
				TreeWalker ts_tw = ((DocumentTraversal)tdoc.doc).createTreeWalker(
						first, NodeFilter.SHOW_ELEMENT, new TSFilterIn(), false);
				
				// The timevarying-attr goes right after the first child TSFilterIn accepts, or at
				// the front when there is none.
				Node n = ts_tw.firstChild();
				if(n == null){
					first.insertBefore(timevarying_attr, first.getFirstChild());
				}
				else{
					first.insertBefore(timevarying_attr, n.getNextSibling());
				}
			}
			
			// Later representations get the plain attribute and lose same-named timevarying-attr
			// children; the first walker is reused by repositioning it on each one.
			for(int i=1;i<rep_elements.size();i++){
				Element ele = (Element)rep_elements.get(i);
				ele.setAttribute(name, value);
				temp_tw.setCurrentNode(ele);
				
				ArrayList arr = new ArrayList();
				for(Element child = (Element)temp_tw.firstChild(); child!=null; child=(Element)temp_tw.nextSibling()){
					if(child.getAttribute("name").equals(name)){
						arr.add(child);
					}
					temp_tw.setCurrentNode(child);
				}
				for(int j=0;j<arr.size();j++){
					ele.removeChild((Node)arr.get(j));
				}
			}
			
			ca = new CurrentAttrImpl(tdoc, this, name);
			attr_map.setNamedItem(ca);
		}
	}
	
	/**
	 * Gathers names from the first representation's DOM attributes and from its TVAttrFilterIn
	 * children that hold at the current instant. The Hashtable drops duplicate names, and map
	 * order follows Hashtable enumeration, not document order.
	 */
	public NamedNodeMap getAttributes(){	
		if(attr_map!=null){
			return attr_map;
		}
		
		Hashtable ht = new Hashtable();
		
		NamedNodeMap nnm = this.first.getAttributes();
		for(int i=0;i<nnm.getLength();i++){
			Attr a = (Attr)nnm.item(i);
			ht.put(a.getNodeName(), new Integer(0));
		}
		
		TreeWalker temp_tw = ((DocumentTraversal)tdoc.doc).createTreeWalker(
				this.first, NodeFilter.SHOW_ELEMENT, new TVAttrFilterIn(tdoc), false);
		
		for(Element temp_e = (Element)temp_tw.firstChild(); temp_e!=null;
			temp_e=(Element)temp_tw.nextSibling()){
			
			if(TDOMUtil.attrAtInstant(tdoc, temp_e)){
				ht.put(temp_e.getAttribute("name"), new Integer(0));
			}
			
			temp_tw.setCurrentNode(temp_e);
		}
		
		attr_map = new MyNamedNodeMap();
		for(Enumeration e = ht.keys(); e.hasMoreElements();){
			String name = (String)e.nextElement();
			CurrentAttrImpl ca = new CurrentAttrImpl(tdoc, this, name);
			attr_map.setNamedItem(ca);
		}
		
		return attr_map;
		
	}
	
	


}
