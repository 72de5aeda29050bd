import java.util.ArrayList;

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
 * Presents several timestamped representatives of one element as a single node. Attribute calls go
 * to ver_element, and children are merged across all representatives.
 */
public class SequencedElementImpl extends TimeVaryingElement implements Element{
	TDocumentImpl tdoc;
	VersionedElementImpl ver_element;
	MyNodeList children=null;
	
	
	protected SequencedElementImpl(TDocumentImpl tdoc, String tag_name){
		this.tdoc=tdoc;
		Element this_elem=tdoc.doc.createElement(tag_name);
		this.rep_elements=new ArrayList();
		rep_elements.add(this_elem);
		// ver_element gets a shallow copy of the list, so later adds or removes on rep_elements do
		// not change its list.
		ver_element=new VersionedElementImpl(tdoc, null,(ArrayList)rep_elements.clone());
	}
	
	//Consumes the given list; the representatives are stored ordered by the begin of their timestamps
	protected SequencedElementImpl(TDocumentImpl tdoc, VersionedElementImpl ver_e, ArrayList elements){
		this.tdoc=tdoc;
		this.ver_element=ver_e;
		rep_elements=new ArrayList();
		
		// Selection sort that empties the given list. Because the comparison uses a strict before,
		// ties keep their input order. For example, begins 5,2,2 come out as the first 2, then the
		// second 2, then 5.
		while (elements.size()>0){
			Period min_ts=TDOMUtil.getTimestamp(tdoc, (Element)elements.get(0));
			int min_index=0;
			for (int i=1;i<elements.size(); i++){
				Period cur_ts=TDOMUtil.getTimestamp(tdoc, (Element)elements.get(i));
				if (cur_ts.getBegin().before(min_ts.getBegin())){
					min_index=i;
					min_ts=cur_ts;
				}
			}
			rep_elements.add(elements.remove(min_index));
		}
	}

	
	
	//Element methods and attribute methods are delegated to "ver_element"
	public String getAttribute(String name) {
		return null; //Do not call this method: Attributes must be accessed via getAttributeNode()!
	}

	public Attr getAttributeNode(String name) {
		return ver_element.getAttributeNode(name);
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		return null; //not implemented
	}

	public String getAttributeNS(String namespaceURI, String localName) {
		return null; //not implemented
	}
	
	/**
	 * The result is cached; appendChild clears the cache so the next call rebuilds it.
	 */
	public NodeList getChildNodes() {
		if (children!=null){//Element was requested before
			return children;
		}
		children=new MyNodeList();
		if (rep_elements.size()==0){
			return children;//should not happen
		}
		// One walker serves every representative. The filter decides which nodes are skipped, and
		// entity references are not expanded.
		TreeWalker tw=((DocumentTraversal)(tdoc.doc)).createTreeWalker(
				(Element)rep_elements.get(0), NodeFilter.SHOW_ALL, 
				new TS_TAttrFilterOut(tdoc), false);
		//maintain a separate list for the current element in each timestamped representation
		ArrayList[] cur_children=new ArrayList[rep_elements.size()];
		for (int i=0; i<cur_children.length; i++){
			cur_children[i]=new ArrayList();
		}
		
		//if no versioning for this element in the representations, the number of
		//corresponding children nodes will be identical!!
		//Generate for each rep
		//  the sequence of children (i.e., without concurrency)
		for (int i=0; i<rep_elements.size(); i++){
			Element rep_e=(Element)(rep_elements.get(i));
			// The walker is moved into each representative in turn; firstChild and nextSibling
			// work from the current node, which need not lie under the walker's root.
			tw.setCurrentNode(rep_e);
			Node cur_node=tw.firstChild();
			while (cur_node!=null){
				cur_children[i].add(cur_node);
				tw.setCurrentNode(cur_node);
				cur_node=tw.nextSibling();
			}
		}
		
		//Create combined child nodes
		while (cur_children[0].size()>0){
			Node n_0=(Node)cur_children[0].remove(0);
			// One Text node is taken from the head of every representative's list.
			if (n_0 instanceof Text){
				//all other trees should also have a Text node!!
				
				ArrayList text_node_list=new ArrayList();
				text_node_list.add(n_0);
				for (int i=1; i<cur_children.length; i++){
					text_node_list.add(cur_children[i].remove(0));				
				}
				
				TTextImpl new_tt=new TTextImpl(tdoc, ver_element, text_node_list);
				children.add(new_tt);
			}
			else if (n_0 instanceof Element){
				Element e_0=(Element)n_0;
				String v_id=e_0.getAttribute("verid");
				// A non-empty verid marks a versioned child. A consecutive run of siblings sharing
				// that verid holds the versions of one element.
				if (v_id.length()>0){ //the _first(!) version of this element
					// The combined child already exists in the versioned tree. Every list,
					// including list 0, drops its leading run with this verid so the next pass
					// starts after it.
					if (ver_element!=null){ //retrieve it from the corresponding versioned element tree
						children.add(ver_element.lookupVeridChild(v_id));
						//eat up all other nodes with the same verid
						for (int i=0; i<cur_children.length; i++){
							while (cur_children[i].size()>0){
								Node cur_node=(Node)cur_children[i].get(0);
								if (cur_node instanceof Element){
									Element cur_e=(Element)cur_node;
									if (cur_e.getAttribute("verid").equals(v_id)){
										cur_children[i].remove(0);
									}
									else{
										break; //exit while loop
									}
								}
								else{
									break; //exit while loop; (it may happen: prob. whitespace in tree 0)
								}
							}
						}
						continue;
					}
					
					//Start with an initial collection; 
					//pick also representatives from all other version lists with the same verid
					// should only consider consecutive nodes!!
					ArrayList versionlist=new ArrayList();
					versionlist.add(e_0);
					while (cur_children[0].size()>0){
						Node cur_node=(Node)cur_children[0].get(0);
						if (cur_node instanceof Element){
							Element cur_e=(Element)cur_node;
							if (cur_e.getAttribute("verid").equals(v_id)){
								versionlist.add(cur_e);
								cur_children[0].remove(0);
							}
							else{
								break; //exit while loop
							}
						}
						else{
							break; //exit while loop; (it may happen: prob. whitespace in tree 0)
						}
					}
					
					//Pick "matching" versions from the lists
					for (int i=1; i<cur_children.length; i++){
						while (cur_children[i].size()>0){
							Node cur_node=(Node)cur_children[i].get(0);
							if (cur_node instanceof Element){
								Element cur_e=(Element)cur_node;
								if (cur_e.getAttribute("verid").equals(v_id)){
									versionlist.add(cur_e);
									cur_children[i].remove(0);
								}
								else{
									break; //exit while loop
								}
							}
							else{
								break; //exit while loop; (it may happen: prob. whitespace in tree 0)
							}
						}
					}

					//create a combined VersionedElementImpl
					VersionedElementImpl new_ve=new VersionedElementImpl(tdoc, null, versionlist);
					children.add(new_ve);
					
				} //End if version of this element available
				else{ //just create a new combined element from the corresponding child of each representative
					ArrayList element_list=new ArrayList();
					element_list.add(e_0);
					for (int i=1; i<cur_children.length; i++){
						element_list.add(cur_children[i].remove(0));
					}
					//A new combined versioned element node for each single element that is not shared
					VersionedElementImpl new_ve=new VersionedElementImpl(tdoc, this.ver_element, element_list);
					children.add(new_ve);
				}
			} //End if current representative is an Element
		} //End for all representatives
		return children;
	}

	public NodeList getElementsByTagName(String name) {
		return ver_element.getElementsByTagName(name);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI,
			String localName) {
		// not implemented
		return null;
	}

	public String getTagName() {
		return ((Element)(rep_elements.get(0))).getTagName();
	}

	public boolean hasAttribute(String name) {
		return ver_element.hasAttribute(name);
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) {
		// not implemented
		return false;
	}

	public void removeAttribute(String name) {
		ver_element.removeAttribute(name);
	}

	public Attr removeAttributeNode(Attr oldAttr) {
		return ver_element.removeAttributeNode(oldAttr);
	}

	public void removeAttributeNS(String namespaceURI, String localName) {
		//not implemented
	}

	public void setAttribute(String name, String value) {
		// Without ver_element, setting an attribute has no effect.
		if (ver_element!=null){
			ver_element.setAttribute(name, value);
		}
	}

	public Attr setAttributeNode(Attr newAttr) {
		if (ver_element!=null){
			return ver_element.setAttributeNode(newAttr);
		}
		return null;
	}

	public Attr setAttributeNodeNS(Attr newAttr) {
		//  not implemented
		return null;
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName,
			String value) {
		// not implemented
	}

	public Node appendChild(Node newChild) {
		//invalidate children list
		children=null;
		
		return ver_element.appendChild(newChild);
	}

	public Node cloneNode(boolean deep) {
		// not implemented
		return null;
	}

	public NamedNodeMap getAttributes() {
		//Attributes are maintained in ver_element
		return ver_element.getAttributes();
	}

	public Node getFirstChild() {
		// Builds the cache if needed before it is read.
		this.getChildNodes();
		return children.item(0);
	}

	public Node getLastChild() {
		this.getChildNodes();
		return children.item(children.getLength()-1);
	}

	public String getLocalName() {
		return ((Element)(rep_elements.get(0))).getLocalName();
	}

	public String getNamespaceURI() {
		return ((Element)(rep_elements.get(0))).getNamespaceURI();
	}

	public String getNodeName() {
		return ((Element)(rep_elements.get(0))).getNodeName();
	}

	public short getNodeType() {
		return ((Element)(rep_elements.get(0))).getNodeType();
	}

	public String getNodeValue() {
		return null;//not used for elements
	}

	/**
	 * Returns the wrapping TDocumentImpl, not the underlying tdoc.doc.
	 */
	public Document getOwnerDocument() {
		return tdoc;
	}

	public Node getParentNode() {
		return ver_element.getParentNode();
	}

	public String getPrefix() {
		// not implemented
		return null;
	}

	public Node getPreviousSibling() {
		// not supported
		return null;
	}

	public Node getNextSibling() {
		// not supported
		return null;
	}


	public boolean hasAttributes() {
		return ver_element.hasAttributes();
	}

	public boolean hasChildNodes() {
		// Builds the cache so the count reflects the merged children.
		getChildNodes();
		if (children.getLength()>0){
			return true;
		}
		return false;
	}

	public Node insertBefore(Node newChild, Node refChild) {
		//not really supported
		return null;
	}

	public boolean isSupported(String feature, String version) {
		// Always has the needed capabilities
		return true;
	}

	public void normalize() {
		// not implemented
	}

	
	
	public Node removeChild(Node oldChild) {
		// not implemented
		return null;
	}

	public Node replaceChild(Node newChild, Node oldChild) {
		// not implemented
		return null;
	}

	public void setNodeValue(String nodeValue) {
		//Not needed
	}

	public void setPrefix(String prefix) {
		//not implemented
	}
}
