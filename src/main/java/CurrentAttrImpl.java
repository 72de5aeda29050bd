/*
 * Presents one attribute of a time-varying element as a DOM Attr, as seen at tdoc.cur_instant. A
 * value is kept either as a plain attribute or as "timevarying-attr" child elements carrying name,
 * value, vtbegin and vtend formatted with tdoc.sdf. An instance without an owner wraps a detached
 * timevarying-attr that only holds a value. With an owner, setValue first calls remove to close
 * the old value at now and then writes the new one, so the two must run in that order. All reads
 * and writes go to owner.first and owner.rep_elements, and to tdoc's doc, sdf and cur_instant.
 */
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class CurrentAttrImpl implements Attr{

	String attr_name;
	TDocumentImpl tdoc;
	/**
	 * Null for the detached form built by the two-argument constructor; every owner-based path
	 * checks this first.
	 */
	CurrentElementImpl owner;
	/**
	 * Used only while owner is null; the owned constructor leaves it null.
	 */
	Element new_tv_attr = null;

	/**
	 * The detached element starts with an empty value, begins at the current instant and ends at
	 * the fixed far-future string, so it is open-ended.
	 */
	protected CurrentAttrImpl(TDocumentImpl tdoc, String attr_name) {
		this.tdoc = tdoc;
		this.owner = null;
		this.attr_name = attr_name;
		new_tv_attr = tdoc.doc.createElement("timevarying-attr");
		new_tv_attr.setAttribute("name", attr_name);
		new_tv_attr.setAttribute("value", "");
		new_tv_attr.setAttribute("vtbegin", tdoc.sdf.format(tdoc.cur_instant));
		new_tv_attr.setAttribute("vtend", "9999-12-31");
	}

	protected CurrentAttrImpl(TDocumentImpl tdoc, CurrentElementImpl owner, String attr_name) {
		this.tdoc = tdoc;
		this.owner = owner;
		this.attr_name = attr_name;
		new_tv_attr = null;
	}

	/**
	 * Ends this attribute's validity at the current instant on owner.first, then strips it
	 * entirely from the elements at index 1 onward, or from all of them when owner.first begins
	 * now. Does nothing when there is no owner.
	 */
	void remove(){
		if (owner == null)
			return;
		Period life = TDOMUtil.getNodeLife(tdoc, owner.first);
		// History is kept only when owner.first existed before now. When it begins at or after
		// now, this branch is skipped and the loop below strips the attribute from index 0
		// instead.
		if (life.getBegin().before(tdoc.cur_instant)){
			// A plain attribute holds one value over the element's whole life. It becomes a
			// timevarying-attr spanning [life begin, now), and the plain attribute is then dropped
			// so only that history remains.
			Attr attr = owner.first.getAttributeNode(attr_name);
			if (attr != null){
				Element tv_attr = tdoc.doc.createElement("timevarying-attr");
				tv_attr.setAttribute("name", attr_name);
				tv_attr.setAttribute("value", attr.getValue());
				tv_attr.setAttribute("vtbegin", tdoc.sdf.format(life.getBegin()));
				tv_attr.setAttribute("vtend", tdoc.sdf.format(tdoc.cur_instant));
				// the new timevarying-attr goes right after the timestamp child, if any
				Node last_ts = ((DocumentTraversal)tdoc.doc).createTreeWalker(owner.first, NodeFilter.SHOW_ELEMENT, new TSFilterIn(), false).firstChild();
				Node refChild = null;
				if (last_ts == null)
					refChild = owner.first.getFirstChild();
				else
					refChild = last_ts.getNextSibling();
				// A null refChild, when owner.first has no children, makes insertBefore append.
				owner.first.insertBefore(tv_attr, refChild);
				owner.first.removeAttribute(attr_name);
			}	
			else{
				// The attribute is already time-varying, so each same-named piece is judged by its
				// vtbegin.
				TreeWalker walker = ((DocumentTraversal)tdoc.doc).createTreeWalker(owner.first, NodeFilter.SHOW_ELEMENT, new TVAttrFilterIn(tdoc), false);
				Element child = (Element)walker.firstChild();
				// Pieces are collected and removed after the walk so the walker is not stepping
				// through nodes that are being detached.
				ArrayList removing = new ArrayList();
				while (child != null){
					if (child.getAttribute("name").equals(attr_name)){
						try{
							Date begin = tdoc.sdf.parse(child.getAttribute("vtbegin"));
							// A piece that began before now is cut to end at now. One beginning at
							// or after now would hold a value that no longer applies, so it is
							// dropped.
							if (begin.before(tdoc.cur_instant))
								child.setAttribute("vtend", tdoc.sdf.format(tdoc.cur_instant));
							else
								removing.add(child);
						}catch(Exception e){
							System.out.println("impossible");
							System.exit(0);
						}
					}
					walker.setCurrentNode(child);
					child=(Element)walker.nextSibling();
				}
				for (int i=0; i<removing.size(); i++){
					Node n = (Node)removing.get(i);
					owner.first.removeChild(n);
				}
			}	
		}

		// Starts at index 1 when owner.first keeps its past above; an element born now loses the
		// attribute from index 0 on.
		int i = life.getBegin().before(tdoc.cur_instant) ? 1 : 0;
		// Each element from the start index loses both the plain attribute and every same-named
		// timevarying-attr child, whatever its dates.
		while (i < owner.rep_elements.size()){
			Element e = (Element)owner.rep_elements.get(i);
			e.removeAttribute(attr_name);
			TreeWalker walker = ((DocumentTraversal)tdoc.doc).createTreeWalker(e, NodeFilter.SHOW_ELEMENT, new TVAttrFilterIn(tdoc), false);
			Element child = (Element)walker.firstChild();
			ArrayList removing = new ArrayList();
			while (child != null){
				if (child.getAttribute("name").equals(attr_name))
					removing.add(child);
				walker.setCurrentNode(child);
				child=(Element)walker.nextSibling();
			}
			for (int j=0; j<removing.size(); j++){
				Node n = (Node)removing.get(j);
				e.removeChild(n);
			}
			i++;
		}
	}

	public String getName(){
		return attr_name;
	}

	public Element getOwnerElement(){
		return owner;
	}

	public boolean getSpecified(){
		return true;
	}

	/**
	 * With an owner, a plain attribute on owner.first wins. Otherwise the value comes from the
	 * first same-named timevarying-attr that TDOMUtil.attrAtInstant accepts, or is "" when none does.
	 */
	public String getValue(){
		if (owner == null)
			return new_tv_attr.getAttribute("value");
		// A plain attribute is taken as valid over the element's whole life, so no dates are
		// checked.
		Attr attr = owner.first.getAttributeNode(attr_name);
		if (attr != null)
			return attr.getValue();
		TreeWalker walker = ((DocumentTraversal)tdoc.doc).createTreeWalker(owner.first, NodeFilter.SHOW_ELEMENT, new TVAttrFilterIn(tdoc), false);
		Element child = (Element)walker.firstChild();
		while (child != null){
			if (child.getAttribute("name").equals(attr_name) && TDOMUtil.attrAtInstant(tdoc, child))
				break;
			walker.setCurrentNode(child);
			child=(Element)walker.nextSibling();
		}
		// A null child means the walk ran out of siblings without a match.
		return child == null ? "" : child.getAttribute("value");
	}

	/**
	 * remove() closes the old value at now first, so the new value starts at now. An element born
	 * exactly now gets a plain attribute; otherwise a timevarying-attr runs from now to the end of
	 * the element's life. Without an owner, the value goes to the detached timevarying-attr.
	 */
	public void setValue(String value){
		if (owner == null){
			new_tv_attr.setAttribute("value", value);
			return;
		}
		// After this, owner.first holds at most the closed history, and the elements from index 1
		// no longer carry the attribute.
		remove();
		Period life = TDOMUtil.getNodeLife(tdoc, owner.first);
		// compareTo equals 0 only when the element begins exactly at now; in that case a plain
		// attribute covers its whole life.
		if (life.getBegin().compareTo(tdoc.cur_instant) == 0)
			owner.first.setAttribute(attr_name, value);
		else{
			Element tv_attr = tdoc.doc.createElement("timevarying-attr");
			tv_attr.setAttribute("name", attr_name);
			tv_attr.setAttribute("value", value);
			tv_attr.setAttribute("vtbegin", tdoc.sdf.format(tdoc.cur_instant));
			// The new piece runs to the element's life end, not to the open-ended string used by
			// the detached form.
			tv_attr.setAttribute("vtend", tdoc.sdf.format(life.getEnd()));
			// the new timevarying-attr goes right after the timestamp child, if any
			Node last_ts = ((DocumentTraversal)tdoc.doc).createTreeWalker(owner.first, NodeFilter.SHOW_ELEMENT, new TSFilterIn(), false).firstChild();
			Node refChild = null;
			if (last_ts == null)
				refChild = owner.first.getFirstChild();
			else
				refChild = last_ts.getNextSibling();
			owner.first.insertBefore(tv_attr, refChild);
		}
		// Elements from index 1 get a plain attribute because remove has already stripped them.
		// The index starts at 1 even when owner.first was born now.
		int i=1;
		while (i<owner.rep_elements.size()){
			Element  e = (Element)owner.rep_elements.get(i);
			e.setAttribute(attr_name, value);
			i++;
		}
	}

	public String getNodeName(){
		return attr_name;
	}

	public String getNodeValue() throws DOMException{
		return getValue();
	}

	public void setNodeValue(String nodeValue) throws DOMException{
		setValue(nodeValue);
	}

	public short getNodeType(){
		return ATTRIBUTE_NODE;
	}

	/**
	 * The owner element stands in as parent; it is null for the detached form.
	 */
	public Node 	getParentNode (){
		return owner;
	}

	/**
	 * This attribute exposes no child nodes; every child accessor and mutator here returns null or
	 * false and changes nothing.
	 */
	public NodeList 	getChildNodes (){
		return null;
	}

	public Node 	getFirstChild (){
		return null;
	}

	public Node 	getLastChild (){
		return null;
	}

	public Node 	getPreviousSibling (){
		return null;
	}

	public Node 	getNextSibling (){
		return null;
	}

	public NamedNodeMap 	getAttributes (){
		return null;
	}

	public Document 	getOwnerDocument (){
		// Returns the wrapping TDocumentImpl, not the underlying tdoc.doc that holds the stored
		// elements.
		return tdoc;
	}

	public Node 	insertBefore (Node newChild, Node refChild) throws DOMException{
		return null;
	}

	public Node 	replaceChild (Node newChild, Node oldChild) throws DOMException{
		return null;
	}

	public Node 	removeChild (Node oldChild) throws DOMException{
		return null;
	}

	public Node 	appendChild (Node newChild) throws DOMException{
		return null;
	}

	public boolean 	hasChildNodes (){
		return false;
	}

	public Node 	cloneNode (boolean deep){
		return null;
	}

	public void 	normalize (){
	}

	public boolean 	isSupported (String feature, String version){
		return tdoc.isSupported(feature, version);
	}

	public String 	getNamespaceURI (){
		return null;
	}

	public String 	getPrefix (){
		return null;
	}

	public void 	setPrefix (String prefix) throws DOMException{
	}

	public String 	getLocalName (){
		return null;
	}

	public boolean 	hasAttributes (){
		return false;
	}	

	// DOM Level 3 Node members, not implemented
	public String getBaseURI() { return null; }
	public short compareDocumentPosition(Node other) { return 0; }
	public String getTextContent() { return null; }
	public void setTextContent(String textContent) { }
	public boolean isSameNode(Node other) { return false; }
	public String lookupPrefix(String namespaceURI) { return null; }
	public boolean isDefaultNamespace(String namespaceURI) { return false; }
	public String lookupNamespaceURI(String prefix) { return null; }
	public boolean isEqualNode(Node arg) { return false; }
	public Object getFeature(String feature, String version) { return null; }
	public Object setUserData(String key, Object data, UserDataHandler handler) { return null; }
	public Object getUserData(String key) { return null; }

	// DOM Level 3 Attr members, not implemented
	public TypeInfo getSchemaTypeInfo() { return null; }
	public boolean isId() { return false; }
}
