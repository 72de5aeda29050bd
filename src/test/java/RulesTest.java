/*
 * Checks the finer rules the jobs rest on: instant and extent boundaries, how splitAt cuts a life,
 * where moved and inserted nodes land, how version ids and versions are kept, how attribute
 * history grows, how PeriodSet merges, and how replace and attribute-node moves keep the past.
 * Each test wraps SHOP or one of the fixtures here, sets a mode and edits. It then compares show
 * output of the live view, or savedAt round trips at instants before, inside and after the edited
 * time.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends Docs {

	/** x lives 2000..2005 under a shop that never ends; y is versioned (verid 1). */
	static final String MOVE = "<timevarying-root cur_date=\"2000-01-01\"><shop>"
			+ "<timestamp vtbegin=\"2000-01-01\" vtend=\"9999-12-31\"/>"
			+ "<x><timestamp vtbegin=\"2000-01-01\" vtend=\"2005-01-01\"/>moved</x><y verid=\"1\"/></shop></timevarying-root>";

	/**
	 * Two items without timestamps, so both share the shop's life 2000..2010.
	 */
	static final String PLAIN = "<timevarying-root cur_date=\"2000-01-01\"><shop>"
			+ "<timestamp vtbegin=\"2000-01-01\" vtend=\"2010-01-01\"/>"
			+ "<item sku=\"A\">apple</item><item sku=\"B\">pear</item></shop></timevarying-root>";

	@Test
	public void instantIsInclusiveWhileExtentsAreStrict() throws Exception {
		TDocumentImpl td = wrap(MOVE);
		// At exactly 2005-01-01, x's end, nodeAtInstant is expected true but nodeInExtent false,
		// and the current view leaves x out.
		td.setModeCurrent(F, "2005-01-01");
		Node x = td.doc.getElementsByTagName("x").item(0);
		assertTrue(TDOMUtil.nodeAtInstant(td, x));
		assertFalse(TDOMUtil.nodeInExtent(td, x));
		assertEquals("shop{y}", show(td.getDocumentElement()));

		TDocumentImpl seq = wrap(MOVE);
		// An extent that begins at x's end also excludes x; touching the end of the half-open life
		// is not enough.
		seq.setModeSequenced(F, "2005-01-01", "2006-01-01");
		assertFalse(TDOMUtil.nodeInExtent(seq, seq.doc.getElementsByTagName("x").item(0)));
	}

	@Test
	public void splitAtTheBorderTrimsInPlaceAndInTheMiddleReplaces() throws Exception {
		TDocumentImpl td = wrap(PLAIN);
		td.setModeSequenced(F, "2001-01-01", "2008-01-01");
		Element b = (Element) td.doc.getElementsByTagName("item").item(1);
		ArrayList list = new ArrayList();
		list.add(b);
		// B's life starts in 2000, so splitting at 2001-01-01 puts a piece 2000..2001 before it as
		// a sibling, while B keeps 2001..2010 and stays the single list entry.
		TDOMUtil.splitAt(td, list, date("2001-01-01"));
		assertEquals(1, list.size());
		assertSame(b, list.get(0));
		assertEquals("2001-01-01..2010-01-01", str(TDOMUtil.getNodeLife(td, b)));
		assertEquals("2000-01-01..2001-01-01", str(TDOMUtil.getNodeLife(td, b.getPreviousSibling())));

		// A split inside the life replaces B: it leaves the tree, and the list holds two pieces,
		// the later one 2005..2010.
		TDOMUtil.splitAt(td, list, date("2005-01-01"));
		assertEquals(2, list.size());
		assertNull(b.getParentNode());
		assertEquals("2005-01-01..2010-01-01", str(TDOMUtil.getNodeLife(td, (Element) list.get(1))));
	}

	@Test
	public void movedTextLandsInTheSplitPieceOfTheNewParent() throws Exception {
		TDocumentImpl td = wrap(MOVE);
		td.setModeCurrent(F, "2003-01-01");
		Element root = td.getDocumentElement();
		Element x = (Element) root.getFirstChild(), y = (Element) root.getLastChild();
		// Moving x's text under y at 2003 keeps it under x before 2003 and under y after; once x
		// ends in 2005, only y remains.
		y.appendChild(x.getFirstChild());
		assertEquals("shop{x{\"moved\"}y}", savedAt(td, "2002-01-01"));
		assertEquals("shop{xy{\"moved\"}}", savedAt(td, "2004-01-01"));
		assertEquals("shop{y}", savedAt(td, "2006-01-01"));
	}

	@Test
	public void newVersionIdsGoOnFromTheLargestVerid() throws Exception {
		TDocumentImpl td = wrap(MOVE);
		td.setModeCurrent(F, "2003-01-01");
		Element root = td.getDocumentElement();
		// MOVE stores no cur_verid and its largest verid is 1, so the new elements get 2 then 3.
		assertEquals("2", root.appendChild(td.createElement("n1")).getAttributes().getNamedItem("verid").getNodeValue());
		assertEquals("3", root.appendChild(td.createElement("n2")).getAttributes().getNamedItem("verid").getNodeValue());
		assertEquals("shop{x{\"moved\"}yn1n2}", show(root));
	}

	@Test
	public void eachVersionKeepsItsOwnElementAndPeriods() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeSequenced(F, "2001-01-01", "2008-01-01");
		VersionedElement a = (VersionedElement) td.getDocumentElement().getElementsByTagName("item").item(0);
		// Reading twice checks that repeated reads give the same versions and periods; A's first
		// version holds only the text, the second the text and b.
		for (int twice = 0; twice < 2; twice++) {
			assertEquals(1, a.getVersion(0).getChildNodes().getLength());
			assertEquals(2, a.getVersion(1).getChildNodes().getLength());
			assertEquals("2001-01-01..2004-01-01", str(a.getValidTimeStampOfVersion(0).getPeriod(0)));
			assertEquals("2004-01-01..2008-01-01", str(a.getValidTimeStampOfVersion(1).getPeriod(0)));
		}
		// Each version is a separate element, and the same index returns the same object.
		assertNotSame(a.getVersion(0), a.getVersion(1));
		assertSame(a.getVersion(1), a.getVersion(1));

		// With b versioned too, text appended through a version's child is stored, showing as "xy"
		// at 2006.
		TDocumentImpl nested = wrap(SHOP.replace("<b>", "<b verid=\"2\">"));
		nested.setModeSequenced(F, "2001-01-01", "2008-01-01");
		a = (VersionedElement) nested.getDocumentElement().getElementsByTagName("item").item(0);
		a.getVersion(1).getLastChild().appendChild(nested.createTextNode("y"));
		assertEquals("shop(name=S,owner=Bob){item(sku=A){\"apple\"b{\"xy\"}}item(sku=B){\"pear\"}}",
				savedAt(nested, "2006-01-01"));
	}

	@Test
	public void addVersionKeepsTheOtherPartsOfALife() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeSequenced(F, "2001-01-01", "2008-01-01");
		NodeList items = td.getDocumentElement().getElementsByTagName("item");
		VersionedElement a = (VersionedElement) items.item(0), b = (VersionedElement) items.item(1);
		Element n = td.createElement("item");
		n.setAttribute("sku", "N");
		// A's new version covers only 2001..2002 and B's only 2003..2005, and the rest of each
		// life stays: A still reads as one period 2001..2008.
		a.addVersion(n, period("2001-01-01", "2002-01-01"));
		b.addVersion(n, period("2003-01-01", "2005-01-01"));
		assertEquals("2001-01-01..2008-01-01", str(a.getValidTimeStamp().getPeriod(0)));
		((TAttr) a.getAttributeNode("sku")).setValue("Z");
		// Each added version shows only inside its period: A empty at 2001-06 and B replaced by N
		// at 2003-06. The sku change shows from 2001 onward but not at 2000-06, which lies before
		// the extent.
		assertEquals("shop(name=S,owner=Ann){item(sku=A){\"apple\"}item(sku=B){\"pear\"}}", savedAt(td, "2000-06-01"));
		assertEquals("shop(name=S,owner=Ann){item(sku=Z)item(sku=B){\"pear\"}}", savedAt(td, "2001-06-01"));
		assertEquals("shop(name=S,owner=Ann){item(sku=Z){\"apple\"}item(sku=N)}", savedAt(td, "2003-06-01"));
		assertEquals("shop(name=S,owner=Bob){item(sku=Z){\"apple\"b{\"x\"}}item(sku=B){\"pear\"}}", savedAt(td, "2005-06-01"));
	}

	@Test
	public void sequencedInsertBeforeTakesCreatedElements() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeSequenced(F, "2001-01-01", "2008-01-01");
		Element root = td.getDocumentElement();
		Node pear = root.getElementsByTagName("item").item(1);
		Element n = td.createElement("item");
		n.setAttribute("sku", "C");
		// A created element is accepted here and shows before B inside the extent, but not at
		// 2000-06.
		root.insertBefore(n, pear);
		assertEquals("shop(name=S,owner=Ann){item(sku=A){\"apple\"}item(sku=B){\"pear\"}}", savedAt(td, "2000-06-01"));
		assertEquals("shop(name=S,owner=Bob){item(sku=A){\"apple\"b{\"x\"}}item(sku=C)item(sku=B){\"pear\"}}",
				savedAt(td, "2007-01-01"));
	}

	@Test
	public void currentInsertBeforePutsTheNewChildBeforeTheReference() throws Exception {
		TDocumentImpl td = wrap(PLAIN);
		td.setModeCurrent(F, "2006-01-01");
		Element shop = td.getDocumentElement();
		Element k = td.createElement("item");
		k.setAttribute("sku", "K");
		// The new element and text go right before B in the live view, and they are absent from
		// the saved past at 2005.
		shop.insertBefore(k, shop.getLastChild());
		shop.insertBefore(td.createTextNode("hello"), shop.getLastChild());
		assertEquals("shop{item(sku=A){\"apple\"}item(sku=K)\"hello\"item(sku=B){\"pear\"}}", show(shop));
		assertEquals("shop{item(sku=A){\"apple\"}item(sku=B){\"pear\"}}", savedAt(td, "2005-01-01"));
	}

	@Test
	public void insertMarkersLeaveNoTrace() throws Exception {
		TDocumentImpl seq = wrap(SHOP);
		seq.setModeSequenced(F, "2001-01-01", "2002-01-01");
		Element shop = seq.getDocumentElement();
		shop.insertBefore(seq.createTextNode("hello"), shop.getElementsByTagName("item").item(1));
		// After a sequenced insert the saved file holds no anchor_element, and the text shows
		// between the items.
		assertEquals(0, saved(seq).doc.getElementsByTagName("anchor_element").getLength());
		assertEquals("shop(name=S,owner=Ann){item(sku=A){\"apple\"}\"hello\"item(sku=B){\"pear\"}}",
				savedAt(seq, "2001-06-01"));

		TDocumentImpl cur = wrap(MOVE.replace("<y verid=\"1\"/>", "<y verid=\"1\"><z/></y>"));
		cur.setModeCurrent(F, "2003-01-01");
		Element root = cur.getDocumentElement();
		Element x = (Element) root.getFirstChild(), y = (Element) root.getLastChild();
		// Moving x's text before y's first child z puts it ahead of z at 2004, and the saved file
		// holds no ref_anchor.
		y.insertBefore(x.getFirstChild(), y.getFirstChild());
		assertEquals(0, saved(cur).doc.getElementsByTagName("ref_anchor").getLength());
		assertEquals("shop{xy{\"moved\"z}}", savedAt(cur, "2004-01-01"));
	}

	@Test
	public void attributesChangeWithinAnElementsLife() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeCurrent(F, "2006-01-01");
		// Edits at 2006 and 2008 give owner four values, each beginning where the last ends.
		td.getDocumentElement().setAttribute("owner", "Cid");
		td.setModeCurrent(F, "2008-01-01");
		td.getDocumentElement().setAttribute("owner", "Dan");
		td.getDocumentElement().removeAttribute("name");
		TDocumentImpl back = saved(td);
		back.setModeSequenced(F, "2001-01-01", "2010-01-01");
		Element shop = back.getDocumentElement();
		SequencedValue owner = ((TAttr) shop.getAttributeNode("owner")).getSequencedValue();
		String values = "";
		for (int i = 0; i < owner.getLength(); i++)
			values += owner.getValue(i) + " " + str(owner.getTimestamp(i)) + "; ";
		assertEquals("Ann 2001-01-01..2005-01-01; Bob 2005-01-01..2006-01-01; "
				+ "Cid 2006-01-01..2008-01-01; Dan 2008-01-01..2010-01-01; ", values);
		// name was removed for part of the extent, and hasAttribute is expected false for it while
		// hasSeqAttribute stays true.
		assertTrue(shop.hasAttribute("owner"));
		assertFalse(shop.hasAttribute("name"));
		assertTrue(((VersionedElement) shop).hasSeqAttribute("name"));
	}

	@Test
	public void periodSetsMergeWhatOverlapsOrTouches() throws Exception {
		PeriodSet set = new PeriodSet();
		set.addPeriod(period("2001-01-01", "2003-01-01"));
		set.addPeriod(period("2005-01-01", "2007-01-01"));
		// 2003..2004 touches 2001..2003 and merges, giving two periods.
		set.addPeriod(period("2003-01-01", "2004-01-01"));
		assertEquals(2, set.getLength());
		assertEquals("2001-01-01..2004-01-01", str(set.getPeriod(0)));
		// 2004-06..2005 joins 2005..2007 at its start, but the gap after 2004 keeps two periods.
		set.addPeriod(period("2004-06-01", "2005-01-01"));
		assertEquals("2004-06-01..2007-01-01", str(set.getPeriod(1)));
		// A period covering everything collapses the set to one.
		set.addPeriod(period("2000-01-01", "2008-01-01"));
		assertEquals(1, set.getLength());
		assertEquals("2000-01-01..2008-01-01", str(set.getPeriod(0)));
		assertEquals(TDOMException.INVALID_INDEX, JobsTest.code(() -> set.getPeriod(1)));
	}

	@Test
	public void currentReplaceAndAttributeNodesKeepHistory() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeCurrent(F, "2006-01-01");
		Element shop = td.getDocumentElement();
		Element c = td.createElement("item");
		c.setAttribute("sku", "C");
		// At 2006: replace B with C, change A's sku through its node, remove owner, and move A's
		// sku node onto shop. None of this shows at 2005-06, and at 2007 shop has sku=Z and no
		// owner.
		shop.replaceChild(c, shop.getLastChild());
		Element a = (Element) shop.getFirstChild();
		a.getAttributeNode("sku").setValue("Z");
		shop.removeAttributeNode(shop.getAttributeNode("owner"));
		shop.setAttributeNode(a.getAttributeNode("sku"));
		assertEquals("shop(name=S,owner=Bob){item(sku=A){\"apple\"b{\"x\"}}item(sku=B){\"pear\"}}",
				savedAt(td, "2005-06-01"));
		assertEquals("shop(name=S,sku=Z){item(sku=Z){\"apple\"b{\"x\"}}item(sku=C)}", savedAt(td, "2007-01-01"));
	}

	@Test
	public void sequencedReplaceAndCopiedAttributesStayInsideThePeriod() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeSequenced(F, "2001-01-01", "2003-01-01");
		Element shop = td.getDocumentElement();
		NodeList items = shop.getElementsByTagName("item");
		Element c = td.createElement("item");
		c.setAttribute("sku", "C");
		// The same kinds of edits in sequenced mode apply only inside 2001..2003, and the copied
		// sku takes A's value there.
		shop.replaceChild(c, items.item(1));
		shop.setAttributeNode(((Element) items.item(0)).getAttributeNode("sku"));
		shop.removeAttribute("name");
		String outside = "shop(name=S,owner=Ann){item(sku=A){\"apple\"}item(sku=B){\"pear\"}}";
		assertEquals(outside, savedAt(td, "2000-06-01"));
		assertEquals("shop(owner=Ann,sku=A){item(sku=A){\"apple\"}item(sku=C)}", savedAt(td, "2002-01-01"));
		assertEquals(outside, savedAt(td, "2003-06-01"));
	}
}
