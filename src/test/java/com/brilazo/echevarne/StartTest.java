/*
 * Launches MainActivity twice under Robolectric within one test and checks how a first start
 * differs from a later one. The first launch must leave both database files non-empty, keep
 * numFragment at -1 until the intro video ends, and then show the tutorial with the menu closed.
 */
package com.brilazo.echevarne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstStartCopiesTheDatabasesAndShowsTheTutorialThenTheMenu() throws Exception {
		MainActivity first = AppRun.launch();
		File databases = first.getDatabasePath("echevarne.db").getParentFile();
		assertTrue(AppRun.waitFor(() -> new File(databases, "echevarneagenda.db").length() > 0));
		assertTrue(new File(databases, "echevarne.db").length() > 0);
		assertEquals(-1, first.numFragment);
		AppRun.endVideo(first);
		assertEquals(0, first.numFragment);
		assertEquals(first.getString(R.string.echevarne_tutorial_titulo), ((TextView) first.findViewById(R.id.tituloact)).getText().toString());
		assertFalse(first.isMenuOpened());

		// This is still the same test, so the database files written by the first launch are still
		// present and this launch is checked as a later start: once the video ends, the menu opens
		// on the agenda entry.
		MainActivity later = AppRun.launch();
		AppRun.endVideo(later);
		assertTrue(later.isMenuOpened());
		assertEquals(View.VISIBLE, later.findViewById(R.id.relmenu).getVisibility());
		assertEquals(later.getString(R.string.echevarne_menu_agenda), ((TextView) later.findViewById(R.id.textagenda)).getText().toString());
	}
}
