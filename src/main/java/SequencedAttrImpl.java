/*
 * Presents one attribute of a time-varying element as a TAttr that acts over tdoc.seq_extent.
 * remove cuts the value out of that extent in every element of rep_elements: plain attributes
 * become timevarying-attr pieces before and after the extent, and existing pieces are clipped at
 * its bounds. setValue splits rep_elements at both extent bounds through TDOMUtil.splitAt, then
 * writes a plain attribute on every element and removes its same-named timevarying-attr children.
 * getSequencedValue hands the same rep_elements list to SequencedValueImpl.
 */
import java.util.ArrayList;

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

public class SequencedAttrImpl implements TAttr{
	
	TDocumentImpl tdoc;
	/**
	 * Cast to VersionedElementImpl or SequencedElementImpl in getSequencedValue and setValue, and
	 * to TimeVaryingElement in remove.
	 */
	Element owner;
	String attr_name;

	protected SequencedAttrImpl(TDocumentImpl tdoc, Element owner, String attr_name){
		this.tdoc = tdoc;
		this.attr_name = attr_name;
		this.owner = owner;
	}
	
	protected void remove(){
		if(owner == null)
			return;
		ArrayList rep_elements = ((TimeVaryingElement)owner).rep_elements;
		for (int i=0; i<rep_elements.size(); i++){
			Element element = (Element)rep_elements.get(i);
			Attr attr = element.getAttributeNode(attr_name);
			if (attr != null){
				Period life = TDOMUtil.getNodeLife(tdoc, element);
				// new timevarying-attr children go right after the timestamp child, if any
				Node last_ts = ((DocumentTraversal)element.getOwnerDocument()).createTreeWalker(element, NodeFilter.SHOW_ELEMENT, new TSFilterIn(), false).firstChild();
				Node refChild = null;
				if (last_ts == null)
					refChild = element.getFirstChild();
				else
					refChild = last_ts.getNextSibling();
				// With life [B,E) and extent [S,T), a B before S keeps the value as a piece over
				// [B,S).
				if (life.getBegin().before(tdoc.seq_extent.getBegin())){
					Element tv_attr = tdoc.doc.createElement("timevarying-attr");
					tv_attr.setAttribute("name", attr_name);
					tv_attr.setAttribute("value", attr.getValue());
					tv_attr.setAttribute("vtbegin", tdoc.sdf.format(life.getBegin()));
					tv_attr.setAttribute("vtend", tdoc.sdf.format(tdoc.seq_extent.getBegin()));
					element.insertBefore(tv_attr, refChild);
				}
				// A life end E after T keeps a piece over [T,E). Both pieces go before the same
				// refChild, so the earlier piece stays first.
				if (life.getEnd().after(tdoc.seq_extent.getEnd())){
					Element tv_attr = tdoc.doc.createElement("timevarying-attr");
					tv_attr.setAttribute("name", attr_name);
					tv_attr.setAttribute("value", attr.getValue());
					tv_attr.setAttribute("vtbegin", tdoc.sdf.format(tdoc.seq_extent.getEnd()));
					tv_attr.setAttribute("vtend", tdoc.sdf.format(life.getEnd()));
					element.insertBefore(tv_attr, refChild);
				}
				// With the plain attribute gone, the element holds no value inside the extent.
				element.removeAttribute(attr_name);
			}
			else{
				TreeWalker walker = ((DocumentTraversal)element.getOwnerDocument()).createTreeWalker(element, NodeFilter.SHOW_ELEMENT, new TVAttrFilterIn(tdoc), false);
				Element child = (Element)walker.firstChild();
				ArrayList removing = new ArrayList();
				while (child != null){
					if (child.getAttribute("name").equals(attr_name)){
						Period p = null;
						try{
							p = new Period(tdoc.sdf.parse(child.getAttribute("vtbegin")), tdoc.sdf.parse(child.getAttribute("vtend")));
						}catch (Exception e){}
						// A piece reaching before or after the extent is cloned and trimmed at the
						// extent bound. Each clone goes in before the original, so date order is
						// kept, and the original is always removed.
						if (p.getBegin().before(tdoc.seq_extent.getBegin())){
							Element tv_attr = (Element)child.cloneNode(true);
							tv_attr.setAttribute("vtend", tdoc.sdf.format(tdoc.seq_extent.getBegin()));
							element.insertBefore(tv_attr, child);
						}
						if (p.getEnd().after(tdoc.seq_extent.getEnd())){
							Element tv_attr = (Element)child.cloneNode(true);
							tv_attr.setAttribute("vtbegin", tdoc.sdf.format(tdoc.seq_extent.getEnd()));
							element.insertBefore(tv_attr, child);
						}
						removing.add(child);
					}
					walker.setCurrentNode(child);
					child=(Element)walker.nextSibling();
				}
				for (int i1=0; i1<removing.size(); i1++){
					Node n = (Node)removing.get(i1);
					element.removeChild(n);
				}
			}
		}
	}	

	public SequencedValue getSequencedValue(){
		ArrayList rep_elements = null;
		if (owner instanceof VersionedElementImpl)
			rep_elements = ((VersionedElementImpl)owner).rep_elements;
		else
			rep_elements = ((SequencedElementImpl)owner).rep_elements;
		return new SequencedValueImpl(tdoc, rep_elements, attr_name);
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

	public String getValue(){
		return null;
	}

	public void setValue(String value){
		ArrayList rep_elements = null;
		if (owner instanceof VersionedElementImpl)
			rep_elements = ((VersionedElementImpl)owner).rep_elements;
		else
			rep_elements = ((SequencedElementImpl)owner).rep_elements;
		// The loop below reads rep_elements.size() on each pass, so it also visits any elements
		// that these calls add to the list.
		TDOMUtil.splitAt(tdoc, rep_elements, tdoc.seq_extent.getBegin());
		TDOMUtil.splitAt(tdoc, rep_elements, tdoc.seq_extent.getEnd());
		for (int i=0; i<rep_elements.size(); i++){
			Element element = (Element)rep_elements.get(i);
			element.setAttribute(attr_name, value);
			TreeWalker walker = ((DocumentTraversal)element.getOwnerDocument()).createTreeWalker(element, NodeFilter.SHOW_ELEMENT, new TVAttrFilterIn(tdoc), false);
			Element child = (Element)walker.firstChild();
			ArrayList removing = new ArrayList();
			while (child != null){
				// Stale pieces go, so only the new plain attribute gives the value.
				if (child.getAttribute("name").equals(attr_name))
					removing.add(child);
				walker.setCurrentNode(child);
				child=(Element)walker.nextSibling();
			}
			for (int i1=0; i1<removing.size(); i1++){
				Node n = (Node)removing.get(i1);
				element.removeChild(n);
			}
		}
	}

	public String getNodeName(){
		return attr_name;
	}

	public String getNodeValue() throws DOMException{
		return null;
	}

	public void setNodeValue(String nodeValue) throws DOMException{
		setValue(nodeValue);
	}

	public short getNodeType(){
		return ATTRIBUTE_NODE;
	}

	public Node 	getParentNode(){
		return null;
	}

	public NodeList 	getChildNodes(){
		// Unlike CurrentAttrImpl, this returns an empty list instead of null, and getAttributes
		// likewise returns an empty map.
		return new MyNodeList();
	}

	public Node 	getFirstChild(){
		return null;
	}

	public Node 	getLastChild(){
		return null;
	}

	public Node 	getPreviousSibling(){
		return null;
	}

	public Node 	getNextSibling(){
		return null;
	}

	public NamedNodeMap 	getAttributes(){
		return new MyNamedNodeMap();
	}

	public Document 	getOwnerDocument(){
		return tdoc;
	}

	public Node 	insertBefore(Node newChild, Node refChild) throws DOMException{
		return null;
	}

	public Node 	replaceChild(Node newChild, Node oldChild) throws DOMException{
		return null;
	}

	public Node 	removeChild(Node oldChild) throws DOMException{
		return null;
	}

	public Node 	appendChild(Node newChild) throws DOMException{
		return null;
	}

	public boolean 	hasChildNodes(){
		return false;
	}

	public Node 	cloneNode(boolean deep){
		return null;
	}

	public void 	normalize(){
	}

	public boolean 	isSupported(String feature, String version){
		return tdoc.isSupported(feature, version);
	}

	public String 	getNamespaceURI(){
		return null;
	}

	public String 	getPrefix(){
		return null;
	}

	public void 	setPrefix(String prefix) throws DOMException{
	}

	public String 	getLocalName(){
		return null;
	}

	public boolean 	hasAttributes(){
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
