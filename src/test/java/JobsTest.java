/*
 * Runs each job through the surface a caller uses, one test per job, and asserts on views rendered
 * by show or on values read through the temporal interfaces. Most tests follow one order: wrap a
 * parsed document, choose a mode, then read or edit the view. Edits are checked by saving and
 * reading back at chosen instants with savedAt. The SHOP fixture supplies the dates used: owner
 * Ann until 2005 and Bob after, and item A changing version in 2004.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/** One test for each job of ../shared/JOBS.md, through the library as a caller joins it. */
public class JobsTest extends Docs {

	@Test
	public void job1_wrapCreateAndCloneContinueVersionIds() throws Exception {
		// A stored cur_verid of 7 wins over the largest verid 9, so the next new element gets 7.
		TDocumentImpl stored = wrap("<r cur_verid=\"7\"><a verid=\"9\"/></r>");
		stored.setModeCurrent(F, "2003-01-01");
		assertEquals("7", stored.createElement("n").getAttribute("verid"));

		// With no cur_verid the next id follows the largest verid found, 5 giving 6; the deep
		// clone must own a separate DOM.
		TDocumentImpl scanned = wrap("<r><a verid=\"3\"/><a verid=\"5\"/></r>");
		TDocumentImpl copy = (TDocumentImpl) scanned.cloneNode(true);
		assertNotSame(scanned.doc, copy.doc);
		copy.setModeCurrent(F, "2003-01-01");
		assertEquals("6", copy.createElement("n").getAttribute("verid"));

		// Constructing from a name starts a new document whose root element has that name.
		assertEquals("catalog", new TDocumentImpl("catalog").getDocumentElement().getNodeName());
	}

	@Test
	public void job2_representationalViewIsTheStoredDocument() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeRepresentational();
		assertEquals(TDocument.MODE_REPRESENTATIONAL, td.getMode());
		Element root = td.getDocumentElement();
		// Representational mode returns the stored root itself, markup and all: SHOP holds three
		// timestamp elements, one on shop and one on each version of A.
		assertSame(td.doc.getDocumentElement(), root);
		assertEquals(3, td.getElementsByTagName("timestamp").getLength());
		Element note = td.createElement("note");
		// Here createElement gives a plain element, and appending puts it straight into the stored
		// DOM.
		assertFalse(note instanceof TimeVaryingElement);
		root.appendChild(note);
		assertSame(note, td.doc.getDocumentElement().getLastChild());
	}

	@Test
	public void job3_currentViewAtAnInstant() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeCurrent(F, "2006-01-01");
		Element shop = td.getDocumentElement();
		// At 2006-01-01 the view shows A's second version with b and owner Bob as an attribute,
		// hides timestamp and timevarying-attr children, and links the two visible items as
		// siblings.
		assertEquals("shop(name=S,owner=Bob){item(sku=A){\"apple\"b{\"x\"}}item(sku=B){\"pear\"}}", show(shop));
		Node a = shop.getFirstChild(), b = shop.getLastChild();
		assertSame(b, a.getNextSibling());
		assertSame(a, b.getPreviousSibling());
		assertEquals(2, td.getElementsByTagName("item").getLength());

		TDocumentImpl early = wrap(SHOP);
		// The Date overload gives the same kind of view; at 2003-01-01 the owner is Ann and A is
		// its first version, without b.
		early.setModeCurrent(F, date("2003-01-01"));
		assertEquals("shop(name=S,owner=Ann){item(sku=A){\"apple\"}item(sku=B){\"pear\"}}",
				show(early.getDocumentElement()));
	}

	@Test
	public void job4_currentEditsKeepHistory() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeCurrent(F, "2006-01-01");
		Element shop = td.getDocumentElement();
		Element plum = td.createElement("item");
		plum.setAttribute("sku", "C");
		plum.setAttribute("note", "new");
		plum.appendChild(td.createTextNode("plum"));
		Element added = (Element) shop.appendChild(plum);
		Attr note = added.getAttributeNode("note");
		// After removal the detached node is expected to read "", and a second removal of the same
		// name to raise nothing.
		added.removeAttribute("note");
		assertEquals("", note.getValue());
		added.removeAttribute("note");
		// A null reference appends, placing "end" after the items.
		shop.insertBefore(td.createTextNode("end"), null);
		// The view now holds A, B and C, so item(1) removes B.
		shop.removeChild(shop.getElementsByTagName("item").item(1));
		shop.setAttribute("owner", "Cid");
		Attr color = td.createAttribute("color");
		color.setValue("red");
		shop.setAttributeNode(color);
		((Text) shop.getFirstChild().getFirstChild()).setData("red apple");

		// Current edits take effect from the instant onward: at 2005-06-01, before the 2006
		// instant, the saved document shows the old state, while at 2007-01-01 every edit shows,
		// including A's changed text.
		assertEquals("shop(name=S,owner=Bob){item(sku=A){\"apple\"b{\"x\"}}item(sku=B){\"pear\"}}",
				savedAt(td, "2005-06-01"));
		assertEquals("shop(color=red,name=S,owner=Cid){item(sku=A){\"red apple\"b{\"x\"}}item(sku=C){\"plum\"}\"end\"}",
				savedAt(td, "2007-01-01"));
	}

	@Test
	public void job5_sequencedViewOverAPeriod() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		// The extent 2001..2008 clips what is read back: A's first version 2000..2004 reads
		// 2001..2004, and A's whole life reads as one merged period 2001..2008.
		td.setModeSequenced(F, period("2001-01-01", "2008-01-01"));
		VersionedElement shop = (VersionedElement) td.getDocumentElement();
		NodeList items = shop.getElementsByTagName("item");
		VersionedElement a = (VersionedElement) items.item(0), b = (VersionedElement) items.item(1);

		assertEquals(2, a.getNumVersion());
		assertEquals("2001-01-01..2004-01-01", str(a.getValidTimeStampOfVersion(0).getPeriod(0)));
		assertEquals("apple", ((Text) a.getVersion(1).getFirstChild()).getData());
		assertEquals("b", a.getVersion(1).getLastChild().getNodeName());
		PeriodSet life = a.getValidTimeStamp();
		assertEquals(1, life.getLength());
		assertEquals("2001-01-01..2008-01-01", str(life.getPeriod(0)));

		// Two owner values fall in the extent, Ann then Bob, with Bob clipped to 2005..2008.
		SequencedValue owner = ((TAttr) shop.getAttributeNode("owner")).getSequencedValue();
		assertEquals(2, owner.getLength());
		assertEquals("Bob", owner.getValue(1));
		assertEquals("2005-01-01..2008-01-01", str(owner.getTimestamp(1)));
		assertTrue(shop.hasAttribute("owner"));
		// hasSeqAttribute is expected true for sku, which B has, and false for price, which it
		// lacks.
		assertTrue(b.hasSeqAttribute("sku"));
		assertFalse(b.hasSeqAttribute("price"));

		// Sibling links are asked within one version of the parent; shop has a single version
		// here, so index 0.
		assertSame(b, a.getNextSiblingInParentVersion(0));
		assertSame(a, b.getPreviousSiblingInParentVersion(0));
	}

	@Test
	public void job6_sequencedEditsStayInsideThePeriod() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeSequenced(F, "2001-01-01", "2003-01-01");
		VersionedElement shop = (VersionedElement) td.getDocumentElement();
		VersionedElement note = td.createVersionedElement("note");
		Element first = td.createElement("note");
		first.setAttribute("n", "1");
		first.appendChild(td.createTextNode("first"));
		note.addVersion(first, period("2001-01-01", "2002-01-01"));
		Element second = td.createElement("note");
		second.setAttribute("n", "1");
		second.appendChild(td.createTextNode("second"));
		note.addVersion(second, period("2002-01-01", "2003-01-01"));
		// A version repeating an existing period leaves the count at 2, and an element made by the
		// raw DOM instead of td is refused with TYPE_MISMATCH_ERR.
		note.addVersion(td.createElement("note"), period("2001-01-01", "2002-01-01"));
		assertEquals(2, note.getNumVersion());
		assertEquals(DOMException.TYPE_MISMATCH_ERR, assertThrows(DOMException.class,
				() -> note.addVersion(td.doc.createElement("note"), period("2001-01-01", "2002-01-01"))).code);
		shop.appendChild(note);

		NodeList items = shop.getElementsByTagName("item");
		VersionedElement a = (VersionedElement) items.item(0);
		// Removes B for the extent only, leaving A and the note as the two children.
		shop.removeChild(items.item(1));
		assertEquals(2, shop.getChildNodes().getLength());
		shop.setAttribute("owner", "Zed");
		((TAttr) a.getAttributeNode("sku")).setValue("Z");
		((Text) a.getVersion(0).getFirstChild()).setData("red apple");

		// Outside 2001..2003 the saved document is unchanged at both ends; inside, each edit
		// shows, and the note shows whichever version's period holds the instant.
		String before = "shop(name=S,owner=Ann){item(sku=A){\"apple\"}item(sku=B){\"pear\"}}";
		assertEquals(before, savedAt(td, "2000-06-01"));
		assertEquals("shop(name=S,owner=Zed){item(sku=Z){\"red apple\"}note(n=1){\"first\"}}",
				savedAt(td, "2001-06-01"));
		assertEquals("shop(name=S,owner=Zed){item(sku=Z){\"red apple\"}note(n=1){\"second\"}}",
				savedAt(td, "2002-06-01"));
		assertEquals(before, savedAt(td, "2003-06-01"));
	}

	@Test
	public void job7_writeTreeSavesAndReadsBack() throws Exception {
		TDocumentImpl td = wrap("<timevarying-root cur_date=\"2000-01-01\"><shop>"
				+ "<timestamp vtbegin=\"2000-01-01\" vtend=\"2010-01-01\"/><item verid=\"4\">"
				+ "<timestamp vtbegin=\"2000-01-01\" vtend=\"2010-01-01\"/>apple</item></shop></timevarying-root>");
		td.setModeCurrent(F, "2003-01-01");
		String view = show(td.getDocumentElement());
		// Deleting any earlier file makes the exists() check prove that writeTree wrote it.
		new File("timevarying-root.xml").delete();

		TDocumentImpl back = saved(td);
		assertTrue(new File("timevarying-root.xml").exists());
		// The saved file is expected to hold one timestamp where the input held two, and cur_verid
		// 5, one past the largest verid 4.
		assertEquals(1, back.doc.getElementsByTagName("timestamp").getLength());
		assertEquals("5", back.doc.getDocumentElement().getAttribute("cur_verid"));
		back.setModeCurrent(F, "2003-01-01");
		assertEquals(view, show(back.getDocumentElement()));
		// After reading back, new ids continue from the stored cur_verid.
		assertEquals("5", back.createElement("n").getAttribute("verid"));

		// A directory named blocked.xml occupies the target path, so the write fails and a
		// RuntimeException is expected.
		new File("blocked.xml").mkdir();
		assertThrows(RuntimeException.class, () -> new TDocumentImpl("blocked").writeTree());
		new File("blocked.xml").delete();
	}

	@Test
	public void job8_periodsAndPeriodSets() throws Exception {
		Period p13 = period("2001-01-01", "2003-01-01"), p35 = period("2003-01-01", "2005-01-01");
		Period p24 = period("2002-01-01", "2004-01-01"), p15 = period("2001-01-01", "2005-01-01");
		// Periods are half-open: 2001..2003 and 2003..2005 share only 2003, so they don't overlap
		// and their intersection is null.
		assertTrue(p13.overlapWith(p24));
		assertFalse(p13.overlapWith(p35));
		assertTrue(p15.cover(p24));
		assertFalse(p24.cover(p15));
		assertEquals("2002-01-01..2003-01-01", str(p13.intersect(p24)));
		assertNull(p13.intersect(p35));
		// A period whose begin equals its end is refused.
		TDOMException e = assertThrows(TDOMException.class, () -> new Period(date("2003-01-01"), date("2003-01-01")));
		assertEquals(TDOMException.INVALID_TIME_EXTENT, e.code);

		PeriodSet set = new PeriodSet();
		set.addPeriod(p35);
		set.addPeriod(period("2007-01-01", "2008-01-01"));
		// 2001..2003 touches 2003..2005 and merges into 2001..2005, while 2007..2008 stays apart;
		// periods come back ordered by begin.
		set.addPeriod(p13);
		assertEquals(2, set.getLength());
		assertEquals("2001-01-01..2005-01-01", str(set.getPeriod(0)));
		assertEquals("2007-01-01..2008-01-01", str(set.getPeriod(1)));
	}

	@Test
	public void job9_modeRulesAndErrorCodes() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		// Both the malformed pattern and the dd.MM.yyyy pattern are expected to be refused with
		// INVALID_DATE_FORMAT.
		assertEquals(TDOMException.INVALID_DATE_FORMAT, code(() -> td.setModeCurrent("yyyy-qq", "2003-01-01")));
		assertEquals(TDOMException.INVALID_DATE_FORMAT,
				code(() -> wrap(SHOP).setModeSequenced("dd.MM.yyyy", "01.01.2001", "01.01.2002")));
		// An unparsable instant gives INVALID_TIME_INSTANT, and a begin after the end gives
		// INVALID_TIME_EXTENT.
		assertEquals(TDOMException.INVALID_TIME_INSTANT, code(() -> td.setModeCurrent(F, "soon")));
		assertEquals(TDOMException.INVALID_TIME_EXTENT,
				code(() -> td.setModeSequenced(F, "2005-01-01", "2001-01-01")));
		// createVersionedElement before sequenced mode is chosen gives INAPPROP_TIME_MODE.
		assertEquals(TDOMException.INAPPROP_TIME_MODE, code(() -> td.createVersionedElement("x")));
		td.setModeCurrent(F, "2003-01-01");
		// Once the view is read, switching to sequenced gives MODE_FIXED, yet setModeCurrent with
		// a new instant is still accepted.
		td.getFirstChild();
		assertEquals(TDOMException.MODE_FIXED, code(() -> td.setModeSequenced(F, "2001-01-01", "2002-01-01")));
		assertEquals(TDOMException.INAPPROP_TIME_MODE, code(() -> td.getSequencedExtent()));
		td.setModeCurrent(F, "2004-01-01");
		assertSame(td.getDocumentElement(), td.getFirstChild());
		// An empty PeriodSet has no index 0.
		assertEquals(TDOMException.INVALID_INDEX, code(() -> new PeriodSet().getPeriod(0)));
	}

	/**
	 * Expects call to throw a TDOMException and returns its code; RulesTest uses it too.
	 */
	static short code(org.junit.function.ThrowingRunnable call) {
		return assertThrows(TDOMException.class, call).code;
	}

	@Test
	public void job10_timeHelpers() throws Exception {
		TDocumentImpl td = wrap(SHOP);
		td.setModeSequenced(F, "2001-01-01", "2008-01-01");
		// Reads the stored DOM, where item(1) is A's second version and item(2) is B.
		NodeList stored = td.doc.getElementsByTagName("item");
		Element a2 = (Element) stored.item(1), b = (Element) stored.item(2);
		// B has no timestamp of its own and its life reads as shop's 2000..2010; getTimestamp
		// clips that to the extent 2001..2008.
		assertEquals("2000-01-01..2010-01-01", str(TDOMUtil.getNodeLife(td, b)));
		assertEquals("2001-01-01..2008-01-01", str(TDOMUtil.getTimestamp(td, b)));
		assertTrue(TDOMUtil.nodeInExtent(td, a2));
		// Cuts A's second version, 2004..2010, down to 2005..2006; a period wholly before its life
		// gives null.
		Element cut = TDOMUtil.filterByPeriod(td, a2, period("2005-01-01", "2006-01-01"));
		assertEquals("2005-01-01..2006-01-01", str(TDOMUtil.getNodeLife(td, cut)));
		assertNull(TDOMUtil.filterByPeriod(td, a2, period("2000-01-01", "2001-01-01")));

		// setTimestamp replaces B's life, as the read back shows.
		TDOMUtil.setTimestamp(td, b, period("2002-01-01", "2009-01-01"));
		assertEquals("2002-01-01..2009-01-01", str(TDOMUtil.getNodeLife(td, b)));

		TDocumentImpl now = wrap(SHOP);
		now.setModeCurrent(F, "2003-01-01");
		NodeList items = now.doc.getElementsByTagName("item");
		// At 2003-01-01 A's first version, 2000..2004, holds the instant, and the second,
		// 2004..2010, does not.
		assertTrue(TDOMUtil.nodeAtInstant(now, items.item(0)));
		assertFalse(TDOMUtil.nodeAtInstant(now, items.item(1)));
	}
}
