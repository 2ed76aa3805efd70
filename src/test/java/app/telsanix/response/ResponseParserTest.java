/*
 * Feeds ResponseParser replies built the way the server sends them and checks what each parse
 * method fills in and returns. reply wraps an inner document, escaped, in a SOAP envelope under a
 * method-named Response and Return element, so each parser must unwrap the envelope and then parse
 * the Return text as a second document. rows builds the common inner shape of one DATAITEM per
 * record. Every parse method returns 0 on success; a SOAP fault gives -10 with the fault text put
 * into the output, and a non-SOAP page gives -12. Dates are checked by formatting them back with
 * fmt.
 */
package app.telsanix.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.AccountEntry;
import app.ui.Approver;
import app.ui.AttachmentItem;
import app.ui.Balance;
import app.ui.DashboardItem;
import app.ui.InstanceOption;
import app.ui.InvoiceDetail;
import app.ui.InvoiceItem;
import app.ui.InvoiceStatus;
import app.ui.MenuItem2;
import app.ui.NoteItem;
import app.ui.PoDetail;
import app.ui.ReferenceEntry;
import app.ui.SelectOption;
import app.ui.StatusLogItem;

/**
 * One reply of each kind, as the server sends it: a SOAP envelope whose {@code <Method>Return}
 * holds the inner document as escaped text. Android's Xml.parse needs the Robolectric runtime.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {
	/**
	 * A single parser serves every test; JUnit makes a new test object, and so a new parser, for
	 * each test method.
	 */
	private final ResponseParser parser = new ResponseParser();

	/**
	 * A fault envelope has no Return element; the parsers answer it with -10 and pass on the
	 * faultstring text.
	 */
	private static final String FAULT = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
			+ "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode>"
			+ "<faultstring>Invalid user or password</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";

	/**
	 * The ampersand must be replaced first: doing it after "<" would turn the "&lt;" just written
	 * into "&amp;lt;".
	 */
	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * For method "GetInvoices" this builds GetInvoicesResponse holding GetInvoicesReturn, whose
	 * text is the escaped inner document.
	 */
	private static String reply(String method, String inner) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ "<" + method + "Response xmlns=\"http://tempuri.org/ysi.TelsaNix.Webservices/TelsaNixWebService\">"
				+ "<" + method + "Return>" + esc(inner) + "</" + method + "Return></" + method + "Response>"
				+ "</soapenv:Body></soapenv:Envelope>";
	}

	/** An inner document: a root element holding one DATAITEM per row. */
	private static String rows(String... items) {
		StringBuilder doc = new StringBuilder("<NewDataSet>");
		for (String item : items) {
			doc.append("<DATAITEM>").append(item).append("</DATAITEM>");
		}
		return doc.append("</NewDataSet>").toString();
	}

	/**
	 * Formats in the default time zone and locale, so the check compares the calendar fields of
	 * the parsed Date rather than its instant.
	 */
	private static String fmt(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}

	// ---- invoice side (getResultCode handlers) ----

	@Test
	public void dashboardViewsReadViewsAndMenuFeatures() {
		// The menu is itself a document; it is escaped into FEATURES and then escaped again by
		// reply, so the parser must parse FEATURES' text as a third document.
		String menu = rows("<ID>POReceive</ID><NAME>Receive</NAME><SECTION>Purchasing</SECTION><URL>javascript:void(0)</URL>");
		ArrayList<SelectOption> views = new ArrayList<SelectOption>();
		ArrayList<MenuItem2> features = new ArrayList<MenuItem2>();
		assertEquals(0, parser.parseDashboardViews(reply("GetDashboardViews",
				"<NewDataSet><DATAITEM><ID>3</ID><NAME>Payables</NAME></DATAITEM><FEATURES>" + esc(menu) + "</FEATURES></NewDataSet>"),
				views, features));
		assertEquals("Payables", views.get(0).label);
		MenuItem2 feature = features.get(0);
		// Joining the fields with "|" checks them all in one assertion and shows which one differs
		// on failure.
		assertEquals("POReceive|Receive|Purchasing|javascript:void(0)",
				feature.id + "|" + feature.title + "|" + feature.sectionTitle + "|" + feature.url);
	}

	@Test
	public void dashboardReadsStatuses() {
		ArrayList<InvoiceStatus> list = new ArrayList<InvoiceStatus>();
		// Count and total are checked through string concatenation, so "12" and "1500.25" must
		// come out unchanged.
		assertEquals(0, parser.parseDashboard(reply("GetDashboardData", rows(
				"<STATUSNAME>Pending Approval</STATUSNAME><STATUSCODE>PA</STATUSCODE><STATUSCOUNT>12</STATUSCOUNT><STATUSTOTAL>1500.25</STATUSTOTAL>")), list));
		assertEquals("Pending Approval|PA|12|1500.25", list.get(0).name + "|" + list.get(0).code + "|" + list.get(0).count + "|" + list.get(0).total);
	}

	/**
	 * On a fault the list gets exactly one entry, whose name carries the server's text for the
	 * caller to show.
	 */
	@Test
	public void faultPutsItsTextInTheFirstEntry() {
		ArrayList<InvoiceStatus> list = new ArrayList<InvoiceStatus>();
		assertEquals(-10, parser.parseDashboard(FAULT, list));
		assertEquals(1, list.size());
		assertEquals("Invalid user or password", list.get(0).name);
	}

	@Test
	public void invoicesReadRows() {
		ArrayList<InvoiceItem> list = new ArrayList<InvoiceItem>();
		// PERIODDATE is present but empty; the assertion on periodDate below requires that this
		// yields null rather than a date.
		assertEquals(0, parser.parseInvoices(reply("GetInvoices", rows("<PAYID>4711</PAYID><INVOICENUM>INV-9</INVOICENUM>"
				+ "<INVOICEDESC>Roof repair</INVOICEDESC><STATUS>Pending Approval</STATUS><STATUSCODE>PA</STATUSCODE>"
				+ "<INVOICEDATE>03/01/2024</INVOICEDATE><DUEDATE>03/31/2024</DUEDATE><PERIODDATE></PERIODDATE>"
				+ "<VENDORREF>v100</VENDORREF><VENDORNAME>Acme Roofing</VENDORNAME><BLDGREF>b200</BLDGREF>"
				+ "<BLDGNAME>Main Street</BLDGNAME><AMOUNT>250.50</AMOUNT><IMAGECOUNT>2</IMAGECOUNT>")), list));
		InvoiceItem item = list.get(0);
		assertEquals("4711|INV-9|Roof repair|Pending Approval|PA|v100|Acme Roofing|b200|Main Street|250.50|2",
				item.payId + "|" + item.invoiceNum + "|" + item.summary + "|" + item.status + "|" + item.statusCode + "|" + item.vendorRef
				+ "|" + item.vendorName + "|" + item.buildingRef + "|" + item.buildingName + "|" + item.amount + "|" + item.imageCount);
		assertEquals("03/01/2024 03/31/2024", fmt("MM/dd/yyyy", item.invoiceDate) + " " + fmt("MM/dd/yyyy", item.dueDate));
		assertNull(item.periodDate);
	}

	@Test
	public void invoiceHistoryReadsBalances() {
		ArrayList<Balance> list = new ArrayList<Balance>();
		// Here the fields sit directly under the root with no DATAITEM, and still produce one
		// Balance.
		assertEquals(0, parser.parseInvoiceHistory(reply("GetInvoiceHistory", "<NewDataSet><STATUSFROM>New</STATUSFROM><STATUSTO>Approved</STATUSTO>"
				+ "<STATUSFROMDATE>02/01/2024</STATUSFROMDATE><STATUSCREATEDBYUNAME>Ann Lee</STATUSCREATEDBYUNAME>"
				+ "<STATUSAGEOFCASE>3</STATUSAGEOFCASE></NewDataSet>"), list));
		assertEquals("New|Approved|Ann Lee|3|02/01/2024", list.get(0).fromStatus + "|" + list.get(0).statusTo + "|"
				+ list.get(0).createdByName + "|" + list.get(0).ageOfCase + "|" + fmt("MM/dd/yyyy", list.get(0).fromDate));
	}

	@Test
	public void statusReadsPrimaryAndSecondaryChoices() {
		ArrayList<InvoiceStatus> list = new ArrayList<InvoiceStatus>();
		// The Return element name is passed in, so the same parser serves other status methods;
		// name and code come from attributes, not element text.
		assertEquals(0, parser.parseStatus(reply("GetInvoiceStatus", "<STATUSES><PRIMARY name=\"Approve\" value=\"AP\"/>"
				+ "<SECONDARY name=\"Hold\" value=\"HO\"/></STATUSES>"), list, "GetInvoiceStatusReturn"));
		// The primary choice comes first with highlight -1, and the secondary follows as the
		// second entry.
		assertEquals("Approve AP -1 Hold HO", list.get(0).name + " " + list.get(0).code + " " + list.get(0).highlight + " " + list.get(1).name + " " + list.get(1).code);
	}

	@Test
	public void instanceListReadsNamesAndIds() {
		ArrayList<InstanceOption> list = new ArrayList<InstanceOption>();
		assertEquals(0, parser.parseInstanceList(reply("GetInstanceList",
				"<NewDataSet><INSTANCENAME>East</INSTANCENAME><INSTANCEID>7</INSTANCEID></NewDataSet>"), list));
		assertEquals("East 7", list.get(0).label + " " + list.get(0).id);
	}

	/**
	 * GLFIELD1's Type and Name attributes fill glType1 and glName1, and NETAMT's Label fills
	 * netAmountLabel next to its text.
	 */
	@Test
	public void acctEntriesReadFieldsAndLabels() {
		ArrayList<AccountEntry> list = new ArrayList<AccountEntry>();
		assertEquals(0, parser.parseAcctEntries(reply("GetInvoiceAcctEntry", rows("<BLDGREF>b200</BLDGREF>"
				+ "<GLFIELD1 Type=\"Account\" Name=\"Repairs\" Description=\"Roof\">6100</GLFIELD1><NETAMT Label=\"Net\">250.50</NETAMT>")), list));
		AccountEntry entry = list.get(0);
		assertEquals("b200|6100|Account|Repairs|250.50|Net", entry.buildingRef + "|" + entry.glField1 + "|" + entry.glType1 + "|"
				+ entry.glName1 + "|" + entry.netAmount + "|" + entry.netAmountLabel);
	}

	@Test
	public void invoiceImageDecodesPreviewAndContent() {
		AttachmentItem image = new AttachmentItem(5);
		// IMAGEDES and IMAGEDATA each appear twice: the first pair fills mimeType and preview, the
		// second fileName and content, so the order of the tags decides the field.
		assertEquals(0, parser.parseInvoiceImage(reply("GetInvoiceImageData", "<IMAGE><FRONTFLAG>N</FRONTFLAG><IMAGEDES>image/gif</IMAGEDES>"
				+ "<IMAGEDATA>AQI=</IMAGEDATA><IMAGEDES>page1.gif</IMAGEDES><IMAGEDATA>AwQ=</IMAGEDATA></IMAGE>"), image));
		assertEquals("image/gif page1.gif", image.mimeType + " " + image.fileName);
		// Each IMAGEDATA text is decoded to bytes rather than kept as text.
		assertArrayEquals(new byte[] {1, 2}, image.preview);
		assertArrayEquals(new byte[] {3, 4}, image.content);
	}

	@Test
	public void referenceListReadsRows() {
		ArrayList<ReferenceEntry> list = new ArrayList<ReferenceEntry>();
		assertEquals(0, parser.parseReferenceList(reply("GetReferenceList",
				rows("<REFERENCE>b200</REFERENCE><NAME>Main Street</NAME><INSTANCE>East</INSTANCE>")), list));
		assertEquals("b200 Main Street East", list.get(0).code + " " + list.get(0).name + " " + list.get(0).instance);
	}

	@Test
	public void nextApproversReadRows() {
		ArrayList<Approver> list = new ArrayList<Approver>();
		// parseNextApprovers reads the PO method's reply as well; only the DATAITEM fields matter,
		// not the method name.
		assertEquals(0, parser.parseNextApprovers(reply("GetPONextApprover",
				rows("<NEXTSTATUS>Approved</NEXTSTATUS><GROUPNAME>Managers</GROUPNAME><USERNAME>alee</USERNAME>")), list));
		assertEquals("Approved Managers alee", list.get(0).nextStatus + " " + list.get(0).groupName + " " + list.get(0).username);
	}

	@Test
	public void notesReadRowsAndKeepTheDateText() {
		ArrayList<NoteItem> list = new ArrayList<NoteItem>();
		// NOTEDATE is kept as its raw text in dateText, and NOTEEDIT's "YES" is kept as given.
		assertEquals(0, parser.parseNotes(reply("GetInvoiceNotes", rows("<NOTEID>31</NOTEID><NOTEDESC>Call</NOTEDESC><NOTETYPE>General</NOTETYPE>"
				+ "<NOTECOMMENTS>Vendor called</NOTECOMMENTS><USERNAME>alee</USERNAME><NOTEDATE>2024-03-05 14:30:00.0</NOTEDATE>"
				+ "<NOTEEDIT>YES</NOTEEDIT>")), list));
		NoteItem note = list.get(0);
		assertEquals("31|Call|General|Vendor called|alee|2024-03-05 14:30:00.0|YES", note.id + "|" + note.description + "|"
				+ note.subject + "|" + note.content + "|" + note.username + "|" + note.dateText + "|" + note.editable);
	}

	/**
	 * An HTML error page has no SOAP envelope; the parser returns -12 and puts "Server error."
	 * into the first note's id.
	 */
	@Test
	public void htmlPageGivesServerError() {
		ArrayList<NoteItem> list = new ArrayList<NoteItem>();
		assertEquals(-12, parser.parseNotes("<html><head><title>503</title></head><body>Service Unavailable</body></html>", list));
		assertEquals("Server error.", list.get(0).id);
	}

	/**
	 * A Return text of "Y" gives 0, and the message list still gets one entry, the empty string.
	 */
	@Test
	public void saveResultIsZeroOnY() {
		ArrayList<String> message = new ArrayList<String>();
		assertEquals(0, parser.parseSaveResult(reply("SaveInvoice", "Y"), "SaveInvoiceReturn", message));
		assertEquals("", message.get(0));
	}

	@Test
	public void saveResultFaultKeepsTheText() {
		ArrayList<String> message = new ArrayList<String>();
		assertEquals(-10, parser.parseSaveResult(FAULT, "SaveInvoiceReturn", message));
		assertEquals("Invalid user or password", message.get(0));
	}

	/**
	 * The Return text is appended to the caller's buffer as it is, here the single "Y".
	 */
	@Test
	public void changePasswordAppendsTheReply() {
		StringBuffer output = new StringBuffer();
		assertEquals(0, parser.parseChangePassword(reply("SaveChangePassword", "Y"), output));
		assertEquals("Y", output.toString());
	}

	// ---- purchase order side (getStatus handlers) ----

	@Test
	public void poDataFillsTheItem() {
		DashboardItem item = new DashboardItem();
		// POSTATUS fills description, and the ORDERDATE text with its time part is parsed to a
		// Date on that day.
		assertEquals(0, parser.parsePoData(reply("GetPOData", "<PO><PONUM>1001</PONUM><POSTATUS>Open</POSTATUS>"
				+ "<ORDERDATE>2024-03-05 00:00:00.0</ORDERDATE><POTOTALAMT>99.95</POTOTALAMT></PO>"), item));
		assertEquals("1001 Open 99.95 03/05/2024", item.poNum + " " + item.description + " " + item.amount + " " + fmt("MM/dd/yyyy", item.orderDate));
	}

	@Test
	public void poDashboardReadsStatuses() {
		ArrayList<InvoiceStatus> list = new ArrayList<InvoiceStatus>();
		assertEquals(0, parser.parsePoDashboard(reply("GetPODashboardData",
				rows("<STATUSNAME>Open</STATUSNAME><STATUSCODE>OP</STATUSCODE><STATUSCOUNT>75</STATUSCOUNT><STATUSTOTAL>10</STATUSTOTAL>")), list));
		assertEquals("Open|OP|75|10", list.get(0).name + "|" + list.get(0).code + "|" + list.get(0).count + "|" + list.get(0).total);
	}

	@Test
	public void poListReadsRowsWithThePoDataTags() {
		ArrayList<DashboardItem> list = new ArrayList<DashboardItem>();
		// The second row holds only PONUM, so the parser must cope with rows missing fields and
		// still add one item per DATAITEM.
		assertEquals(0, parser.parsePoList(reply("GetPOList", rows("<PONUM>1001</PONUM><POSTATUS>Open</POSTATUS><POVENREF>v100</POVENREF>"
				+ "<POVENNAME>Acme</POVENNAME><POBLDGREF>b200</POBLDGREF><POBLDGNAME>Main Street</POBLDGNAME>"
				+ "<RECEIVESTATUS>Partial</RECEIVESTATUS><ORDERDATE>2024-03-05 00:00:00.0</ORDERDATE><POTOTALAMT>99.95</POTOTALAMT>",
				"<PONUM>1002</PONUM>")), list));
		DashboardItem po = list.get(0);
		assertEquals("1001|Open|v100|Acme|b200|Main Street|Partial|99.95|03/05/2024", po.poNum + "|" + po.description + "|"
				+ po.vendorRef + "|" + po.vendorName + "|" + po.buildingRef + "|" + po.buildingName + "|" + po.receiveStatus + "|" + po.amount
				+ "|" + fmt("MM/dd/yyyy", po.orderDate));
		assertEquals("1002", list.get(1).poNum);
	}

	@Test
	public void poDetailsReadLinesAndLabels() {
		ArrayList<PoDetail> list = new ArrayList<PoDetail>();
		// GLFIELD2 has no attributes; the expected "77||STD" shows that gl2Type is then an empty
		// string rather than null.
		assertEquals(0, parser.parsePoDetails(reply("GetPODetails", rows("<BLDGREF>b200</BLDGREF><UNITNO>12</UNITNO><ITEMDESC>Shingles</ITEMDESC>"
				+ "<GLFIELD1 Type=\"Account\" Name=\"Repairs\" Description=\"Roof\">6100</GLFIELD1><GLFIELD2>77</GLFIELD2>"
				+ "<TAXRATEGROUP Label=\"Tax Group\">STD</TAXRATEGROUP><TAXAMOUNT1 Label=\"GST\">5.00</TAXAMOUNT1><TAXRATE1>5</TAXRATE1>"
				+ "<UNITPRICE>10.00</UNITPRICE><QTY>10</QTY><UOM>EA</UOM><AMOUNT>100.00</AMOUNT><TAX>5.00</TAX><TOTALAMT>105.00</TOTALAMT>"
				+ "<CREATEDBY>alee</CREATEDBY><CREATEDDATE>2024-03-05 14:30:00.0</CREATEDDATE>")), list));
		PoDetail line = list.get(0);
		assertEquals("b200|12|Shingles|6100|Account|Repairs|Roof|77||STD|Tax Group|GST|5.00|5", line.bldgRef + "|" + line.bldgUnit + "|"
				+ line.itemDesc + "|" + line.gl1Account + "|" + line.gl1Type + "|" + line.gl1Name + "|" + line.gl1Desc + "|" + line.gl2Account
				+ "|" + line.gl2Type + "|" + line.taxRateGroup + "|" + line.taxRateGroupLabel + "|" + line.tax1Label + "|" + line.tax1Amount
				+ "|" + line.tax1Rate);
		// CREATEDDATE keeps its time: 14:30 survives into createdDate, while the absent
		// UPDATEDDATE leaves updatedDate null.
		assertEquals("10.00|10|EA|100.00|5.00|105.00|alee|03/05/2024 14:30", line.unitPrice + "|" + line.qty + "|" + line.uom + "|"
				+ line.amount + "|" + line.tax + "|" + line.totalAmount + "|" + line.createdBy + "|" + fmt("MM/dd/yyyy HH:mm", line.createdDate));
		assertNull(line.updatedDate);
	}

	@Test
	public void poHistoryReadsRows() {
		ArrayList<StatusLogItem> list = new ArrayList<StatusLogItem>();
		// STATUSDATE carries a time and is parsed with it, as the HH:mm check below shows.
		assertEquals(0, parser.parsePoHistory(reply("GetPOHistory", rows("<STATUSFROM>New</STATUSFROM><STATUSTO>Open</STATUSTO>"
				+ "<STATUSDATE>2024-03-05 14:30:00.0</STATUSDATE><STATUSBY>alee</STATUSBY><WFFROM>Draft</WFFROM><WFTO>Review</WFTO>")), list));
		StatusLogItem entry = list.get(0);
		assertEquals("New|Open|alee|Draft|Review|03/05/2024 14:30", entry.fromStatus + "|" + entry.toStatus + "|" + entry.user + "|"
				+ entry.wfFrom + "|" + entry.wfTo + "|" + fmt("MM/dd/yyyy HH:mm", entry.date));
	}

	/**
	 * One receive line reused by the three receive-list tests; the summary test blanks its
	 * RECEIVEDATE.
	 */
	private static final String RECEIVE_LINE = "<RCVID>55</RCVID><SHIPID>8</SHIPID><PONUM>1001</PONUM><PODESC>Shingles</PODESC>"
			+ "<VENDORNAME>Acme</VENDORNAME><VENDORREF>v100</VENDORREF><BLDGNAME>Main Street</BLDGNAME><BLDGREF>b200</BLDGREF>"
			+ "<QTYSHIPPED>0</QTYSHIPPED><QTYPENDING>4</QTYPENDING><QTYRECEIVED>1</QTYRECEIVED><RECEIVEDATE>03/05/2024</RECEIVEDATE>"
			+ "<ISSUE>Other</ISSUE><COMMENTS>Short one</COMMENTS>";

	@Test
	public void poReceiveListReadsLinesAndAddsTheLoadMoreRow() {
		ArrayList<InvoiceDetail> list = new ArrayList<InvoiceDetail>();
		// TOTALCOUNT sits beside the rows and is what decides whether a marker row is appended.
		assertEquals(0, parser.parsePoReceiveList(reply("GetPOReceiveList",
				"<NewDataSet><TOTALCOUNT>120</TOTALCOUNT><DATAITEM>" + RECEIVE_LINE + "</DATAITEM></NewDataSet>"), list, 2));
		InvoiceDetail line = list.get(0);
		// PODESC fills label, and a real line has flags 0, which tells it apart from the marker
		// row.
		assertEquals("55|8|1001|Shingles|Acme|v100|Main Street|b200|0|4|1|03/05/2024|Other|Short one|0", line.rowId + "|" + line.shipId
				+ "|" + line.poNum + "|" + line.label + "|" + line.vendor + "|" + line.vendorRef + "|" + line.building + "|"
				+ line.buildingRef + "|" + line.qtyShipped + "|" + line.qtyPending + "|" + line.qtyReceived + "|"
				+ fmt("MM/dd/yyyy", line.receiveDate) + "|" + line.issue + "|" + line.comments + "|" + line.flags);
		// Page 2 of 50 rows leaves 20 of the 120 to load.
		assertEquals(2, list.size());
		// The marker row carries flag 1 and the total count, as text, in poNum.
		assertEquals("Load More Orders...|1|120", list.get(1).label + "|" + list.get(1).flags + "|" + list.get(1).poNum);
	}

	@Test
	public void poReceiveSummaryHasNoMarkerRow() {
		ArrayList<InvoiceDetail> list = new ArrayList<InvoiceDetail>();
		assertEquals(0, parser.parsePoReceiveList(reply("GetPOReceiveList",
				rows(RECEIVE_LINE.replace("<RECEIVEDATE>03/05/2024</RECEIVEDATE>", "<RECEIVEDATE></RECEIVEDATE>"))), list, 1));
		assertEquals(1, list.size());
		// A line with no receive date starts at today.
		assertEquals(fmt("MM/dd/yyyy", new Date()), fmt("MM/dd/yyyy", list.get(0).receiveDate));
	}

	@Test
	public void poReceiveListFaultGivesOnlyTheText() {
		ArrayList<InvoiceDetail> list = new ArrayList<InvoiceDetail>();
		// On a fault the list holds only one entry, with the fault text in its label.
		assertEquals(-10, parser.parsePoReceiveList(FAULT, list, 1));
		assertEquals(1, list.size());
		assertEquals("Invalid user or password", list.get(0).label);
	}

	@Test
	public void poReceiveSaveIsZeroOnY() {
		// parsePoReceiveSave takes only the reply and returns 0 when the Return text is "Y".
		assertEquals(0, parser.parsePoReceiveSave(reply("SavePOReceiveList", "Y")));
	}
}
