// Stand-in (tests only) for the TelsaNix SOAP web service the app talks to; see the class comment.
package stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the TelsaNix accounts-payable and procurement SOAP web service, which can't be had
 * here; for tests only. It answers the app's SOAP calls on 127.0.0.1 at any path ending in
 * "services/TelsaNix", from state kept in memory and seeded from stubs/telsanix-data.xml (read from
 * the working directory; that file describes its format). Every reply is computed from that state:
 * credentials are checked on each call, dashboards count and total per status, lists are filtered
 * and paged, and status saves, notes, receives and password changes change the state. Refusals and
 * bad requests are answered with a SOAP fault (soapenv:Fault/faultstring).
 */
public final class TelsaNixServer {
	static final String DATA_FILE = "stubs/telsanix-data.xml";
	private static final String NS = "http://tempuri.org/ysi.TelsaNix.Webservices/TelsaNixWebService";
	private static final Pattern METHOD = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(\\w+):(\\w+)\\s*>");
	private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|lt|gt|amp|quot|apos);");
	// "All Instances", "Any Vendor", "Any", "null" and blank mean "no filter".
	private static final Pattern NO_FILTER = Pattern.compile("(?i)|null|(all|any)( .*)?");
	private static final Pattern STEP = Pattern.compile("(.*?)(\\d+(?:\\.\\d+)?)\\+(\\d+(?:\\.\\d+)?)");
	private static final Pattern DATE_STEP = Pattern.compile("(\\d{1,2}/\\d{1,2}/\\d{4})\\+(\\d+)d(.*)");
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("M/d/uuuu").withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter WHEN = new DateTimeFormatterBuilder().appendPattern("M/d/uuuu[ H:mm[:ss]]")
			.parseDefaulting(ChronoField.HOUR_OF_DAY, 0).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
			.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).toFormatter().withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter MDY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.S");
	private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("hh:mm:ss a", Locale.US);
	private static final Color[] PAGE_COLOURS = { new Color(0xCCE5FF), new Color(0xD5F5D5), new Color(0xFFF2B3), new Color(0xF5D5E5) };

	/** Thrown to refuse a call; the message becomes the faultstring. */
	private static final class Refusal extends RuntimeException {
		Refusal(String message) { super(message, null, false, false); }
	}

	private final HttpServer http;
	private final Element root;
	private final Map<String, Function<Map<String, String>, String>> methods = new HashMap<>();
	private final Map<String, Map<String, String>> lastParams = new HashMap<>();
	private final List<String> calls = new ArrayList<>();
	private Element user;

	private TelsaNixServer(int port, Path data) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			root = factory.newDocumentBuilder().parse(data.toFile()).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("Cannot read " + data + ": " + e.getMessage(), e);
		}
		for (Element g : children(root, "generate")) {
			for (int n = 0; n < Integer.parseInt(attr(g, "count")); n++) root.insertBefore(copy(g, attr(g, "of"), n), g);
			root.removeChild(g);
		}
		for (String kind : new String[] { "invoice", "po" })
			for (Element r : children(root, kind)) status(kind, attr(r, "status"));
		register();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::exchange);
		http.start();
	}

	/** Starts a server on 127.0.0.1 (port 0 = any free port) with the state of the data file. */
	public static TelsaNixServer start(int port) throws IOException {
		return new TelsaNixServer(port, Paths.get(DATA_FILE));
	}

	/** The value for the app's "pref_server" setting, e.g. "http://127.0.0.1:8080". */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The parameters of the last call of a SOAP method (null if none came), e.g. lastParams("GetInvoices").get("pageNumber"). */
	public synchronized Map<String, String> lastParams(String method) {
		Map<String, String> p = lastParams.get(method);
		return p == null ? null : new LinkedHashMap<>(p);
	}

	/** The SOAP methods called so far, oldest first. */
	public synchronized List<String> calls() {
		return new ArrayList<>(calls);
	}

	// ---- HTTP and SOAP ----

	private void exchange(HttpExchange ex) throws IOException {
		try {
			if (!ex.getRequestURI().getPath().endsWith("services/TelsaNix")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			String reply;
			try {
				reply = answer(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				reply = fault("Server error: " + e);
			}
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.getResponseHeaders().set("Length", String.valueOf(out.length)); // read by the app's image download progress
			ex.sendResponseHeaders(reply.contains("<soapenv:Fault>") ? 500 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} finally {
			ex.close();
		}
	}

	private synchronized String answer(String body) {
		Matcher m = METHOD.matcher(body);
		if (!body.contains("Envelope") || !m.find()) return fault("Malformed request: no SOAP method in the body.");
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)));
		} catch (Exception e) {
			return fault("Malformed request: " + e.getMessage());
		}
		String prefix = m.group(1), method = m.group(2);
		int end = body.indexOf("</" + prefix + ":" + method + ">", m.end());
		if (end < 0) return fault("Malformed request: " + method + " is not closed.");
		Map<String, String> p = new LinkedHashMap<>();
		// The body is well-formed XML, so a value is the text up to its end tag, unescaped.
		Matcher pm = Pattern.compile("<" + prefix + ":(\\w+)>(.*?)</" + prefix + ":\\1>", Pattern.DOTALL).matcher(body.substring(m.end(), end));
		while (pm.find()) p.put(pm.group(1), unescape(pm.group(2)));
		calls.add(method);
		lastParams.put(method, p);
		try {
			Function<Map<String, String>, String> handler = methods.get(method);
			if (handler == null) throw new Refusal("Unknown method " + method + ".");
			user = authenticate(p);
			String result = handler.apply(p);
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soapenv:Body><ns1:" + method + "Response xmlns:ns1=\"" + NS + "\"><" + method + "Return>" + escape(result)
					+ "</" + method + "Return></ns1:" + method + "Response></soapenv:Body></soapenv:Envelope>";
		} catch (Refusal r) {
			return fault(r.getMessage());
		}
	}

	private static String fault(String message) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(message)
				+ "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
	}

	private Element authenticate(Map<String, String> p) {
		String id = p.getOrDefault("userId", "").trim();
		Element u = first(children(root, "user"), e -> attr(e, "id").equalsIgnoreCase(id));
		if (u == null || !attr(u, "password").equals(p.get("password"))) throw new Refusal("Invalid username or password.");
		if (!attr(u, "alias").equalsIgnoreCase(p.getOrDefault("compAlias", "").trim())) throw new Refusal("Invalid company alias.");
		if ("Y".equals(p.get("useSSO")) && !"Y".equals(attr(u, "sso"))) throw new Refusal("Single sign-on is not enabled for this user.");
		return u;
	}

	private void register() {
		methods.put("GetDashboardViews", p -> views());
		methods.put("GetDashboardData", p -> dashboard("invoice", invoiceFilter(p)));
		methods.put("GetInvoices", this::invoices);
		methods.put("GetInvoiceStatus", p -> choices(invoice(p)));
		methods.put("SaveInvoice", p -> save(invoice(p), required(p, "sstatus")));
		methods.put("GetInvoiceAcctEntry", p -> allocations(invoice(p)));
		methods.put("GetInvoiceHistory", p -> invoiceHistory(invoice(required(p, "filterCriteria"))));
		methods.put("GetInvoiceNextApprover", p -> approvers(invoice(p)));
		methods.put("GetInvoiceNotes", p -> notes(invoice(p)));
		methods.put("SaveInvoiceNote", p -> saveNote(invoice(p), p, "desc", p.get("noteDesc")));
		methods.put("DeleteInvoiceNotes", p -> deleteNotes(invoice(p), required(p, "noteIds")));
		methods.put("GetInvoiceImageData", this::image);
		methods.put("GetInstanceList", p -> instances());
		methods.put("GetReferenceList", this::references);
		methods.put("GetPODashboardData", p -> dashboard("po", poFilter(p)));
		methods.put("GetPOList", this::poList);
		methods.put("GetPOData", p -> poRow(new StringBuilder("<PODATA>"), po(p)).append("</PODATA>").toString());
		methods.put("GetPOStatus", p -> choices(po(p)));
		methods.put("SavePurchaseOrder", p -> save(po(p), required(p, "sstatus")));
		methods.put("GetPODetails", p -> poLines(po(p)));
		methods.put("GetPOHistory", p -> poHistory(po(p)));
		methods.put("GetPONextApprover", p -> approvers(po(p)));
		methods.put("GetPONotes", p -> notes(po(p)));
		methods.put("SavePONote", p -> saveNote(po(p), p, "type", p.get("noteType")));
		methods.put("DeletePONotes", p -> deleteNotes(po(p), required(p, "noteIds")));
		methods.put("GetPOReceiveList", this::receiveList);
		methods.put("SavePOReceive", this::saveReceive);
		methods.put("SavePOReceiveList", this::saveReceiveList);
		methods.put("SaveChangePassword", this::changePassword);
	}

	// ---- login, dashboards and lists ----

	private String views() {
		StringBuilder sb = new StringBuilder("<VIEWS>");
		int last = 0;
		for (Element v : children(user, "view")) {
			item(sb, "ID", attr(v, "id"), "NAME", attr(v, "name"));
			last = Math.max(last, Integer.parseInt(attr(v, "id")));
		}
		if ("Y".equals(attr(user, "mustChange"))) item(sb, "ID", String.valueOf(last + 1), "NAME", "ChangePassword");
		StringBuilder menu = new StringBuilder("<MENU>");
		for (Element f : children(user, "feature")) item(menu, "ID", attr(f, "id"), "NAME", attr(f, "title"), "SECTION", attr(f, "section"), "URL", attr(f, "url"));
		return sb.append("<FEATURES>").append(escape(menu.append("</MENU>").toString())).append("</FEATURES></VIEWS>").toString();
	}

	private String dashboard(String kind, Predicate<Element> keep) {
		StringBuilder sb = new StringBuilder("<DASHBOARD>");
		for (Element s : children(root, "status")) {
			if (!attr(s, "kind").equals(kind)) continue;
			List<Element> in = select(children(root, kind), r -> attr(r, "status").equals(attr(s, "code")) && keep.test(r));
			BigDecimal total = BigDecimal.ZERO;
			for (Element r : in) total = total.add(kind.equals("po") ? poTotal(r) : amount(r));
			item(sb, "STATUSNAME", attr(s, "name"), "STATUSCODE", attr(s, "code"), "STATUSCOUNT", String.valueOf(in.size()), "STATUSTOTAL", money(total));
		}
		return sb.append("</DASHBOARD>").toString();
	}

	/** filterCriteria: instance ~ vendor ~ building ~ invoice from ~ to ~ due from ~ to ~ pay id. */
	private Predicate<Element> invoiceFilter(Map<String, String> p) {
		String[] f = criteria(p.get("filterCriteria"), 8);
		return r -> matchesCommonFilters(r, f) && within(attr(r, "date"), f[3], f[4]) && within(attr(r, "due"), f[5], f[6]) && (f[7].isEmpty() || f[7].equals(attr(r, "payId")));
	}

	/** filterCriteria: instance ~ vendor ~ building ~ order from ~ to ~ (blank) ~ (blank) ~ PO number. */
	private Predicate<Element> poFilter(Map<String, String> p) {
		String[] f = criteria(p.get("filterCriteria"), 8);
		return r -> matchesCommonFilters(r, f) && within(attr(r, "ordered"), f[3], f[4]) && (f[7].isEmpty() || f[7].equals(attr(r, "num")));
	}

	private String invoices(Map<String, String> p) {
		Predicate<Element> keep = invoiceFilter(p).and(inStatus("invoice", p.get("sStatus")));
		StringBuilder sb = new StringBuilder("<INVOICES>");
		for (Element r : page(select(children(root, "invoice"), keep), p))
			item(sb, "PAYID", attr(r, "payId"), "INVOICENUM", attr(r, "num"), "INVOICEDESC", attr(r, "desc"), "STATUS", statusName("invoice", attr(r, "status")),
					"STATUSCODE", attr(r, "status"), "INVOICEDATE", formatDate(attr(r, "date")), "DUEDATE", formatDate(attr(r, "due")), "PERIODDATE", formatDate(attr(r, "period")),
					"VENDORREF", attr(r, "vendor"), "VENDORNAME", refName(attr(r, "vendor")), "BLDGREF", attr(r, "building"), "BLDGNAME", refName(attr(r, "building")),
					"AMOUNT", money(amount(r)), "IMAGECOUNT", attr(r, "pages"));
		return sb.append("</INVOICES>").toString();
	}

	private String poList(Map<String, String> p) {
		StringBuilder sb = new StringBuilder("<POLIST>");
		for (Element r : page(select(children(root, "po"), poFilter(p).and(inStatus("po", p.get("sStatus")))), p))
			poRow(sb.append("<DATAITEM>"), r).append("</DATAITEM>");
		return sb.append("</POLIST>").toString();
	}

	private StringBuilder poRow(StringBuilder sb, Element r) {
		List<Element> rows = children(r, "receive");
		int received = 0, pending = 0;
		for (Element x : rows) {
			received += toInt(attr(x, "received"));
			pending += toInt(attr(x, "pending"));
		}
		String receive = rows.isEmpty() ? "" : pending == 0 ? "Received" : received == 0 ? "Not Received" : "Partially Received";
		boolean canReceive = "Y".equals(attr(status("po", attr(r, "status")), "receivable")) && pending > 0;
		return tags(sb, "INSTANCEID", attr(instanceOf(r), "id"), "PONUM", attr(r, "num"), "PODESC", attr(r, "desc"), "ORDERDATE", formatStamp(attr(r, "ordered")),
				"REQDATE", formatStamp(attr(r, "required")), "POSTATUS", statusName("po", attr(r, "status")), "POSTATUSCODE", attr(r, "status"), "POTOTALAMT", money(poTotal(r)),
				"POBLDGREF", attr(r, "building"), "POBLDGNAME", refName(attr(r, "building")), "POVENREF", attr(r, "vendor"), "POVENNAME", refName(attr(r, "vendor")),
				"RECEIVESTATUS", receive, "CANRECEIVE", canReceive ? "Y" : "N", "SHIPNOTICE", attr(r, "shipNotice"));
	}

	private String instances() {
		StringBuilder sb = new StringBuilder("<INSTANCES>");
		item(sb, "INSTANCENAME", "All Instances", "INSTANCEID", "0");
		for (Element i : children(root, "instance")) item(sb, "INSTANCENAME", attr(i, "name"), "INSTANCEID", attr(i, "id"));
		return sb.append("</INSTANCES>").toString();
	}

	/** filterCriteria: "type ~ text" or "text" (type vendor, supplier or building); text matches the start of a code or name. */
	private String references(Map<String, String> p) {
		String[] f = p.getOrDefault("filterCriteria", "").split("~", 2);
		String type = f.length == 2 ? f[0].trim().toLowerCase(Locale.ROOT).replace("supplier", "vendor") : "";
		String text = f[f.length - 1].trim().toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder("<REFERENCES>");
		for (Element r : children(root, "ref"))
			if ((type.isEmpty() || type.equals(attr(r, "type")))
					&& (attr(r, "code").toLowerCase(Locale.ROOT).startsWith(text) || attr(r, "name").toLowerCase(Locale.ROOT).startsWith(text)))
				item(sb, "REFERENCE", attr(r, "code"), "NAME", attr(r, "name"), "INSTANCE", attr(instanceOf(r), "name"));
		return sb.append("</REFERENCES>").toString();
	}

	// ---- one invoice or purchase order ----

	/** PRIMARY = the current status, SECONDARY = every other status of the kind; save() refuses the ones not allowed. */
	private String choices(Element r) {
		String kind = r.getTagName(), current = attr(r, "status");
		StringBuilder sb = new StringBuilder("<STATUSLIST><PRIMARY name=\"" + escape(statusName(kind, current)) + "\" value=\"" + escape(current) + "\"/>");
		for (Element s : children(root, "status"))
			if (attr(s, "kind").equals(kind) && !attr(s, "code").equals(current))
				sb.append("<SECONDARY name=\"").append(escape(attr(s, "name"))).append("\" value=\"").append(escape(attr(s, "code"))).append("\"/>");
		return sb.append("</STATUSLIST>").toString();
	}

	private String save(Element r, String code) {
		String kind = r.getTagName(), from = attr(r, "status");
		Element to = findStatus(kind, code.trim());
		if (to == null) throw new Refusal("Unknown status '" + code.trim() + "'.");
		code = attr(to, "code");
		if (code.equals(from)) return "Y";
		if (!Arrays.asList(attr(status(kind, from), "next").split(" ")).contains(code))
			throw new Refusal(label(r) + " cannot move from " + statusName(kind, from) + " to " + attr(to, "name") + ".");
		r.setAttribute("status", code);
		add(r, "history", "from", from, "to", code, "at", now(), "by", attr(user, "id"));
		return "Y";
	}

	private String approvers(Element r) {
		StringBuilder sb = new StringBuilder("<APPROVERS>");
		for (String next : attr(status(r.getTagName(), attr(r, "status")), "next").split(" ")) {
			if (next.isEmpty()) continue;
			Element s = status(r.getTagName(), next);
			Element g = first(children(root, "group"), e -> attr(e, "name").equals(attr(s, "group")));
			for (String u : (g == null ? "" : attr(g, "users")).split(","))
				item(sb, "NEXTSTATUS", attr(s, "name"), "GROUPNAME", attr(s, "group"), "USERNAME", u.trim());
		}
		return sb.append("</APPROVERS>").toString();
	}

	private String allocations(Element inv) {
		List<Element> allocs = children(inv, "alloc");
		BigDecimal sum = BigDecimal.ZERO;
		for (Element x : allocs) sum = sum.add(net(inv, x));
		StringBuilder sb = new StringBuilder("<ALLOCATIONS>");
		for (Element x : allocs) {
			BigDecimal[] t = taxes(x, net(inv, x));
			String share = sum.signum() == 0 ? "" : money(t[0].multiply(BigDecimal.valueOf(100)).divide(sum, 2, RoundingMode.HALF_UP));
			String building = attr(x, "building").isEmpty() ? attr(inv, "building") : attr(x, "building");
			tags(sb.append("<DATAITEM>"), "BLDGREF", building, "BLDGNAME", refName(building), "UNITNO", attr(x, "unit"), "ITEMDESC", attr(x, "desc"));
			appendGlFields(sb, x);
			appendTax(sb, x, t);
			tags(sb, "NETAMT", money(t[0]), "TAXTOTAL", money(t[3]), "APUSTATUS", "", "PAYMENTSTATUS", "", "PONUM", attr(x, "po"), "WONUM", attr(x, "wo"),
					"FLATALLOC", "", "PERCENTALLOC", share, "UNITALLOC", "");
			sb.append("</DATAITEM>");
		}
		return sb.append("</ALLOCATIONS>").toString();
	}

	private String poLines(Element po) {
		StringBuilder sb = new StringBuilder("<PODETAILS>");
		for (Element x : children(po, "line")) {
			BigDecimal[] t = taxes(x, lineAmount(x));
			String building = attr(x, "building").isEmpty() ? attr(po, "building") : attr(x, "building");
			tags(sb.append("<DATAITEM>"), "BLDGREF", building, "BLDGNAME", refName(building), "UNITNO", attr(x, "unit"), "ITEMDESC", attr(x, "desc"));
			appendGlFields(sb, x);
			appendTax(sb, x, t);
			String updated = attr(x, "updated").isEmpty() ? attr(x, "at") : attr(x, "updated");
			tags(sb, "UNITPRICE", money(decimal(attr(x, "price"))), "QTY", attr(x, "qty"), "UOM", attr(x, "uom"), "AMOUNT", money(t[0]), "TAX", money(t[1].add(t[2])),
					"TOTALAMT", money(t[3]), "CREATEDBY", attr(x, "by"), "CREATEDDATE", formatStamp(attr(x, "at")), "UPDATEDBY", attr(x, "by"), "UPDATEDDATE", formatStamp(updated));
			sb.append("</DATAITEM>");
		}
		return sb.append("</PODETAILS>").toString();
	}

	/** One row per status change: the time in the from status runs from the previous change (or the invoice date). */
	private String invoiceHistory(Element inv) {
		StringBuilder sb = new StringBuilder("<HISTORY>");
		LocalDateTime from = parseDateTime(attr(inv, "date"));
		for (Element h : children(inv, "history")) {
			LocalDateTime to = parseDateTime(attr(h, "at"));
			long days = ChronoUnit.DAYS.between(from.toLocalDate(), to.toLocalDate());
			item(sb, "STATUSFROM", statusName("invoice", attr(h, "from")), "STATUSTO", statusName("invoice", attr(h, "to")),
					"STATUSFROMDATE", MDY.format(from), "STATUSFROMTIME", CLOCK.format(from), "STATUSTODATE", MDY.format(to), "STATUSTOTIME", CLOCK.format(to),
					"STATUSCREATEDBYUSER", attr(h, "by"), "STATUSCREATEDBYUNAME", userName(attr(h, "by")), "STATUSWORKFLOWNAME", attr(findStatus("invoice", attr(h, "from")), "group"),
					"STATUSAGEOFCASE", days + (days == 1 ? " day" : " days"));
			from = to;
		}
		return sb.append("</HISTORY>").toString();
	}

	private String poHistory(Element po) {
		StringBuilder sb = new StringBuilder("<HISTORY>");
		for (Element h : children(po, "history"))
			item(sb, "STATUSFROM", statusName("po", attr(h, "from")), "STATUSTO", statusName("po", attr(h, "to")), "STATUSDATE", formatStamp(attr(h, "at")),
					"STATUSBY", attr(h, "by"), "WFFROM", attr(findStatus("po", attr(h, "from")), "group"), "WFTO", attr(findStatus("po", attr(h, "to")), "group"));
		return sb.append("</HISTORY>").toString();
	}

	private String image(Map<String, String> p) {
		Element inv = invoice(p);
		int page = number(p, "pageNo", 1), pages = toInt(attr(inv, "pages"));
		if (page < 1 || page > pages) throw new Refusal("Page " + page + " of invoice " + attr(inv, "payId") + " was not found (" + pages + " pages).");
		String type = "png".equalsIgnoreCase(p.get("imgType")) ? "png" : "gif";
		Color colour = PAGE_COLOURS[(page - 1) % PAGE_COLOURS.length];
		return "<IMAGE><FRONTFLAG>N</FRONTFLAG><IMAGEDES>image/" + type + "</IMAGEDES><IMAGEDATA>" + picture(40, 52, colour, type)
				+ "</IMAGEDATA><IMAGEDES>invoice-" + attr(inv, "payId") + "-page-" + page + "." + type + "</IMAGEDES><IMAGEDATA>"
				+ picture(340, 440, colour, type) + "</IMAGEDATA></IMAGE>";
	}

	/** A plain page of one colour, base64. */
	private static String picture(int w, int h, Color colour, String type) {
		BufferedImage img = new BufferedImage(w, h, type.equals("gif") ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, type, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	// ---- notes ----

	private String notes(Element r) {
		StringBuilder sb = new StringBuilder("<NOTES>");
		for (Element n : children(r, "note"))
			item(sb, "NOTEID", attr(n, "id"), "NOTEDESC", attr(n, "desc"), "NOTETYPE", attr(n, "type"), "NOTECOMMENTS", attr(n, "comments"), "USERNAME", attr(n, "by"),
					"NOTEDATE", formatStamp(attr(n, "at")), "NOTEEDIT", attr(n, "by").equalsIgnoreCase(attr(user, "id")) ? "YES" : "NO");
		return sb.append("</NOTES>").toString();
	}

	/** action "add" or "modify"; field is "desc" (invoice notes) or "type" (PO notes). */
	private String saveNote(Element r, Map<String, String> p, String field, String value) {
		String action = required(p, "action"), comments = p.getOrDefault("noteComments", "");
		value = value == null || value.equals("null") ? "" : value;
		if (comments.isBlank()) throw new Refusal("The note text is required.");
		if (action.equalsIgnoreCase("add")) {
			int id = 0;
			for (Element n : descendants("note")) id = Math.max(id, toInt(attr(n, "id")));
			add(r, "note", "id", String.valueOf(id + 1), field, value, "comments", comments, "by", attr(user, "id"), "at", now());
		} else if (action.equalsIgnoreCase("modify")) {
			Element n = ownNote(r, p.getOrDefault("noteId", "").trim());
			n.setAttribute(field, value);
			n.setAttribute("comments", comments);
			n.setAttribute("at", now());
		} else {
			throw new Refusal("Unknown note action '" + action + "'.");
		}
		return "Y";
	}

	/** noteIds joined by "^"; all are checked before any is deleted. */
	private String deleteNotes(Element r, String ids) {
		List<Element> gone = new ArrayList<>();
		for (String id : ids.split("\\^"))
			if (!id.isBlank()) gone.add(ownNote(r, id.trim()));
		if (gone.isEmpty()) throw new Refusal("No notes were selected.");
		for (Element n : gone) r.removeChild(n);
		return "Y";
	}

	private Element ownNote(Element r, String id) {
		Element n = first(children(r, "note"), e -> attr(e, "id").equals(id));
		if (n == null) throw new Refusal("Note " + id + " of " + label(r).toLowerCase(Locale.ROOT) + " was not found.");
		if (!attr(n, "by").equalsIgnoreCase(attr(user, "id"))) throw new Refusal("Only " + attr(n, "by") + " can change note " + id + ".");
		return n;
	}

	// ---- receiving ----

	/** filterCriteria: a bare PO number (all receive lines of that PO, no paging) or
	 *  instance ~ supplier ~ building ~ order from ~ to ~ PO number ~ description (open lines, paged). */
	private String receiveList(Map<String, String> p) {
		String criteria = p.getOrDefault("filterCriteria", "").trim();
		StringBuilder sb = new StringBuilder("<RECEIVELIST>");
		if (criteria.matches("\\d+")) {
			Element po = po(criteria);
			for (Element x : children(po, "receive")) receiveRow(sb, po, x);
			return sb.append("</RECEIVELIST>").toString();
		}
		String[] f = criteria(criteria, 7);
		List<Element> open = new ArrayList<>();
		for (Element po : children(root, "po"))
			if ("Y".equals(attr(status("po", attr(po, "status")), "receivable")) && matchesCommonFilters(po, f) && within(attr(po, "ordered"), f[3], f[4])
					&& (f[5].isEmpty() || f[5].equals(attr(po, "num"))) && attr(po, "desc").toLowerCase(Locale.ROOT).contains(f[6].toLowerCase(Locale.ROOT)))
				open.addAll(select(children(po, "receive"), x -> toInt(attr(x, "pending")) > 0));
		tags(sb, "TOTALCOUNT", String.valueOf(open.size()));
		for (Element x : page(open, p)) receiveRow(sb, (Element) x.getParentNode(), x);
		return sb.append("</RECEIVELIST>").toString();
	}

	private void receiveRow(StringBuilder sb, Element po, Element x) {
		item(sb, "RCVID", attr(x, "id"), "SHIPID", attr(x, "ship"), "PONUM", attr(po, "num"), "PODESC", attr(po, "desc"), "VENDORNAME", refName(attr(po, "vendor")),
				"VENDORREF", attr(po, "vendor"), "BLDGNAME", refName(attr(po, "building")), "BLDGREF", attr(po, "building"), "QTYSHIPPED", attr(x, "shipped"),
				"QTYPENDING", attr(x, "pending"), "QTYRECEIVED", attr(x, "received"), "RECEIVEDATE", formatDate(attr(x, "date")), "ISSUE", attr(x, "issue"), "COMMENTS", attr(x, "comments"));
	}

	/** A row that already has a received quantity is locked in the app: then only date, issue and comments change. */
	private String saveReceive(Map<String, String> p) {
		Element x = receiveRow(required(p, "rcvId"));
		String date = receiveDate(p.getOrDefault("rDate", ""));
		int qty = toInt(attr(x, "received")) > 0 ? 0 : quantity(x, p.getOrDefault("qty", ""));
		receive(x, qty, date, p.getOrDefault("issue", ""), p.getOrDefault("comments", ""));
		return "Y";
	}

	/** receiveItems: "rcvId ~ shipId ~ qty ~ date ~ issue ~ comments" joined by "^"; all are checked before any is saved. */
	private String saveReceiveList(Map<String, String> p) {
		List<Object[]> saves = new ArrayList<>();
		for (String item : required(p, "receiveItems").split("\\^")) {
			if (item.isBlank()) continue;
			String[] f = Arrays.copyOf(item.split("~", 6), 6);
			for (int i = 0; i < 6; i++) f[i] = f[i] == null ? "" : f[i].trim();
			Element x = receiveRow(f[0]);
			saves.add(new Object[] { x, quantity(x, f[2]), receiveDate(f[3]), f[4], f[5] });
		}
		if (saves.isEmpty()) throw new Refusal("No receive lines were sent.");
		for (Object[] s : saves) receive((Element) s[0], (Integer) s[1], (String) s[2], (String) s[3], (String) s[4]);
		return "Y";
	}

	private Element receiveRow(String id) {
		Element x = first(descendants("receive"), e -> attr(e, "id").equals(id.trim()));
		if (x == null) throw new Refusal("Receive line " + id.trim() + " was not found.");
		Element po = (Element) x.getParentNode();
		if (!"Y".equals(attr(status("po", attr(po, "status")), "receivable")))
			throw new Refusal("Purchase order " + attr(po, "num") + " is " + statusName("po", attr(po, "status")) + " and cannot be received.");
		return x;
	}

	private static int quantity(Element x, String qty) {
		int q;
		try {
			q = Integer.parseInt(qty.trim());
		} catch (NumberFormatException e) {
			throw new Refusal("Quantity received must be a number: '" + qty + "'.");
		}
		int pending = toInt(attr(x, "pending"));
		if (q < 1 || q > pending) throw new Refusal("Quantity received must be between 1 and the quantity pending (" + pending + ") on line " + attr(x, "id") + ".");
		return q;
	}

	private static String receiveDate(String text) {
		return text.isBlank() ? MDY.format(LocalDate.now()) : MDY.format(parseDate(text));
	}

	private static void receive(Element x, int qty, String date, String issue, String comments) {
		x.setAttribute("pending", String.valueOf(toInt(attr(x, "pending")) - qty));
		x.setAttribute("received", String.valueOf(toInt(attr(x, "received")) + qty));
		x.setAttribute("shipped", String.valueOf(Math.max(0, toInt(attr(x, "shipped")) - qty)));
		x.setAttribute("date", date);
		x.setAttribute("issue", issue);
		x.setAttribute("comments", comments);
	}

	// ---- password ----

	private String changePassword(Map<String, String> p) {
		String current = p.getOrDefault("currentPassword", ""), next = p.getOrDefault("newPassword", "");
		if (!current.equals(attr(user, "password"))) throw new Refusal("The current password is incorrect.");
		if (!next.equals(p.getOrDefault("confirmPassword", ""))) throw new Refusal("The new password and its confirmation do not match.");
		if (next.length() < 8) throw new Refusal("The new password must be at least 8 characters long.");
		if (next.equals(current)) throw new Refusal("The new password must differ from the current one.");
		user.setAttribute("password", next);
		user.setAttribute("mustChange", "N");
		return "Y";
	}

	// ---- lookups and sums ----

	private Element invoice(Map<String, String> p) {
		return invoice(required(p, "payId"));
	}

	private Element invoice(String payId) {
		Element r = first(children(root, "invoice"), e -> attr(e, "payId").equals(payId.trim()));
		if (r == null) throw new Refusal("Invoice " + payId.trim() + " was not found.");
		return r;
	}

	private Element po(Map<String, String> p) {
		return po(required(p, "poNum"));
	}

	private Element po(String num) {
		Element r = first(children(root, "po"), e -> attr(e, "num").equals(num.trim()));
		if (r == null) throw new Refusal("Purchase order " + num.trim() + " was not found.");
		return r;
	}

	private static String label(Element r) {
		return r.getTagName().equals("po") ? "Purchase order " + attr(r, "num") : "Invoice " + attr(r, "payId");
	}

	private Element status(String kind, String code) {
		Element s = findStatus(kind, code);
		if (s == null) throw new IllegalStateException("No " + kind + " status " + code + " in " + DATA_FILE);
		return s;
	}

	/** The status of that code (or, leniently, of that name with or without spaces); null if none. */
	private Element findStatus(String kind, String code) {
		return first(children(root, "status"), s -> attr(s, "kind").equals(kind) && (attr(s, "code").equalsIgnoreCase(code) || squash(attr(s, "name")).equals(squash(code))));
	}

	private String statusName(String kind, String code) {
		Element s = findStatus(kind, code);
		return s == null ? code : attr(s, "name");
	}

	private Predicate<Element> inStatus(String kind, String wanted) {
		if (wanted == null || wanted.isBlank()) return r -> true;
		Element s = findStatus(kind, wanted.trim());
		if (s == null) throw new Refusal("Unknown status '" + wanted + "'.");
		return r -> attr(r, "status").equals(attr(s, "code"));
	}

	private String refName(String code) {
		return attr(first(children(root, "ref"), r -> attr(r, "code").equals(code)), "name");
	}

	private Element instanceOf(Element r) {
		String id = r.getTagName().equals("ref") ? attr(r, "instance") : attr(first(children(root, "ref"), x -> attr(x, "code").equals(attr(r, "building"))), "instance");
		return first(children(root, "instance"), i -> attr(i, "id").equals(id));
	}

	private String userName(String id) {
		Element u = first(children(root, null), e -> (e.getTagName().equals("user") || e.getTagName().equals("person")) && attr(e, "id").equalsIgnoreCase(id));
		return u == null ? id : attr(u, "name");
	}

	/** Instance (id or name; "0" = all), vendor and building (code or name) filters, positions 0-2. */
	private boolean matchesCommonFilters(Element r, String[] f) {
		Element i = instanceOf(r);
		return (f[0].isEmpty() || f[0].equals("0") || f[0].equals(attr(i, "id")) || f[0].equalsIgnoreCase(attr(i, "name")))
				&& (f[1].isEmpty() || f[1].equalsIgnoreCase(attr(r, "vendor")) || f[1].equalsIgnoreCase(refName(attr(r, "vendor"))))
				&& (f[2].isEmpty() || f[2].equalsIgnoreCase(attr(r, "building")) || f[2].equalsIgnoreCase(refName(attr(r, "building"))));
	}

	private static boolean within(String date, String from, String to) {
		LocalDate d = parseDateTime(date).toLocalDate();
		return (from.isEmpty() || !d.isBefore(parseDate(from))) && (to.isEmpty() || !d.isAfter(parseDate(to)));
	}

	private static String[] criteria(String text, int n) {
		String[] parts = (text == null ? "" : text).split("~", -1), f = new String[n];
		for (int i = 0; i < n; i++) {
			f[i] = i < parts.length ? parts[i].trim() : "";
			if (NO_FILTER.matcher(f[i]).matches()) f[i] = "";
		}
		return f;
	}

	private static <T> List<T> page(List<T> all, Map<String, String> p) {
		int page = number(p, "pageNumber", 1), count = number(p, "countPerPage", 50);
		if (page < 1 || count < 1) throw new Refusal("Malformed request: pageNumber and countPerPage must be positive.");
		long from = Math.min(all.size(), (long) (page - 1) * count);
		return all.subList((int) from, (int) Math.min(all.size(), from + count));
	}

	private BigDecimal amount(Element inv) {
		if (!attr(inv, "amount").isEmpty()) return decimal(attr(inv, "amount"));
		BigDecimal sum = BigDecimal.ZERO;
		for (Element x : children(inv, "alloc")) sum = sum.add(taxes(x, net(inv, x))[3]);
		return sum;
	}

	private static BigDecimal net(Element inv, Element alloc) {
		String net = attr(alloc, "net").isEmpty() ? attr(inv, "amount") : attr(alloc, "net");
		return decimal(net.isEmpty() ? "0" : net);
	}

	private static BigDecimal lineAmount(Element line) {
		return decimal(attr(line, "price")).multiply(BigDecimal.valueOf(toInt(attr(line, "qty"))));
	}

	private BigDecimal poTotal(Element po) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Element x : children(po, "line")) sum = sum.add(taxes(x, lineAmount(x))[3]);
		return sum;
	}

	/** {net, tax 1, tax 2, total} of an allocation or PO line, with the rates of its tax group. */
	private BigDecimal[] taxes(Element row, BigDecimal net) {
		Element g = first(children(root, "taxgroup"), e -> attr(e, "code").equals(attr(row, "tax")));
		BigDecimal t1 = g == null ? BigDecimal.ZERO : percent(net, attr(g, "tax1")), t2 = g == null ? BigDecimal.ZERO : percent(net, attr(g, "tax2"));
		return new BigDecimal[] { net, t1, t2, net.add(t1).add(t2) };
	}

	private void appendTax(StringBuilder sb, Element row, BigDecimal[] t) {
		Element g = first(children(root, "taxgroup"), e -> attr(e, "code").equals(attr(row, "tax")));
		if (g == null) return;
		sb.append("<TAXRATEGROUP Label=\"").append(escape(attr(g, "label"))).append("\">").append(escape(attr(g, "code"))).append("</TAXRATEGROUP>");
		tags(sb, "TAXRATE1", attr(g, "tax1"), "TAXRATE2", attr(g, "tax2"), "TRANTYPE", attr(g, "tranType"));
		sb.append("<TAXAMOUNT1 Label=\"").append(escape(attr(g, "tax1Label"))).append("\">").append(money(t[1])).append("</TAXAMOUNT1>");
		sb.append("<TAXAMOUNT2 Label=\"").append(escape(attr(g, "tax2Label"))).append("\">").append(money(t[2])).append("</TAXAMOUNT2>");
	}

	/** GLFIELD1..4: the code, with the slot type and the code's name and description as attributes. */
	private void appendGlFields(StringBuilder sb, Element row) {
		String[] types = attr(root, "glTypes").split("\\|");
		for (int slot = 1; slot <= 4; slot++) {
			String s = String.valueOf(slot), code = attr(row, "gl" + slot);
			Element g = first(children(root, "gl"), e -> attr(e, "slot").equals(s) && attr(e, "code").equals(code));
			sb.append("<GLFIELD").append(s).append(" Type=\"").append(escape(slot <= types.length ? types[slot - 1] : "")).append("\" Name=\"")
					.append(escape(attr(g, "name"))).append("\" Description=\"").append(escape(attr(g, "desc"))).append("\">").append(escape(code)).append("</GLFIELD").append(s).append(">");
		}
	}

	// ---- small helpers ----

	private static String required(Map<String, String> p, String name) {
		String v = p.get(name);
		if (v == null) throw new Refusal("Malformed request: parameter " + name + " is missing.");
		return v;
	}

	private static int number(Map<String, String> p, String name, int otherwise) {
		String v = p.getOrDefault(name, "").trim();
		try {
			return v.isEmpty() ? otherwise : Integer.parseInt(v);
		} catch (NumberFormatException e) {
			throw new Refusal("Malformed request: " + name + " must be a number, not '" + v + "'.");
		}
	}

	private static int toInt(String text) {
		return text.isEmpty() ? 0 : Integer.parseInt(text.trim());
	}

	private static BigDecimal decimal(String text) {
		return new BigDecimal(text.trim());
	}

	private static BigDecimal percent(BigDecimal amount, String rate) {
		return amount.multiply(decimal(rate.isEmpty() ? "0" : rate)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
	}

	private static String money(BigDecimal d) {
		return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String squash(String s) {
		return s.replace(" ", "").toLowerCase(Locale.ROOT);
	}

	private static LocalDate parseDate(String text) {
		try {
			return LocalDate.parse(text.trim(), DAY);
		} catch (DateTimeParseException e) {
			throw new Refusal("Malformed request: '" + text + "' is not a date (MM/dd/yyyy).");
		}
	}

	private static LocalDateTime parseDateTime(String text) {
		return LocalDateTime.parse(text.trim(), WHEN);
	}

	private static String formatDate(String text) {
		return text.isEmpty() ? "" : MDY.format(parseDateTime(text));
	}

	private static String formatStamp(String text) {
		return text.isEmpty() ? "" : STAMP.format(parseDateTime(text));
	}

	private static String now() {
		return STORED.format(LocalDateTime.now());
	}

	/** An attribute, "" when it or the element is missing. */
	private static String attr(Element e, String name) {
		return e == null ? "" : e.getAttribute(name);
	}

	private static List<Element> children(Element e, String tag) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) out.add((Element) n);
		return out;
	}

	private List<Element> descendants(String tag) {
		List<Element> out = new ArrayList<>();
		for (Element r : children(root, null)) out.addAll(children(r, tag));
		return out;
	}

	private static <T> List<T> select(List<T> all, Predicate<T> keep) {
		List<T> out = new ArrayList<>();
		for (T t : all) if (keep.test(t)) out.add(t);
		return out;
	}

	private static <T> T first(List<T> all, Predicate<T> keep) {
		for (T t : all) if (keep.test(t)) return t;
		return null;
	}

	private static void add(Element parent, String tag, String... attributes) {
		Element e = parent.getOwnerDocument().createElement(tag);
		for (int i = 0; i < attributes.length; i += 2) e.setAttribute(attributes[i], attributes[i + 1]);
		parent.appendChild(e);
	}

	/** A copy of a generate element (or of one of its children) as row n, its attribute values filled in as the data file describes. */
	private static Element copy(Element src, String tag, int n) {
		Element e = src.getOwnerDocument().createElement(tag);
		NamedNodeMap attributes = src.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr x = (Attr) attributes.item(i);
			if (!src.getTagName().equals("generate") || !(x.getName().equals("count") || x.getName().equals("of"))) e.setAttribute(x.getName(), fill(x.getValue(), n));
		}
		for (Element k : children(src, null)) e.appendChild(copy(k, k.getTagName(), n));
		return e;
	}

	private static String fill(String v, int n) {
		v = v.replace("{n}", String.valueOf(n + 1));
		if (v.contains("|")) {
			String[] parts = v.split("\\|", -1);
			v = parts[n % parts.length];
		}
		Matcher m = DATE_STEP.matcher(v);
		if (m.matches()) return MDY.format(LocalDate.parse(m.group(1), DAY).plusDays((long) n * Integer.parseInt(m.group(2)))) + m.group(3);
		m = STEP.matcher(v);
		if (m.matches()) return m.group(1) + new BigDecimal(m.group(2)).add(new BigDecimal(m.group(3)).multiply(BigDecimal.valueOf(n))).toPlainString();
		return v;
	}

	/** Appends &lt;DATAITEM&gt; with the given tag/value pairs. */
	private static void item(StringBuilder sb, String... pairs) {
		tags(sb.append("<DATAITEM>"), pairs).append("</DATAITEM>");
	}

	private static StringBuilder tags(StringBuilder sb, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) sb.append('<').append(pairs[i]).append('>').append(escape(pairs[i + 1])).append("</").append(pairs[i]).append('>');
		return sb;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String s) {
		return ENTITY.matcher(s).replaceAll(m -> {
			String e = m.group(1);
			String c = e.startsWith("#x") ? Character.toString(Integer.parseInt(e.substring(2), 16))
					: e.startsWith("#") ? Character.toString(Integer.parseInt(e.substring(1)))
					: Map.of("lt", "<", "gt", ">", "amp", "&", "quot", "\"", "apos", "'").get(e);
			return Matcher.quoteReplacement(c);
		});
	}
}
