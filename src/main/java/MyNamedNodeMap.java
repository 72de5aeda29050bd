/*
 * Gives a NamedNodeMap backed by a Hashtable keyed by node name. The copying constructor takes
 * every item of another map, and a later node with the same name replaces an earlier one.
 * Namespace-aware lookups always return null.
 */
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MyNamedNodeMap implements NamedNodeMap{
	
	Hashtable ht = new Hashtable();

	protected MyNamedNodeMap(NamedNodeMap nnm){
		if (nnm != null){
			for (int i=0; i<nnm.getLength(); i++){
				Node n = nnm.item(i);
				ht.put(n.getNodeName(), n);
			}
		}
	}
	
	protected MyNamedNodeMap(){
		
	}

	public int 	getLength (){
		return ht.size();
	}

	public Node 	getNamedItem (String name){
		return (Node)ht.get(name);
	}

	public Node 	getNamedItemNS (String namespaceURI, String localName){
		return null;
	}

	/**
	 * Index order follows the Hashtable's value iteration, not insertion order, and the values are
	 * copied to an array on each call.
	 */
	public Node 	item (int index){
		if (index >= getLength())
			return null;
		return (Node)ht.values().toArray()[index];
	}

	public Node 	removeNamedItem (String name){
		return (Node)ht.remove(name);
	}

	public Node 	removeNamedItemNS (String namespaceURI, String localName){
		return null;
	}

	public Node 	setNamedItem (Node arg){
		String name = arg.getNodeName();
		// Returns the node that was replaced, or null when the name was new.
		Node n = (Node)ht.get(name);
		ht.put(name, arg);
		return n;
	}

	public Node 	setNamedItemNS (Node arg){
		return null;
	}

}
