/*
 * Gives a NodeList backed by an ArrayList that grows through add and keeps insertion order.
 */
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyNodeList implements NodeList{
	
	ArrayList nodes = new ArrayList();

	protected MyNodeList(){
		
	}
	
	protected void add(Node node){
		nodes.add(node);
	}

	public Node 	item (int index){
		// Negative or too-large indices return null instead of throwing.
		if(index >= nodes.size() || index < 0)
			return null;
		return (Node)nodes.get(index);
	}

	public int 	getLength (){
		return nodes.size();
	}
}
