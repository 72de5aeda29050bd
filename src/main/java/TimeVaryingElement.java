/*
 * Abstract base for time-varying elements whose content is held in the rep_elements list. It gives
 * the DOM Level 3 Node and Element members fixed results, so subclasses must supply the remaining
 * Element methods. TTextImpl casts its parent to this type to reach rep_elements during setData.
 */
import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

abstract class TimeVaryingElement implements Element
{
	/**
	 * Public so that TTextImpl can read it directly; setData passes it to TDOMUtil.splitAt with
	 * the begin and end of the document's sequenced extent.
	 */
	public ArrayList rep_elements;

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

	// DOM Level 3 Element members, not implemented
	public TypeInfo getSchemaTypeInfo() { return null; }
	public void setIdAttribute(String name, boolean isId) { }
	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) { }
	public void setIdAttributeNode(Attr idAttr, boolean isId) { }
}
