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
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.db.Database;
import com.brilazo.pack.EpisodeItem;
import com.brilazo.pack.UsuariItem;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsJobsTest {

	@Test
	public void backgroundSyncKeepsEpisodesReportsAndHistoryAndSeesAChangedValidation() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.logIn(a, "jgarcia", "Clave2021");
		assertTrue(AppRun.waitFor(() -> a.listEpisodesDetall.size() == 4 && new Database(a).getListTCDetall().size() == 13));
		assertTrue(a.isDetallFromEpisode("21000123").contains("Hemoglobina"));
		AppRun.idle(500);
		assertEquals(4, rows(a, R.id.ListEpisodes).size());

		// The run ends having seen an earlier validation of 23000789 and its report as it was then.
		for (EpisodeItem e : a.getLlistatEpisodis()) {
			if (e.getPeticion().equals("23000789")) e.setFechaValidacion("01/06/2023 09:00:00");
		}
		a.listEpisodesDetall.put("23000789", "<GetEpisodeResult/>");
		new Instrumentation().callActivityOnDestroy(a);

		// The next start: its cached data is loaded before the service's reply comes, as on a phone
		// network (the service answers one call at a time, so holding it delays the reply).
		MainActivity later;
		synchronized (AppRun.service) {
			later = AppRun.launchToMenu();
			assertTrue(AppRun.waitFor(() -> AppRun.activity.listEpisodesDetall.size() == 4));
		}
		assertTrue(AppRun.waitFor(() -> later.isDetallFromEpisode("23000789").contains("Hemoglobina")));
	}

	@Test
	public void reportsListShowsNewestFirstAndPullToRefreshShowsAnAddedEpisode() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.logIn(a, "mlopez", "Secreta99");
		AppRun.waitFor(() -> !a.getConnexionsParaleles().isLoadingEpisodis() && rows(a, R.id.ListEpisodes).size() >= 3);
		AppRun.tapMenu(a, R.id.relinformes);
		List<String> before = rows(a, R.id.ListEpisodes);
		assertEquals(List.of("23000931", "23000208", "22000510"), before.subList(before.size() - 3, before.size()));

		AppRun.service.addEpisode(JsonParser.parseString("{'peticion': '25000077', 'nhc': '100002', 'fecha': '03/02/2025', 'doctor': 'Dr. Luis Gómez',"
				+ " 'especial': 1, 'validacion': '03/02/2025 10:00:00', 'refrescar': 0, 'departamentos': [[{'fila': 'Unidad', 'nivel': 1, 'descripcion': 'GENÉTICA'}]]}").getAsJsonObject());
		pull(a, a.findViewById(R.id.swipe_container));
		assertTrue(AppRun.waitFor(() -> rows(a, R.id.ListEpisodes).get(0).equals("25000077")));
		AppRun.idle(500);
		assertEquals("03/02/25", ((TextView) ((ListView) a.findViewById(R.id.ListEpisodes)).getChildAt(0).findViewById(R.id.fecha)).getText().toString());
	}

	/** The request numbers the list shows, top to bottom. */
	static List<String> rows(Activity a, int list) {
		List<String> numbers = new ArrayList<String>();
		ListView view = (ListView) a.findViewById(list);
		for (int i = 0; view != null && i < view.getChildCount(); i++) {
			numbers.add(((TextView) view.getChildAt(i).findViewById(R.id.numero)).getText().toString());
		}
		return numbers;
	}

	/** A finger pulls the content of the pull-to-refresh layout down from its top and lets go. */
	static void pull(Activity a, View swipe) {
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
