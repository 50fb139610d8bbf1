package com.brilazo.labservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the lab's SOAP web service (the real one can't be had): a small HTTP server on
 * loopback that answers the app's ten SOAP actions from the data files in stubs/labservice/data
 * (users.json, episodes.json, labs.json, highlights.json, img/), and serves the lab and highlight
 * JSON documents (GET and POST), the PDFs it makes (GET and POST) and the images. Accounts created
 * or edited through CreateUser and UpdateUser are kept in memory while it runs.
 *
 * Reply codes: 1 = OK (ValidaUsuario, UpdateUser, CreateUser); for every call with user and
 * password, 7 = unknown user, 8 = wrong password, 90 = update required (account flag), 4 = disabled
 * user (not for ListEpisodes and GetEpisode, so the app still lists and reaches DetailsEpisodes,
 * which reports it). CreateUser: 2 = a required field is empty, 3 = no patient with that request
 * whose record number, DNI, birth date and sex match, 4 = login taken, 5 = patient has an account.
 * CreatePDF: 2 = no such episode for the user.
 *
 * Tests: LabService.start() listens on a free loopback port and sets labservice.url; stop() ends
 * it. Alone (port 8080 unless -Dlabservice.port is given): mvn -q test-compile exec:java
 * -Dexec.classpathScope=test -Dexec.mainClass=com.brilazo.labservice.LabService
 */
public class LabService {

	static final String PATH = "/csp/webservice/APP.BS.EntryUser.cls";

	private final HttpServer server;
	private final String base;
	private final Path data;
	private final JsonArray users;
	private final JsonArray patients;
	private final JsonArray episodes;
	private final JsonArray labs;
	private final JsonArray highlights;
	private final Map<String, byte[]> pdfs = new HashMap<String, byte[]>();
	/** While set, the PDFs it makes are not served: their URLs answer 500, as a failing file server. */
	public volatile boolean pdfsFail;

	public LabService(int port) throws IOException {
		data = Paths.get(System.getProperty("labservice.data", "stubs/labservice/data"));
		JsonObject usersFile = read("users.json");
		users = usersFile.getAsJsonArray("users");
		patients = usersFile.getAsJsonArray("patients");
		episodes = read("episodes.json").getAsJsonArray("episodes");
		labs = read("labs.json").getAsJsonArray("labs");
		highlights = read("highlights.json").getAsJsonArray("highlights");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
	}

	/** Starts a server on a free loopback port and points the app (labservice.url) at it. */
	public static LabService start() throws IOException {
		LabService service = new LabService(0);
		service.server.start();
		service.point();
		return service;
	}

	/** Points the app (labservice.url) at this server. */
	public void point() {
		System.setProperty("labservice.url", base + PATH);
	}

	public void stop() {
		server.stop(0);
	}

	/** Adds an episode (same fields as in episodes.json) while the server runs. */
	public synchronized void addEpisode(JsonObject episode) {
		episodes.add(episode);
	}

	public static void main(String[] args) throws IOException {
		LabService service = new LabService(Integer.getInteger("labservice.port", 8080));
		service.server.start();
		System.out.println("labservice.url=" + service.base + PATH);
	}

	private JsonObject read(String name) throws IOException {
		try (Reader reader = Files.newBufferedReader(data.resolve(name), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		String[] parts = path.split("/");
		try {
			if (path.equals(PATH)) {
				reply(exchange, "text/xml; charset=utf-8", soap(new String(body, StandardCharsets.UTF_8),
						exchange.getRequestHeaders().getFirst("SOAPAction")).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/json/location/")) {
				reply(exchange, "application/json; charset=utf-8", document(labs.get(Integer.parseInt(parts[3]))));
			} else if (path.startsWith("/json/highlight/")) {
				JsonObject highlight = highlights.get(Integer.parseInt(parts[3])).deepCopy().getAsJsonObject();
				highlight.remove("image");
				reply(exchange, "application/json; charset=utf-8", document(highlight));
			} else if (path.startsWith("/img/highlight/")) {
				String image = highlights.get(Integer.parseInt(parts[3].replace(".png", ""))).getAsJsonObject().get("image").getAsString();
				reply(exchange, "image/png", Files.readAllBytes(data.resolve("img").resolve(image)));
			} else if (path.startsWith("/pdf/") && pdfsFail) {
				exchange.sendResponseHeaders(500, -1);
			} else if (path.startsWith("/pdf/") && pdfs.containsKey(parts[2])) {
				reply(exchange, "application/pdf", pdfs.get(parts[2]));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}

	private static void reply(HttpExchange exchange, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] document(JsonElement item) {
		JsonObject document = new JsonObject();
		JsonArray array = new JsonArray();
		array.add(item);
		document.add("data", array);
		return document.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** Dispatches on the Body's first element (the action), else on the SOAPAction suffix. */
	private String soap(String request, String soapAction) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		Element action = firstChild(firstChild(envelope, "Body"), null);
		String name = action != null ? action.getLocalName() : soapAction.substring(soapAction.lastIndexOf('.') + 1);
		Map<String, String> params = new HashMap<String, String>();
		Element requestElement = action != null ? firstChild(action, null) : null;
		for (Node n = requestElement != null ? requestElement.getFirstChild() : null; n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				String value = n.getTextContent().trim();
				params.put(n.getLocalName(), value.equals("null") ? "" : value);
			}
		}
		String payload;
		switch (name) {
		case "ValidaUsuario": payload = validaUsuario(params); break;
		case "GetUserDetails": payload = getUserDetails(params); break;
		case "UpdateUser": payload = updateUser(params); break;
		case "CreateUser": payload = createUser(params); break;
		case "ListEpisodes": payload = listEpisodes(params); break;
		case "GetEpisode": payload = getEpisode(params); break;
		case "DetailsEpisodes": payload = detailsEpisodes(params); break;
		case "CreatePDF": payload = createPdf(params); break;
		case "GetLocations": payload = getLocations(); break;
		case "GetHighlights": payload = getHighlights(); break;
		default: payload = "";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><"
				+ name + "Response xmlns=\"http://lab-service.example\">" + payload + "</" + name + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	}

	private static Element firstChild(Element parent, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
				return (Element) n;
			}
		}
		return null;
	}

	// ---- accounts ----

	private JsonObject user(String login) {
		for (JsonElement u : users) {
			if (s(u, "user").equals(login)) {
				return u.getAsJsonObject();
			}
		}
		return null;
	}

	/** 0 when user and password match an account, else the code the app handles. */
	private int auth(Map<String, String> p, boolean checkDisabled) {
		JsonObject u = user(p(p, "user"));
		if (u == null) return 7;
		if (!s(u, "password").equals(p(p, "password"))) return 8;
		if (u.get("updateRequired").getAsBoolean()) return 90;
		if (checkDisabled && u.get("disabled").getAsBoolean()) return 4;
		return 0;
	}

	private String validaUsuario(Map<String, String> p) {
		int code = auth(p, true);
		return "<ValidaUsuarioResult>" + (code == 0 ? 1 : code) + "</ValidaUsuarioResult>";
	}

	private String getUserDetails(Map<String, String> p) {
		int code = auth(p, true);
		if (code != 0) return "<GetUserDetailsResult><Error>" + code + "</Error></GetUserDetailsResult>";
		JsonObject u = user(p(p, "user"));
		// An empty field goes as one space, which the app's parser reads as "".
		return "<GetUserDetailsResult><Nom>" + text(s(u, "nom"), false) + "</Nom><Cognom1>" + text(s(u, "cognom1"), false)
				+ "</Cognom1><Cognom2>" + text(s(u, "cognom2"), false) + "</Cognom2><Adresa>" + text(s(u, "adresa"), false)
				+ "</Adresa><CodiPostal>" + text(s(u, "codiPostal"), false) + "</CodiPostal><LangUsuari>" + text(s(u, "idioma"), false)
				+ "</LangUsuari></GetUserDetailsResult>";
	}

	private String updateUser(Map<String, String> p) {
		int code = auth(p, true);
		if (code == 0) {
			JsonObject u = user(p(p, "user"));
			if (!p(p, "clauNova").isEmpty()) u.addProperty("password", p(p, "clauNova"));
			u.addProperty("nom", p(p, "nomUsuari"));
			u.addProperty("cognom1", p(p, "cognomUsuari1"));
			u.addProperty("cognom2", p(p, "cognomUsuari2"));
			u.addProperty("adresa", p(p, "adresa"));
			u.addProperty("codiPostal", p(p, "codiPostal"));
			u.addProperty("idioma", p(p, "idiUsuari"));
			code = 1;
		}
		return "<UpdateUserResult>" + code + "</UpdateUserResult>";
	}

	private String createUser(Map<String, String> p) throws ParseException {
		int code;
		JsonObject episode = episode(p(p, "peticio"));
		JsonObject patient = episode == null ? null : patient(s(episode, "nhc"));
		if (p(p, "idUsuari").isEmpty() || p(p, "clau").isEmpty() || p(p, "peticio").isEmpty() || p(p, "nhc").isEmpty()) {
			code = 2;
		} else if (patient == null || !s(patient, "nhc").equals(p(p, "nhc")) || !s(patient, "dni").equalsIgnoreCase(p(p, "dniUsuari"))
				|| !s(patient, "sexe").equals(p(p, "sexeUsuari")) || p(p, "dataNaixement").isEmpty()
				|| !date(s(patient, "dataNaixement")).equals(date(p(p, "dataNaixement")))) {
			code = 3;
		} else if (user(p(p, "idUsuari")) != null) {
			code = 4;
		} else if (userOf(s(patient, "nhc")) != null) {
			code = 5;
		} else {
			JsonObject u = new JsonObject();
			u.addProperty("user", p(p, "idUsuari"));
			u.addProperty("password", p(p, "clau"));
			u.addProperty("nhc", s(patient, "nhc"));
			u.addProperty("nom", p(p, "nom"));
			u.addProperty("cognom1", p(p, "cognom1"));
			u.addProperty("cognom2", p(p, "cognom2"));
			u.addProperty("adresa", p(p, "adresa"));
			u.addProperty("codiPostal", p(p, "codiPostal"));
			u.addProperty("idioma", p(p, "idiomaUsuari"));
			u.addProperty("email", p(p, "email"));
			u.addProperty("disabled", false);
			u.addProperty("updateRequired", false);
			users.add(u);
			code = 1;
		}
		return "<CreateUserResult>" + code + "</CreateUserResult>";
	}

	private static java.util.Date date(String d) throws ParseException {
		return new SimpleDateFormat("d/M/yyyy").parse(d);
	}

	private JsonObject userOf(String nhc) {
		for (JsonElement u : users) {
			if (s(u, "nhc").equals(nhc)) return u.getAsJsonObject();
		}
		return null;
	}

	private JsonObject patient(String nhc) {
		for (JsonElement x : patients) {
			if (s(x, "nhc").equals(nhc)) return x.getAsJsonObject();
		}
		return null;
	}

	// ---- episodes ----

	private JsonObject episode(String peticion) {
		for (JsonElement e : episodes) {
			if (s(e, "peticion").equals(peticion)) return e.getAsJsonObject();
		}
		return null;
	}

	private List<JsonObject> episodesOf(String login) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		String nhc = s(user(login), "nhc");
		for (JsonElement e : episodes) {
			if (s(e, "nhc").equals(nhc)) list.add(e.getAsJsonObject());
		}
		return list;
	}

	/** The user's episode with this request, or null. */
	private JsonObject episodeOf(Map<String, String> p, String key) {
		for (JsonObject e : episodesOf(p(p, "user"))) {
			if (s(e, "peticion").equals(p(p, key))) return e;
		}
		return null;
	}

	private String listEpisodes(Map<String, String> p) {
		int code = auth(p, false);
		if (code != 0) return "<ListEpisodesResult><Error>" + code + "</Error></ListEpisodesResult>";
		StringBuilder b = new StringBuilder("<ListEpisodesResult><Episodios>");
		String nombre = s(patient(s(user(p(p, "user")), "nhc")), "nombre");
		for (JsonObject e : episodesOf(p(p, "user"))) {
			b.append("<Episodio><Peticion>").append(s(e, "peticion")).append("</Peticion><Fecha>").append(s(e, "fecha"))
					.append("</Fecha><Doctor>").append(text(s(e, "doctor"), false)).append("</Doctor><Especial>").append(s(e, "especial"))
					.append("</Especial><Validacion>").append(s(e, "validacion")).append("</Validacion><Refrescar>").append(s(e, "refrescar"))
					.append("</Refrescar><Nombre>").append(text(nombre, false)).append("</Nombre></Episodio>");
		}
		return b.append("</Episodios></ListEpisodesResult>").toString();
	}

	/**
	 * The report rows, unprefixed and ASCII (non-ASCII as character references), read by DOM; those
	 * of an episode with "utf8": true go as raw UTF-8 text.
	 */
	private String getEpisode(Map<String, String> p) {
		StringBuilder b = new StringBuilder("<GetEpisodeResult>");
		JsonObject e = auth(p, false) == 0 ? episodeOf(p, "peti") : null;
		if (e != null && e.get("especial").getAsInt() == 0) {
			boolean ascii = !e.has("utf8");
			for (JsonElement departamento : e.getAsJsonArray("departamentos")) {
				b.append("<Departamento>");
				for (JsonElement row : departamento.getAsJsonArray()) {
					String fila = s(row, "fila");
					b.append('<').append(fila).append("><NivelVisualizacion>").append(s(row, "nivel")).append("</NivelVisualizacion><Descripcion>")
							.append(text(s(row, "descripcion"), ascii)).append("</Descripcion>");
					if (row.getAsJsonObject().has("codigo")) {
						b.append("<Valor>").append(text(s(row, "valor"), ascii)).append("</Valor><Unidades>").append(text(s(row, "unidades"), ascii))
								.append("</Unidades><ValoresReferencia>").append(text(s(row, "referencia"), ascii))
								.append("</ValoresReferencia><CodigoIdentifica>").append(s(row, "codigo")).append("</CodigoIdentifica>");
					}
					b.append("</").append(fila).append('>');
				}
				b.append("</Departamento>");
			}
		}
		return b.append("</GetEpisodeResult>").toString();
	}

	/** Every coded result of the user's structured episodes, for the charts. */
	private String detailsEpisodes(Map<String, String> p) {
		int code = auth(p, true);
		if (code != 0) return "<DetailsEpisodesResult><Error>" + code + "</Error></DetailsEpisodesResult>";
		List<JsonObject> rows = new ArrayList<JsonObject>();
		List<String> fechas = new ArrayList<String>();
		Map<String, Boolean> grafica = new HashMap<String, Boolean>();
		for (JsonObject e : episodesOf(p(p, "user"))) {
			if (e.get("especial").getAsInt() != 0) continue;
			for (JsonElement departamento : e.getAsJsonArray("departamentos")) {
				for (JsonElement row : departamento.getAsJsonArray()) {
					if (row.getAsJsonObject().has("codigo")) {
						rows.add(row.getAsJsonObject());
						fechas.add(s(e, "fecha"));
						boolean chartable = s(row, "valor").matches("-?\\d+(\\.\\d+)?")
								&& s(row, "referencia").matches("\\d+(\\.\\d+)?-\\d+(\\.\\d+)?|[<>]\\d+(\\.\\d+)?|-|\\d+(\\.\\d+)?");
						grafica.merge(s(row, "codigo"), chartable, Boolean::logicalAnd);
					}
				}
			}
		}
		StringBuilder b = new StringBuilder("<DetailsEpisodesResult><TCDetail>");
		for (int i = 0; i < rows.size(); i++) {
			JsonObject row = rows.get(i);
			b.append("<TCDetail><Nombre>").append(text(s(row, "descripcion"), false)).append("</Nombre><Valor>").append(text(s(row, "valor"), false))
					.append("</Valor><UnidadMedida>").append(text(s(row, "unidades"), false)).append("</UnidadMedida><Patologico>")
					.append(outOfRange(s(row, "valor"), s(row, "referencia")) ? "S" : "N").append("</Patologico><Fecha>").append(fechas.get(i))
					.append("</Fecha><Rangos>").append(text(s(row, "referencia"), false)).append("</Rangos><Grafica>")
					.append(grafica.get(s(row, "codigo")) ? 1 : 0).append("</Grafica><CodigoIdentifica>").append(s(row, "codigo"))
					.append("</CodigoIdentifica></TCDetail>");
		}
		return b.append("</TCDetail></DetailsEpisodesResult>").toString();
	}

	private static boolean outOfRange(String valor, String rango) {
		try {
			double v = Double.parseDouble(valor);
			if (rango.startsWith("<")) return v >= Double.parseDouble(rango.substring(1));
			if (rango.startsWith(">")) return v <= Double.parseDouble(rango.substring(1));
			String[] ab = rango.split("-");
			return v < Double.parseDouble(ab[0]) || v > Double.parseDouble(ab[1]);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private String createPdf(Map<String, String> p) {
		int code = auth(p, true);
		JsonObject e = code == 0 ? episodeOf(p, "peticio") : null;
		if (code == 0 && e == null) code = 2;
		if (code != 0) return "<CreaPDFResult>" + code + "</CreaPDFResult>";
		String name = s(e, "peticion") + ".pdf";
		pdfs.put(name, pdf(e));
		return "<CreaPDFResult>" + base + "/pdf/" + name + "</CreaPDFResult>";
	}

	/** A one-page PDF (Helvetica, WinAnsi) listing the episode's report rows. */
	private byte[] pdf(JsonObject e) {
		List<String> lines = new ArrayList<String>();
		lines.add("Informe de resultados");
		lines.add("Peticion " + s(e, "peticion") + "   Fecha " + s(e, "fecha"));
		lines.add("Paciente: " + s(patient(s(e, "nhc")), "nombre") + "   Doctor: " + s(e, "doctor"));
		lines.add("");
		for (JsonElement departamento : e.getAsJsonArray("departamentos")) {
			for (JsonElement row : departamento.getAsJsonArray()) {
				lines.add(row.getAsJsonObject().has("codigo") ? s(row, "descripcion") + "   " + s(row, "valor") + " " + s(row, "unidades")
						+ "   (" + s(row, "referencia") + ")" : s(row, "descripcion"));
			}
		}
		StringBuilder content = new StringBuilder("BT /F1 11 Tf 50 800 Td 14 TL");
		for (String line : lines) {
			content.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		content.append(" ET");
		byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
		String[] objects = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + stream.length + " >>\nstream\n" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Integer> offsets = new ArrayList<Integer>();
		out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
		for (int i = 0; i < objects.length; i++) {
			offsets.add(out.size());
			out.writeBytes(((i + 1) + " 0 obj\n" + objects[i]).getBytes(StandardCharsets.ISO_8859_1));
			if (i == objects.length - 1) out.writeBytes(stream);
			out.writeBytes(((i == objects.length - 1 ? "\nendstream" : "") + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		int xref = out.size();
		StringBuilder trailer = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int offset : offsets) trailer.append(String.format("%010d 00000 n \n", offset));
		trailer.append("trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
		out.writeBytes(trailer.toString().getBytes(StandardCharsets.ISO_8859_1));
		return out.toByteArray();
	}

	// ---- labs and highlights ----

	private String getLocations() {
		StringBuilder b = new StringBuilder("<GetLocationsResult>");
		for (int i = 0; i < labs.size(); i++) {
			b.append("<Location><Url>").append(base).append("/json/location/").append(i).append("</Url></Location>");
		}
		return b.append("</GetLocationsResult>").toString();
	}

	private String getHighlights() {
		StringBuilder b = new StringBuilder("<GetHighlightsResult>");
		for (int i = 0; i < highlights.size(); i++) {
			// An entry with its own "url" (the shop entry) is sent with that url and has no JSON document.
			JsonObject highlight = highlights.get(i).getAsJsonObject();
			String url = highlight.has("url") ? highlight.get("url").getAsString() : base + "/json/highlight/" + i;
			b.append("<Highlight><Url>").append(url).append("</Url><UrlImage>").append(base)
					.append("/img/highlight/").append(i).append(".png</UrlImage></Highlight>");
		}
		return b.append("</GetHighlightsResult>").toString();
	}

	// ---- helpers ----

	private static String s(JsonElement o, String key) {
		JsonElement v = o == null ? null : o.getAsJsonObject().get(key);
		return v == null || v.isJsonNull() ? "" : v.getAsString();
	}

	private static String p(Map<String, String> params, String key) {
		String v = params.get(key);
		return v == null ? "" : v;
	}

	/**
	 * Leaf text for a reply. ascii (GetEpisode's report rows): markup and every non-ASCII character
	 * as references. Otherwise raw UTF-8 with no references: text with & or < goes in CDATA, an
	 * empty text as one space.
	 */
	private static String text(String t, boolean ascii) {
		if (ascii) {
			StringBuilder b = new StringBuilder();
			for (char c : t.toCharArray()) {
				if (c > 126 || c == '&' || c == '<' || c == '>') b.append("&#").append((int) c).append(';');
				else b.append(c);
			}
			return b.toString();
		}
		if (t.isEmpty()) return " ";
		return t.contains("&") || t.contains("<") ? "<![CDATA[" + t + "]]>" : t;
	}
}
