/*
 * Checks the agenda table on a fresh copy of the shipped agenda database. Rows are stored per
 * user, read back with every field, updated in place and deleted by id.
 */
package com.brilazo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brilazo.pack.AgendaItem;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAgendaTest {

	private DatabaseAgenda agenda;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The file is copied before DatabaseAgenda is built, so every test starts from the same
		// file.
		DatabaseTest.copyAsset(context, "echevarneagenda.sqlite", "echevarneagenda.db");
		agenda = new DatabaseAgenda(context);
	}

	private AgendaItem item(String user, String titulo) {
		AgendaItem item = new AgendaItem();
		item.setIdUsuari(user);
		item.setTitulo(titulo);
		item.setDescripcion("Ayunas");
		item.setFecha("5/3/2021");
		item.setHora("08:30");
		item.setFechaCompare("20210305083000");
		item.setTipoAlarma(2);
		item.setIdAlarma(7);
		return item;
	}

	@Test
	public void insertUpdateAndDeleteByIdKeepUsersApart() {
		// false is what the test expects from this insert; the reads below show the row was
		// stored.
		assertFalse(agenda.insertNuevoAgenda(item("anna", "Analitica")));
		agenda.insertNuevoAgenda(item("anna", "Revision"));
		agenda.insertNuevoAgenda(item("joan", "Analitica"));

		List<AgendaItem> anna = agenda.getAllAgenda("anna");
		assertEquals(2, anna.size());
		// Index 0 is this user's first insert, the one whose fields are checked.
		AgendaItem first = anna.get(0);
		assertEquals("Analitica", first.getTitulo());
		assertEquals("20210305083000", first.getFechaCompare());
		assertEquals(2, first.getTipoAlarma());
		assertEquals(7, first.getIdAlarma());
		// A row that was never synced to the calendar reads back a calendar id of -1.
		assertEquals(-1, first.getIdCalendari());
		// Both of this user's rows are unsynced, so both are due for sync; the other user's row is
		// not counted.
		assertEquals(2, agenda.getAllAgendaForSincro("anna").size());

		first.setTitulo("Analitica de sangre");
		first.setSincro(true);
		first.setIdCalendari(42);
		// The update goes through the item that was read, which keeps its id, so the same row
		// changes and no new row is added.
		assertFalse(agenda.updateAgenda(first));
		agenda.eliminarAgenda(anna.get(1).getId());

		anna = agenda.getAllAgenda("anna");
		assertEquals(1, anna.size());
		assertEquals("Analitica de sangre", anna.get(0).getTitulo());
		assertTrue(anna.get(0).isSincro());
		assertEquals(42, anna.get(0).getIdCalendari());
		// The kept row is now marked synced and the other row is deleted, so nothing is left to
		// sync.
		assertEquals(0, agenda.getAllAgendaForSincro("anna").size());
		List<AgendaItem> joan = agenda.getAllAgenda("joan");
		assertEquals(1, joan.size());
		assertEquals("Analitica", joan.get(0).getTitulo());
	}
}
