/*
 * Answers record SOAP calls from a loopback HTTP server on a free port, reading no credentials and
 * keeping each table's rows in memory only, so they vanish on stop. handle takes the table from
 * the path before .do and the action from the SOAPAction header, then runs answer under the
 * instance lock, and any failure, such as a missing sys_id in get or update or an unknown action,
 * returns status 500 with a SOAP fault. isValid always answers with an empty body, and aggregate
 * values skip fields that are not plain numbers.
 */
package com.glide.communications.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the record SOAP web service (&lt;table&gt;.do?SOAP) of the central server, which cannot
 * be had. A plain loopback HTTP service keeping records in memory per table; it answers the SOAP
 * actions RemoteGlideRecord, RemoteGlideAggregate and GlideSoap send (insert, update, deleteRecord,
 * get, getRecords, getKeys, aggregate, isValid), each computed from the request.
 * Queries: field parameters (a value, or ^OP^value), __encoded_query (field=v, !=, IN, LIKE,
 * STARTSWITH, &gt;, &lt;, &gt;=, &lt;= joined by ^), __order_by, __order_by_desc, __limit; aggregates
 * take GROUP_BY and HAVING.
 */
public class RecordSoapService {

	private final Map<String, List<Map<String, String>>> fTables = new ConcurrentHashMap<>();
	private final HttpServer fServer;

	public RecordSoapService() throws IOException {
		fServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fServer.createContext("/", this::handle);
		fServer.start();
	}

	/** The instance URL clients are given, e.g. http://127.0.0.1:PORT/ */
	public String getURL() {
		return "http://127.0.0.1:" + fServer.getAddress().getPort() + "/";
	}

	public List<Map<String, String>> getTable(String table) {
		return fTables.computeIfAbsent(table, t -> new ArrayList<>());
	}

	public void stop() {
		fServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestHeaders().getFirst("SOAPAction");
		try {
			if (!path.endsWith(".do") || method == null)
				throw new IllegalArgumentException("not a record SOAP request: " + path);

			method = method.replace("\"", "");
			String table = path.substring(1, path.length() - 3);
			InputStream in = ex.getRequestBody();
			if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
				in = new GZIPInputStream(in);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().parse(in);
			Element op = firstChild((Element) doc.getElementsByTagNameNS("*", "Body").item(0));
			List<String[]> params = new ArrayList<>();
			for (Element e = firstChild(op); e != null; e = nextSibling(e))
				if (!e.getLocalName().equals("__attributes"))
					params.add(new String[] { e.getLocalName(), e.getTextContent() });

			String answer;
			synchronized (this) {
				answer = answer(method, getTable(table), params);
			}
			send(ex, 200, "<" + method + "Response>" + answer + "</" + method + "Response>");
		} catch (Exception e) {
			send(ex, 500, "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
					+ "</faultstring><detail>" + esc(e.getClass().getSimpleName()) + "</detail></SOAP-ENV:Fault>");
		}
	}

	private String answer(String method, List<Map<String, String>> rows, List<String[]> params) {
		StringBuilder sb = new StringBuilder();
		switch (method) {
		case "insert": {
			Map<String, String> row = new LinkedHashMap<>();
			for (String[] p : params)
				if (!p[0].contains("."))
					row.put(p[0], p[1]);
			row.put("sys_id", UUID.randomUUID().toString().replace("-", ""));
			rows.add(row);
			return "<sys_id>" + row.get("sys_id") + "</sys_id>";
		}
		case "update": {
			Map<String, String> row = bySysId(rows, value(params, "sys_id"));
			for (String[] p : params)
				if (!p[0].contains("."))
					row.put(p[0], p[1]);
			return "<sys_id>" + row.get("sys_id") + "</sys_id>";
		}
		case "deleteRecord": {
			boolean removed = rows.removeIf(r -> r.get("sys_id").equals(value(params, "sys_id")));
			return "<count>" + (removed ? 1 : 0) + "</count>";
		}
		case "get": {
			Map<String, String> row = bySysId(rows, value(params, "sys_id"));
			row.forEach((k, v) -> sb.append(element(k, v)));
			return sb.toString();
		}
		case "getKeys": {
			List<Map<String, String>> found = select(rows, params);
			List<String> ids = new ArrayList<>();
			found.forEach(r -> ids.add(r.get("sys_id")));
			return "<sys_id>" + String.join(",", ids) + "</sys_id><count>" + ids.size() + "</count>";
		}
		case "getRecords": {
			List<Map<String, String>> found = select(rows, params);
			sb.append("<count>").append(found.size()).append("</count>");
			for (Map<String, String> r : found) {
				sb.append("<getRecordsResult>");
				r.forEach((k, v) -> sb.append(element(k, v)));
				sb.append("</getRecordsResult>");
			}
			return sb.toString();
		}
		case "aggregate":
			return aggregate(select(rows, params), params);
		case "isValid":
			return "";
		default:
			throw new IllegalArgumentException("unknown SOAP action " + method);
		}
	}

	/** One result per group (one in all without GROUP_BY): the group values, then each function's value per field. */
	private String aggregate(List<Map<String, String>> rows, List<String[]> params) {
		List<String> groupBy = values(params, "GROUP_BY");
		Map<List<String>, List<Map<String, String>>> groups = new LinkedHashMap<>();
		for (Map<String, String> r : rows) {
			List<String> key = new ArrayList<>();
			groupBy.forEach(g -> key.add(r.get(g)));
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
		}
		if (groupBy.isEmpty() && groups.isEmpty())
			groups.put(new ArrayList<>(), new ArrayList<>());
		// HAVING fn^field^op^value keeps the groups whose function value passes the comparison
		for (String having : values(params, "HAVING")) {
			String[] h = having.split("\\^", 4);
			groups.values().removeIf(g -> !compare(h[0], h[2], h[3]).test(Map.of(h[0], number(compute(h[0], h[1], g)))));
		}

		StringBuilder sb = new StringBuilder("<count>" + groups.size() + "</count>");
		for (Map.Entry<List<String>, List<Map<String, String>>> g : groups.entrySet()) {
			sb.append("<aggregateResult>");
			for (int i = 0; i < groupBy.size(); i++)
				sb.append(element(groupBy.get(i), g.getKey().get(i)));
			for (String[] p : params) {
				if (p[0].matches("COUNT|SUM|AVG|MIN|MAX"))
					sb.append(element(p[0], number(compute(p[0], p[1], g.getValue()))));
			}
			sb.append("</aggregateResult>");
		}
		return sb.toString();
	}

	/** The function's value over the field of the rows (COUNT counts the rows). */
	private static double compute(String fn, String field, List<Map<String, String>> rows) {
		List<Double> nums = new ArrayList<>();
		for (Map<String, String> r : rows)
			if (r.get(field) != null && r.get(field).matches("-?[0-9.]+"))
				nums.add(Double.valueOf(r.get(field)));
		return fn.equals("COUNT") ? rows.size()
				: fn.equals("SUM") ? nums.stream().mapToDouble(d -> d).sum()
				: fn.equals("AVG") ? nums.stream().mapToDouble(d -> d).average().orElse(0)
				: fn.equals("MIN") ? nums.stream().mapToDouble(d -> d).min().orElse(0)
				: nums.stream().mapToDouble(d -> d).max().orElse(0);
	}

	private static String number(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}

	private List<Map<String, String>> select(List<Map<String, String>> rows, List<String[]> params) {
		Predicate<Map<String, String>> filter = r -> true;
		String orderBy = null;
		boolean desc = false;
		int limit = Integer.MAX_VALUE;
		for (String[] p : params) {
			String name = p[0], v = p[1];
			if (name.equals("__encoded_query")) {
				for (String cond : v.split("\\^"))
					if (cond.length() > 0)
						filter = filter.and(condition(cond));
			} else if (name.equals("__order_by"))
				orderBy = v;
			else if (name.equals("__order_by_desc")) {
				orderBy = v;
				desc = true;
			} else if (name.equals("__limit"))
				limit = Integer.parseInt(v);
			else if (!name.startsWith("__") && !name.contains(".") && !name.matches("COUNT|SUM|AVG|MIN|MAX|GROUP_BY|HAVING")) {
				if (v.startsWith("^") && v.indexOf('^', 1) > 0) {
					int i = v.indexOf('^', 1);
					filter = filter.and(compare(name, v.substring(1, i), v.substring(i + 1)));
				} else
					filter = filter.and(compare(name, "=", v));
			}
		}

		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> r : rows)
			if (filter.test(r))
				found.add(r);
		if (orderBy != null) {
			String field = orderBy;
			Comparator<Map<String, String>> c = Comparator.comparing(r -> String.valueOf(r.get(field)));
			found.sort(desc ? c.reversed() : c);
		}
		return found.size() > limit ? found.subList(0, limit) : found;
	}

	private static Predicate<Map<String, String>> condition(String cond) {
		for (String op : new String[] { "NOT IN", "IN", "STARTSWITH", "LIKE", "!=", ">=", "<=", "=", ">", "<" }) {
			int i = cond.indexOf(op);
			if (i > 0)
				return compare(cond.substring(0, i), op, cond.substring(i + op.length()));
		}
		throw new IllegalArgumentException("bad query condition " + cond);
	}

	private static Predicate<Map<String, String>> compare(String field, String op, String v) {
		return r -> {
			String x = r.get(field);
			switch (op) {
			case "=": return v.equals(x);
			case "!=": case "NE": return !v.equals(x);
			case "IN": return x != null && List.of(v.split(",")).contains(x);
			case "NOT IN": return x == null || !List.of(v.split(",")).contains(x);
			case "LIKE": return x != null && x.contains(v);
			case "STARTSWITH": return x != null && x.startsWith(v);
			default:
				if (x == null)
					return false;
				int c = x.matches("-?[0-9.]+") && v.matches("-?[0-9.]+") ? Double.compare(Double.parseDouble(x), Double.parseDouble(v)) : x.compareTo(v);
				switch (op) {
				case ">": case "GT": return c > 0;
				case "<": case "LT": return c < 0;
				case ">=": case "GTE": return c >= 0;
				case "<=": case "LTE": return c <= 0;
				default: throw new IllegalArgumentException("unknown operator " + op);
				}
			}
		};
	}

	private static Map<String, String> bySysId(List<Map<String, String>> rows, String sysId) {
		for (Map<String, String> r : rows)
			if (r.get("sys_id").equals(sysId))
				return r;
		throw new IllegalArgumentException("no record " + sysId);
	}

	private static String value(List<String[]> params, String name) {
		List<String> v = values(params, name);
		return v.isEmpty() ? null : v.get(0);
	}

	private static List<String> values(List<String[]> params, String name) {
		List<String> out = new ArrayList<>();
		for (String[] p : params)
			if (p[0].equals(name))
				out.add(p[1]);
		return out;
	}

	private static Element firstChild(Node n) {
		Node c = n.getFirstChild();
		while (c != null && c.getNodeType() != Node.ELEMENT_NODE)
			c = c.getNextSibling();
		return (Element) c;
	}

	private static Element nextSibling(Node n) {
		Node c = n.getNextSibling();
		while (c != null && c.getNodeType() != Node.ELEMENT_NODE)
			c = c.getNextSibling();
		return (Element) c;
	}

	private static String element(String name, String value) {
		return "<" + name + ">" + (value == null ? "" : esc(value)) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
		ex.close();
	}
}
