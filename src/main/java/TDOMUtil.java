import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class TDOMUtil {

  /**
   * Is the specified node alive at the document's current instant?
   * @param doc the document which the specified node belongs to.
   * @param node the node to be tested.
   * @return if the specified node is alive at the document's current instant.
   *
   */
  public static boolean nodeAtInstant (TDocument doc, Node node) {
    // A null node means the walk has passed the top of the tree without meeting a timestamp, so a
    // node with no timestamped ancestor counts as alive.
    if (node == null)
      return true;
    if (node instanceof Element) {
      Element elem = (Element)node;
      String startAttr = "vtbegin";
      String stopAttr = "vtend";
      String format = doc.getDateFormat();
      Date instant = doc.getCurrentInstant();
      Element ts =
        (Element) ((DocumentTraversal)elem.getOwnerDocument()).
                           createTreeWalker(elem,
                                            NodeFilter.SHOW_ELEMENT,
                                            new TSFilterIn(),
                                            false).firstChild();
      if (ts != null) { // On a timestamped element.
        Date firstdt = null, lastdt = null;
        try {
          SimpleDateFormat sdf = new SimpleDateFormat(format);
          firstdt =  sdf.parse(ts.getAttribute(startAttr));
          lastdt =  sdf.parse(ts.getAttribute(stopAttr));
        } catch (ParseException e) {
          return false;
        }
        // Both ends are inclusive. For example, with vtbegin 1, vtend 5 and instant 5, the result
        // is true.
        if (firstdt.compareTo(instant) <= 0 &&
            lastdt.compareTo(instant) >= 0)
          return true;
        else
          return false;
      }
      else
        return nodeAtInstant(doc, elem.getParentNode());
    }
    else
      return nodeAtInstant(doc, node.getParentNode());
  }

  /**
   * Is the specified attribute alive at the document's current instant?
   * @param doc the document which the specified attribute belongs to.
   * @param attr the attribute to be tested.
   * @return if the specified attribute is alive at the document's current instant.
   */
  public static boolean attrAtInstant(TDocument doc, Element attr) {
    String startAttr = "vtbegin";
    String stopAttr = "vtend";
    String format = doc.getDateFormat();
    Date instant = doc.getCurrentInstant();
    Date firstdt = null, lastdt = null;
    try {
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      firstdt =  sdf.parse(attr.getAttribute(startAttr));
      lastdt =  sdf.parse(attr.getAttribute(stopAttr));
    } catch (ParseException e) {
      return false;
    }
    if (firstdt.compareTo(instant) <= 0 &&
        lastdt.compareTo(instant) >= 0)
      return true;
    else
      return false;
  }

  /**
   * Does the specified node exists in the sequenced dimension's extent?
   * @param doc the document which the specified node belongs to.
   * @param node the node to be tested.
   * @return if the specified node exists in the sequenced dimension's extent.
   */
  public static boolean nodeInExtent (TDocumentImpl doc, Node node) {
    if (node == null)
      return true;
    if (node instanceof Element) {
      Element elem = (Element)node;
      SimpleDateFormat sdf = doc.sdf;
      Period period = doc.seq_extent;
      Element ts =
        (Element) ((DocumentTraversal)doc.doc).
                           createTreeWalker(elem,
                                            NodeFilter.SHOW_ELEMENT,
                                            new TSFilterIn(),
                                            false).firstChild();
      if (ts != null) { // On a timestamped element.
        Date firstdt = null, lastdt = null;
        try {
          firstdt =  sdf.parse(ts.getAttribute("vtbegin"));
          lastdt =  sdf.parse(ts.getAttribute("vtend"));
        } catch (ParseException e) {
          return false;
        }

        // Both comparisons are strict, so merely touching the extent does not count. For example,
        // an element spanning [1,3] against an extent [3,6] gives false. This differs from the
        // inclusive test used for the current instant.
        if (firstdt.compareTo(period.getEnd()) < 0 &&
            lastdt.compareTo(period.getBegin()) > 0)
          return true;
        else
          return false;
      }
      else
        return nodeInExtent (doc, elem.getParentNode());
    }
    else
      return nodeInExtent (doc, node.getParentNode());
  }

  /**
   * Does the specified attrubite exists in the sequenced dimension's extent?
   * @param doc the document which the specified attribute belongs to.
   * @param attr the attribute to be tested.
   * @return if the specified attribute exists in the sequenced dimension's
   *         extent.
   */
  public static boolean attrInExtent (TDocumentImpl doc, Element attr) {
    Period period = doc.seq_extent;
    Date firstdt = null, lastdt = null;
    try {
      firstdt =  doc.sdf.parse(attr.getAttribute("vtbegin"));
      lastdt =  doc.sdf.parse(attr.getAttribute("vtend"));
    } catch (ParseException e) {
      return false;
    }

    if (firstdt.compareTo(period.getEnd()) < 0 &&
        lastdt.compareTo(period.getBegin()) > 0)
      return true;
    else
      return false;
  }

  /**
   * Filter the specified element by the specified period.
   * @param doc the document which the specified element belongs to.
   * @param elem element to be filtered.
   * @param period the target period to get.
   * @return a clone of the target element with only requested timestamps. The
   *         mode of the document doesn't change.
   */
  public static Element filterByPeriod(TDocumentImpl doc, Element elem, Period period) {
    // Clone a copy.
    Element copied = (Element)elem.cloneNode(true);

    // Get the timestamp of the document.
    Element ts =
      (Element) ((DocumentTraversal)doc.doc).
                         createTreeWalker(copied,
                                          NodeFilter.SHOW_ELEMENT,
                                          new TSFilterIn(),
                                          false).firstChild();

    // Get the timestamp of this node/attr
    if (ts != null){
      Period pel  = null;
      try {
        pel = new Period (doc.sdf.parse( ts.getAttribute("vtbegin") ),
                          doc.sdf.parse( ts.getAttribute("vtend")));
      }
      catch (Exception e) {
      }
      if (!pel.overlapWith(period)) {
        // No overlap, return null;
        return null;
      }
      else {
        // Returning here skips the descendant trimming below, so nested timestamps and timevarying
        // attributes keep their own bounds.
        if (period.cover(pel)) {
          // The period is entirely inside the one of the node, no change needed.
          return copied;
        }
        else { // The period and that of the node overlap partially. Needs adjustment.
          Period append = period.intersect(pel);
          ts.setAttribute("vtbegin", doc.sdf.format(append.getBegin()));
          ts.setAttribute("vtend", doc.sdf.format(append.getEnd()));
        }
      }
    }
    else {
      // No timestamp.
      Element e  = doc.doc.createElement("timestamp");
      e.setAttribute("vtbegin", doc.sdf.format(period.getBegin()));
      e.setAttribute("vtend", doc.sdf.format(period.getEnd()));
      copied.insertBefore(e,copied.getFirstChild());
    }

    NodeList ls;
    // Removals are collected first and done after the loop because getElementsByTagName returns a
    // live list; removing during the loop would shift the indexes and skip entries.
    ArrayList tbr = new ArrayList();

    // Adjust the timestamps in the cloned tree.
    ls = copied.getElementsByTagName("timestamp");
    for (int i = 0; i< ls.getLength(); i++){
      Element el = (Element)ls.item(i);
      Date b = null, e = null;
      try {
        b = doc.sdf.parse( el.getAttribute("vtbegin") );
        e = doc.sdf.parse( el.getAttribute("vtend") );
      }
      catch (Exception f) {
      }

      // Cut the timestamp.
      if (!period.overlapWith(new Period (b,e)))
        // Store time stamps that should be removed later.
        tbr.add(el.getParentNode());
      else {
        // Cut the timestamp.
        Period p = period.intersect(new Period(b,e));
        el.setAttribute("vtbegin", doc.sdf.format(p.getBegin()));
        el.setAttribute("vtend", doc.sdf.format(p.getEnd()));
      }
    }

    // Remove the timestamps according the record. (outside the period)
    for (int i = 0; i < tbr.size(); i++){
      Node el = (Node)tbr.get(i);
      el.getParentNode().removeChild(el);
    }

    tbr = new ArrayList();

    // Adjust timevarying attributes.
    ls = copied.getElementsByTagName("timevarying-attr");
    for (int i = 0; i< ls.getLength(); i++){
      Element el = (Element)ls.item(i);
      Date b = null, e = null;
      try {
        b = doc.sdf.parse( el.getAttribute("vtbegin") );
        e = doc.sdf.parse( el.getAttribute("vtend") );
      }
      catch (Exception f) {
      }

      // Cut the timestamp.
      if (!period.overlapWith(new Period (b,e)))
        // Store time stamps that should be removed later.
        tbr.add(el);
      else {
        // Cut the timestamp.
        Period p = period.intersect(new Period(b,e));
        el.setAttribute("vtbegin", doc.sdf.format(p.getBegin()));
        el.setAttribute("vtend", doc.sdf.format(p.getEnd()));
      }
    }

    // Remove the timestamps according the record. (outside the period)
    for (int i = 0; i < tbr.size(); i++){
      Node el = (Node)tbr.get(i);
      el.getParentNode().removeChild(el);
    }

    // An element with no attributes and at most one child node is treated as empty, so null is
    // returned instead of the copy.
    if (!copied.hasAttributes() && copied.getChildNodes().getLength() <= 1)
      return null; // If there is no attribute and one text node, there is no substance.

    return copied;
  }

  /**
   * Get the life period of the specified node
   * @param doc   the document which the specified node belongs to
   * @param node  the specified node
   * @return  the period which the specified node was alive.
   */
  public static Period getNodeLife(TDocumentImpl doc, Node node) {
    Element timestamp = null;
    Date beginTime, endTime;

    // Look for a time stamps in this node.
    TreeWalker walker = ((DocumentTraversal)doc.doc).
                        createTreeWalker(node,
                                         NodeFilter.SHOW_ELEMENT,
                                         new TSFilterIn(), false);

    timestamp = (Element) walker.firstChild();

    Node n = node.getParentNode();
    if (timestamp == null)
      // No time stamps on itself, continue to search for a timestamp on its
      // parent.
      for (;
           (timestamp == null && (n instanceof Element));
           n = n.getParentNode()){
        // Check if any vtbegin/vtend attributes at the current level.
        walker.setCurrentNode(n);
        timestamp = (Element) walker.firstChild();
      }

    // If a timestamp was searched for on ancestors, n has stopped at the first non-element
    // ancestor, so a Document here means the walk reached the top of the tree.
    if (timestamp == null){ // The loop gets to the top level.
      if ((n instanceof Document)){
        Element e = doc.doc.getDocumentElement();

        // Guess if the mode is current.
        String cur_date_str =  e.getAttribute("cur_date");
        try {
          beginTime = doc.sdf.parse( cur_date_str); // Get the current date.
          endTime = doc.sdf.parse("9999-12-31");
          return new Period (beginTime, endTime);
        }
        catch (Exception x) {
          System.out.println("illegal date string");
          System.exit(-1);
        }
      }
      // The ancestors do not reach the document: use the sequenced extent.
      else
        return doc.seq_extent;
      // Everybody else's responsibility to make sure that the period lies within the document's sequenced extent.
    }

    String beginStr = timestamp.getAttribute("vtbegin");
    String endStr = timestamp.getAttribute("vtend");
    Date b = null, e = null;

    try {
      b =  doc.sdf.parse(beginStr);
      e =  doc.sdf.parse(endStr);
    }
    catch (Exception f) {
      System.out.println("Illegial date format.");
      System.exit(-1);
    }

    return new Period (b, e);
  }

  /**
   * Get the timestamp covering the specified node.
   * @param doc   the document which the specified node belongs to
   * @param node  the specified node
   * @return  the timestamp of the specified node. It searches for the timestamp
   * of the current node first. If not successful, it searches for the nearest
   * timestamp of the ancestors.
   */
  public static Period getTimestamp(TDocumentImpl doc, Node node) {
    Element timestamp = null;

    // Look for a time stamps in this node.
    TreeWalker walker = ((DocumentTraversal)doc.doc).
                        createTreeWalker(node,
                                         NodeFilter.SHOW_ELEMENT,
                                         new TSFilterIn(), false);

    timestamp = (Element) walker.firstChild();

    if (timestamp == null)
      // No time stamps on itself, continue to search for a timestamp on its
      // parent.
      for (Node n = node.getParentNode();
           (timestamp == null && (n instanceof Element));
           n = n.getParentNode()){
        // Check if any vtbegin/vtend attributes at the current level.
        walker.setCurrentNode(n);
        timestamp = (Element) walker.firstChild();
      }

    if (timestamp == null){ // The loop gets to the top level.
      // This returns the document's own extent object, not a new Period.
      return doc.seq_extent;
    }


    String beginStr = timestamp.getAttribute("vtbegin");
    String endStr = timestamp.getAttribute("vtend");
    Date b = null, e = null;

    try {
      // Clamp the period of the timestamp to the document's sequenced extent.
      b =  doc.sdf.parse(beginStr);
      e =  doc.sdf.parse(endStr);
      // Clamps to the sequenced extent. For example, a timestamp [1,10] with an extent [3,6] gives
      // [3,6].
      if (b.compareTo(doc.seq_extent.getBegin()) < 0)
        b = doc.seq_extent.getBegin();
      if (e.compareTo(doc.seq_extent.getEnd()) > 0)
        e = doc.seq_extent.getEnd();
    }
    catch (Exception f) {
      System.out.println("Illegial date format.");
      System.exit(-1);
    }
    return new Period (b, e);
  }

  /**
   * Set a timestamp at the specified node. If the node does not have a timestamp
   * as its child, add a new timestamp as a child. Otherwise, change the
   * timestamp.
   * @param doc the document to which the node belongs
   * @param node the node which is to be set timestamp
   * @param p the period for the timestamp
   */
  public static void setTimestamp(TDocumentImpl doc, Element node, Period p){
    // Before calling this function, the period should've been verified to
    // avoid any error like begin period begins after stop period.

    // Look for a time stamps in this node.
    Element timestamp = (Element) ((DocumentTraversal)doc.doc).
                         createTreeWalker(node,
                                          NodeFilter.SHOW_ELEMENT,
                                          new TSFilterIn(), false).firstChild();
    if (timestamp == null){
      // No time stamps on itself.
      timestamp = doc.doc.createElement("timestamp");
      // A new timestamp goes first among the children, so the first-child lookups used throughout
      // this class find it.
      node.insertBefore(timestamp, node.getFirstChild());
    }

    timestamp.setAttribute("vtbegin", doc.sdf.format(p.getBegin()));
    timestamp.setAttribute("vtend", doc.sdf.format(p.getEnd()));
    return;
  }

  /**
   * Split all the specified elements at the specified instant.
   * @param doc the document containing all the specified elements.
   * @param elements list of the elements to be split.
   * @param date the split instant.
   */
  public static void splitAt (TDocumentImpl doc, ArrayList elements, Date date) {

    ArrayList unionlist = new ArrayList();

    for (int i = 0; i < elements.size(); i++) {
      Element elem = (Element)elements.get(i);

      Period elem_period = TDOMUtil.getNodeLife(doc, elem);

      // A split instant on or outside the element's life leaves the element whole. For example, a
      // life of [2,8] split at 2 or at 8 is kept unchanged.
      if (date.compareTo(elem_period.getBegin()) <= 0 ||
          date.compareTo(elem_period.getEnd()) >= 0) {
        // No need to split. elements on the border of the sequenced dimension
        // is not splitted
        unionlist.add(elem);
      }
      else
        // Since the date is located within the life time of the specified
        // element. Split all of the timestamp.
      {

        // At the begin of the extent, the part before the instant is copied out as a sibling, and
        // the original element is trimmed in place to start at the instant.
        if (date.compareTo(doc.seq_extent.getBegin()) == 0){
          // Split at the left (begin) border of the seq_extent.
          Element before = filterByPeriod(doc, elem, new Period( elem_period.getBegin(), date));

          Node parent = elem.getParentNode();
          if (before != null) {
            // At the root, no sibling can be added. Only the warning is printed, but the original
            // is still trimmed below.
            if (parent instanceof Element)
              parent.insertBefore(before, elem);
            else{
              System.out.println("Warning: root element is splitted!");
            }

            ArrayList tbr = new ArrayList();

            // If there is no child timestamp, set one on this one.
            Element ts =
              (Element) ((DocumentTraversal)elem.getOwnerDocument()).
              createTreeWalker(elem,
                  NodeFilter.SHOW_ELEMENT,
                  new TSFilterIn(),
                  false).firstChild();

            if (ts == null){
              //TODO: consider related document part here
              ts = doc.doc.createElement("timestamp");
              ts.setAttribute("vtbegin", doc.sdf.format(date));
              ts.setAttribute("vtend", doc.sdf.format(elem_period.getEnd()));
              elem.insertBefore(ts,elem.getFirstChild());
            }

            // Change the timestamp, updating time points after the split instant.
            // Deleting related timestamps that exists before the split instant.
            try {
              NodeList ls;
              ls = elem.getElementsByTagName("timestamp");

              for (int j = 0; j < ls.getLength(); j++){
                Element e = (Element)ls.item(j);
                Date b = doc.sdf.parse(e.getAttribute("vtbegin"));

                // Internal node splitting creates a illegal (begin = end) timestamp.
                if (doc.sdf.parse(e.getAttribute("vtend")).compareTo(date) <= 0){
                  tbr.add(e.getParentNode());
                }
                else if (b.before(date))
                  e.setAttribute("vtbegin", doc.sdf.format(date));
              }

              ls = elem.getElementsByTagName("timevarying-attr");
              for (int j = 0; j < ls.getLength(); j++){
                Element e = (Element)ls.item(j);
                Date b = doc.sdf.parse(e.getAttribute("vtbegin"));
                if (doc.sdf.parse(e.getAttribute("vtend")).compareTo(date) <= 0)
                  tbr.add(e);
                // Illegal situation
                else if (b.before(date))
                  e.setAttribute("vtbegin", doc.sdf.format(date));
              }
            }
            catch (Exception e){

            }

            for (int j = 0; j < tbr.size(); j++){
              Node n = (Node)tbr.get(j);
              n.getParentNode().removeChild(n);
            }
          }

          unionlist.add(elem);
        }
        else if (date.compareTo(doc.seq_extent.getEnd()) == 0){
          // The specified node should be splitted at the right (end) border of
          // the seq_extent.
          Element after = filterByPeriod(doc, elem, new Period(date, elem_period.getEnd()));
          Node parent = elem.getParentNode();
          if (after != null) {
            if (parent instanceof Element)
              parent.insertBefore(after, elem.getNextSibling());
            else{
              System.out.println("Warning: root element is splitted!");
            }

            // Time stamp manipulation on the split element
            ArrayList tbr = new ArrayList();

            // If there is no child timestamp, set one on this one.
            Element ts =
              (Element) ((DocumentTraversal)elem.getOwnerDocument()).
              createTreeWalker(elem,
                  NodeFilter.SHOW_ELEMENT,
                  new TSFilterIn(),
                  false).firstChild();
            if (ts == null){
              //TODO: consider related document part here
              ts = doc.doc.createElement("timestamp");
              ts.setAttribute("vtbegin", doc.sdf.format(elem_period.getBegin()));
              ts.setAttribute("vtend", doc.sdf.format(date));
              elem.insertBefore(ts,elem.getFirstChild());
            }

            // Change the timestamp, updating time points before the split instant.
            // Deleting related timestamps that begin at or after the split instant.
            try {
              NodeList ls;
              ls = elem.getElementsByTagName("timestamp");
              for (int j = 0; j < ls.getLength(); j++){
                Element e = (Element)ls.item(j);
                Date b = doc.sdf.parse(e.getAttribute("vtbegin"));
                Date ee = doc.sdf.parse(e.getAttribute("vtend"));
                // Timestamps beginning at or after the instant drop their owning element. Those
                // ending after it are cut back to the instant.
                if (b.compareTo(date) >= 0)
                  tbr.add(e.getParentNode());
                else if (ee.after(date))
                  e.setAttribute("vtend", doc.sdf.format(date));
              }

              ls = elem.getElementsByTagName("timevarying-attr");
              for (int j = 0; j < ls.getLength(); j++){
                Element e = (Element)ls.item(j);
                Date b = doc.sdf.parse(e.getAttribute("vtbegin"));
                Date ee = doc.sdf.parse(e.getAttribute("vtend"));
                if (b.compareTo(date) >= 0)
                  tbr.add(e);
                else if (ee.after(date))
                  e.setAttribute("vtend", doc.sdf.format(date));
              }
            }
            catch (Exception e){
            }


            for (int j = 0; j < tbr.size(); j++){
              Node n = (Node)tbr.get(j);
              n.getParentNode().removeChild(n);
            }
          }

          unionlist.add(elem);
        }
        else {
          // Split in the middle.
          Element before = filterByPeriod(doc, elem, new Period( elem_period.getBegin(), date));
          Element after = filterByPeriod(doc, elem, new Period(date, elem_period.getEnd()));

          // The element is replaced only when both pieces are non-empty. Otherwise it is kept
          // whole in the result list.
          if (before != null && after != null) {
            Node parent = elem.getParentNode();
            // At the root, the pieces are not attached, but they still go into the result list.
            if (parent instanceof Element) {
              parent.insertBefore(before, elem);
              parent.insertBefore(after, elem);
              parent.removeChild(elem);
            }

            unionlist.add(before);
            unionlist.add(after);
          }
          else
            unionlist.add(elem);
        }
      }
    }

    elements.clear();
    elements.addAll(unionlist);
    return;
  }
}
