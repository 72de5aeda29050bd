import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * implements all methods necessary for DOM document except some import/export
 * related methods. methods that are not meaningful under temporal mode return
 * null value.
 */
public class TDocumentImpl implements TDocument {

	/**
	 * Underlying DOM tree that holds every version; the temporal views built here are read from
	 * it, and it is what writeTree serializes.
	 */
	Document doc;

	// root element of this document
	Element doc_root = null;

	// children nodes of this document
	NodeList children = null;

	/**
	 * Parser and printer for dates in the chosen pattern; each setModeCurrent and setModeSequenced
	 * call replaces it, and it stays null until one of them runs.
	 */
	SimpleDateFormat sdf = null;

	// MODE_REPRESENTATIONAL, MODE_CURRENT or MODE_SEQUENCED; -1 = not chosen yet
	short time_mode;

	/**
	 * Pattern text from the last setModeCurrent or setModeSequenced call that got past its checks;
	 * getDateFormat returns it only in those two modes.
	 */
	String date_format;

	/**
	 * Instant fixed by setModeCurrent; getCurrentInstant returns it only while in MODE_CURRENT.
	 */
	Date cur_instant;

	/**
	 * Time window of the sequenced view. In MODE_SEQUENCED it may start later than the requested
	 * begin when the root already holds a later cur_date. In MODE_CURRENT it runs from the instant
	 * to 9999-12-31 when that text parses with the pattern.
	 */
	Period seq_extent;

	/**
	 * Becomes true on the first call that builds a view or creates a node. From then on, a setMode
	 * call for a different mode throws MODE_FIXED, while the same mode may still be set again.
	 */
	boolean mode_set = false;

	/**
	 * construct a new tdoc with root_tagname
	 * 
	 * @param root_tagname
	 */
	public TDocumentImpl(String root_tagname) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			DOMImplementation domImpl = builder.getDOMImplementation();
			// The new document has no namespace and no doctype; its document element is named
			// root_tagname and has no cur_verid attribute, which is why ids start at 0 below.
			doc = domImpl.createDocument(null, root_tagname, null);
		} catch (Exception e) {
			// Checked parser-configuration errors are rethrown unchecked, so the constructor
			// declares no exceptions and no half-built object is returned.
			throw new RuntimeException(e);
		}
		// A fresh document starts with no mode chosen; the first read or create call settles it to
		// representational unless a setMode call comes first.
		time_mode = -1;
		date_format = null;
		cur_verid = 0;
		doc_root = null;
	}

	/**
	 * wrap an existed document with the TDocument interface
	 * 
	 * @param doc
	 */
	public TDocumentImpl(Document doc) {
		this.doc = doc;
		time_mode = -1;
		date_format = null;

		try {
			// A missing cur_verid attribute reads as the empty string, and that or any non-numeric
			// text makes parseInt throw, sending control to the scan below.
			cur_verid = Integer.parseInt(doc.getDocumentElement()
					.getAttribute("cur_verid"));
		} catch (Exception e) {

			// calculate max verid
			TreeWalker tw = ((DocumentTraversal) doc).createTreeWalker(doc
					.getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, false);

			// Fallback scan of all elements. The next id is one past the largest numeric verid
			// found, so values 3 and 7 give 8. Missing or non-numeric values are skipped. The
			// result is stored on the root, so later wraps need no scan.
			cur_verid = 0;
			Element cur = (Element) tw.nextNode();
			while (cur != null) {
				String verid = cur.getAttribute("verid");
				try {
					int v = Integer.parseInt(verid);
					if (v >= cur_verid) {
						cur_verid = v + 1;
					}
				} catch (Exception e1) {
				}

				tw.setCurrentNode(cur);

				cur = (Element) tw.nextNode();
			}

			// set cur_verid
			doc.getDocumentElement().setAttribute("cur_verid",
					Integer.toString(cur_verid));
		}
	}

	/**
	 * Next version id to hand out; for a wrapped document it starts above every numeric verid in
	 * the tree, by the stored attribute or by the scan.
	 */
	int cur_verid;

	/**
	 * Returns the counter and then advances it, so with cur_verid at 8 the call yields "8" and
	 * leaves 9. The new value lives only in memory until writeTree stores it on the root.
	 */
	String getNextVerid() {
		return Integer.toString(cur_verid++);
	}

	/**
	 * set document mode as representational; once the mode is fixed, it can
	 * not be changed.
	 */
	public void setModeRepresentational() throws TDOMException {
		// The setMode calls do not set mode_set themselves, so one can switch modes freely until a
		// view or node has been built.
		if (mode_set && time_mode != MODE_REPRESENTATIONAL) {
			throw new TDOMException(TDOMException.MODE_FIXED,
					"MODE IS FIXED.");
		}

		time_mode = MODE_REPRESENTATIONAL;
		// Drop the cached document element and child list, so the next getDocumentElement and
		// getChildNodes rebuild them for the new mode.
		doc_root = null;
		children = null;
	}

	/**
	 * set document mode as current; the format and current instant is specified
	 * in the parameters. once the mode is fixed, it can not be changed.
	 */
	public void setModeCurrent(String format, String instant)
			throws TDOMException {
		if (mode_set && time_mode != MODE_CURRENT) {
			throw new TDOMException(TDOMException.MODE_FIXED,
					"MODE IS FIXED.");
		}

		try {
			// An illegal pattern makes the SimpleDateFormat constructor throw
			// IllegalArgumentException, and a null pattern throws NullPointerException; both are
			// reported as INVALID_DATE_FORMAT.
			sdf = new SimpleDateFormat(format);
		} catch (Exception e) {
			throw new TDOMException(TDOMException.INVALID_DATE_FORMAT, "");
		}

		Date t = null;
		try {
			// The default parser is lenient and reads only from the start of the text, so with
			// yyyy-MM-dd the input 2001-13-01 rolls over to 2002-01-01 instead of failing.
			t = sdf.parse(instant);
		} catch (Exception e) {
			throw new TDOMException(TDOMException.INVALID_TIME_INSTANT, "");
		}

		// Mode and instant change only after both pattern and instant are accepted, so a failed
		// call leaves the previous mode in place.
		time_mode = MODE_CURRENT;
		cur_instant = t;

		// set seq_extent; for extent fetching adaption pattern; intentionally
		// not
		// check of exception here
		try {
			// If the pattern cannot read the literal 9999-12-31, the exception is dropped and
			// seq_extent keeps whatever it held before, possibly null.
			seq_extent = new Period(cur_instant, sdf.parse("9999-12-31"));
		} catch (Exception e) {
		}

		date_format = format;
		// getAttribute yields an empty string for a missing attribute, so cur_date is written only
		// the first time; an existing value is kept even when it differs from this instant.
		if (doc.getDocumentElement().getAttribute("cur_date").length() == 0) {
			doc.getDocumentElement().setAttribute("cur_date", instant);
		}

		doc_root = null;
		children = null;
	}

	/**
	 * set mode current, time instant is specified as java Date object.
	 * 
	 * @param format
	 * @param instant
	 */
	public void setModeCurrent(String format, Date instant) {
		if (mode_set && time_mode != MODE_CURRENT) {
			throw new TDOMException(TDOMException.MODE_FIXED,
					"MODE IS FIXED.");
		}

		try {
			sdf = new SimpleDateFormat(format);
		} catch (Exception e) {
			throw new TDOMException(TDOMException.INVALID_DATE_FORMAT, "");
		}

		time_mode = MODE_CURRENT;
		// Cloned so that later changes to the caller's Date object do not move the current
		// instant; a null instant throws NullPointerException here.
		cur_instant = (Date) instant.clone();

		// set seq_extent
		try {
			seq_extent = new Period(cur_instant, sdf.parse("9999-12-31"));
		} catch (Exception e) {
		}

		date_format = format;

		if (doc.getDocumentElement().getAttribute("cur_date").length() == 0) {
			// Printed with the new pattern so that a later setModeSequenced with the same pattern
			// can parse the stored cur_date back.
			doc.getDocumentElement().setAttribute("cur_date",
					sdf.format(instant));
		}

		doc_root = null;
		children = null;
	}

	/**
	 * set document mode as sequenced; the format and time extent is specified
	 * in the parameters. once the mode is fixed, it can not be changed.
	 */
	public void setModeSequenced(String format, String begin, String end)
			throws TDOMException {
		if (mode_set && time_mode != MODE_SEQUENCED) {
			throw new TDOMException(TDOMException.MODE_FIXED,
					"MODE IS FIXED.");
		}

		try {
			sdf = new SimpleDateFormat(format);
		} catch (Exception e) {
			throw new TDOMException(TDOMException.INVALID_DATE_FORMAT, "");
		}

		Date t_begin, t_end;
		try {
			// Both ends go through the same lenient parser. A parse error, or a begin not strictly
			// before end, is reported as INVALID_TIME_EXTENT; the inner throw is caught and raised
			// again by the catch below.
			t_begin = sdf.parse(begin);
			t_end = sdf.parse(end);
			if (t_begin.compareTo(t_end) >= 0) {
				throw new TDOMException(TDOMException.INVALID_TIME_EXTENT, "");
			}
		} catch (Exception e) {
			throw new TDOMException(TDOMException.INVALID_TIME_EXTENT, "");
		}

		// The extent starts as the requested one and may be narrowed below by a stored cur_date.
		time_mode = MODE_SEQUENCED;
		date_format = format;
		seq_extent = new Period(t_begin, t_end);

		String cur_value = doc.getDocumentElement().getAttribute("cur_date");
		if (cur_value.length() == 0) {
			// First sequenced setup on this tree: cur_date becomes the begin text verbatim, and a
			// timestamp holding the raw begin and end strings is put on the root, so the root is
			// valid over the whole extent.
			doc.getDocumentElement().setAttribute("cur_date", begin);

			// create timestamp for document element
			Element ts = doc.createElement("timestamp");
			ts.setAttribute("vtbegin", begin);
			ts.setAttribute("vtend", end);

			// With an empty root, getFirstChild is null and insertBefore appends, so the timestamp
			// always ends up as the root's first child.
			doc.getDocumentElement().insertBefore(ts,
					doc.getDocumentElement().getFirstChild());
		} else // adjust begin time
		{
			try {
				Date cur = sdf.parse(cur_value);
				// A stored cur_date later than begin clips the extent. Begin 2001-01-01 with
				// cur_date 2003-06-01 gives an extent from 2003-06-01 to end. A cur_date that
				// cannot be parsed gives code 103.
				if (cur.after(t_begin)) {
					seq_extent = new Period(cur, t_end);
				}
			} catch (ParseException e) {
				throw new TDOMException(TDOMException.INVALID_DATE_FORMAT, "bad format of cur_date");
			}

		}

		doc_root = null;
		children = null;
	}

	/**
	 * set sequenced mode; time extent of temporal doc is specified in p.
	 * 
	 * @param format
	 * @param p
	 */
	public void setModeSequenced(String format, Period p)
			throws TDOMException {
		if (mode_set && time_mode != MODE_SEQUENCED) {
			throw new TDOMException(TDOMException.MODE_FIXED,
					"MODE IS FIXED.");
		}

		try {
			sdf = new SimpleDateFormat(format);
		} catch (Exception e) {
			throw new TDOMException(TDOMException.INVALID_DATE_FORMAT, "");
		}

		time_mode = MODE_SEQUENCED;
		date_format = format;
		seq_extent = new Period(p.getBegin(), p.getEnd());

		String cur_value = doc.getDocumentElement().getAttribute("cur_date");
		if (cur_value.length() == 0) {
			// Here cur_date and both timestamp bounds are printed from the Period's dates with the
			// new pattern, so they read back with that same pattern.
			doc.getDocumentElement().setAttribute("cur_date",
					sdf.format(seq_extent.getBegin()));

			// create timestamp for document element
			Element ts = doc.createElement("timestamp");
			ts.setAttribute("vtbegin", sdf.format(seq_extent.getBegin()));
			ts.setAttribute("vtend", sdf.format(seq_extent.getEnd()));
			doc.getDocumentElement().insertBefore(ts,
					doc.getDocumentElement().getFirstChild());
		} else // adjust begin time
		{
			try {
				Date cur = sdf.parse(cur_value);
				// Same narrowing as the string form: a stored cur_date later than the begin
				// becomes the start of the extent, and the end is kept.
				if (cur.after(seq_extent.getBegin())) {
					seq_extent = new Period(cur, seq_extent.getEnd());
				}
			} catch (ParseException e) {
				throw new TDOMException(TDOMException.INVALID_DATE_FORMAT, "bad format of cur_date");
			}
		}

		doc_root = null;
		children = null;
	}

	/**
	 * Reading the mode when none is chosen settles it to MODE_REPRESENTATIONAL. The DOM methods
	 * below do the same.
	 */
	public short getMode() {
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return time_mode;
	}

	public String getDateFormat() throws TDOMException {
		// Throws until a current or sequenced mode has been chosen; an unset or representational
		// mode has no date format.
		if (time_mode != MODE_CURRENT && time_mode != MODE_SEQUENCED) {
			throw new TDOMException(TDOMException.INAPPROP_TIME_MODE, "");
		}
		return date_format;
	}

	/**
	 * returns current instant.
	 */
	public Date getCurrentInstant() throws TDOMException {
		if (time_mode != MODE_CURRENT) {
			throw new TDOMException(TDOMException.INAPPROP_TIME_MODE, "");
		}
		return cur_instant;
	}

	/**
	 * return sequenced extent.
	 */
	public Period getSequencedExtent() throws TDOMException {
		if (time_mode != MODE_SEQUENCED) {
			throw new TDOMException(TDOMException.INAPPROP_TIME_MODE,
					"Not in sequenced mode.");
		}

		return seq_extent;
	}

	public DocumentType getDoctype() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		// Every mode exposes the doctype of the underlying tree unchanged; the default branch is
		// reached only for a time_mode outside the three constants.
		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			return doc.getDoctype();
		case MODE_CURRENT:
			return doc.getDoctype();
		case MODE_SEQUENCED:
			return doc.getDoctype();
		default:
			return null;
		}
	}

	public DOMImplementation getImplementation() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		// Only the representational view hands out the tree's DOM implementation; the temporal
		// views return null.
		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			return doc.getImplementation();
		case MODE_CURRENT:
			return null;
		case MODE_SEQUENCED:
			return null;
		default:
			return null;
		}
	}

	/**
	 * The cached view lasts until a setMode call clears doc_root. A null result is never cached,
	 * so an empty view is recomputed on each call.
	 */
	public Element getDocumentElement() {
		if (doc_root != null)
			return doc_root;

		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		// The mode is frozen from here on, even when the view turns out empty.
		mode_set = true;

		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			doc_root = doc.getDocumentElement();
			break;

		case MODE_CURRENT:
			Element document_element = doc.getDocumentElement();
			// A root named timevarying-root, in any letter case, is treated as a container whose
			// element children, each with its own timestamp, stand in for the document element;
			// any other root is used directly.
			if (document_element.getNodeName().equalsIgnoreCase(
					"timevarying-root")) {
				// get the children of dummy docelem who are valid at current
				// instant
				TreeWalker tw = ((DocumentTraversal) doc).createTreeWalker(
						document_element, NodeFilter.SHOW_ELEMENT,
						new SeqExtFilter(this), false);

				ArrayList ordered_children = new ArrayList();
				// Children are ordered by insertion: each goes before the first listed child whose
				// begin is at or after its own end, otherwise at the end. With periods met in the
				// order 5 to 8, 1 to 3, 3 to 5, the list grows to [5-8], then [1-3, 5-8], then
				// [1-3, 3-5, 5-8].
				Node cur_child = tw.firstChild();
				while (cur_child != null) {
					Period cur_peri = TDOMUtil.getTimestamp(this, cur_child);
					int insert_idx = ordered_children.size();
					for (int i = 0; i < ordered_children.size(); i++) {
						Element candidate = (Element) ordered_children.get(i);
						Period p = TDOMUtil.getTimestamp(this, candidate);
						if (cur_peri.getEnd().compareTo(p.getBegin()) <= 0) {
							insert_idx = i;
							break;
						}
					}
					ordered_children.add(insert_idx, cur_child);
					tw.setCurrentNode(cur_child);

					cur_child = tw.nextSibling();
				}

				// merge elements in consecutive time period
				if (ordered_children.size() == 0)
					return null;

				// Starting from the earliest child, which TDOMUtil.nodeAtInstant must accept,
				// children are chained while each begins exactly where the previous one ends. With
				// 1 to 3, 3 to 5 and 6 to 8, only the first two are kept, because 6 differs from
				// 5. An empty list or a rejected first child returns null without caching
				// anything.
				Element first = (Element) ordered_children.get(0);
				if (TDOMUtil.nodeAtInstant(this, first)) {
					ArrayList children_ordered = new ArrayList();
					children_ordered.add(first);

					Date last_endtime = TDOMUtil.getTimestamp(this, first)
							.getEnd();
					for (int i = 1; i < ordered_children.size(); i++) {
						Element cur_ele = (Element) ordered_children.get(i);
						Period p = TDOMUtil.getTimestamp(this, cur_ele);
						if (p.getBegin().compareTo(last_endtime) != 0) {
							break;
						}

						children_ordered.add(cur_ele);
						last_endtime = p.getEnd();
					}

					// All chained children back one CurrentElementImpl, which becomes the cached
					// document element.
					doc_root = new CurrentElementImpl(this, this,
							children_ordered);
				} else {
					// no doc_elem at current instant
					return null;

				}
			} else {
				// get the ts list of document_element
				if (TDOMUtil.nodeAtInstant(this, document_element)) {
					// create the document element
					ArrayList ts_lst = new ArrayList();
					// A plain root forms a one-item list, giving the same CurrentElementImpl shape
					// as the timevarying case.
					ts_lst.add(document_element);

					doc_root = new CurrentElementImpl(this, this, ts_lst);
				} else {
					return null;
				}
			}

			break;

		case MODE_SEQUENCED:
			document_element = doc.getDocumentElement();
			if (document_element.getNodeName().equalsIgnoreCase(
					"timevarying-root")) {
				TreeWalker tw = ((DocumentTraversal) doc).createTreeWalker(
						document_element, NodeFilter.SHOW_ELEMENT,
						new SeqExtFilter(this), false);

				// Unlike current mode, every child the filter accepts is kept in document order,
				// with no sorting and no gap check.
				ArrayList ordered_children = new ArrayList();
				Node cur_child = tw.firstChild();
				while (cur_child != null) {
					ordered_children.add(cur_child);
					tw.setCurrentNode(cur_child);

					cur_child = tw.nextSibling();
				}

				if (ordered_children.size() == 0)
					return null;

				doc_root = new VersionedElementImpl(this, this, ordered_children);
			} else {
				// The stored root must pass TDOMUtil.nodeInExtent; otherwise there is no document
				// element in this view.
				if (TDOMUtil.nodeInExtent(this, document_element)) // valid during seq extent
				{
					// create the document element
					ArrayList ts_lst = new ArrayList();
					ts_lst.add(document_element);

					doc_root = new VersionedElementImpl(this, this, ts_lst);
				} else {
					return null;
				}

			}

			break;
		}

		return doc_root;
	}

	public NodeList getElementsByTagName(String tagname) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		mode_set = true;

		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			return doc.getElementsByTagName(tagname);
		case MODE_CURRENT:
		case MODE_SEQUENCED:
		    // get doc_root
			getDocumentElement();
			
			// get nodelist for doc_root
			MyNodeList ret = new MyNodeList();
			// An empty temporal view gives an empty list, not null.
			if (doc_root == null) {
				return ret;
			}
			// The root is matched on its own because an element's getElementsByTagName lists only
			// descendants; a match puts the root first, ahead of them.
			if (doc_root.getNodeName().equals(tagname)) {
				ret.add(doc_root);
			}

			NodeList doc_root_ret = doc_root.getElementsByTagName(tagname);
			for (int i = 0; i < doc_root_ret.getLength(); i++) {
				ret.add(doc_root_ret.item(i));
			}

			return ret;
		}

		// Reached only when time_mode holds a value outside the three modes.
		return null;
	}

	public NodeList getElementsByTagNameNS(String namespaceURI,
			String localName) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return null;
	}

	public Element getElementById(String elementId) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		// Id lookup works only in the representational view; the temporal modes return null.
		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			return doc.getElementById(elementId);
		case MODE_CURRENT:
			return null;
		case MODE_SEQUENCED:
			return null;
		}

		return null;
	}

	public String getNodeName() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			return doc.getNodeName();
		case MODE_CURRENT:
			return doc.getNodeName();
		case MODE_SEQUENCED:
			return doc.getNodeName();
		}

		return null;
	}

	public String getNodeValue() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		// Reads and writes of the document's own value go straight to the underlying tree in every
		// mode; for a Document the DOM value is null and setting it has no effect.
		return doc.getNodeValue();
	}

	public void setNodeValue(String nodeValue) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		doc.setNodeValue(nodeValue);
	}

	public short getNodeType() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		return doc.getNodeType();
	}

	public Node getParentNode() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		// A Document has no parent in DOM, so this is null in every mode.
		return doc.getParentNode();
	}

	/**
	 * Built once and then returned as is on later calls, until a setMode call clears it.
	 */
	public NodeList getChildNodes() {
		if (children != null)
			return children;

		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		mode_set = true;

		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			children = doc.getChildNodes();
			break;
		case MODE_CURRENT:
		case MODE_SEQUENCED:
			children = new MyNodeList();
			// Non-element children such as comments, processing instructions or the doctype pass
			// through in order. The single element child is swapped for the temporal document
			// element, or dropped when none is valid.
			NodeList doc_children = doc.getChildNodes();
			for (int i = 0; i < doc_children.getLength(); i++) {
				Node cur_child = doc_children.item(i);
				if (!(cur_child instanceof Element)) {
					((MyNodeList) children).add(cur_child);
				} else { // get the doc_root attached
					// Called for its side effect of filling doc_root; its return value is not
					// needed here.
					getDocumentElement();
					if (doc_root != null) {
						((MyNodeList) children).add(doc_root);
					}
				}
			}
			break;
		}

		return children;
	}

	public Node getFirstChild() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		mode_set = true;

		// Called for its side effect of filling the children field, which the next lines read.
		getChildNodes();
		if (children.getLength() > 0) {
			return children.item(0);
		}

		return null;
	}

	public Node getLastChild() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		mode_set = true;

		getChildNodes();
		if (children.getLength() > 0) {
			return children.item(children.getLength() - 1);
		}

		return null;
	}

	public Node getPreviousSibling() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		// A document has no siblings in DOM, so the representational branch normally yields null
		// as well.
		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			return doc.getPreviousSibling();
		case MODE_CURRENT:
			return null;
		case MODE_SEQUENCED:
			return null;
		}

		return null;
	}

	public Node getNextSibling() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			return doc.getNextSibling();
		case MODE_CURRENT:
			return null;
		case MODE_SEQUENCED:
			return null;
		}
		return null;
	}

	public NamedNodeMap getAttributes() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		return null;
	}

	public Document getOwnerDocument() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		// A Document has no owner document in DOM, so null here agrees with the standard in every
		// mode.
		return null;
	}

	public boolean hasChildNodes() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		mode_set = true;

		getChildNodes();
		if (children.getLength() > 0) {
			return true;
		}

		return false;
	}

	public boolean isSupported(String feature, String version) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		return doc.isSupported(feature, version);
	}

	public String getNamespaceURI() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return doc.getNamespaceURI();
	}

	public String getPrefix() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return doc.getPrefix();
	}

	public String getLocalName() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return doc.getLocalName();
	}

	public boolean hasAttributes() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return doc.hasAttributes();
	}

	public VersionedElement createVersionedElement(String tagName)
			throws TDOMException {
		// Unlike the other factories, this does not settle an unset mode or freeze it; it throws
		// unless setModeSequenced ran first.
		if (time_mode != MODE_SEQUENCED) {
			throw new TDOMException(TDOMException.INAPPROP_TIME_MODE, "");
		}

		return new VersionedElementImpl(this, tagName);
	}

	public Element createElement(String tagName) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		// Creating a node freezes the mode. The class returned depends on it: a plain DOM element,
		// a CurrentElementImpl or a SequencedElementImpl.
		mode_set = true;

		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			return doc.createElement(tagName);
		case MODE_CURRENT:
			return new CurrentElementImpl(this, tagName);
		case MODE_SEQUENCED:
			return new SequencedElementImpl(this, tagName);
		}

		return null;
	}

	public DocumentFragment createDocumentFragment() {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return null;
	}

	public Text createTextNode(String data) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		mode_set = true;

		// Temporal modes wrap the text in a TTextImpl bound to this document; the representational
		// mode returns an ordinary DOM text node.
		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			return doc.createTextNode(data);
		case MODE_CURRENT:
		case MODE_SEQUENCED:
			return new TTextImpl(this, data);
		}

		return null;
	}

	public Comment createComment(String data) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		// Comments, CDATA sections, processing instructions and entity references always come from
		// the underlying tree and do not freeze the mode.
		return doc.createComment(data);
	}

	public CDATASection createCDATASection(String data) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return doc.createCDATASection(data);
	}

	public ProcessingInstruction createProcessingInstruction(String target,
			String data) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return doc.createProcessingInstruction(target, data);
	}

	public Attr createAttribute(String name) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;

		mode_set = true;

		switch (time_mode) {
		case MODE_REPRESENTATIONAL:
			return doc.createAttribute(name);
		case MODE_CURRENT:
			return new CurrentAttrImpl(this, name);
		case MODE_SEQUENCED:
			return new SequencedAttrImpl(this, null, name);
		}

		return null;
	}

	public EntityReference createEntityReference(String name) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return doc.createEntityReference(name);
	}

	public Node importNode(Node importedNode, boolean deep) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return null;
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return null;
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
		// default mode
		if (time_mode == -1)
			time_mode = MODE_REPRESENTATIONAL;
		return null;
	}

	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
		return null;
	}

	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
		return null;
	}

	public Node removeChild(Node oldChild) throws DOMException {
		return null;
	}

	public Node appendChild(Node newChild) throws DOMException {
		return null;
	}

	public Node cloneNode(boolean deep) {
		// The copy is wrapped in a fresh TDocumentImpl with no mode chosen; its version counter
		// comes from the copied cur_verid attribute, or from a verid scan when that attribute is
		// absent.
		return new TDocumentImpl((Document) doc.cloneNode(deep));
	}

	public void normalize() {
		// Merges adjacent text nodes in the underlying tree whatever the mode, and leaves any
		// cached views in place.
		doc.normalize();
	}

	public void setPrefix(String prefix) throws DOMException {
		doc.setPrefix(prefix);
	}

	/*
	 * write tree to the file.
	 */
	public void writeTree() {
		// remove duplicated timestamp elements.
		ArrayList removed = new ArrayList();
		// The tag-name list is live and in document order, so duplicates are collected first and
		// removed after the scan; removing inside the loop would shift indices and skip entries.
		NodeList ts_list = doc.getElementsByTagName("timestamp");
		for (int i = 0; i < ts_list.getLength(); i++) {
			Element e = (Element) ts_list.item(i);

			// A timestamp already marked as a duplicate is not used as a reference, so a marked
			// copy does not mark others in turn.
			if (removed.contains(e)) {
				continue;
			}

			// only consider if a ts elem has same time extent with siblings
			String vtbegin = e.getAttribute("vtbegin");
			String vtend = e.getAttribute("vtend");

			// Only elements after e under the same parent are searched, through their descendants.
			// Stamps whose vtbegin and vtend text match are marked; the match is on raw strings,
			// so 2001-1-1 and 2001-01-01 differ. A following sibling that is itself a timestamp is
			// not matched.
			Node sibling = e.getNextSibling();
			while (sibling != null) {
				if (!(sibling instanceof Element)) {
					sibling = sibling.getNextSibling();
					continue;
				}
				NodeList cur_ts = ((Element) sibling)
						.getElementsByTagName("timestamp");
				for (int j = 0; j < cur_ts.getLength(); j++) {
					Element cur = (Element) cur_ts.item(j);
					String new_b = cur.getAttribute("vtbegin");
					String new_e = cur.getAttribute("vtend");

					if (vtbegin.equals(new_b) && vtend.equals(new_e)) {
						removed.add(cur);
					}
				}

				sibling = sibling.getNextSibling();
			}
		}

		for (int i = 0; i < removed.size(); i++) {
			Element e = (Element) removed.get(i);
			e.getParentNode().removeChild(e);
		}

		// write tree into file
		try {
			// The registry is pointed at the Xerces DOM implementation source through a JVM-wide
			// system property that stays set for the rest of the process; if that class cannot be
			// loaded, creating the registry throws.
			System.setProperty("org.w3c.dom.DOMImplementationSourceList",
					"org.apache.xerces.dom.DOMImplementationSourceImpl");

			DOMImplementationRegistry reg = DOMImplementationRegistry
					.newInstance();

			// Asks the registry for an implementation with the Load and Save feature; the cast
			// expects the result to provide DOMImplementationLS.
			DOMImplementationLS impl = (DOMImplementationLS) reg
					.getDOMImplementation("LS");

			LSSerializer writer = impl.createLSSerializer();
			// Storing the counter on the root lets a later TDocumentImpl(Document) restore it
			// without scanning verid values.
			doc.getDocumentElement().setAttribute("cur_verid",
					Integer.toString(cur_verid));

			LSOutput out = impl.createLSOutput();
			// The output file is named after the root tag in the working directory, so a root
			// named catalog is written to catalog.xml, replacing any earlier file of that name.
			FileOutputStream file = new FileOutputStream(doc.getDocumentElement()
					.getNodeName()
					+ ".xml");
			out.setByteStream(file);
			writer.write(doc, out);
			file.close();

		} catch (Exception e) {
			// Any failure, from registry lookup to file output, is rethrown unchecked with its
			// cause; the timestamp removals above have already been applied to the tree by then.
			throw new RuntimeException("writeTree failed", e);
		}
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

	// DOM Level 3 Document members, not implemented
	public String getInputEncoding() { return null; }
	public String getXmlEncoding() { return null; }
	public boolean getXmlStandalone() { return false; }
	public void setXmlStandalone(boolean xmlStandalone) { }
	public String getXmlVersion() { return null; }
	public void setXmlVersion(String xmlVersion) { }
	public boolean getStrictErrorChecking() { return false; }
	public void setStrictErrorChecking(boolean strictErrorChecking) { }
	public String getDocumentURI() { return null; }
	public void setDocumentURI(String documentURI) { }
	public Node adoptNode(Node source) { return null; }
	public DOMConfiguration getDomConfig() { return null; }
	public void normalizeDocument() { }
	public Node renameNode(Node n, String namespaceURI, String qualifiedName) { return null; }
}
