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
		for (Element g : kids(root, "generate")) {
			for (int n = 0; n < Integer.parseInt(a(g, "count")); n++) root.insertBefore(copy(g, a(g, "of"), n), g);
			root.removeChild(g);
		}
		for (String kind : new String[] { "invoice", "po" })
			for (Element r : kids(root, kind)) status(kind, a(r, "status"));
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
					+ "<soapenv:Body><ns1:" + method + "Response xmlns:ns1=\"" + NS + "\"><" + method + "Return>" + esc(result)
					+ "</" + method + "Return></ns1:" + method + "Response></soapenv:Body></soapenv:Envelope>";
		} catch (Refusal r) {
			return fault(r.getMessage());
		}
	}

	private static String fault(String message) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + esc(message)
				+ "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>";
	}

	private Element authenticate(Map<String, String> p) {
		String id = p.getOrDefault("userId", "").trim();
		Element u = first(kids(root, "user"), e -> a(e, "id").equalsIgnoreCase(id));
		if (u == null || !a(u, "password").equals(p.get("password"))) throw new Refusal("Invalid username or password.");
		if (!a(u, "alias").equalsIgnoreCase(p.getOrDefault("compAlias", "").trim())) throw new Refusal("Invalid company alias.");
		if ("Y".equals(p.get("useSSO")) && !"Y".equals(a(u, "sso"))) throw new Refusal("Single sign-on is not enabled for this user.");
		return u;
	}

	private void register() {
		methods.put("GetDashboardViews", p -> views());
		methods.put("GetDashboardData", p -> dashboard("invoice", invoiceFilter(p)));
		methods.put("GetInvoices", this::invoices);
		methods.put("GetInvoiceStatus", p -> choices(invoice(p)));
		methods.put("SaveInvoice", p -> save(invoice(p), req(p, "sstatus")));
		methods.put("GetInvoiceAcctEntry", p -> allocations(invoice(p)));
		methods.put("GetInvoiceHistory", p -> invoiceHistory(invoice(req(p, "filterCriteria"))));
		methods.put("GetInvoiceNextApprover", p -> approvers(invoice(p)));
		methods.put("GetInvoiceNotes", p -> notes(invoice(p)));
		methods.put("SaveInvoiceNote", p -> saveNote(invoice(p), p, "desc", p.get("noteDesc")));
		methods.put("DeleteInvoiceNotes", p -> deleteNotes(invoice(p), req(p, "noteIds")));
		methods.put("GetInvoiceImageData", this::image);
		methods.put("GetInstanceList", p -> instances());
		methods.put("GetReferenceList", this::references);
		methods.put("GetPODashboardData", p -> dashboard("po", poFilter(p)));
		methods.put("GetPOList", this::poList);
		methods.put("GetPOData", p -> poRow(new StringBuilder("<PODATA>"), po(p)).append("</PODATA>").toString());
		methods.put("GetPOStatus", p -> choices(po(p)));
		methods.put("SavePurchaseOrder", p -> save(po(p), req(p, "sstatus")));
		methods.put("GetPODetails", p -> poLines(po(p)));
		methods.put("GetPOHistory", p -> poHistory(po(p)));
		methods.put("GetPONextApprover", p -> approvers(po(p)));
		methods.put("GetPONotes", p -> notes(po(p)));
		methods.put("SavePONote", p -> saveNote(po(p), p, "type", p.get("noteType")));
		methods.put("DeletePONotes", p -> deleteNotes(po(p), req(p, "noteIds")));
		methods.put("GetPOReceiveList", this::receiveList);
		methods.put("SavePOReceive", this::saveReceive);
		methods.put("SavePOReceiveList", this::saveReceiveList);
		methods.put("SaveChangePassword", this::changePassword);
	}

	// ---- login, dashboards and lists ----

	private String views() {
		StringBuilder sb = new StringBuilder("<VIEWS>");
		int last = 0;
		for (Element v : kids(user, "view")) {
			item(sb, "ID", a(v, "id"), "NAME", a(v, "name"));
			last = Math.max(last, Integer.parseInt(a(v, "id")));
		}
		if ("Y".equals(a(user, "mustChange"))) item(sb, "ID", String.valueOf(last + 1), "NAME", "ChangePassword");
		StringBuilder menu = new StringBuilder("<MENU>");
		for (Element f : kids(user, "feature")) item(menu, "ID", a(f, "id"), "NAME", a(f, "title"), "SECTION", a(f, "section"), "URL", a(f, "url"));
		return sb.append("<FEATURES>").append(esc(menu.append("</MENU>").toString())).append("</FEATURES></VIEWS>").toString();
	}

	private String dashboard(String kind, Predicate<Element> keep) {
		StringBuilder sb = new StringBuilder("<DASHBOARD>");
		for (Element s : kids(root, "status")) {
			if (!a(s, "kind").equals(kind)) continue;
			List<Element> in = select(kids(root, kind), r -> a(r, "status").equals(a(s, "code")) && keep.test(r));
			BigDecimal total = BigDecimal.ZERO;
			for (Element r : in) total = total.add(kind.equals("po") ? poTotal(r) : amount(r));
			item(sb, "STATUSNAME", a(s, "name"), "STATUSCODE", a(s, "code"), "STATUSCOUNT", String.valueOf(in.size()), "STATUSTOTAL", money(total));
		}
		return sb.append("</DASHBOARD>").toString();
	}

	/** filterCriteria: instance ~ vendor ~ building ~ invoice from ~ to ~ due from ~ to ~ pay id. */
	private Predicate<Element> invoiceFilter(Map<String, String> p) {
		String[] f = criteria(p.get("filterCriteria"), 8);
		return r -> common(r, f) && within(a(r, "date"), f[3], f[4]) && within(a(r, "due"), f[5], f[6]) && (f[7].isEmpty() || f[7].equals(a(r, "payId")));
	}

	/** filterCriteria: instance ~ vendor ~ building ~ order from ~ to ~ (blank) ~ (blank) ~ PO number. */
	private Predicate<Element> poFilter(Map<String, String> p) {
		String[] f = criteria(p.get("filterCriteria"), 8);
		return r -> common(r, f) && within(a(r, "ordered"), f[3], f[4]) && (f[7].isEmpty() || f[7].equals(a(r, "num")));
	}

	private String invoices(Map<String, String> p) {
		Predicate<Element> keep = invoiceFilter(p).and(inStatus("invoice", p.get("sStatus")));
		StringBuilder sb = new StringBuilder("<INVOICES>");
		for (Element r : page(select(kids(root, "invoice"), keep), p))
			item(sb, "PAYID", a(r, "payId"), "INVOICENUM", a(r, "num"), "INVOICEDESC", a(r, "desc"), "STATUS", statusName("invoice", a(r, "status")),
					"STATUSCODE", a(r, "status"), "INVOICEDATE", mdy(a(r, "date")), "DUEDATE", mdy(a(r, "due")), "PERIODDATE", mdy(a(r, "period")),
					"VENDORREF", a(r, "vendor"), "VENDORNAME", refName(a(r, "vendor")), "BLDGREF", a(r, "building"), "BLDGNAME", refName(a(r, "building")),
					"AMOUNT", money(amount(r)), "IMAGECOUNT", a(r, "pages"));
		return sb.append("</INVOICES>").toString();
	}

	private String poList(Map<String, String> p) {
		StringBuilder sb = new StringBuilder("<POLIST>");
		for (Element r : page(select(kids(root, "po"), poFilter(p).and(inStatus("po", p.get("sStatus")))), p))
			poRow(sb.append("<DATAITEM>"), r).append("</DATAITEM>");
		return sb.append("</POLIST>").toString();
	}

	private StringBuilder poRow(StringBuilder sb, Element r) {
		List<Element> rows = kids(r, "receive");
		int received = 0, pending = 0;
		for (Element x : rows) {
			received += num(a(x, "received"));
			pending += num(a(x, "pending"));
		}
		String receive = rows.isEmpty() ? "" : pending == 0 ? "Received" : received == 0 ? "Not Received" : "Partially Received";
		boolean canReceive = "Y".equals(a(status("po", a(r, "status")), "receivable")) && pending > 0;
		return tags(sb, "INSTANCEID", a(instanceOf(r), "id"), "PONUM", a(r, "num"), "PODESC", a(r, "desc"), "ORDERDATE", stamp(a(r, "ordered")),
				"REQDATE", stamp(a(r, "required")), "POSTATUS", statusName("po", a(r, "status")), "POSTATUSCODE", a(r, "status"), "POTOTALAMT", money(poTotal(r)),
				"POBLDGREF", a(r, "building"), "POBLDGNAME", refName(a(r, "building")), "POVENREF", a(r, "vendor"), "POVENNAME", refName(a(r, "vendor")),
				"RECEIVESTATUS", receive, "CANRECEIVE", canReceive ? "Y" : "N", "SHIPNOTICE", a(r, "shipNotice"));
	}

	private String instances() {
		StringBuilder sb = new StringBuilder("<INSTANCES>");
		item(sb, "INSTANCENAME", "All Instances", "INSTANCEID", "0");
		for (Element i : kids(root, "instance")) item(sb, "INSTANCENAME", a(i, "name"), "INSTANCEID", a(i, "id"));
		return sb.append("</INSTANCES>").toString();
	}

	/** filterCriteria: "type ~ text" or "text" (type vendor, supplier or building); text matches the start of a code or name. */
	private String references(Map<String, String> p) {
		String[] f = p.getOrDefault("filterCriteria", "").split("~", 2);
		String type = f.length == 2 ? f[0].trim().toLowerCase(Locale.ROOT).replace("supplier", "vendor") : "";
		String text = f[f.length - 1].trim().toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder("<REFERENCES>");
		for (Element r : kids(root, "ref"))
			if ((type.isEmpty() || type.equals(a(r, "type")))
					&& (a(r, "code").toLowerCase(Locale.ROOT).startsWith(text) || a(r, "name").toLowerCase(Locale.ROOT).startsWith(text)))
				item(sb, "REFERENCE", a(r, "code"), "NAME", a(r, "name"), "INSTANCE", a(instanceOf(r), "name"));
		return sb.append("</REFERENCES>").toString();
	}

	// ---- one invoice or purchase order ----

	/** PRIMARY = the current status, SECONDARY = every other status of the kind; save() refuses the ones not allowed. */
	private String choices(Element r) {
		String kind = r.getTagName(), current = a(r, "status");
		StringBuilder sb = new StringBuilder("<STATUSLIST><PRIMARY name=\"" + esc(statusName(kind, current)) + "\" value=\"" + esc(current) + "\"/>");
		for (Element s : kids(root, "status"))
			if (a(s, "kind").equals(kind) && !a(s, "code").equals(current))
				sb.append("<SECONDARY name=\"").append(esc(a(s, "name"))).append("\" value=\"").append(esc(a(s, "code"))).append("\"/>");
		return sb.append("</STATUSLIST>").toString();
	}

	private String save(Element r, String code) {
		String kind = r.getTagName(), from = a(r, "status");
		Element to = findStatus(kind, code.trim());
		if (to == null) throw new Refusal("Unknown status '" + code.trim() + "'.");
		code = a(to, "code");
		if (code.equals(from)) return "Y";
		if (!Arrays.asList(a(status(kind, from), "next").split(" ")).contains(code))
			throw new Refusal(label(r) + " cannot move from " + statusName(kind, from) + " to " + a(to, "name") + ".");
		r.setAttribute("status", code);
		add(r, "history", "from", from, "to", code, "at", now(), "by", a(user, "id"));
		return "Y";
	}

	private String approvers(Element r) {
		StringBuilder sb = new StringBuilder("<APPROVERS>");
		for (String next : a(status(r.getTagName(), a(r, "status")), "next").split(" ")) {
			if (next.isEmpty()) continue;
			Element s = status(r.getTagName(), next);
			Element g = first(kids(root, "group"), e -> a(e, "name").equals(a(s, "group")));
			for (String u : (g == null ? "" : a(g, "users")).split(","))
				item(sb, "NEXTSTATUS", a(s, "name"), "GROUPNAME", a(s, "group"), "USERNAME", u.trim());
		}
		return sb.append("</APPROVERS>").toString();
	}

	private String allocations(Element inv) {
		List<Element> allocs = kids(inv, "alloc");
		BigDecimal sum = BigDecimal.ZERO;
		for (Element x : allocs) sum = sum.add(net(inv, x));
		StringBuilder sb = new StringBuilder("<ALLOCATIONS>");
		for (Element x : allocs) {
			BigDecimal[] t = taxes(x, net(inv, x));
			String share = sum.signum() == 0 ? "" : money(t[0].multiply(BigDecimal.valueOf(100)).divide(sum, 2, RoundingMode.HALF_UP));
			String building = a(x, "building").isEmpty() ? a(inv, "building") : a(x, "building");
			tags(sb.append("<DATAITEM>"), "BLDGREF", building, "BLDGNAME", refName(building), "UNITNO", a(x, "unit"), "ITEMDESC", a(x, "desc"));
			gl(sb, x);
			tax(sb, x, t);
			tags(sb, "NETAMT", money(t[0]), "TAXTOTAL", money(t[3]), "APUSTATUS", "", "PAYMENTSTATUS", "", "PONUM", a(x, "po"), "WONUM", a(x, "wo"),
					"FLATALLOC", "", "PERCENTALLOC", share, "UNITALLOC", "");
			sb.append("</DATAITEM>");
		}
		return sb.append("</ALLOCATIONS>").toString();
	}

	private String poLines(Element po) {
		StringBuilder sb = new StringBuilder("<PODETAILS>");
		for (Element x : kids(po, "line")) {
			BigDecimal[] t = taxes(x, lineAmount(x));
			String building = a(x, "building").isEmpty() ? a(po, "building") : a(x, "building");
			tags(sb.append("<DATAITEM>"), "BLDGREF", building, "BLDGNAME", refName(building), "UNITNO", a(x, "unit"), "ITEMDESC", a(x, "desc"));
			gl(sb, x);
			tax(sb, x, t);
			String updated = a(x, "updated").isEmpty() ? a(x, "at") : a(x, "updated");
			tags(sb, "UNITPRICE", money(dec(a(x, "price"))), "QTY", a(x, "qty"), "UOM", a(x, "uom"), "AMOUNT", money(t[0]), "TAX", money(t[1].add(t[2])),
					"TOTALAMT", money(t[3]), "CREATEDBY", a(x, "by"), "CREATEDDATE", stamp(a(x, "at")), "UPDATEDBY", a(x, "by"), "UPDATEDDATE", stamp(updated));
			sb.append("</DATAITEM>");
		}
		return sb.append("</PODETAILS>").toString();
	}

	/** One row per status change: the time in the from status runs from the previous change (or the invoice date). */
	private String invoiceHistory(Element inv) {
		StringBuilder sb = new StringBuilder("<HISTORY>");
		LocalDateTime from = when(a(inv, "date"));
		for (Element h : kids(inv, "history")) {
			LocalDateTime to = when(a(h, "at"));
			long days = ChronoUnit.DAYS.between(from.toLocalDate(), to.toLocalDate());
			item(sb, "STATUSFROM", statusName("invoice", a(h, "from")), "STATUSTO", statusName("invoice", a(h, "to")),
					"STATUSFROMDATE", MDY.format(from), "STATUSFROMTIME", CLOCK.format(from), "STATUSTODATE", MDY.format(to), "STATUSTOTIME", CLOCK.format(to),
					"STATUSCREATEDBYUSER", a(h, "by"), "STATUSCREATEDBYUNAME", userName(a(h, "by")), "STATUSWORKFLOWNAME", a(findStatus("invoice", a(h, "from")), "group"),
					"STATUSAGEOFCASE", days + (days == 1 ? " day" : " days"));
			from = to;
		}
		return sb.append("</HISTORY>").toString();
	}

	private String poHistory(Element po) {
		StringBuilder sb = new StringBuilder("<HISTORY>");
		for (Element h : kids(po, "history"))
			item(sb, "STATUSFROM", statusName("po", a(h, "from")), "STATUSTO", statusName("po", a(h, "to")), "STATUSDATE", stamp(a(h, "at")),
					"STATUSBY", a(h, "by"), "WFFROM", a(findStatus("po", a(h, "from")), "group"), "WFTO", a(findStatus("po", a(h, "to")), "group"));
		return sb.append("</HISTORY>").toString();
	}

	private String image(Map<String, String> p) {
		Element inv = invoice(p);
		int page = number(p, "pageNo", 1), pages = num(a(inv, "pages"));
		if (page < 1 || page > pages) throw new Refusal("Page " + page + " of invoice " + a(inv, "payId") + " was not found (" + pages + " pages).");
		String type = "png".equalsIgnoreCase(p.get("imgType")) ? "png" : "gif";
		Color colour = PAGE_COLOURS[(page - 1) % PAGE_COLOURS.length];
		return "<IMAGE><FRONTFLAG>N</FRONTFLAG><IMAGEDES>image/" + type + "</IMAGEDES><IMAGEDATA>" + picture(40, 52, colour, type)
				+ "</IMAGEDATA><IMAGEDES>invoice-" + a(inv, "payId") + "-page-" + page + "." + type + "</IMAGEDES><IMAGEDATA>"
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
		for (Element n : kids(r, "note"))
			item(sb, "NOTEID", a(n, "id"), "NOTEDESC", a(n, "desc"), "NOTETYPE", a(n, "type"), "NOTECOMMENTS", a(n, "comments"), "USERNAME", a(n, "by"),
					"NOTEDATE", stamp(a(n, "at")), "NOTEEDIT", a(n, "by").equalsIgnoreCase(a(user, "id")) ? "YES" : "NO");
		return sb.append("</NOTES>").toString();
	}

	/** action "add" or "modify"; field is "desc" (invoice notes) or "type" (PO notes). */
	private String saveNote(Element r, Map<String, String> p, String field, String value) {
		String action = req(p, "action"), comments = p.getOrDefault("noteComments", "");
		value = value == null || value.equals("null") ? "" : value;
		if (comments.isBlank()) throw new Refusal("The note text is required.");
		if (action.equalsIgnoreCase("add")) {
			int id = 0;
			for (Element n : descendants("note")) id = Math.max(id, num(a(n, "id")));
			add(r, "note", "id", String.valueOf(id + 1), field, value, "comments", comments, "by", a(user, "id"), "at", now());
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
		Element n = first(kids(r, "note"), e -> a(e, "id").equals(id));
		if (n == null) throw new Refusal("Note " + id + " of " + label(r).toLowerCase(Locale.ROOT) + " was not found.");
		if (!a(n, "by").equalsIgnoreCase(a(user, "id"))) throw new Refusal("Only " + a(n, "by") + " can change note " + id + ".");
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
			for (Element x : kids(po, "receive")) receiveRow(sb, po, x);
			return sb.append("</RECEIVELIST>").toString();
		}
		String[] f = criteria(criteria, 7);
		List<Element> open = new ArrayList<>();
		for (Element po : kids(root, "po"))
			if ("Y".equals(a(status("po", a(po, "status")), "receivable")) && common(po, f) && within(a(po, "ordered"), f[3], f[4])
					&& (f[5].isEmpty() || f[5].equals(a(po, "num"))) && a(po, "desc").toLowerCase(Locale.ROOT).contains(f[6].toLowerCase(Locale.ROOT)))
				open.addAll(select(kids(po, "receive"), x -> num(a(x, "pending")) > 0));
		tags(sb, "TOTALCOUNT", String.valueOf(open.size()));
		for (Element x : page(open, p)) receiveRow(sb, (Element) x.getParentNode(), x);
		return sb.append("</RECEIVELIST>").toString();
	}

	private void receiveRow(StringBuilder sb, Element po, Element x) {
		item(sb, "RCVID", a(x, "id"), "SHIPID", a(x, "ship"), "PONUM", a(po, "num"), "PODESC", a(po, "desc"), "VENDORNAME", refName(a(po, "vendor")),
				"VENDORREF", a(po, "vendor"), "BLDGNAME", refName(a(po, "building")), "BLDGREF", a(po, "building"), "QTYSHIPPED", a(x, "shipped"),
				"QTYPENDING", a(x, "pending"), "QTYRECEIVED", a(x, "received"), "RECEIVEDATE", mdy(a(x, "date")), "ISSUE", a(x, "issue"), "COMMENTS", a(x, "comments"));
	}

	/** A row that already has a received quantity is locked in the app: then only date, issue and comments change. */
	private String saveReceive(Map<String, String> p) {
		Element x = receiveRow(req(p, "rcvId"));
		String date = receiveDate(p.getOrDefault("rDate", ""));
		int qty = num(a(x, "received")) > 0 ? 0 : quantity(x, p.getOrDefault("qty", ""));
		receive(x, qty, date, p.getOrDefault("issue", ""), p.getOrDefault("comments", ""));
		return "Y";
	}

	/** receiveItems: "rcvId ~ shipId ~ qty ~ date ~ issue ~ comments" joined by "^"; all are checked before any is saved. */
	private String saveReceiveList(Map<String, String> p) {
		List<Object[]> saves = new ArrayList<>();
		for (String item : req(p, "receiveItems").split("\\^")) {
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
		Element x = first(descendants("receive"), e -> a(e, "id").equals(id.trim()));
		if (x == null) throw new Refusal("Receive line " + id.trim() + " was not found.");
		Element po = (Element) x.getParentNode();
		if (!"Y".equals(a(status("po", a(po, "status")), "receivable")))
			throw new Refusal("Purchase order " + a(po, "num") + " is " + statusName("po", a(po, "status")) + " and cannot be received.");
		return x;
	}

	private static int quantity(Element x, String qty) {
		int q;
		try {
			q = Integer.parseInt(qty.trim());
		} catch (NumberFormatException e) {
			throw new Refusal("Quantity received must be a number: '" + qty + "'.");
		}
		int pending = num(a(x, "pending"));
		if (q < 1 || q > pending) throw new Refusal("Quantity received must be between 1 and the quantity pending (" + pending + ") on line " + a(x, "id") + ".");
		return q;
	}

	private static String receiveDate(String text) {
		return text.isBlank() ? MDY.format(LocalDate.now()) : MDY.format(day(text));
	}

	private static void receive(Element x, int qty, String date, String issue, String comments) {
		x.setAttribute("pending", String.valueOf(num(a(x, "pending")) - qty));
		x.setAttribute("received", String.valueOf(num(a(x, "received")) + qty));
		x.setAttribute("shipped", String.valueOf(Math.max(0, num(a(x, "shipped")) - qty)));
		x.setAttribute("date", date);
		x.setAttribute("issue", issue);
		x.setAttribute("comments", comments);
	}

	// ---- password ----

	private String changePassword(Map<String, String> p) {
		String current = p.getOrDefault("currentPassword", ""), next = p.getOrDefault("newPassword", "");
		if (!current.equals(a(user, "password"))) throw new Refusal("The current password is incorrect.");
		if (!next.equals(p.getOrDefault("confirmPassword", ""))) throw new Refusal("The new password and its confirmation do not match.");
		if (next.length() < 8) throw new Refusal("The new password must be at least 8 characters long.");
		if (next.equals(current)) throw new Refusal("The new password must differ from the current one.");
		user.setAttribute("password", next);
		user.setAttribute("mustChange", "N");
		return "Y";
	}

	// ---- lookups and sums ----

	private Element invoice(Map<String, String> p) {
		return invoice(req(p, "payId"));
	}

	private Element invoice(String payId) {
		Element r = first(kids(root, "invoice"), e -> a(e, "payId").equals(payId.trim()));
		if (r == null) throw new Refusal("Invoice " + payId.trim() + " was not found.");
		return r;
	}

	private Element po(Map<String, String> p) {
		return po(req(p, "poNum"));
	}

	private Element po(String num) {
		Element r = first(kids(root, "po"), e -> a(e, "num").equals(num.trim()));
		if (r == null) throw new Refusal("Purchase order " + num.trim() + " was not found.");
		return r;
	}

	private static String label(Element r) {
		return r.getTagName().equals("po") ? "Purchase order " + a(r, "num") : "Invoice " + a(r, "payId");
	}

	private Element status(String kind, String code) {
		Element s = findStatus(kind, code);
		if (s == null) throw new IllegalStateException("No " + kind + " status " + code + " in " + DATA_FILE);
		return s;
	}

	/** The status of that code (or, leniently, of that name with or without spaces); null if none. */
	private Element findStatus(String kind, String code) {
		return first(kids(root, "status"), s -> a(s, "kind").equals(kind) && (a(s, "code").equalsIgnoreCase(code) || squash(a(s, "name")).equals(squash(code))));
	}

	private String statusName(String kind, String code) {
		Element s = findStatus(kind, code);
		return s == null ? code : a(s, "name");
	}

	private Predicate<Element> inStatus(String kind, String wanted) {
		if (wanted == null || wanted.isBlank()) return r -> true;
		Element s = findStatus(kind, wanted.trim());
		if (s == null) throw new Refusal("Unknown status '" + wanted + "'.");
		return r -> a(r, "status").equals(a(s, "code"));
	}

	private String refName(String code) {
		return a(first(kids(root, "ref"), r -> a(r, "code").equals(code)), "name");
	}

	private Element instanceOf(Element r) {
		String id = r.getTagName().equals("ref") ? a(r, "instance") : a(first(kids(root, "ref"), x -> a(x, "code").equals(a(r, "building"))), "instance");
		return first(kids(root, "instance"), i -> a(i, "id").equals(id));
	}

	private String userName(String id) {
		Element u = first(kids(root, null), e -> (e.getTagName().equals("user") || e.getTagName().equals("person")) && a(e, "id").equalsIgnoreCase(id));
		return u == null ? id : a(u, "name");
	}

	/** Instance (id or name; "0" = all), vendor and building (code or name) filters, positions 0-2. */
	private boolean common(Element r, String[] f) {
		Element i = instanceOf(r);
		return (f[0].isEmpty() || f[0].equals("0") || f[0].equals(a(i, "id")) || f[0].equalsIgnoreCase(a(i, "name")))
				&& (f[1].isEmpty() || f[1].equalsIgnoreCase(a(r, "vendor")) || f[1].equalsIgnoreCase(refName(a(r, "vendor"))))
				&& (f[2].isEmpty() || f[2].equalsIgnoreCase(a(r, "building")) || f[2].equalsIgnoreCase(refName(a(r, "building"))));
	}

	private static boolean within(String date, String from, String to) {
		LocalDate d = when(date).toLocalDate();
		return (from.isEmpty() || !d.isBefore(day(from))) && (to.isEmpty() || !d.isAfter(day(to)));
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
		if (!a(inv, "amount").isEmpty()) return dec(a(inv, "amount"));
		BigDecimal sum = BigDecimal.ZERO;
		for (Element x : kids(inv, "alloc")) sum = sum.add(taxes(x, net(inv, x))[3]);
		return sum;
	}

	private static BigDecimal net(Element inv, Element alloc) {
		String net = a(alloc, "net").isEmpty() ? a(inv, "amount") : a(alloc, "net");
		return dec(net.isEmpty() ? "0" : net);
	}

	private static BigDecimal lineAmount(Element line) {
		return dec(a(line, "price")).multiply(BigDecimal.valueOf(num(a(line, "qty"))));
	}

	private BigDecimal poTotal(Element po) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Element x : kids(po, "line")) sum = sum.add(taxes(x, lineAmount(x))[3]);
		return sum;
	}

	/** {net, tax 1, tax 2, total} of an allocation or PO line, with the rates of its tax group. */
	private BigDecimal[] taxes(Element row, BigDecimal net) {
		Element g = first(kids(root, "taxgroup"), e -> a(e, "code").equals(a(row, "tax")));
		BigDecimal t1 = g == null ? BigDecimal.ZERO : percent(net, a(g, "tax1")), t2 = g == null ? BigDecimal.ZERO : percent(net, a(g, "tax2"));
		return new BigDecimal[] { net, t1, t2, net.add(t1).add(t2) };
	}

	private void tax(StringBuilder sb, Element row, BigDecimal[] t) {
		Element g = first(kids(root, "taxgroup"), e -> a(e, "code").equals(a(row, "tax")));
		if (g == null) return;
		sb.append("<TAXRATEGROUP Label=\"").append(esc(a(g, "label"))).append("\">").append(esc(a(g, "code"))).append("</TAXRATEGROUP>");
		tags(sb, "TAXRATE1", a(g, "tax1"), "TAXRATE2", a(g, "tax2"), "TRANTYPE", a(g, "tranType"));
		sb.append("<TAXAMOUNT1 Label=\"").append(esc(a(g, "tax1Label"))).append("\">").append(money(t[1])).append("</TAXAMOUNT1>");
		sb.append("<TAXAMOUNT2 Label=\"").append(esc(a(g, "tax2Label"))).append("\">").append(money(t[2])).append("</TAXAMOUNT2>");
	}

	/** GLFIELD1..4: the code, with the slot type and the code's name and description as attributes. */
	private void gl(StringBuilder sb, Element row) {
		String[] types = a(root, "glTypes").split("\\|");
		for (int slot = 1; slot <= 4; slot++) {
			String s = String.valueOf(slot), code = a(row, "gl" + slot);
			Element g = first(kids(root, "gl"), e -> a(e, "slot").equals(s) && a(e, "code").equals(code));
			sb.append("<GLFIELD").append(s).append(" Type=\"").append(esc(slot <= types.length ? types[slot - 1] : "")).append("\" Name=\"")
					.append(esc(a(g, "name"))).append("\" Description=\"").append(esc(a(g, "desc"))).append("\">").append(esc(code)).append("</GLFIELD").append(s).append(">");
		}
	}

	// ---- small helpers ----

	private static String req(Map<String, String> p, String name) {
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

	private static int num(String text) {
		return text.isEmpty() ? 0 : Integer.parseInt(text.trim());
	}

	private static BigDecimal dec(String text) {
		return new BigDecimal(text.trim());
	}

	private static BigDecimal percent(BigDecimal amount, String rate) {
		return amount.multiply(dec(rate.isEmpty() ? "0" : rate)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
	}

	private static String money(BigDecimal d) {
		return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static String squash(String s) {
		return s.replace(" ", "").toLowerCase(Locale.ROOT);
	}

	private static LocalDate day(String text) {
		try {
			return LocalDate.parse(text.trim(), DAY);
		} catch (DateTimeParseException e) {
			throw new Refusal("Malformed request: '" + text + "' is not a date (MM/dd/yyyy).");
		}
	}

	private static LocalDateTime when(String text) {
		return LocalDateTime.parse(text.trim(), WHEN);
	}

	private static String mdy(String text) {
		return text.isEmpty() ? "" : MDY.format(when(text));
	}

	private static String stamp(String text) {
		return text.isEmpty() ? "" : STAMP.format(when(text));
	}

	private static String now() {
		return STORED.format(LocalDateTime.now());
	}

	/** An attribute, "" when it or the element is missing. */
	private static String a(Element e, String name) {
		return e == null ? "" : e.getAttribute(name);
	}

	private static List<Element> kids(Element e, String tag) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) out.add((Element) n);
		return out;
	}

	private List<Element> descendants(String tag) {
		List<Element> out = new ArrayList<>();
		for (Element r : kids(root, null)) out.addAll(kids(r, tag));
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
		for (Element k : kids(src, null)) e.appendChild(copy(k, k.getTagName(), n));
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
		for (int i = 0; i < pairs.length; i += 2) sb.append('<').append(pairs[i]).append('>').append(esc(pairs[i + 1])).append("</").append(pairs[i]).append('>');
		return sb;
	}

	private static String esc(String s) {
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
