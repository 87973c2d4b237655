/*
 * Stand-in for the transit web service that WebServiceUtil.requestService calls (a server that
 * can't be had here). A com.sun.net.httpserver server on 127.0.0.1 that answers the app's SOAP
 * calls from a data file of its own (transit-data.xml beside this file, read again on every
 * request), and serves the ad images itself. Every answer is computed from that data.
 */
package transit;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Answers SOAP POSTs on the loopback interface. handle takes the first element inside Body as the
 * method and turns the text of its inputXML child into a tag-to-text map. It then re-reads the
 * data file and lets answer build the reply by method name; replies for methods outside PLAIN are
 * gzipped and Base64-encoded before going into the Result element. Distances are haversine metres
 * summed station to station along a line's up or down id list, and a bus sits idx stops in plus
 * the fraction rat of the next gap. Paths under /ad/ get a 64×32 PNG, and an exception becomes a
 * status-500 fault.
 */
public class TransitServer implements HttpHandler {

	/** Methods that the app calls with isGzip false: their replies are plain text. */
	private static final List<String> PLAIN = Arrays.asList("mb_get_line_vehicle_pos", "mb_get_line_vehicles",
			"mb_get_station_distance");

	private static final int NEAR_METRES = 800;

	private final HttpServer server;
	private final File data;

	/**
	 * Starts the service on 127.0.0.1 at the given port (0 for any free one), reading a copy of
	 * transit-data.xml that the caller may change between requests.
	 */
	public static TransitServer start(int port) throws IOException {
		File data = File.createTempFile("transit-data", ".xml");
		data.deleteOnExit();
		try (InputStream in = TransitServer.class.getResourceAsStream("transit-data.xml")) {
			Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new TransitServer(port, data);
	}

	private TransitServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws";
	}

	/** The data file this server reads. */
	public File dataFile() {
		return data;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/ad/")) {
				sendAd(exchange, path.substring(4).replace(".png", ""));
				return;
			}
			Document envelope = parse(exchange.getRequestBody());
			Element method = firstChild((Element) envelope.getElementsByTagNameNS("*", "Body").item(0));
			String name = method.getLocalName();
			Element input = firstChildNamed(method, "inputXML");
			Map<String, String> in = input == null ? new HashMap<String, String>() : fields(input.getTextContent());
			String reply = answer(name, in, load());
			String result = PLAIN.contains(name) ? reply : gzipBase64(reply);
			send(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
					+ "http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + name + "Response xmlns=\""
					+ method.getNamespaceURI() + "\"><" + name + "Result>" + escape(result) + "</" + name
					+ "Result></" + name + "Response></soap:Body></soap:Envelope>");
		} catch (Exception e) {
			send(exchange, 500, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
					+ "http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>soap:Server"
					+ "</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soap:Fault>"
					+ "</soap:Body></soap:Envelope>");
		}
	}

	private String answer(String method, Map<String, String> in, Element root) {
		StringBuilder out = new StringBuilder();
		if ("get_service_address".equals(method)) {
			out.append("<root version=\"").append(escape(root.getAttribute("version"))).append("\">");
			for (Element city : children(root, "city")) {
				item(out, "city_name", city.getAttribute("name"), "ws", url(), "busplay_addr", url(), "strsvr",
						city.getAttribute("strsvr"), "cid", city.getAttribute("cid"), "city", city.getAttribute("area"),
						"city_code", city.getAttribute("code"), "city_lat", city.getAttribute("lat"), "city_lng",
						city.getAttribute("lng"));
			}
			return out.append("</root>").toString();
		}
		out.append("<root>");
		if ("mb_get_AdInfo".equals(method)) {
			for (Element city : children(root, "city")) {
				if (city.getAttribute("area").equals(in.get("city"))) {
					for (Element ad : children(city, "ad")) {
						String base = url().replace("/ws", "/ad/");
						item(out, "adid", ad.getAttribute("adid"), "city", city.getAttribute("area"), "title",
								ad.getAttribute("title"), "imagepath", base + ad.getAttribute("adid") + ".png",
								"invalid", "0", "persist", "1", "kind", "1", "place", "1", "datefrom", "2026-01-01",
								"dateend", "2027-12-31", "content", ad.getAttribute("content"));
					}
				}
			}
		} else if ("mb_get_line_by_name".equals(method)) {
			String key = value(in, "road_name");
			for (Element line : children(city(root, in.get("cid")), "line")) {
				if (line.getAttribute("name").contains(key)) {
					out.append("<item");
					lineAttributes(out, root, line);
					out.append("/>");
				}
			}
		} else if ("mb_get_station_by_name".equals(method)) {
			String key = value(in, "statioin_name");
			for (Element station : children(city(root, in.get("cid")), "station")) {
				if (station.getAttribute("name").contains(key)) {
					item(out, "id", station.getAttribute("id"), "name", station.getAttribute("name"), "lat",
							station.getAttribute("lat"), "lng", station.getAttribute("lng"));
				}
			}
		} else if ("mb_get_line_by_stationid".equals(method)) {
			String stationId = in.get("station_id");
			for (Element line : children(city(root, in.get("cid")), "line")) {
				for (int dir = 1; dir <= 2; dir++) {
					int k = route(line, dir).indexOf(stationId);
					if (k >= 0) {
						List<Element> before = before(root, line, dir, k);
						out.append("<item");
						lineAttributes(out, root, line);
						attributes(out, "type", String.valueOf(dir));
						if (!before.isEmpty()) {
							Element bus = before.get(0);
							attributes(out, "station_count", String.valueOf(stopsTo(bus, k)), "distance",
									String.valueOf(Math.round(metresTo(root, line, bus, k))));
						}
						out.append("/>");
					}
				}
			}
		} else if ("mb_get_station_by_latlng".equals(method)) {
			double lat = Double.parseDouble(in.get("lat"));
			double lng = Double.parseDouble(in.get("lng"));
			List<Element> near = new ArrayList<Element>();
			final Map<Element, Double> metres = new HashMap<Element, Double>();
			for (Element station : children(city(root, in.get("cid")), "station")) {
				double d = metres(lat, lng, station);
				if (d <= NEAR_METRES) {
					near.add(station);
					metres.put(station, d);
				}
			}
			Collections.sort(near, new Comparator<Element>() {
				@Override
				public int compare(Element a, Element b) {
					return Double.compare(metres.get(a), metres.get(b));
				}
			});
			for (Element station : near) {
				item(out, "id", station.getAttribute("id"), "name", station.getAttribute("name"), "lat",
						station.getAttribute("lat"), "lng", station.getAttribute("lng"), "distance",
						String.valueOf(Math.round(metres.get(station))));
			}
		} else if ("mb_getstation_by_line".equals(method)) {
			Element line = line(root, in.get("line_id"));
			for (int dir = 1; dir <= 2; dir++) {
				for (String id : route(line, dir)) {
					Element station = station(root, id);
					item(out, "id", id, "name", station.getAttribute("name"), "type", String.valueOf(dir), "lat",
							station.getAttribute("lat"), "lng", station.getAttribute("lng"));
				}
			}
		} else if ("mb_get_line_vehicle_pos".equals(method) || "mb_get_line_vehicles".equals(method)) {
			Element line = line(root, in.get("line_id"));
			int dir = direction(line, in.get("wait_stationid"));
			boolean positions = "mb_get_line_vehicle_pos".equals(method);
			// positions furthest along first: the app takes the first bus before its station
			for (Element bus : positions ? furthestFirst(root, line, dir) : buses(root, line, dir)) {
				int idx = Integer.parseInt(bus.getAttribute("idx"));
				if (positions) {
					item(out, "vid", bus.getAttribute("vid"), "idx", String.valueOf(idx), "rat", bus.getAttribute("rat"),
							"sp", bus.getAttribute("sp"), "cnt", String.valueOf(idx), "dist",
							String.valueOf(Math.round(position(root, line, bus))));
				} else {
					List<String> route = route(line, dir);
					Element from = station(root, route.get(idx));
					Element to = station(root, route.get(Math.min(idx + 1, route.size() - 1)));
					double rat = Double.parseDouble(bus.getAttribute("rat"));
					double lat = coordinate(from, "lat") + rat * (coordinate(to, "lat") - coordinate(from, "lat"));
					double lng = coordinate(from, "lng") + rat * (coordinate(to, "lng") - coordinate(from, "lng"));
					item(out, "vid", bus.getAttribute("vid"), "lat", String.valueOf(lat), "lng", String.valueOf(lng),
							"angle", String.valueOf(heading(from, to)), "sp", bus.getAttribute("sp"));
				}
			}
		} else if ("mb_get_station_distance".equals(method)) {
			Element line = line(root, in.get("cid"));
			int dir = direction(line, in.get("from_stationid"));
			int k = route(line, dir).indexOf(in.get("wait_stationid"));
			for (Element bus : before(root, line, dir, k)) {
				item(out, "vid", bus.getAttribute("vid"), "dist", String.valueOf(Math.round(metresTo(root, line, bus, k))),
						"idx", bus.getAttribute("idx"), "rat", bus.getAttribute("rat"), "cnt",
						String.valueOf(stopsTo(bus, k)), "sp", bus.getAttribute("sp"));
			}
		} else if ("mb_get_change_line".equals(method)) {
			return plans(root, city(root, in.get("cid")), in.get("from_stationid"), in.get("to_stationid"));
		} else if ("mb_get_line_anchor".equals(method)) {
			Element line = line(root, in.get("lineid"));
			for (String id : route(line, direction(line, in.get("type")))) {
				Element station = station(root, id);
				item(out, "lat", station.getAttribute("lat"), "lng", station.getAttribute("lng"));
			}
		} else {
			throw new IllegalArgumentException("unknown method " + method);
		}
		return out.append("</root>").toString();
	}

	/**
	 * Direct rides and rides with one change at a shared station, fewest changes, then fewest
	 * stations, first; at most five.
	 */
	private String plans(Element root, Element city, String fromName, String toName) {
		List<String[][]> plans = new ArrayList<String[][]>();
		List<Element> lines = children(city, "line");
		for (Element a : lines) {
			for (int da = 1; da <= 2; da++) {
				List<String> ra = route(a, da);
				for (int i = 0; i < ra.size(); i++) {
					if (!name(root, ra.get(i)).equals(fromName)) {
						continue;
					}
					for (int j = i + 1; j < ra.size(); j++) {
						String[] first = leg(a, ra, i, j);
						if (name(root, ra.get(j)).equals(toName)) {
							plans.add(new String[][] { first });
							continue;
						}
						for (Element b : lines) {
							for (int db = 1; db <= 2 && b != a; db++) {
								List<String> rb = route(b, db);
								int p = rb.indexOf(ra.get(j));
								for (int q = p + 1; p >= 0 && q < rb.size(); q++) {
									if (name(root, rb.get(q)).equals(toName)) {
										plans.add(new String[][] { first, leg(b, rb, p, q) });
									}
								}
							}
						}
					}
				}
			}
		}
		Collections.sort(plans, new Comparator<String[][]>() {
			@Override
			public int compare(String[][] x, String[][] y) {
				return x.length != y.length ? x.length - y.length : stations(x) - stations(y);
			}
		});
		StringBuilder out = new StringBuilder("<plans>");
		for (String[][] plan : plans.subList(0, Math.min(5, plans.size()))) {
			out.append("<root change_times=\"").append(plan.length - 1).append("\" stations=\"").append(stations(plan))
					.append("\">");
			for (String[] leg : plan) {
				item(out, "from_station_name", name(root, leg[3]), "ride_line_name", leg[1], "off_station_name",
						name(root, leg[4]), "stationcount", leg[2], "lineid", leg[0], "fromid", leg[3], "endid", leg[4]);
			}
			out.append("</root>");
		}
		return out.append("</plans>").toString();
	}

	/** One ride: line id, line name, stops ridden, boarding and alighting station ids. */
	private static String[] leg(Element line, List<String> route, int from, int to) {
		return new String[] { line.getAttribute("id"), line.getAttribute("name"), String.valueOf(to - from),
				route.get(from), route.get(to) };
	}

	private static int stations(String[][] plan) {
		int count = 0;
		for (String[] leg : plan) {
			count += Integer.parseInt(leg[2]);
		}
		return count;
	}

	private static void lineAttributes(StringBuilder out, Element root, Element line) {
		List<String> up = route(line, 1);
		attributes(out, "id", line.getAttribute("id"), "name", line.getAttribute("name"), "start_time",
				line.getAttribute("start_time"), "end_time", line.getAttribute("end_time"), "start_time_xx",
				line.getAttribute("start_time_xx"), "end_time_xx", line.getAttribute("end_time_xx"), "tick_price",
				line.getAttribute("price"), "air", line.getAttribute("air"), "ic_card", line.getAttribute("ic_card"),
				"fromstation", name(root, up.get(0)), "tostation", name(root, up.get(up.size() - 1)));
	}

	private static List<String> route(Element line, int dir) {
		String ids = line.getAttribute(dir == 1 ? "up" : "down").trim();
		return ids.isEmpty() ? new ArrayList<String>() : Arrays.asList(ids.split("\\s+"));
	}

	/** The direction whose first station is the given one. */
	private static int direction(Element line, String firstStationId) {
		List<String> down = route(line, 2);
		return !down.isEmpty() && down.get(0).equals(firstStationId) ? 2 : 1;
	}

	private static List<Element> buses(Element root, Element line, int dir) {
		List<Element> buses = new ArrayList<Element>();
		for (Element city : children(root, "city")) {
			for (Element bus : children(city, "bus")) {
				if (bus.getAttribute("line").equals(line.getAttribute("id"))
						&& bus.getAttribute("dir").equals(String.valueOf(dir))) {
					buses.add(bus);
				}
			}
		}
		return buses;
	}

	/** A direction's buses, furthest along the route first. */
	private static List<Element> furthestFirst(final Element root, final Element line, int dir) {
		List<Element> buses = buses(root, line, dir);
		Collections.sort(buses, new Comparator<Element>() {
			@Override
			public int compare(Element a, Element b) {
				return Double.compare(position(root, line, b), position(root, line, a));
			}
		});
		return buses;
	}

	/** The direction's buses still before the station at index k, nearest to it first. */
	private static List<Element> before(Element root, Element line, int dir, int k) {
		List<Element> before = new ArrayList<Element>();
		for (Element bus : furthestFirst(root, line, dir)) {
			if (Integer.parseInt(bus.getAttribute("idx")) < k) {
				before.add(bus);
			}
		}
		return before;
	}

	/** Stops between the bus and the station at index k: 0 when that station is the next one. */
	private static int stopsTo(Element bus, int k) {
		return k - Integer.parseInt(bus.getAttribute("idx")) - 1;
	}

	private static double metresTo(Element root, Element line, Element bus, int k) {
		return along(root, route(line, Integer.parseInt(bus.getAttribute("dir"))), k) - position(root, line, bus);
	}

	/** Metres along its route from the direction's first station to the bus. */
	private static double position(Element root, Element line, Element bus) {
		List<String> route = route(line, Integer.parseInt(bus.getAttribute("dir")));
		int idx = Integer.parseInt(bus.getAttribute("idx"));
		double rat = Double.parseDouble(bus.getAttribute("rat"));
		double at = along(root, route, idx);
		return idx + 1 < route.size() ? at + rat * (along(root, route, idx + 1) - at) : at;
	}

	/** Metres along the route from its first station to the station at index k. */
	private static double along(Element root, List<String> route, int k) {
		double metres = 0;
		for (int i = 0; i < k; i++) {
			Element from = station(root, route.get(i));
			metres += metres(coordinate(from, "lat"), coordinate(from, "lng"), station(root, route.get(i + 1)));
		}
		return metres;
	}

	private static double metres(double lat, double lng, Element station) {
		double lat2 = Math.toRadians(coordinate(station, "lat"));
		double lat1 = Math.toRadians(lat);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(coordinate(station, "lng") - lng);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Heading from one station to the next in whole degrees: 0 north, 90 east, 180 south, 270 west. */
	private static int heading(Element from, Element to) {
		double dLat = coordinate(to, "lat") - coordinate(from, "lat");
		double dLng = (coordinate(to, "lng") - coordinate(from, "lng")) * Math.cos(Math.toRadians(coordinate(from, "lat")));
		return (int) Math.round((Math.toDegrees(Math.atan2(dLng, dLat)) + 360) % 360) % 360;
	}

	private static double coordinate(Element station, String name) {
		return Double.parseDouble(station.getAttribute(name));
	}

	private static Element city(Element root, String cid) {
		for (Element city : children(root, "city")) {
			if (city.getAttribute("cid").equals(cid)) {
				return city;
			}
		}
		throw new IllegalArgumentException("no city " + cid);
	}

	private static Element line(Element root, String id) {
		return byId(root, "line", "id", id);
	}

	private static Element station(Element root, String id) {
		return byId(root, "station", "id", id);
	}

	private static String name(Element root, String stationId) {
		return station(root, stationId).getAttribute("name");
	}

	private static Element byId(Element root, String tag, String attribute, String id) {
		for (Element city : children(root, "city")) {
			for (Element element : children(city, tag)) {
				if (element.getAttribute(attribute).equals(id)) {
					return element;
				}
			}
		}
		throw new IllegalArgumentException("no " + tag + " " + id);
	}

	private static void item(StringBuilder out, String... pairs) {
		out.append("<item");
		attributes(out, pairs);
		out.append("/>");
	}

	private static void attributes(StringBuilder out, String... pairs) {
		for (int i = 0; i < pairs.length; i += 2) {
			out.append(' ').append(pairs[i]).append("=\"").append(escape(pairs[i + 1])).append('"');
		}
	}

	private static String value(Map<String, String> in, String name) {
		return in.get(name) == null ? "" : in.get(name);
	}

	private static Map<String, String> fields(String inputXml) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		Element root = parse(new ByteArrayInputStream(inputXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		for (Element field : children(root, null)) {
			fields.put(field.getTagName(), field.getTextContent().trim());
		}
		return fields;
	}

	private Element load() throws Exception {
		return parse(Files.newInputStream(data.toPath())).getDocumentElement();
	}

	private static Document parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element && (tag == null || tag.equals(((Element) node).getTagName()))) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static Element firstChild(Element parent) {
		return children(parent, null).get(0);
	}

	private static Element firstChildNamed(Element parent, String localName) {
		for (Element child : children(parent, null)) {
			if (localName.equals(child.getLocalName())) {
				return child;
			}
		}
		return null;
	}

	/** UTF-16LE text, gzip-compressed, Base64-encoded: what the app decodes when isGzip is set. */
	private static String gzipBase64(String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_16LE));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** An ad's image: a plain block in the ad's colour. */
	private void sendAd(HttpExchange exchange, String adid) throws Exception {
		Element ad = byId(load(), "ad", "adid", adid);
		BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(Integer.parseInt(ad.getAttribute("color"), 16)));
		g.fillRect(0, 0, 64, 32);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		try (OutputStream out = exchange.getResponseBody()) {
			png.writeTo(out);
		}
	}

	private static void send(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
