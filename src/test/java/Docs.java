/*
 * Shared fixtures and helpers for the tests: the SHOP document, parsing and wrapping XML strings
 * into TDocumentImpl, building dates and Periods with the pattern F, and rendering views as
 * compact strings for assertions. saved and savedAt make a round trip. writeTree writes a file
 * named after the stored root element, and that file is parsed again into a fresh TDocumentImpl.
 * Edits are therefore checked in what was stored, not in the live view.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** Documents and helpers shared by the tests. */
class Docs {

	/**
	 * The one date pattern used throughout; date and period parse with it and str formats with it.
	 */
	static final String F = "yyyy-MM-dd";

	/** A shop valid 2000..2010 with a changing owner, item A in two versions (verid 1), item B. */
	static final String SHOP = "<timevarying-root cur_date=\"2000-01-01\"><shop name=\"S\">"
			+ "<timestamp vtbegin=\"2000-01-01\" vtend=\"2010-01-01\"/>"
			+ "<timevarying-attr name=\"owner\" value=\"Ann\" vtbegin=\"2000-01-01\" vtend=\"2005-01-01\"/>"
			+ "<timevarying-attr name=\"owner\" value=\"Bob\" vtbegin=\"2005-01-01\" vtend=\"2010-01-01\"/>"
			+ "<item verid=\"1\" sku=\"A\"><timestamp vtbegin=\"2000-01-01\" vtend=\"2004-01-01\"/>apple</item>"
			+ "<item verid=\"1\" sku=\"A\"><timestamp vtbegin=\"2004-01-01\" vtend=\"2010-01-01\"/>apple<b>x</b></item>"
			+ "<item sku=\"B\">pear</item></shop></timevarying-root>";

	static Document parse(String xml) throws Exception {
		// Encodes as UTF-8, the encoding XML assumes when a document has no declaration.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	static TDocumentImpl wrap(String xml) throws Exception {
		return new TDocumentImpl(parse(xml));
	}

	static Date date(String s) throws Exception {
		return new SimpleDateFormat(F).parse(s);
	}

	static Period period(String begin, String end) throws Exception {
		return new Period(date(begin), date(end));
	}

	static String str(Period p) {
		SimpleDateFormat sdf = new SimpleDateFormat(F);
		// Joins begin and end with "..", e.g. "2001-01-01..2004-01-01", which the assertions
		// compare against.
		return sdf.format(p.getBegin()) + ".." + sdf.format(p.getEnd());
	}

	/** Saves through writeTree and wraps the file it wrote, read back. */
	static TDocumentImpl saved(TDocumentImpl td) throws Exception {
		td.writeTree();
		// Root tag plus ".xml", e.g. timevarying-root.xml for SHOP, relative to the working
		// directory; each save overwrites the file left by the one before.
		File f = new File(td.doc.getDocumentElement().getNodeName() + ".xml");
		return new TDocumentImpl(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f));
	}

	/** The current view of what td saved, at the instant. */
	static String savedAt(TDocumentImpl td, String instant) throws Exception {
		TDocumentImpl back = saved(td);
		// The mode is set on the re-read copy before its view is read.
		back.setModeCurrent(F, instant);
		return show(back.getDocumentElement());
	}

	/** A view as text: name(attributes but verid, sorted){children}, texts in quotes. */
	static String show(Node n) {
		if (n == null)
			return "null";
		if (n instanceof Text)
			return "\"" + ((Text) n).getData() + "\"";
		String s = n.getNodeName();
		// TreeMap orders attributes by name for a stable string; verid is skipped because the ids
		// handed out change with the edits made.
		TreeMap attrs = new TreeMap();
		NamedNodeMap map = n.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Attr a = (Attr) map.item(i);
			if (!a.getName().equals("verid"))
				attrs.put(a.getName(), a.getValue());
		}
		if (!attrs.isEmpty())
			s += attrs.toString().replace('{', '(').replace('}', ')').replace(", ", ",");
		NodeList children = n.getChildNodes();
		// A childless node shows as its bare name, e.g. "y", with no braces.
		if (children.getLength() == 0)
			return s;
		s += "{";
		for (int i = 0; i < children.getLength(); i++)
			s += show(children.item(i));
		return s + "}";
	}
}
