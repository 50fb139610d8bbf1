/*
 * Exercises the main report database on a fresh copy of its shipped asset. Episodes with their
 * detail text, result rows, nearby labs and test descriptions are written with the insert methods
 * and read back with the getters. copyAsset is shared with the agenda test, which copies its own
 * database file the same way.
 */
package com.brilazo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilazo.pack.DetailsLocation;
import com.brilazo.pack.DetailsPruebas;
import com.brilazo.pack.EpisodeItem;
import com.brilazo.pack.TCDetall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private Context context;
	private Database database;

	/** Copies an asset next to the files folder, into databases/, as MainActivity.copyDataBase does. */
	static void copyAsset(Context context, String asset, String out) throws Exception {
		String destPath = context.getFilesDir().getPath();
		// Drops the last path segment and appends databases/, so "<app dir>/files" becomes "<app
		// dir>/databases/".
		File dir = new File(destPath.substring(0, destPath.lastIndexOf("/")) + "/databases/");
		// mkdirs does nothing when the folder already exists, so calling it before every test is
		// harmless.
		dir.mkdirs();
		InputStream in = context.getAssets().open(asset);
		OutputStream os = new FileOutputStream(new File(dir, out));
		IOUtils.copy(in, os);
		os.close();
		in.close();
	}

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Each test starts from the shipped file, so rows written by one test never reach the
		// next.
		copyAsset(context, "echevarne.sqlite", "echevarne.db");
		database = new Database(context);
	}

	@Test
	public void episodesAndReportDetailsComeBackAsStored() {
		EpisodeItem episode = new EpisodeItem();
		episode.setPeticion("P1");
		episode.setFecha("05/03/2021");
		episode.setDoctor("Dr. Puig");
		episode.setNombre("Anna");
		episode.setEspecial(1);
		episode.setFechaValidacion("06/03/2021");
		// The insert methods return false in these calls; the reads below confirm that the data
		// was stored.
		assertEquals(false, database.insertListEpisodesTC(Arrays.asList(episode)));
		HashMap<String, String> details = new HashMap<String, String>();
		// Details are keyed by the episode's peticion and hold raw markup text with an apostrophe,
		// which must come back unchanged.
		details.put("P1", "<Descripcion>L'hemoglobina</Descripcion>");
		assertEquals(false, database.insertDetallListEpisodes(details));

		List<EpisodeItem> episodes = database.getListEpisodesTC();
		assertEquals(1, episodes.size());
		EpisodeItem read = episodes.get(0);
		assertEquals("P1", read.getPeticion());
		// The day/month/year fecha is read back as a year-month-day compare key, which sorts as
		// text in date order.
		assertEquals("20210305", read.getFecha_compare());
		assertEquals("Dr. Puig", read.getDoctor());
		assertEquals("Anna", read.getNombre());
		assertEquals(1, read.getEspecial());
		assertEquals("06/03/2021", read.getFechaValidacion());
		// The whole map is compared, so no other detail rows may be left.
		assertEquals(details, database.getListDetallsEpisodes());
	}

	@Test
	public void resultRowsComeBackInOrderAndReplaceTheOldOnes() {
		database.insertListTCDetall(Arrays.asList(result("OLD", "1")));
		// The second insert replaces the earlier rows instead of adding to them: OLD is gone, and
		// only the two new rows remain, in the order given.
		database.insertListTCDetall(Arrays.asList(result("GLU", "95"), result("HB", "13.5")));

		List<TCDetall> rows = database.getListTCDetall();
		assertEquals(2, rows.size());
		assertEquals("GLU", rows.get(0).getCodigo());
		assertEquals("95", rows.get(0).getValor());
		assertEquals("70-110", rows.get(0).getRangos());
		assertEquals("12/01/2022", rows.get(0).getFecha());
		assertEquals("HB", rows.get(1).getCodigo());
	}

	/**
	 * Builds a result row with a fixed range, date and unit, so a test varies only the code and
	 * the value.
	 */
	private TCDetall result(String codigo, String valor) {
		TCDetall detall = new TCDetall();
		detall.setCodigo(codigo);
		detall.setGrafica("1");
		detall.setRangos("70-110");
		detall.setFecha("12/01/2022");
		detall.setPatologico("0");
		detall.setUnidades("mg/dL");
		detall.setValor(valor);
		detall.setNombre("Glucosa");
		return detall;
	}

	@Test
	public void labsReadBackAreCorrectAndSurviveTheExitSave() {
		DetailsLocation lab = new DetailsLocation();
		lab.setUrl("http://127.0.0.1/lab1.json");
		lab.setNombreLaboratirio_es("Laboratorio Centro");
		lab.setCodicoProvincia(8);
		lab.setCP("08001");
		lab.setHorario_es("Lunes a viernes");
		lab.setHorario_ca("Dilluns a divendres");
		lab.setLatitud(41.38);
		lab.setLongitud(2.17);
		lab.setIntrahospitalario(1);
		lab.setCorrecte(true);
		// This lab has only its url set; only the lab marked correct is expected after the reload
		// below.
		DetailsLocation notRead = new DetailsLocation();
		notRead.setUrl("http://127.0.0.1/lab2.json");
		database.insertLabCercanos(Arrays.asList(lab, notRead));

		// The exit save writes back the list loaded at start.
		database.insertLabCercanos(database.getLaboratoriosCercanos());

		// After the loaded list is written back, only the lab marked correct is present, with its
		// names, schedules, coordinates and flags intact.
		List<DetailsLocation> labs = database.getLaboratoriosCercanos();
		assertEquals(1, labs.size());
		DetailsLocation read = labs.get(0);
		assertTrue(read.isCorrecte());
		assertEquals("Laboratorio Centro", read.getNombreLaboratirio_es());
		assertEquals(8, read.getCodicoProvincia());
		assertEquals("Lunes a viernes", read.getHorario_es());
		assertEquals("Dilluns a divendres", read.getHorario_ca());
		assertEquals(41.38, read.getLatitud(), 0);
		assertEquals(1, read.getIntrahospitalario());
	}

	@Test
	public void onlyCorrectTestsAreStoredAndComeBackCorrect() {
		DetailsPruebas prueba = new DetailsPruebas();
		prueba.setUrl("http://127.0.0.1/prueba1.json");
		prueba.setUrlImage("http://127.0.0.1/prueba1.png");
		prueba.setNombre_es("Glucosa");
		prueba.setNombre_ca("Glucosa");
		prueba.setTexto_es("Texto");
		prueba.setTexto_ca("Text");
		prueba.setCorrecte(true);
		// The list holds one complete, correct test and one empty entry; only the first is read
		// back.
		List<DetailsPruebas> list = new ArrayList<DetailsPruebas>(Arrays.asList(prueba, new DetailsPruebas()));
		database.insertListPruebas(list);

		List<DetailsPruebas> read = database.getListPruebas();
		assertEquals(1, read.size());
		assertTrue(read.get(0).isCorrecte());
		assertEquals("http://127.0.0.1/prueba1.json", read.get(0).getUrl());
		assertEquals("http://127.0.0.1/prueba1.png", read.get(0).getUrlImage());
		assertEquals("Text", read.get(0).getTexto_ca());
		assertEquals("Texto", read.get(0).getTexto_es());
	}
}
