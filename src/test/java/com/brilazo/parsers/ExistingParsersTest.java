/*
 * Wraps hand-written payloads in a SOAP envelope and feeds them to the episode list, episode
 * detail and PDF URL handlers through a plain SAX reader. Each test then reads back what the
 * handler collected. The cases cover a normal reply, in which items and flags are filled in, and
 * an error reply, in which a code is set and the list stays empty.
 */
package com.brilazo.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import com.brilazo.pack.EpisodeItem;
import com.brilazo.pack.TCDetall;

/** The first commit's parsers on replies shaped as the lab service sends them, parsed as the app does. */
@RunWith(RobolectricTestRunner.class)
public class ExistingParsersTest {

	/**
	 * The first argument is the action name and gives the Response and Result element names, so
	 * "CreaPDF" yields CreaPDFResponse and CreaPDFResult. The second argument is copied into
	 * Result unescaped, so it must be well-formed XML or text without markup characters.
	 */
	private static final String ENVELOPE = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><%1$sResponse xmlns=\"http://lab-service.example\"><%1$sResult>%2$s</%1$sResult></%1$sResponse></soap:Body></soap:Envelope>";

	/**
	 * Builds a new reader for each call, using whatever factory SAXParserFactory.newInstance()
	 * finds, with no feature set here. It returns the handler it was given so that a test can
	 * chain straight to the getters.
	 */
	private static <T extends DefaultHandler> T parse(T handler, String action, String payload) throws Exception {
		XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		xr.setContentHandler(handler);
		xr.parse(new InputSource(new StringReader(String.format(ENVELOPE, action, payload))));
		return handler;
	}

	@Test
	public void listEpisodesReadsEachItemAndTheFlags() throws Exception {
		HandlerListEpisodesParser parser = parse(new HandlerListEpisodesParser(), "ListEpisodes",
				"<Episodes><Episode><Peticion>1001</Peticion><Fecha>03/02/2014</Fecha><Doctor>Dra. Pons</Doctor><Especial>0</Especial><Validacion>04/02/2014</Validacion><Refrescar>1</Refrescar><Nombre>Anal\u00edtica general</Nombre></Episode>"
				+ "<Episode><Peticion>1002</Peticion><Fecha>10/03/2014</Fecha><Doctor>Dr. Vidal</Doctor><Especial>1</Especial><Refrescar>0</Refrescar><Nombre>Informe PDF</Nombre></Episode></Episodes><Teknon>KO</Teknon>");
		// An error of -1 means the reply had no Error element. The Teknon element with KO that
		// follows the Episodes block is what sets the tecknon flag.
		assertEquals(-1, parser.getError());
		assertTrue(parser.isTecknonKo());
		assertEquals(2, parser.getListEpisode().size());
		EpisodeItem first = parser.getListEpisode().get(0);
		assertEquals("1001", first.getPeticion());
		// The day/month/year Fecha is reordered into year, month and day digits with no
		// separators.
		assertEquals("20140203", first.getFecha_compare());
		assertEquals("Dra. Pons", first.getDoctor());
		assertEquals("Anal\u00edtica general", first.getNombre());
		assertEquals("04/02/2014", first.getFechaValidacion());
		// Refrescar 1 gives true and 0 gives false. The second item has no Validacion element, and
		// only its Especial value and refresh flag are checked.
		assertTrue(first.isRefrescar());
		EpisodeItem second = parser.getListEpisode().get(1);
		assertEquals(1, second.getEspecial());
		assertFalse(second.isRefrescar());
	}

	@Test
	public void listEpisodesReportsTheErrorCodeAndAlert() throws Exception {
		HandlerListEpisodesParser parser = parse(new HandlerListEpisodesParser(), "ListEpisodes",
				"<Error>92</Error><AlertMessage>Servicio en mantenimiento</AlertMessage>");
		assertEquals(92, parser.getError());
		assertEquals("Servicio en mantenimiento", parser.getAlertMessage());
		// A reply that carries only an error still leaves the handler with a list, empty rather
		// than null.
		assertTrue(parser.getListEpisode().isEmpty());
	}

	@Test
	public void detailsEpisodesReadsTheNestedItemsOrTheError() throws Exception {
		// The items are TCDetail elements nested inside an outer TCDetail of the same name, and
		// the expected size of two shows that the wrapper itself is not counted as an item.
		HandlerEpisodesDetallsParser parser = parse(new HandlerEpisodesDetallsParser(), "DetailsEpisodes",
				"<TCDetail><TCDetail><Nombre>Glucosa</Nombre><Valor>92</Valor><UnidadMedida>mg/dL</UnidadMedida><Patologico>0</Patologico><Fecha>03/02/2014</Fecha><Rangos>70-110</Rangos><Grafica>1</Grafica><CodigoIdentifica>GLU</CodigoIdentifica></TCDetail>"
				+ "<TCDetail><Nombre>Glucosa</Nombre><Valor>121</Valor><UnidadMedida>mg/dL</UnidadMedida><Patologico>1</Patologico><Fecha>10/03/2014</Fecha><Rangos>70-110</Rangos><Grafica>1</Grafica><CodigoIdentifica>GLU</CodigoIdentifica></TCDetail></TCDetail>");
		assertEquals(-1, parser.getErrorCode());
		assertEquals(2, parser.getListEpisode().size());
		TCDetall second = parser.getListEpisode().get(1);
		assertEquals("Glucosa", second.getNombre());
		assertEquals("121", second.getValor());
		assertEquals("mg/dL", second.getUnidades());
		assertEquals("70-110", second.getRangos());
		assertEquals("GLU", second.getCodigo());
		assertEquals("1", second.getGrafica());
		// The detail date takes the same year, month and day order as the episode date, followed
		// by six zeros, for 14 digits in all.
		assertEquals("20140310000000", second.getFechaCompare());

		// The second parse uses a new handler. A reply holding only Error gives code 4 and an
		// empty list.
		parser = parse(new HandlerEpisodesDetallsParser(), "DetailsEpisodes", "<Error>4</Error>");
		assertEquals(4, parser.getErrorCode());
		assertTrue(parser.getListEpisode().isEmpty());
	}

	@Test
	public void pdfUrlIsTheUrlOrANumericErrorCode() throws Exception {
		HandlerPdfsURLParser parser = parse(new HandlerPdfsURLParser(), "CreaPDF", "http://127.0.0.1:8080/pdf/1001.pdf");
		assertFalse(parser.isError());
		assertEquals("http://127.0.0.1:8080/pdf/1001.pdf", parser.getUrlPdf());

		// A Result that is only a number is read as an error code rather than as a URL.
		parser = parse(new HandlerPdfsURLParser(), "CreaPDF", "7");
		assertTrue(parser.isError());
		assertEquals(7, parser.getCodigoError());
	}
}
