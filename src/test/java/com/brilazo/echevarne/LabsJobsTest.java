/*
 * Drives the labs screens end to end under Robolectric. Each test starts the app through AppRun,
 * which points it at the lab service replacement, then taps menu rows, pulls lists and clicks
 * rows, and checks the views, started intents, map markers and stored preferences that result.
 * Tests that change the service's lab list reach its labs array by reflection and undo the change
 * in a finally block, since AppRun keeps that service in a static field and later tests in the
 * sandbox see it. Positions come from the shadow LocationManager and reach the app only after
 * locate runs the Localizador service the activity started.
 */
package com.brilazo.echevarne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilazo.gpsechevarne.Localizador;
import com.brilazo.labservice.LabService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * NATIVE graphics mode makes views draw real pixels into the bitmaps that the screenshots save.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabsJobsTest {

	/** The providers a device gives positions from. */
	private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

	@Test
	public void labsListShowsTheProvincesOfSpainAndPortugalSortedRefreshesAndOpensTheDetail() throws Exception {
		MainActivity activity = AppRun.launchToMenu();
		AppRun.tapMenu(activity, R.id.rellistado);
		// The list row switches the activity to fragment number 8; any other screen fails here.
		assertEquals(8, activity.numFragment);
		ViewGroup spain = (ViewGroup) activity.findViewById(R.id.layoutinflaterespana);
		ViewGroup portugal = (ViewGroup) activity.findViewById(R.id.layoutinflateportugar);
		// waitFor allows up to ten seconds (500 passes with 20 ms sleeps) and returns false
		// instead of throwing, so assertTrue turns a timeout into a failure; the extra half second
		// lets the remaining looper work run before the rows are read.
		assertTrue(AppRun.waitFor(() -> spain.getChildCount() > 0));
		AppRun.idle(500);
		// Provinces appear upper-cased and in alphabetical order, with Spain and Portugal in
		// separate containers.
		assertEquals(Arrays.asList("BARCELONA", "GIRONA", "MADRID", "VALENCIA"), rowTexts(spain));
		assertEquals(Arrays.asList("LISBOA", "OPORTO"), rowTexts(portugal));
		AppRun.screenshot(activity, "labs_list");

		// A lab opens in Alicante; pulling the list down fetches the labs again.
		JsonArray labs = ReflectionHelpers.getField(AppRun.service, "labs");
		// Copying entry 4 keeps its other fields; changing only the province number, name and
		// postal code makes ALICANTE sort first in the Spanish list.
		JsonObject alicante = labs.get(4).deepCopy().getAsJsonObject();
		alicante.addProperty("1n_provincias", "3");
		alicante.addProperty("provincia", "Alicante");
		alicante.addProperty("codigopostal", "03001");
		labs.add(alicante);
		try {
			pull(activity.findViewById(R.id.swipe_container));
			// Five rows, not nine, shows that the refresh replaced the four old rows instead of
			// adding the new set below them.
			assertTrue(AppRun.waitFor(() -> spain.getChildCount() == 5));
		} finally {
			// Removing the copy in finally restores the shared list even when the wait fails.
			labs.remove(alicante);
		}
		assertEquals(Arrays.asList("ALICANTE", "BARCELONA", "GIRONA", "MADRID", "VALENCIA"), rowTexts(spain));

		// With Alicante first, child 1 is Barcelona; the click starts an activity instead of
		// changing fragment, and getNextStartedActivity reads it back.
		spain.getChildAt(1).findViewById(R.id.relvermapa).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Fragment_Laboratorio_Detalle2.class.getName(), detail.getComponent().getClassName());
		// Robolectric does not launch started intents, so the detail screen is built by hand from
		// the captured intent and its extras.
		Fragment_Laboratorio_Detalle2 screen = Robolectric.buildActivity(Fragment_Laboratorio_Detalle2.class, detail).setup().get();
		// The detail must show the province of the tapped row, not the first row's.
		assertEquals("BARCELONA", ((TextView) screen.findViewById(10000)).getText().toString());
	}

	/** The user leaves the app (Home) while the labs load: back in it, no processing dialog blocks it. */
	@Test
	public void leavingTheAppWhileTheLabsLoadLeavesNoProcessingDialog() throws Exception {
		// The service the app is pointed at, which this test holds.
		AppRun.service();
		// The labs were checked today, so the start leaves them to the labs screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferenciasEchevarne", 0).edit().putBoolean("firstLaunch", false)
				.putLong("dataProves", Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()))).commit();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// AppRun.idle draws AppRun.activity on each step, so the field must hold this activity and
		// not one from an earlier launch.
		MainActivity activity = AppRun.activity = controller.get();
		AppRun.endVideo(activity);
		ProgressDialog processing;
		// The service's replies wait while the app is left.
		synchronized (AppRun.service) {
			// The tap, the idle and the pause all run while this thread holds the service's
			// monitor, so the dialog is still showing when the pause comes, and the lock is
			// released only afterwards.
			AppRun.tapMenu(activity, R.id.rellistado);
			AppRun.idle(1000);
			processing = ReflectionHelpers.getField(activity, "mProgressDialog");
			assertTrue(processing.isShowing());
			controller.pause();
		}
		// After the lock is released, the dialog must close even though the activity is paused.
		assertTrue(AppRun.waitFor(() -> !processing.isShowing()));
		// Back in the app, a pull loads the labs.
		controller.resume();
		// This check depends on the pull, not the resume, to bring the labs back.
		pull(activity.findViewById(R.id.swipe_container));
		assertTrue(AppRun.waitFor(() -> ((ViewGroup) activity.findViewById(R.id.layoutinflaterespana)).getChildCount() > 0));
	}

	@Test
	public void labDetailShowsEachLabInTheLanguageCallsShowsItsMarkerAndOpensDirections() throws Exception {
		MainActivity activity = AppRun.launchToMenu();
		// Locating first gives the directions link its start point; Double.toString turns 41.40
		// into 41.4, which gives saddr=41.4,2.17.
		locate(activity, 41.40, 2.17);
		AppRun.tapMenu(activity, R.id.rellistado);
		ViewGroup spain = (ViewGroup) activity.findViewById(R.id.layoutinflaterespana);
		assertTrue(AppRun.waitFor(() -> spain.getChildCount() > 0));
		// Without the Alicante copy, child 0 is Barcelona.
		spain.getChildAt(0).findViewById(R.id.relvermapa).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		Fragment_Laboratorio_Detalle2 screen = Robolectric.buildActivity(Fragment_Laboratorio_Detalle2.class, detail).setup().get();
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.layoutinflater);
		View centre = rows.getChildAt(1);
		View hospital = rows.getChildAt(2);
		// The Spanish address ends with the town; the Catalan address checked at the end stops at
		// the postal code.
		assertEquals("C/ Pelai 20 - 08001 - Barcelona\nT 932000000 - F 932000001 - Web www.lab-centre.example", text(centre, R.id.textgeneral));
		assertEquals("Dra. Núria Puig", text(centre, R.id.nomdirector));
		assertEquals("Lunes a viernes de 8 a 14h", text(centre, R.id.horari).trim());
		assertEquals("Laboratorio Hospital Sabadell\nParc Taulí 1 - 08208 - Sabadell\nT 937000000", text(hospital, R.id.textgeneral));
		screenshot(screen, "labs_detail");

		centre.findViewById(R.id.textgeneral).performClick();
		// Tapping the address calls the number that follows T in it: T 932000000 becomes
		// tel:932000000, sent with ACTION_CALL.
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:932000000", call.getDataString());

		// The hospital's map link shows the map panel inside the rows at index 2, with one marker
		// for that lab and the camera on it.
		hospital.findViewById(R.id.mapatext).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.relmapa).getVisibility());
		assertEquals(2, rows.indexOfChild(screen.findViewById(R.id.relmapa)));
		GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		assertEquals("Laboratorio Hospital Sabadell", marker.getTitle());
		assertEquals(41.558, marker.getPosition().latitude, 1e-9);
		assertEquals(2.109, map.getCameraTarget().longitude, 1e-9);
		screenshot(screen, "labs_detail_map");
		// Tapping the info window opens directions from the stored position to the marker's
		// position.
		map.clickInfoWindow(marker);
		Intent directions = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		assertEquals("http://maps.google.com/maps?&saddr=41.4,2.17&daddr=41.558,2.109", directions.getDataString());

		// With Idioma set to CT, the screen is rebuilt from the same intent so that it shows
		// Catalan text.
		activity.getSharedPreferences("MisPreferenciasEchevarne", 0).edit().putString("Idioma", "CT").commit();
		screen = Robolectric.buildActivity(Fragment_Laboratorio_Detalle2.class, detail).setup().get();
		View centreCa = ((ViewGroup) screen.findViewById(R.id.layoutinflater)).getChildAt(1);
		assertEquals("C/ Pelai 20 - 08001\nT 932000000 - F 932000001 - Web www.lab-centre.example", text(centreCa, R.id.textgeneral));
		assertEquals("Dilluns a divendres de 8 a 14h", text(centreCa, R.id.horari).trim());
	}

	@Test
	public void theLocationServiceKeepsTheDevicePositionThatTheNearestLabRowNeeds() throws Exception {
		MainActivity activity = AppRun.launchToMenu();
		AppRun.tapMenu(activity, R.id.relcercano);
		// Before any position is known, the nearest-labs row raises an alert with the not-located
		// message.
		assertEquals(activity.getString(R.string.echevarne_mapa_nolocated), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		locate(activity, 41.40, 2.17);
		SharedPreferences prefs = activity.getSharedPreferences("MisPreferenciasEchevarne", 0);
		// Positions are stored as strings from Double.toString: 41.40 becomes "41.4".
		assertEquals("41.4", prefs.getString("Latitud", ""));
		assertEquals("2.17", prefs.getString("Longitud", ""));
		assertTrue(activity.isLocated());

		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the new fix, so it arrives whichever provider the service listens to;
		// after the 200 ms idle, -3.70 is stored as "-3.7".
		for (String provider : PROVIDERS) {
			shadowOf(locationManager).simulateLocation(location(provider, 40.42, -3.70));
		}
		AppRun.idle(200);
		assertEquals("40.42", prefs.getString("Latitud", ""));
		assertEquals("-3.7", prefs.getString("Longitud", ""));
		AppRun.tapMenu(activity, R.id.relcercano);
		// Once a position is stored, the same row opens fragment 7.
		assertEquals(7, activity.numFragment);
	}

	@Test
	public void nearestLabsListsTheTenNearestFirstWithTheirMarkersAndKeepsThemForTheNextStart() throws Exception {
		// Four more labs in Lisbon, open on two spans, make eleven, one more than the screen lists.
		AppRun.service();
		JsonArray labs = ReflectionHelpers.getField(AppRun.service, "labs");
		List<JsonObject> added = new ArrayList<JsonObject>();
		for (int i = 0; i < 4; i++) {
			// The copies of entry 5 keep its coordinates, so the service now offers eleven labs,
			// five of them in Lisbon.
			added.add(labs.get(5).deepCopy().getAsJsonObject());
			// Only the copies have two-paragraph hours, so a row that shows two lines must be one
			// of them.
			added.get(i).addProperty("horariodeapertura_es", "<p>Lunes a viernes de 8 a 14h</p><p>Sábados de 9 a 13h</p>");
			added.get(i).addProperty("horariodeapertura_ca", "<p>Dilluns a divendres de 8 a 14h</p><p>Dissabtes de 9 a 13h</p>");
			labs.add(added.get(i));
		}
		// The labs were checked today, so the start leaves them to this screen, which keeps them.
		RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferenciasEchevarne", 0).edit()
				.putLong("dataProves", Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()))).commit();
		MainActivity activity;
		ViewGroup rows;
		try {
			activity = AppRun.launchToMenu();
			locate(activity, 41.40, 2.17);
			AppRun.tapMenu(activity, R.id.relcercano);
			assertEquals(7, activity.numFragment);
			ViewGroup shown = (ViewGroup) activity.findViewById(R.id.layoutinflater);
			assertTrue(AppRun.waitFor(() -> shown.getChildCount() > 0));
			rows = shown;
		} finally {
			// The copies leave the service before the later start, so that start can only list
			// them from what this start stored.
			for (JsonObject lab : added) labs.remove(lab);
		}
		// Rows are sorted by distance from 41.40,2.17 and cut at ten; the five Lisbon labs tie for
		// last place, and four of them fit.
		assertEquals(Arrays.asList("BARCELONA", "SABADELL", "GERONA", "VALENCIA", "MADRID", "OPORTO", "LISBOA", "LISBOA", "LISBOA", "LISBOA"), towns(rows));
		assertEquals("Lunes a viernes de 8 a 14h", text(rows.getChildAt(0), R.id.horari).trim());
		// Row 9 is a copy: its two paragraphs become two lines.
		assertEquals("Lunes a viernes de 8 a 14h\nSábados de 9 a 13h", text(rows.getChildAt(9), R.id.horari).trim());
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// At first the map shows only the nearest lab's marker, with the camera on its latitude.
		assertEquals(1, map.getMarkers().size());
		assertEquals("Laboratorio Centro", map.getMarkers().get(0).getTitle());
		assertEquals(41.387, map.getCameraTarget().latitude, 1e-9);
		AppRun.screenshot(activity, "labs_nearest");

		// Row 3 is Valencia; its map link replaces the marker instead of adding a second, so index
		// 0 is now Valencia's marker.
		rows.getChildAt(3).findViewById(R.id.mapatext).performClick();
		Marker valencia = map.getMarkers().get(0);
		assertEquals("Laboratorio Valencia", valencia.getTitle());
		map.clickInfoWindow(valencia);
		assertEquals("http://maps.google.com/maps?&saddr=41.4,2.17&daddr=39.47,-0.376", shadowOf(activity).getNextStartedActivity().getDataString());

		// The next start, in Catalan, lists the labs kept in the database at once.
		activity.getSharedPreferences("MisPreferenciasEchevarne", 0).edit().putString("Idioma", "CT").commit();
		// A new start in Catalan, where the same town is listed as GIRONA instead of GERONA.
		MainActivity later = AppRun.launchToMenu();
		AppRun.tapMenu(later, R.id.relcercano);
		ViewGroup laterRows = (ViewGroup) later.findViewById(R.id.layoutinflater);
		// There is no waitFor here: ten rows, including four copies the service no longer offers,
		// show that the list came from the stored labs.
		assertEquals(10, laterRows.getChildCount());
		assertEquals("GIRONA", text(laterRows.getChildAt(2), R.id.textpoblacion));
		assertEquals("Dilluns a divendres de 8 a 14h", text(laterRows.getChildAt(0), R.id.horari).trim());
		assertEquals("Dilluns a divendres de 8 a 14h\nDissabtes de 9 a 13h", text(laterRows.getChildAt(9), R.id.horari).trim());
	}

	@Test
	public void aStartThatCannotReachTheServiceLeavesTheLabsCheckToTheNextStart() throws Exception {
		// The running service is set aside; the new one is started and then stopped, and
		// launchToMenu's call to AppRun.service points the app at it.
		LabService running = AppRun.service();
		// The app is pointed at a service that has stopped: its calls find no server.
		AppRun.service = LabService.start();
		AppRun.service.stop();
		MainActivity offline;
		try {
			offline = AppRun.launchToMenu();
			// The start's soapTaskParalel finishing marks the failed check as over; reading the
			// preference before then would prove nothing.
			assertTrue(AppRun.waitFor(() -> offline.getConnexionsParaleles() != null && offline.getConnexionsParaleles().soapTaskParalel != null
					&& offline.getConnexionsParaleles().soapTaskParalel.getStatus() == android.os.AsyncTask.Status.FINISHED));
		} finally {
			// AppRun.service is static, so without this restore later tests would reuse the
			// stopped service.
			AppRun.service = running;
		}
		// The date of the last check of the labs and highlights, a week after which a start checks
		// them again: none was made, so the next start checks.
		SharedPreferences prefs = offline.getPrefs();
		// -1 is the default value, so this shows the failed start stored no date.
		assertEquals(-1, prefs.getLong("dataProves", -1));
		// This launch calls AppRun.service again, which points the app back at the running
		// service; the check then stores today's date as a yyyyMMdd number.
		AppRun.launchToMenu();
		assertTrue(AppRun.waitFor(() -> prefs.getLong("dataProves", -1) == Long.parseLong(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()))));
	}

	/** The device knows where it is: the app's location service, started on resume, stores it. */
	private static void locate(MainActivity activity, double latitude, double longitude) {
		// Both providers hold the same last known fix before the service starts, and the 200 ms
		// idle lets the service store it.
		LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			shadowOf(locationManager).setLastKnownLocation(provider, location(provider, latitude, longitude));
		}
		startLocalizador(activity);
		AppRun.idle(200);
	}

	private static String text(View row, int id) {
		// Throws if the row has no view with that id or if that view is not a TextView.
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Draws an activity of its own (not MainActivity) into target/NAME.png. */
	private static void screenshot(Activity activity, String name) throws Exception {
		// This draws without the measure and layout that AppRun.screenshot does first, so it uses
		// the size left from setup; the target directory must already exist.
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("target", name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static List<String> towns(ViewGroup rows) {
		List<String> towns = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			towns.add(text(rows.getChildAt(i), R.id.textpoblacion));
		}
		return towns;
	}

	/** Runs the location service the app started on resume, with the intent it started it with. */
	private static void startLocalizador(MainActivity activity) {
		Intent intent;
		do {
			// getNextStartedService removes each intent it returns, so services started earlier
			// are skipped for good; if no Localizador was started, it returns null and the test
			// ends with a NullPointerException.
			intent = shadowOf(activity).getNextStartedService();
		} while (!Localizador.class.getName().equals(intent.getComponent().getClassName()));
		// create and then startCommand, with flags 0 and start id 1, run the service the way a
		// first start request would.
		Robolectric.buildService(Localizador.class, intent).create().startCommand(0, 1);
	}

	private static Location location(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(20);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static List<String> rowTexts(ViewGroup rows) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Province rows show their name in R.id.text, while towns reads the nearest-labs rows
			// from textpoblacion.
			texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		return texts;
	}

	/** A finger pulls the view down from its top, as far as a thumb does, and lets go. */
	private static void pull(View view) {
		long time = SystemClock.uptimeMillis();
		// The finger moves down from y 10 to 60, 400 and 800 at x 100, 50 ms apart: a 790 px pull
		// in 150 ms.
		float[] ys = {10, 60, 400, 800};
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < ys.length; i++) {
			// Every event shares the gesture's down time; recycle returns each event to
			// MotionEvent's pool once it has been dispatched.
			MotionEvent event = MotionEvent.obtain(time, time + 50 * i, actions[i], 100, ys[i], 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}
}
