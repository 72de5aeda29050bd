/*
 * Collects, for one attribute name, every value it takes across a list of element representations,
 * each with the period it holds. The two lists are kept ordered by period begin and read back by
 * index. All work happens in the constructor. An element carrying the attribute directly adds its
 * value with the element's own timestamp. Otherwise, each child element accepted by TVAttrFilterIn
 * whose "name" equals the attribute name adds its "value" with its vtbegin/vtend period, clipped
 * to the document's sequencing extent.
 */
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class SequencedValueImpl implements SequencedValue{

	/**
	 * Parallel lists: index i of value_list and ts_list describe the same value, so every insert
	 * puts both at the same index.
	 */
	ArrayList value_list=new ArrayList();
	ArrayList ts_list=new ArrayList();
	
	public SequencedValueImpl(TDocumentImpl tdoc, ArrayList element_list, String attr_name){
		for (int i=0; i<element_list.size(); i++){
			Element elem=(Element)(element_list.get(i));
			Attr attrib=elem.getAttributeNode(attr_name); 
			String attr_val;
			Period cur_ts;
			if (attrib!=null){
				attr_val=attrib.getNodeValue();
				cur_ts=TDOMUtil.getTimestamp(tdoc, elem);
				int ins_index=-1;
				// Finds the first stored period with a strictly later begin; equal begins go after
				// the existing ones, so ties keep input order. With begins 1 and 3 stored, a new
				// begin of 2 goes to index 1 and a new begin of 3 is appended.
				for (int j=0;j<ts_list.size(); j++){
					//keep the lists ordered by the begin of the timestamps
					if (cur_ts.getBegin().before(((Period)(ts_list.get(j))).getBegin())){
						ins_index=j;
						break;
					}
				}
				if (ins_index<0){//append to list
					value_list.add(attr_val);
					ts_list.add(cur_ts);					
				}
				else{//insert within list
					value_list.add(ins_index,attr_val);
					ts_list.add(ins_index,cur_ts);	
				}			
			}
			else{//search for attribute by looking at TtAS-children
				TreeWalker tw=((DocumentTraversal)(elem.getOwnerDocument())).createTreeWalker(
						elem, NodeFilter.SHOW_ELEMENT, new TVAttrFilterIn(tdoc), false);
				// Only children passing TVAttrFilterIn are visited; siblings are walked until
				// nextSibling returns null.
				Element tt_attr_e=(Element)tw.firstChild();
				while (tt_attr_e!=null){
					if (tt_attr_e.getAttribute("name").equals(attr_name)){
						//keep this attribute instance
						attr_val=tt_attr_e.getAttribute("value");
						Date attr_begin=null;
						Date attr_end=null;
						try{
							attr_begin=tdoc.sdf.parse(tt_attr_e.getAttribute("vtbegin"));
							attr_end=tdoc.sdf.parse(tt_attr_e.getAttribute("vtend"));
						}
						catch (Exception e){
							
						}
						//assume both to be not NULL
						//clip the period to the sequencing extent
						if (attr_begin.before(tdoc.seq_extent.getBegin())){
							attr_begin=tdoc.seq_extent.getBegin();
						}
						if (attr_end.after(tdoc.seq_extent.getEnd())){
							attr_end=tdoc.seq_extent.getEnd();
						}
						// After clipping, a period that started before the extent begins at the
						// extent's begin, and one ending after it ends at the extent's end.
						cur_ts=new Period(attr_begin, attr_end);
						
						int ins_index=-1;
						for (int j=0;j<ts_list.size(); j++){
							//keep the lists ordered by the begin of the timestamps
							if (cur_ts.getBegin().before(((Period)(ts_list.get(j))).getBegin())){
								ins_index=j;
								break;
							}
						}
						if (ins_index<0){//append to list
							value_list.add(attr_val);
							ts_list.add(cur_ts);					
						}
						else{//insert within list
							value_list.add(ins_index,attr_val);
							ts_list.add(ins_index,cur_ts);	
						}
					}
					tw.setCurrentNode(tt_attr_e);
					tt_attr_e=(Element)tw.nextSibling();
				}
			}
		}
	}
	
	public int getLength() {
		return value_list.size();
	}

	public String getValue(int index) throws TDOMException {
		// Only the upper bound is checked here.
		if (index>=value_list.size()){
			throw new TDOMException(TDOMException.INVALID_INDEX, "");
		}
		return (String)value_list.get(index);
	}

	public Period getTimestamp(int index) throws TDOMException {
		if (index>=ts_list.size()){
			throw new TDOMException(TDOMException.INVALID_INDEX, "");
		}
		return (Period)ts_list.get(index);
	}

}
