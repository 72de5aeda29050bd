/*
 * Parses the XML file named by the first argument, wraps it in TDocumentImpl, sets the mode chosen
 * by the second argument and prints the resulting view as an indented tree. print recurses through
 * printChildren. For a VersionedElement it prints each version under a heading with its valid
 * periods instead of plain children. values and periods format sequenced attribute values and
 * period sets through the shared SDF. The mode is set before getDocumentElement, so the printed
 * tree is the view of that mode.
 */
import java.io.File;
import java.text.SimpleDateFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Example: wraps an XML file in TDocumentImpl and prints the view of the mode named on the
 * command line (dates as yyyy-MM-dd):
 *   TDOMExample file.xml representational | current INSTANT | sequenced BEGIN END
 */
public class TDOMExample {

	/**
	 * Shared by all formatting calls; SimpleDateFormat is not thread-safe, which only holds up
	 * here because main runs on one thread.
	 */
	static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

	public static void main(String[] args) throws Exception {
		TDocumentImpl tdoc = new TDocumentImpl(DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(new File(args[0])));
		// Any second argument other than "current" or "sequenced" falls through to the
		// representational mode; current reads the instant from args[2], sequenced reads begin and
		// end from args[2] and args[3].
		if (args[1].equals("current"))
			tdoc.setModeCurrent("yyyy-MM-dd", args[2]);
		else if (args[1].equals("sequenced"))
			tdoc.setModeSequenced("yyyy-MM-dd", args[2], args[3]);
		else
			tdoc.setModeRepresentational();
		print(tdoc.getDocumentElement(), "");
	}

	static void print(Node node, String indent) throws Exception {
		// Whitespace-only text, such as indentation between tags, trims to empty and is skipped.
		if (node instanceof Text) {
			String data = ((Text) node).getData().trim();
			if (data.length() > 0)
				System.out.println(indent + "\"" + data + "\"");
			return;
		}
		// Comments, processing instructions and other non-element nodes are dropped together with
		// their subtrees.
		if (!(node instanceof Element))
			return;
		String line = indent + node.getNodeName();
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr) attrs.item(i);
			// A TAttr can hold several values over time, so it prints as value[begin,end) pairs
			// joined by commas; a plain attribute prints its single value.
			line += " " + a.getName() + "=" + (a instanceof TAttr ? values((TAttr) a) : a.getValue());
		}
		System.out.println(line);
		// Children can differ per version, so each version's children are printed from that
		// version's own element, one level deeper than its heading.
		if (node instanceof VersionedElement) {
			VersionedElement ve = (VersionedElement) node;
			for (int v = 0; v < ve.getNumVersion(); v++) {
				System.out.println(indent + "  version " + v + " valid " + periods(ve.getValidTimeStampOfVersion(v)));
				printChildren(ve.getVersion(v), indent + "    ");
			}
		} else
			printChildren(node, indent + "  ");
	}

	static void printChildren(Node node, String indent) throws Exception {
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
			print(children.item(i), indent);
	}

	static String values(TAttr a) throws Exception {
		SequencedValue sv = a.getSequencedValue();
		String s = "";
		for (int i = 0; i < sv.getLength(); i++)
			s += (i > 0 ? "," : "") + sv.getValue(i) + periods(sv.getTimestamp(i));
		return s;
	}

	static String periods(PeriodSet ps) throws Exception {
		String s = "";
		for (int i = 0; i < ps.getLength(); i++)
			s += periods(ps.getPeriod(i));
		return s;
	}

	static String periods(Period p) {
		// Periods print half-open with the end excluded, e.g. [2001-01-01,2004-01-01).
		return "[" + SDF.format(p.getBegin()) + "," + SDF.format(p.getEnd()) + ")";
	}
}
