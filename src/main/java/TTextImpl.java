/*
 * Presents one DOM Text node that is backed by a list of ordinary Text nodes in tdoc.doc. Reads
 * such as getData, getLength and substringData use only the first backing node, while setData
 * writes to every one. When the node has a parent, setData first asks TDOMUtil.splitAt to split
 * the parent's rep_elements at the begin and end of tdoc.seq_extent, and only then writes the
 * data. The node value calls go through getData and setData, so they follow the same path.
 */
import java.util.ArrayList;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;

public class TTextImpl implements Text
{
	/**
	 * Owning document: its doc field creates the backing Text, its seq_extent gives the split
	 * points in setData, and getOwnerDocument and isSupported go through it.
	 */
	TDocumentImpl tdoc;
	/**
	 * When not null, this must be a TimeVaryingElement, because setData casts it to reach
	 * rep_elements.
	 */
	Element parent; // should be TimeVaryingElement
	/**
	 * Every access casts the entries to Text, and most reads use index 0, so the list must hold at
	 * least one Text.
	 */
	ArrayList rep_texts; // internal representation of the text node as a list of DOM Text nodes

	/**
	 * Builds a node with no parent and a single backing Text made by tdoc.doc from data, so
	 * setData skips the splitting step.
	 */
	protected TTextImpl(TDocumentImpl tdoc, String data)
	{
		this.tdoc = tdoc;
		this.parent = null;
		rep_texts = new ArrayList();
		rep_texts.add(tdoc.doc.createTextNode(data));
	}

	/**
	 * Keeps the caller's list reference itself, so later changes to that list are seen here.
	 */
	protected TTextImpl(TDocumentImpl tdoc, Element parent, ArrayList rep_texts)
	{
		this.tdoc = tdoc;
		this.parent = parent;
		this.rep_texts = rep_texts;
	}

	public Text splitText(int offset)
       									throws DOMException
	{
		return null;
	}

	public String getData()
  			throws DOMException
	{
		// Only the first backing node is read; an empty list raises IndexOutOfBoundsException.
		return ((Text) rep_texts.get(0)).getData();
	}

	public void setData(String data)
  			throws DOMException
  	{
  		if (parent != null) {
  			// The cast fails with ClassCastException if the parent is some other Element.
  			ArrayList rep_elements = ((TimeVaryingElement) parent).rep_elements;
  			
  			// Make sure the segments of the text nodes are set correctly (splitAt() takes care of the text nodes since it acts on text nodes as well).
  			TDOMUtil.splitAt(tdoc, rep_elements, tdoc.seq_extent.getBegin());
  			// Splits at the end only after splitting at the begin. Both splits act on the parent's
  			// rep_elements, which by the comment above also covers this node's text segments,
  			// before any data is written.
  			TDOMUtil.splitAt(tdoc, rep_elements, tdoc.seq_extent.getEnd());
  		}
  			

  		// Now we're dealing with the text node within the seq_extent.
  		for (int i = 0; i < rep_texts.size(); i++)
  			((Text) rep_texts.get(i)).setData(data);
  	}

  	public int getLength()
  	{
  		// This is the length of the first backing node only, matching getData.
  		return ((Text) rep_texts.get(0)).getLength();
  	}

  	public String substringData(int offset, int count)
      								throws DOMException 
 	{
 		return ((Text) rep_texts.get(0)).substringData(offset, count);
 	}

  	public void appendData(String Data)
   						throws DOMException
  	{
  		
 	}

  	public void insertData(int offset, String Data)
     					throws DOMException
  	{

  	}

	public void deleteData(int offset, int count)
     					throws DOMException
	{
		
  	}

  	public void replaceData(int offset, int count, String Data)
     					throws DOMException 
 	{

 	}

 	public boolean getSpecified()
	{
		return true;
	}

	public String getNodeName()
	{
		return "#text";
	}

	public String getNodeValue()
            				throws DOMException
	{
		// The node value is the same as getData, so it is the first backing node's text.
		return getData();
	}
          
	public void setNodeValue(String nodeValue)
      						throws DOMException
	{
		// Setting the node value runs the same extent splitting and the same write to every
		// backing node as setData.
		setData(nodeValue);
	}

	public short getNodeType()
	{
		return Node.TEXT_NODE;
	}
        
	public Node getParentNode()
	{ 
		// This is the parent given at construction; it is null for nodes made by the single-string
		// constructor.
		return parent;
	}
      
	public NodeList getChildNodes()
	{
		return null;
	}

	public Node getFirstChild()
	{
		return null;
	}
    
	public Node getLastChild()
	{
		return null;
	}
    
	public Node getPreviousSibling()
	{
		return null;
	}
      
	public Node getNextSibling()
	{
		return null;
	}
     
	public NamedNodeMap getAttributes()
	{
		return null;
	}
     
	public Document getOwnerDocument()
	{
		// Returns the time-varying document, not tdoc.doc, which owns the backing Text nodes.
		return tdoc;
	}

	public Node insertBefore(Node newChild,
                             Node refChild)
    									throws DOMException
	{
		return null;
	}
    
    public Node replaceChild(Node newChild,
                             Node oldChild)
     									throws DOMException
    {
    	return null;
    }
    
    public Node removeChild(Node oldChild)
     				throws DOMException
    {
    	return null;
    }
    
    public Node appendChild(Node newChild)
     				throws DOMException
    {
    	return null;
    }

    public boolean hasChildNodes()
    {
    	return false;
    }

    public Node cloneNode(boolean deep)
    {
    	// Always makes a deep clone of the first backing node, whatever deep is, so the result is
    	// a plain Text from tdoc.doc, not a TTextImpl.
    	return ((Text) rep_texts.get(0)).cloneNode(true);
    }
 
    public void normalize()
    {
    	
    }
    
    public boolean isSupported(String feature,
                               String version)
    {
    	// Feature support is whatever the owning document reports.
    	return tdoc.isSupported(feature, version);
    }
      
    public String getNamespaceURI()
    {
    	return null;
    }
     
    public String getPrefix()
    {
    	return null;
    }
     
    public void setPrefix(String prefix)
    					throws DOMException
    {
    	
    }
     
    public String getLocalName()
    {
    	return null;
    }

    public boolean hasAttributes()
    {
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

	// DOM Level 3 Text members, not implemented
	public boolean isElementContentWhitespace() { return false; }
	public String getWholeText() { return null; }
	public Text replaceWholeText(String content) { return null; }
}
