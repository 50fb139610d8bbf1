/*
 * Runs the five service handlers against live replies from LabService over HTTP, with no
 * Robolectric runner. call turns alternating key and value arguments into a parameter map and
 * sends them through SoapManager. parse feeds the reply text to a handler, and login, update and
 * create wrap the three account actions. Each test asserts the numeric reply codes or the fields
 * of the parsed lists.
 */
package com.brilazo.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brilazo.labservice.LabService;
import com.brilazo.pack.DetailsLocation;
import com.brilazo.pack.DetailsPruebas;
import com.brilazo.pack.SoapManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The five service parsers on the replacement's own replies, called through SoapManager with the
 * action, parameters and tipo of the app's call sites.
 */
public class ServiceParsersTest {

	/**
	 * Each test gets a new server, which reads its data files again. A password changed or an
	 * account created in one test therefore does not carry into another.
	 */
	private LabService service;

	@Before
	public void start() throws Exception {
		// start() listens on a free loopback port and sets the labservice.url property, which
		// locationsPointAtTheirLabDocuments reads back.
		service = LabService.start();
	}

	@After
	public void stop() {
		service.stop();
	}

	/**
	 * Keys and values must come in pairs. With an odd count, the last key reads past the end of
	 * the array and throws. call("GetLocations", 0) sends an empty map.
	 */
	private static String call(String action, int tipo, String... keysAndValues) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return new SoapManager().initConection(null, action, "pRequest", params, tipo, 10000);
	}

	/** Parses as the call sites do; namespace-aware, as Android's parser is. */
	private static <T extends DefaultHandler> T parse(T handler, String response) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		xr.setContentHandler(handler);
		InputSource inputSource = new InputSource();
		// The text is already decoded in the character stream. SAX gives a character stream
		// precedence, so this encoding does not change how the text is read.
		inputSource.setEncoding("UTF-8");
		inputSource.setCharacterStream(new StringReader(response));
		xr.parse(inputSource);
		return handler;
	}

	private static int login(String user, String password) throws Exception {
		// The result is the number inside ValidaUsuarioResult, as the handler reports it.
		return parse(new HandlerValidationUserParser(), call("ValidaUsuario", 0, "user", user, "password", password,
				"identificacio", "APP_ANDROID_20140801")).getResponses();
	}

	@Test
	public void loginCodes() throws Exception {
		// Expected codes are 1 for success, 7 for an unknown login, 8 for a wrong password, 4 for
		// a disabled account and 90 for an account flagged for update. The server checks the
		// password before either flag, so a flagged account with a wrong password would still give
		// 8.
		assertEquals(1, login("jgarcia", "Clave2021"));
		assertEquals(7, login("nadie", "Clave2021"));
		assertEquals(8, login("jgarcia", "Clave2020"));
		assertEquals(4, login("rsanchez", "Baja2020"));
		assertEquals(90, login("tmarti", "Antigua1"));
	}

	private static int update(String user, String password, String clauNova) throws Exception {
		return parse(new HandlerUpdateParser(), call("UpdateUser", 0, "user", user, "password", password, "clauNova", clauNova,
				"codiPostal", "08002", "nomUsuari", "Joan", "cognomUsuari1", "Garcia", "cognomUsuari2", "Puig",
				"adresa", "C/ Nova 1", "idiUsuari", "CAS")).getResponses();
	}

	@Test
	public void updatedPasswordIsTheOneThatWorks() throws Exception {
		// Order matters here. The two failing calls change nothing, and only the third replaces
		// the password, after which the new password logs in and the old one gets 8.
		assertEquals(7, update("nadie", "Clave2021", "Nova2024"));
		assertEquals(8, update("jgarcia", "Clave2020", "Nova2024"));
		assertEquals(1, update("jgarcia", "Clave2021", "Nova2024"));
		assertEquals(1, login("jgarcia", "Nova2024"));
		assertEquals(8, login("jgarcia", "Clave2021"));
	}

	private static int create(String peticio, String user, String clau, String dni) throws Exception {
		return parse(new HandlerCreateUserParser(), call("CreateUser", 0, "peticio", peticio, "nhc", "100005", "idUsuari", user,
				"email", "aferrer@correo.example", "clau", clau, "codiPostal", "08003", "sexeUsuari", "H", "dniUsuari", dni,
				"dataNaixement", "7/04/1985", "nom", "Ana", "cognom1", "Ferrer", "cognom2", "Roca", "adresa", "C/ Nou 3",
				"idiomaUsuari", "CT")).getResponses();
	}

	@Test
	public void createdUserCanLogIn() throws Exception {
		// The cases run as follows: an empty clau gives 2; a DNI whose letter differs gives 3; a
		// request belonging to another patient gives 3; a login already in use gives 4; valid data
		// gives 1. After that success, a new login for the same patient gives 5, because that
		// patient now has an account.
		assertEquals(2, create("23000501", "aferrer", "", "44556677K"));
		assertEquals(3, create("23000501", "aferrer", "Ana2023", "44556677J"));
		assertEquals(3, create("21000123", "aferrer", "Ana2023", "44556677K"));
		assertEquals(4, create("23000501", "jgarcia", "Ana2023", "44556677K"));
		assertEquals(1, create("23000501", "aferrer", "Ana2023", "44556677K"));
		assertEquals(1, login("aferrer", "Ana2023"));
		assertEquals(5, create("23000501", "aferrer2", "Ana2023", "44556677K"));
	}

	@Test
	public void locationsPointAtTheirLabDocuments() throws Exception {
		List<DetailsLocation> locations = parse(new HandlerListLocationsParser(), call("GetLocations", 0)).getListLocations();
		// There are seven locations, one per entry in the server's lab data. Each URL ends in
		// /json/location/ followed by the entry's index, so index 5 is the sixth lab.
		assertEquals(7, locations.size());
		String url = locations.get(5).getUrl();
		// Replacing the SOAP path in labservice.url with /json/ gives the root the lab documents
		// are served from.
		assertTrue(url, url.startsWith(System.getProperty("labservice.url").replace("/csp/webservice/APP.BS.EntryUser.cls", "/json/")));
		// The fetched document wraps the lab in a data array holding a single object.
		assertEquals("1100-148", new JsonLocalizationParser().getJSONFromUrl(url.trim()).getJSONArray("data").getJSONObject(0)
				.getString("codigopostal"));
	}

	@Test
	public void highlightsHaveDocumentAndImage() throws Exception {
		// Image URLs are numbered by position, so the fourth highlight's image ends in 3.png, and
		// its document is read back for its Spanish name.
		ArrayList<DetailsPruebas> pruebas = parse(new HandlerPruebasParser(), call("GetHighlights", 1)).getListPruebas();
		assertEquals(4, pruebas.size());
		assertTrue(pruebas.get(3).getUrlImage(), pruebas.get(3).getUrlImage().endsWith("/img/highlight/3.png"));
		assertEquals("Chequeo cardiovascular", new JsonLocalizationParser().getJSONFromUrl(pruebas.get(3).getUrl().trim())
				.getJSONArray("data").getJSONObject(0).getString("nombre_es"));
	}
}
