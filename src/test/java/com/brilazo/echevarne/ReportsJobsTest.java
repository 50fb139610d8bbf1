/*
 * Robolectric tests that drive MainActivity and the chart activity through their real views
 * against the lab service held in AppRun.service. They cover background sync and cached reports,
 * the reports list and pull-to-refresh, a report's detail with flagged values, notes and help, the
 * result chart and its refresh, logging out mid-download, and PDF download, viewing, mailing and
 * deletion, including failed downloads and session errors from the service. Each test launches
 * through AppRun, logs in or stores a session in shared preferences, and waits for background
 * work. It then reads list rows, the children of R.id.layoutinflater, dialogs and started intents
 * through the static helpers at the end. Some tests hold the monitor of AppRun.service to hold
 * back its replies, so the asserts inside those blocks see the app before the reply.
 */
package com.brilazo.echevarne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.db.Database;
import com.brilazo.pack.EpisodeItem;
import com.brilazo.pack.TCDetall;
import com.brilazo.pack.UsuariItem;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Native graphics gives the views real sizes, which the pull gesture's coordinates need, and lets
 * the screenshot helper draw the decor view into a real bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsJobsTest {

	/**
	 * The first run caches four report bodies. The test then makes one of them stale and destroys
	 * the activity, and checks that the next start both loads its cache and later refetches the
	 * stale report.
	 */
	@Test
	public void backgroundSyncKeepsEpisodesReportsAndHistoryAndSeesAChangedValidation() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.logIn(a, "jgarcia", "Clave2021");
		// Both counts follow the service's data for this user: four report bodies kept by request
		// number and 13 result rows stored in the database.
		assertTrue(AppRun.waitFor(() -> a.listEpisodesDetall.size() == 4 && new Database(a).getListTCDetall().size() == 13));
		assertTrue(a.getDetallFromEpisode("21000123").contains("Hemoglobina"));
		AppRun.idle(500);
		// The idle lets the list lay out, since rows() only sees child views already laid out.
		assertEquals(4, rows(a, R.id.ListEpisodes).size());

		// The run ends having seen an earlier validation of 23000789 and its report as it was then.
		for (EpisodeItem e : a.getLlistatEpisodis()) {
			if (e.getPeticion().equals("23000789")) e.setFechaValidacion("01/06/2023 09:00:00");
		}
		// An empty result element as the body means the later "Hemoglobina" check can only pass if
		// the next start downloads this report again.
		a.listEpisodesDetall.put("23000789", "<GetEpisodeResult/>");
		// Calling onDestroy through Instrumentation ends the first activity before the second
		// launch reads what was stored.
		new Instrumentation().callActivityOnDestroy(a);

		// The next start: its cached data is loaded before the service's reply comes, as on a phone
		// network (the service answers one call at a time, so holding it delays the reply).
		MainActivity later;
		// While this block holds the service's monitor, its reply waits, so the four bodies seen
		// here come from the first run's stored data.
		synchronized (AppRun.service) {
			later = AppRun.launchToMenu();
			assertTrue(AppRun.waitFor(() -> AppRun.activity.listEpisodesDetall.size() == 4));
		}
		// Once the block releases the service, the refresh has to replace the stale empty body
		// with the current one; waitFor polls until it does.
		assertTrue(AppRun.waitFor(() -> later.getDetallFromEpisode("23000789").contains("Hemoglobina")));
	}

	/**
	 * After a login, the last three rows must be in a fixed order. An episode added to the service
	 * must then appear at the top after a pull, with its date shortened.
	 */
	@Test
	public void reportsListShowsNewestFirstAndPullToRefreshShowsAnAddedEpisode() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.logIn(a, "mlopez", "Secreta99");
		AppRun.waitFor(() -> !a.getConnexionsParaleles().isLoadingEpisodis() && rows(a, R.id.ListEpisodes).size() >= 3);
		AppRun.tapMenu(a, R.id.relinformes);
		List<String> before = rows(a, R.id.ListEpisodes);
		// Only the last three rows are compared, so rows listed above them don't affect the check.
		assertEquals(List.of("23000931", "23000208", "22000510"), before.subList(before.size() - 3, before.size()));

		// The JSON uses single quotes, which JsonParser's lenient parsing accepts. The episode has
		// only a unit row and no results.
		AppRun.service.addEpisode(JsonParser.parseString("{'peticion': '25000077', 'nhc': '100002', 'fecha': '03/02/2025', 'doctor': 'Dr. Luis Gómez',"
				+ " 'especial': 1, 'validacion': '03/02/2025 10:00:00', 'refrescar': 0, 'departamentos': [[{'fila': 'Unidad', 'nivel': 1, 'descripcion': 'GENÉTICA'}]]}").getAsJsonObject());
		pull(a, a.findViewById(R.id.swipe_container));
		// get(0) means the added request, the newest one, must lead the list after the refresh.
		assertTrue(AppRun.waitFor(() -> rows(a, R.id.ListEpisodes).get(0).equals("25000077")));
		AppRun.idle(500);
		// The service's date 03/02/2025 is shown in the row's fecha view as 03/02/25.
		assertEquals("03/02/25", ((TextView) ((ListView) a.findViewById(R.id.ListEpisodes)).getChildAt(0).findViewById(R.id.fecha)).getText().toString());
	}

	@Test
	public void reportDetailShowsTheReportWithOutOfRangeValuesNotesHelpAndPullToRefresh() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.logIn(a, "jgarcia", "Clave2021");
		// The detail download must be over before the cached body is edited, or a finished
		// download could overwrite the edit.
		assertTrue(AppRun.waitFor(() -> a.listEpisodesDetall.size() == 4 && !a.getConnexionsParaleles().isLoadingDetallsEpisodis()));
		// The copy kept is an earlier version of the report; a pull brings the current one.
		a.listEpisodesDetall.put("22000456", a.getDetallFromEpisode("22000456").replace(">118<", ">97<").replace(">0.35-4.94<", ">Hasta 4.94<"));
		AppRun.idle(500);
		row(a, R.id.ListEpisodes, "22000456").performClick();
		AppRun.idle(1000);
		assertEquals(16, a.numFragment);
		// The children of layoutinflater are the report's rows in order: a unit title at 0,
		// subtitles at 1 and 2, and results from 3 on. The last row's title opens the notes.
		ViewGroup report = (ViewGroup) a.findViewById(R.id.layoutinflater);
		// The service sends this report's accented text as raw UTF-8 ("utf8" in episodes.json).
		assertEquals("BIOQUÍMICA", ((TextView) report.getChildAt(0).findViewById(R.id.titulo)).getText().toString());
		assertEquals("Perfil lipídico", ((TextView) report.getChildAt(1).findViewById(R.id.tit1)).getText().toString());
		assertEquals("Espectrofotometría", ((TextView) report.getChildAt(2).findViewById(R.id.tit1)).getText().toString());
		// Seeing 97 proves the detail opens from the cached copy before any pull.
		assertEquals("97 mg/dL", ((TextView) report.getChildAt(3).findViewById(R.id.tit2)).getText().toString());
		// The result at child 4 lies outside its range and is drawn red.
		assertEquals(Color.RED, ((TextView) report.getChildAt(4).findViewById(R.id.tit2)).getCurrentTextColor());
		// A reference given as a text has no bounds: its result is not flagged.
		assertEquals(a.getResources().getColor(R.color.informes_texto), ((TextView) report.getChildAt(6).findViewById(R.id.tit2)).getCurrentTextColor());

		pull(a, a.findViewById(R.id.swipe_container));
		// waitFor polls until the refresh has put the service's value, 118, back in row 3.
		assertTrue(AppRun.waitFor(() -> ((TextView) report.getChildAt(3).findViewById(R.id.tit2)).getText().toString().equals("118 mg/dL")));
		assertEquals("Perfil lipídico", ((TextView) report.getChildAt(1).findViewById(R.id.tit1)).getText().toString());
		// With 118 restored, the same row is now flagged red.
		assertEquals(Color.RED, ((TextView) report.getChildAt(3).findViewById(R.id.tit2)).getCurrentTextColor());
		// The text-range row keeps the normal colour after the refresh too.
		assertEquals(a.getResources().getColor(R.color.informes_texto), ((TextView) report.getChildAt(6).findViewById(R.id.tit2)).getCurrentTextColor());

		// The last row's title opens the notes dialog, which is accepted so that the help button
		// can be tried next.
		report.getChildAt(report.getChildCount() - 1).findViewById(R.id.titulo).performClick();
		AlertDialog notes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(notes).getMessage().toString().contains("Se recomienda repetir la glucosa en ayunas."));
		notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// btngrafica on the activity shows the help panel; btn_close hides it with GONE, not
		// INVISIBLE.
		a.findViewById(R.id.btngrafica).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.relinfograficas).getVisibility());
		AppRun.screenshot(a, "reports_detail_help");
		a.findViewById(R.id.btn_close).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.relinfograficas).getVisibility());
	}

	/**
	 * The chart of an earlier Glucosa result lists this user's history. Two pulls after a new
	 * result is added must add it once, both on screen and in the database, and BACK must hand it
	 * to the report.
	 */
	@Test
	public void resultChartDrawsTheHistoryAndARefreshAddsEachNewResultOnce() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.logIn(a, "mlopez", "Secreta99");
		assertTrue(AppRun.waitFor(() -> a.listTCDetallBD.size() >= 10 && !a.getConnexionsParaleles().isLoadingDetallsEpisodis()));
		AppRun.idle(500);
		row(a, R.id.ListEpisodes, "23000208").performClick();
		AppRun.idle(1000);
		((ViewGroup) a.findViewById(R.id.layoutinflater)).getChildAt(3).findViewById(R.id.btngrafica).performClick();
		// Robolectric records started activities instead of running them, so the test builds the
		// chart from the recorded intent itself.
		Intent intent = shadowOf(a).getNextStartedActivity();
		InformeResultados_Grafica chart = Robolectric.buildActivity(InformeResultados_Grafica.class, intent).setup().get();
		AppRun.idle(500);
		assertEquals("Glucosa", ((TextView) chart.findViewById(R.id.nominforme)).getText().toString());
		// Each table row reads date, value with unit, and range, oldest first.
		assertEquals(List.of("10/05/2022 85 mg/dL 70-110", "08/02/2023 88 mg/dL 70-110"), table(chart));
		assertEquals(2, chart.grafica.listDetall.size());
		assertEquals(View.VISIBLE, chart.findViewById(R.id.fondoazul).getVisibility());
		screenshot(chart, "reports_chart");

		// A third Glucosa result, 131 mg/dL, with code 000123, the code counted below.
		AppRun.service.addEpisode(JsonParser.parseString("{'peticion': '24000311', 'nhc': '100002', 'fecha': '11/03/2024', 'doctor': 'Dr. Luis Gómez', 'especial': 0,"
				+ " 'validacion': '11/03/2024 12:00:00', 'refrescar': 0, 'departamentos': [[{'fila': 'Resultado', 'nivel': 1, 'descripcion': 'Glucosa',"
				+ " 'valor': '131', 'unidades': 'mg/dL', 'referencia': '70-110', 'codigo': '000123'}]]}").getAsJsonObject());
		// Two pulls, each awaited until its task finishes. Duplicates would show as a fourth point
		// or as a count of 2 in the database.
		for (int i = 0; i < 2; i++) {
			pull(chart, chart.findViewById(R.id.swipe_container));
			assertTrue(AppRun.waitFor(() -> ((AsyncTask<?, ?, ?>) chart.soapTaskManual).getStatus() == AsyncTask.Status.FINISHED));
			AppRun.idle(300);
		}
		assertEquals("11/03/2024 131 mg/dL 70-110", table(chart).get(2));
		assertEquals(3, chart.grafica.listDetall.size());
		int kept = 0;
		// Counts the stored result rows with this code and date; exactly one must exist.
		for (TCDetall detall : new Database(a).getListTCDetall()) {
			if (detall.getCodigo().equals("000123") && detall.getFecha().equals("11/03/2024")) kept++;
		}
		assertEquals(1, kept);

		// Back hands the new result to the report, which keeps it for the next chart.
		chart.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(chart).getResultCode());
		int before = a.listTCDetallBD.size();
		// Handing the chart's result intent back to the report, as the system would, grows
		// listTCDetallBD by the one new result.
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, shadowOf(chart).getResultIntent());
		assertEquals(before + 1, a.listTCDetallBD.size());
	}

	/**
	 * A vitamin D result with no range, then a later one with range 30-100, checks that the chart
	 * keeps its old points until the UI thread applies the refresh.
	 */
	@Test
	public void aChartRefreshKeepsDrawingItsPointsUntilItRedrawsWithTheNewestRange() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		// The episode is added before login, so it is part of the first download.
		AppRun.service.addEpisode(vitaminaD("24000120", "01/02/2024", "25", "-"));
		AppRun.logIn(a, "mlopez", "Secreta99");
		assertTrue(AppRun.waitFor(() -> a.listTCDetallBD.stream().anyMatch(d -> d.getCodigo().equals("002020")) && !a.getConnexionsParaleles().isLoadingDetallsEpisodis()));
		AppRun.idle(500);
		row(a, R.id.ListEpisodes, "24000120").performClick();
		AppRun.idle(1000);
		((ViewGroup) a.findViewById(R.id.layoutinflater)).getChildAt(1).findViewById(R.id.btngrafica).performClick();
		InformeResultados_Grafica chart = Robolectric.buildActivity(InformeResultados_Grafica.class, shadowOf(a).getNextStartedActivity()).setup().get();
		AppRun.idle(500);
		// With a single result and the range "-", label1 shows 0.00.
		assertEquals("0.00", ((TextView) chart.findViewById(R.id.label1)).getText().toString());

		// A later result comes with a reference range. The refresh works off the UI thread, and the
		// chart draws the points it has until the UI thread hands it the new ones.
		AppRun.service.addEpisode(vitaminaD("24000650", "01/06/2024", "120", "30-100"));
		pull(chart, chart.findViewById(R.id.swipe_container));
		((AsyncTask<?, ?, ?>) chart.soapTaskManual).get(10, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(1, chart.grafica.listDetall.size());
		assertTrue(AppRun.waitFor(() -> ((AsyncTask<?, ?, ?>) chart.soapTaskManual).getStatus() == AsyncTask.Status.FINISHED));
		AppRun.idle(300);
		// After the UI thread has run, the second point is in.
		assertEquals(2, chart.grafica.listDetall.size());
		assertEquals("01/06/2024 120 ng/mL 30-100", table(chart).get(1));
		// With the 30-100 range present, label1 changes from 0.00 to 144.
		assertEquals("144", ((TextView) chart.findViewById(R.id.label1)).getText().toString());
		// 120 is above 100, so its table row is red.
		assertEquals(Color.RED, ((TextView) ((ViewGroup) chart.findViewById(R.id.layoutinflater)).getChildAt(1).findViewById(R.id.subtit2)).getCurrentTextColor());
	}

	/** An episode of María López's with one vitamin D result. */
	static com.google.gson.JsonObject vitaminaD(String peticion, String fecha, String valor, String referencia) {
		// The values are spliced into the JSON unescaped, so none may contain a single quote. The
		// validation time is the given date at 12:00:00, and "-" serves as a range-less reference.
		return JsonParser.parseString("{'peticion': '" + peticion + "', 'nhc': '100002', 'fecha': '" + fecha + "', 'doctor': 'Dr. Luis Gómez', 'especial': 0,"
				+ " 'validacion': '" + fecha + " 12:00:00', 'refrescar': 0, 'departamentos': [[{'fila': 'Unidad', 'nivel': 1, 'descripcion': 'BIOQUÍMICA'},"
				+ " {'fila': 'Resultado', 'nivel': 1, 'descripcion': 'Vitamina D', 'valor': '" + valor + "', 'unidades': 'ng/mL', 'referencia': '" + referencia
				+ "', 'codigo': '002020'}]]}").getAsJsonObject();
	}

	/**
	 * With the service held, the reports download stays unfinished. Logging out then must still
	 * end the download and hide the total progress bar.
	 */
	@Test
	public void loggingOutWhileTheReportsDownloadEndsTheirProgressBar() throws Exception {
		// The counter of loads showing the bar is static: a fresh process starts it at 0.
		ProgressBarGeneral.visible = 0;
		AppRun.service();
		// A stored session lets the launch go straight to its downloads, with no login step.
		storeSession("jgarcia", "Clave2021");
		MainActivity a;
		// The service answers one call at a time: holding it holds the downloads where they are.
		synchronized (AppRun.service) {
			a = AppRun.launchToMenu();
		}
		ConnexionsParaleles sync = a.getConnexionsParaleles();
		// Waits up to 10 s for the episode list task; get throws a TimeoutException if it takes
		// longer.
		sync.soapTask.get(10, java.util.concurrent.TimeUnit.SECONDS);
		synchronized (AppRun.service) {
			// The episode list is in; the reports are downloading.
			assertTrue(AppRun.waitFor(() -> sync.soapTaskParalelDetalls != null));
			assertEquals(View.VISIBLE, a.findViewById(R.id.progresstotal).getVisibility());
			// Tapping the session row while logged in asks for confirmation, and the positive
			// button logs out.
			AppRun.tapMenu(a, R.id.relsesion);
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// The monitor is released, so the held report download can finish.
		assertTrue(AppRun.waitFor(() -> ((AsyncTask<?, ?, ?>) sync.soapTaskParalelDetalls).getStatus() == AsyncTask.Status.FINISHED));
		AppRun.idle(500);
		assertFalse(a.isSessionIniciated());
		// The bar ends INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.progresstotal).getVisibility());
	}

	/** The chart's table: date, result and reference range of each row. */
	static List<String> table(Activity chart) {
		// Joins subtit1, subtit2 and subtit3 of every child with spaces, e.g. "10/05/2022 85 mg/dL
		// 70-110", where the value and unit share subtit2.
		List<String> lines = new ArrayList<String>();
		ViewGroup rows = (ViewGroup) chart.findViewById(R.id.layoutinflater);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			lines.add(((TextView) row.findViewById(R.id.subtit1)).getText() + " " + ((TextView) row.findViewById(R.id.subtit2)).getText() + " "
					+ ((TextView) row.findViewById(R.id.subtit3)).getText());
		}
		return lines;
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A decor view not yet laid out has zero width, and createBitmap then throws
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		FileOutputStream out = new FileOutputStream(new File("target", name + ".png"));
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	@Test
	public void pdfsAreDownloadedOpenedMailedAndDeleted() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.logIn(a, "jgarcia", "Clave2021");
		assertTrue(AppRun.waitFor(() -> rows(a, R.id.ListEpisodes).size() == 4));
		File pdfs = new File(a.getFilesDir(), "Echevarne/PDFs");

		// A PDF-only report in the reports list: kept in the app's own folder, none in shared
		// storage, and the viewer is let read it.
		row(a, R.id.ListEpisodes, "23001102").performClick();
		File pdf = new File(pdfs, "23001102.pdf");
		// started() skips recorded intents with other actions and returns the first ACTION_VIEW.
		Intent view = started(a, Intent.ACTION_VIEW);
		assertEquals("application/pdf", view.getType());
		assertTrue(pdf.length() > 0);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Echevarne/PDFs/23001102.pdf").exists());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the granted URI must yield as many bytes as the stored file.
		assertEquals(pdf.length(), read(a, view.getData()));

		// The PDF screen: the downloaded one can be mailed and deleted.
		AppRun.tapMenu(a, R.id.reldescargas);
		// The share icon asks first; accepting starts ACTION_SEND carrying the same URI the viewer
		// got.
		row(a, R.id.ListPdfs, "23001102").findViewById(R.id.icono_compartir).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent mail = started(a, Intent.ACTION_SEND);
		assertEquals(view.getData(), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		AppRun.screenshot(a, "reports_pdfs");
		// The delete icon also asks first; after accepting, the file is gone and the row hides its
		// delete icon.
		row(a, R.id.ListPdfs, "23001102").findViewById(R.id.icono_eliminar).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(500);
		assertFalse(pdf.exists());
		assertEquals(View.INVISIBLE, row(a, R.id.ListPdfs, "23001102").findViewById(R.id.icono_eliminar).getVisibility());

		// A tap on a PDF screen row downloads and opens it.
		row(a, R.id.ListPdfs, "21000123").performClick();
		Uri opened = started(a, Intent.ACTION_VIEW).getData();
		assertEquals(new File(pdfs, "21000123.pdf").length(), read(a, opened));
	}

	/** The bytes an app let read the URI gets from it (left open: Robolectric can't close its descriptor on Java 17). */
	static long read(Activity a, Uri uri) throws Exception {
		// readAllBytes holds the whole file in memory just to count it.
		return a.getContentResolver().openInputStream(uri).readAllBytes().length;
	}

	@Test
	public void aPdfDownloadThatFailsLeavesNoFileAndTheNextTapFetchesIt() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.logIn(a, "jgarcia", "Clave2021");
		assertTrue(AppRun.waitFor(() -> rows(a, R.id.ListEpisodes).size() == 4 && !a.getConnexionsParaleles().isLoadingDetallsEpisodis()));
		File pdfs = new File(a.getFilesDir(), "Echevarne/PDFs");

		// The file server fails while the user asks for a PDF from the reports list, the PDF
		// screen and a report's PDF button.
		AppRun.service.pdfsFail = true;
		tapAndFail(a, row(a, R.id.ListEpisodes, "23001102"));
		AppRun.tapMenu(a, R.id.reldescargas);
		tapAndFail(a, row(a, R.id.ListPdfs, "21000123"));
		AppRun.tapMenu(a, R.id.relinformes);
		row(a, R.id.ListEpisodes, "22000456").performClick();
		AppRun.idle(1000);
		tapAndFail(a, a.findViewById(R.id.btnpdf));
		AppRun.service.pdfsFail = false;
		// The folder must exist here: list() gives null for a missing directory, and List.of would
		// then throw.
		assertEquals(List.of(), List.of(pdfs.list()));

		// The report screen is still open, so its PDF button can retry directly.
		a.findViewById(R.id.btnpdf).performClick();
		started(a, Intent.ACTION_VIEW);
		assertTrue(new File(pdfs, "22000456.pdf").length() > 0);
	}

	/** Taps the view, sees the alert that the PDF download failed, and accepts it. */
	static void tapAndFail(MainActivity a, View view) {
		// The expected text is the app's download-error string, read from the activity's
		// resources.
		String failed = a.getString(R.string.echevarne_pdf_descarga_error);
		view.performClick();
		// String.valueOf turns a null message into "null", so the comparison never throws. The
		// wait also requires the dialog to be showing, so a dialog left over from an earlier step
		// doesn't match.
		assertTrue(AppRun.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aDisabledUserAndASessionTheServiceEndsGoAsTheCodeSays() throws Exception {
		storeSession("rsanchez", "Baja2020");
		MainActivity a = AppRun.launchToMenu();
		// The launch's session check sets the userDesabilitat preference; the reports row then
		// shows the disabled alert.
		assertTrue(AppRun.waitFor(() -> a.getPrefs().getBoolean("userDesabilitat", false)));
		AppRun.tapMenu(a, R.id.relinformes);
		AlertDialog disabled = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.echevarne_userdesabilitat), shadowOf(disabled).getMessage().toString());
		disabled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(500);
		assertFalse(a.isSessionIniciated());

		// The password was changed elsewhere (code 8); the account no longer exists (code 7).
		storeSession("jgarcia", "Caducada1");
		MainActivity b = AppRun.launch();
		assertTrue(AppRun.waitFor(() -> !b.isSessionIniciated()));
		assertEquals(b.getString(R.string.echevarne_errores_errorpassword), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		storeSession("jgarcia9", "Clave2021");
		MainActivity c = AppRun.launch();
		assertTrue(AppRun.waitFor(() -> !c.isSessionIniciated()));
		assertEquals(c.getString(R.string.echevarne_errores_errorusuari), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The stored user is cleared to "", not removed: the default "x" would come back if the
		// key were gone.
		assertEquals("", c.getPrefs().getString("Usuari", "x"));
	}

	/** A session kept from an earlier log in, as the log in screen stores it. */
	static void storeSession(String user, String password) {
		// Mode 0 is MODE_PRIVATE. commit() writes synchronously, so the next launch reads this
		// session. Serializing with Gson gives the same form the app parses.
		UsuariItem usuari = new UsuariItem();
		usuari.setIduser(user);
		usuari.setPassword(password);
		usuari.setIdioma("CAS");
		RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferenciasEchevarne", 0).edit()
				.putString("Usuari", new Gson().toJson(usuari)).putBoolean("sessionIniciada", true).commit();
	}

	/** The next activity the app starts with this action, once its background work has run. */
	static Intent started(MainActivity a, String action) {
		// A one-element array carries the match out of the lambda, which can't assign a local.
		// Each poll takes the next recorded intent and drops it if its action differs. The result
		// is null if waitFor gives up.
		Intent[] found = new Intent[1];
		AppRun.waitFor(() -> {
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null && action.equals(next.getAction())) found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	/** The row of the list that shows this request number. */
	static View row(Activity a, int list, String peticion) {
		// Only laid-out children are searched. An AssertionError names the request when no row
		// shows it.
		ListView view = (ListView) a.findViewById(list);
		for (int i = 0; i < view.getChildCount(); i++) {
			if (((TextView) view.getChildAt(i).findViewById(R.id.numero)).getText().toString().equals(peticion)) return view.getChildAt(i);
		}
		throw new AssertionError(peticion + " not listed");
	}

	/** The request numbers the list shows, top to bottom. */
	static List<String> rows(Activity a, int list) {
		List<String> numbers = new ArrayList<String>();
		ListView view = (ListView) a.findViewById(list);
		// A missing list gives an empty result instead of an exception, so waitFor can poll before
		// the list is on screen.
		for (int i = 0; view != null && i < view.getChildCount(); i++) {
			numbers.add(((TextView) view.getChildAt(i).findViewById(R.id.numero)).getText().toString());
		}
		return numbers;
	}

	/** A finger pulls the content of the pull-to-refresh layout down from its top and lets go. */
	static void pull(Activity a, View swipe) {
		// The finger goes down 10 px below the layout's top at its horizontal centre. It then
		// moves in 8 steps of 30 px, one every 20 ms, and lifts 240 px lower at 200 ms. All events
		// share the down time t.
		int[] at = new int[2];
		swipe.getLocationInWindow(at);
		float x = at[0] + swipe.getWidth() / 2f;
		float y = at[1] + 10;
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 8; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + i * 30, 0));
		}
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + 240, 0));
	}
}
