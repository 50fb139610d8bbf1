/*
 * Drives the agenda screens end to end. Entries are created, changed and deleted through the form,
 * alarms are read from the alarm manager's shadow, and calendar sync goes to a provider registered
 * under the calendar authority. openAgenda registers that provider, launches the app, waits for
 * the agenda database, logs in and opens the agenda. newEntry, pickDate, pickTime and chooseAlarm
 * fill the form through its dialogs, calling settle so that each dialog shows and its listener
 * runs. Two provider subclasses make one insert fail or leave the device with no calendar.
 */
package com.brilazo.echevarne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brilazo.host.CalendarProviderStandIn;
import com.brilazo.pack.AgendaItem;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AgendaJobsTest {

	private static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

	@Test
	public void listShowsTheUsersEntriesByDateAndNoOtherUsers() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		// The agenda database is created after launch; using it before it exists would dereference
		// null.
		assertTrue(AppRun.waitFor(() -> a.getDatabaseAgenda() != null));
		a.getDatabaseAgenda().insertNuevoAgenda(item("jgarcia", "Extracción", "20300310083000"));
		a.getDatabaseAgenda().insertNuevoAgenda(item("mlopez", "Cita ajena", "20300101090000"));
		// The entries go straight into the database before login. The list must still show only
		// this user's two, sorted by compare key, with dates in Catalan, the user's language.
		a.getDatabaseAgenda().insertNuevoAgenda(item("jgarcia", "Recoger resultados", "20300105120000"));
		AppRun.logIn(a, "jgarcia", "Clave2021");
		AppRun.tapMenu(a, R.id.relagenda);

		assertEquals(a.getString(R.string.echevarne_agenda_titulo), ((TextView) a.findViewById(R.id.tituloact)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.textagendanoitems).getVisibility());
		assertEquals("Recoger resultados|05 de gener|Extracción|10 de març", rows(a));
	}

	@Test
	public void newEntryFormRefusesMissingOrPastDataThenSavesListsAndSetsTheAlarm() throws Exception {
		MainActivity a = openAgenda();
		a.findViewById(R.id.btnnuevoevento).performClick();
		AppRun.idle(300);
		// The form checks the title, then the date, then the time, and only then refuses a date
		// already past.
		assertAlertOnSave(a, R.string.echevarne_agenda_notitulo);
		((EditText) a.findViewById(R.id.edittitulo)).setText("Análisis de sangre");
		assertAlertOnSave(a, R.string.echevarne_agenda_nofecha);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(a, yesterday);
		assertAlertOnSave(a, R.string.echevarne_agenda_nohora);
		pickTime(a, 9, 5);
		assertAlertOnSave(a, R.string.echevarne_agenda_fechako);
		// A refused save sets no alarm.
		assertEquals(0, alarms().size());

		Calendar when = inDays(3, 9, 5);
		pickDate(a, when);
		// Alarm choice 2 rings 15 minutes before the entry, so an entry at 09:05 gets an alarm at
		// 08:50.
		chooseAlarm(a, 2);
		((EditText) a.findViewById(R.id.editdescripcion)).setText("En ayunas");
		save(a);

		// Saving returns to the list, fragment 1, with the new entry on top.
		assertEquals(1, a.numFragment);
		assertEquals("Análisis de sangre", ((TextView) ((ListView) a.findViewById(R.id.ListAgenda)).getChildAt(0).findViewById(R.id.titulo)).getText().toString());
		AgendaItem saved = entries(a).get(0);
		assertEquals("En ayunas", saved.getDescripcion());
		assertEquals("09:05", saved.getHora());
		assertEquals(2, saved.getTipoAlarma());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(AlarmManager.RTC, alarm.type);
		// An RTC alarm fires at wall-clock time without waking the device.
		assertEquals(when.getTimeInMillis() - 15 * 60000, alarm.triggerAtTime);
		// The alarm's request code is the id stored with the entry, which ties the two together.
		assertEquals(saved.getIdAlarma(), shadowOf(alarm.operation).getRequestCode());
	}

	@Test
	public void modifiedEntryIsSavedItsAlarmSetAgainAndMarkedUnsynced() throws Exception {
		MainActivity a = openAgenda();
		newEntry(a, "Consulta", inDays(2, 10, 0), 1);
		// The sync first marks the entry synced, so the test can see the edit clear that flag.
		sync(a);
		assertTrue(entries(a).get(0).isSincro());
		int firstAlarm = entries(a).get(0).getIdAlarma();

		((ListView) a.findViewById(R.id.ListAgenda)).getChildAt(0).performClick();
		AppRun.idle(300);
		assertEquals(5, a.numFragment);
		assertEquals("Consulta", ((EditText) a.findViewById(R.id.edittitulo)).getText().toString());
		assertEquals("10:00", ((TextView) a.findViewById(R.id.texthora)).getText().toString());
		((EditText) a.findViewById(R.id.edittitulo)).setText("Consulta de resultados");
		pickTime(a, 11, 30);
		// Choice 4 rings an hour before, so 11:30 gives 10:30, as checked below.
		chooseAlarm(a, 4);
		save(a);

		AgendaItem changed = entries(a).get(0);
		assertEquals("Consulta de resultados", changed.getTitulo());
		assertEquals("11:30", changed.getHora());
		assertFalse(changed.isSincro());
		// The entry gets a new alarm id and only one alarm remains, so the old alarm was removed.
		assertNotEquals(firstAlarm, changed.getIdAlarma());
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		assertEquals(inDays(2, 10, 30).getTimeInMillis(), alarms.get(0).triggerAtTime);
		assertEquals(changed.getIdAlarma(), shadowOf(alarms.get(0).operation).getRequestCode());
		assertEquals("Consulta de resultados", rows(a).split("\\|")[0]);
	}

	@Test
	public void deletedEntryAfterConfirmationLosesItsRowAlarmAndCalendarEvent() throws Exception {
		MainActivity a = openAgenda();
		newEntry(a, "Consulta", inDays(2, 10, 0), 3);
		sync(a);
		// Alarm choice 3 plus a sync leaves one calendar event for the delete to remove.
		assertEquals(1, events().getCount());

		((ListView) a.findViewById(R.id.ListAgenda)).getChildAt(0).findViewById(R.id.eliminar).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.echevarne_agenda_eliminar), shadowOf(confirm).getMessage().toString());
		// The delete takes effect only after the confirmation dialog's positive button.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(300);

		assertEquals(0, ((ListView) a.findViewById(R.id.ListAgenda)).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.textagendanoitems).getVisibility());
		assertTrue(entries(a).isEmpty());
		assertTrue(alarms().isEmpty());
		assertEquals(0, events().getCount());
	}

	@Test
	public void syncWritesTheUnsyncedEntriesToTheCalendarAndMarksThemSynced() throws Exception {
		MainActivity a = openAgenda();
		Calendar when = inDays(5, 8, 15);
		newEntry(a, "Extracción", when, 0);
		// Choice 0 sets no alarm.
		assertTrue(alarms().isEmpty());
		sync(a);

		Cursor event = events();
		assertTrue(event.moveToFirst());
		assertEquals("Extracción", event.getString(event.getColumnIndexOrThrow("title")));
		assertEquals(when.getTimeInMillis(), event.getLong(event.getColumnIndexOrThrow("dtstart")));
		AgendaItem synced = entries(a).get(0);
		assertTrue(synced.isSincro());
		// The entry keeps the event's _id, which links the row to its calendar event.
		assertEquals(event.getLong(event.getColumnIndexOrThrow("_id")), synced.getIdCalendari());

		// With nothing left unsynced, tapping sync shows this message instead of the confirmation.
		a.findViewById(R.id.dreta).performClick();
		assertEquals(a.getString(R.string.echevarne_agenda_sincronoevents), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** N-18: an entry the calendar refuses must fail alone, not the entries after it nor the next sync. */
	@Test
	public void anEntryTheCalendarRefusesFailsAloneAndTheNextSyncStartsClean() throws Exception {
		// Robolectric creates the provider instance, so the test passes the refused title through
		// this static field.
		RefusingCalendar.refused = "Rechazada";
		MainActivity a = openAgenda(RefusingCalendar.class);
		newEntry(a, "Rechazada", inDays(1, 9, 0), 0);
		newEntry(a, "Aceptada", inDays(2, 9, 0), 0);

		// One refused entry makes the whole sync report failure, yet the entry after it is still
		// synced.
		assertEquals(a.getString(R.string.echevarne_agenda_sincko), sync(a));
		assertEquals("Rechazada=false Aceptada=true ", syncFlags(a));

		RefusingCalendar.refused = null;
		// With the field cleared, the second sync reports success and both entries end up synced.
		assertEquals(a.getString(R.string.echevarne_agenda_sincok), sync(a));
		assertEquals("Rechazada=true Aceptada=true ", syncFlags(a));
	}

	/** A device with no calendar: the sync fails and the entry stays unsynced. */
	@Test
	public void syncWithNoCalendarOnTheDeviceFailsAndLeavesTheEntryUnsynced() throws Exception {
		MainActivity a = openAgenda(NoCalendar.class);
		newEntry(a, "Extracción", inDays(5, 8, 15), 0);
		assertEquals(a.getString(R.string.echevarne_agenda_sincko), sync(a));
		assertFalse(entries(a).get(0).isSincro());
		// No event is written when the device has no calendar.
		assertEquals(0, events().getCount());
	}

	@Test
	public void firedAlarmPostsANotificationWithTheTitleThatOpensTheApp() throws Exception {
		MainActivity a = openAgenda();
		newEntry(a, "Análisis de orina", inDays(1, 8, 0), 1);

		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null);
		// Sending the alarm's PendingIntent does what the alarm manager does at the trigger time.
		// Services started earlier were drained, so the next started service comes from this
		// alarm.
		alarms().get(0).operation.send();
		settle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyAlarmService.class.getName(), started.getComponent().getClassName());
		// The service is built with the intent the alarm sent and run by hand, then its
		// notification is checked.
		Robolectric.buildService(MyAlarmService.class, started).create().startCommand(0, 1);

		Notification notification = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Análisis de orina", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Echevarne", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Sending the content intent must start MainActivity.
		notification.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
	}

	/** A calendar that refuses, as a provider may, the event with a given title. */
	public static class RefusingCalendar extends CalendarProviderStandIn {
		static String refused;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// A null Uri from insert is how a provider reports that nothing was inserted; events
			// with any other title go to the parent.
			return values.getAsString("title").equals(refused) ? null : super.insert(uri, values);
		}
	}

	/** The calendar provider of a device without a calendar account. */
	public static class NoCalendar extends CalendarProviderStandIn {
		@Override
		public boolean onCreate() {
			super.onCreate();
			// With no selection, the delete covers every calendar row, leaving no calendar to hold
			// events.
			delete(Uri.parse("content://com.android.calendar/calendars"), null, null);
			return true;
		}
	}

	private static MainActivity openAgenda() throws Exception {
		return openAgenda(CalendarProviderStandIn.class);
	}

	private static MainActivity openAgenda(Class<? extends CalendarProviderStandIn> calendar) throws Exception {
		// Registered before launch, so the app's calendar queries reach this provider.
		Robolectric.setupContentProvider(calendar, "com.android.calendar");
		MainActivity a = AppRun.launchToMenu();
		assertTrue(AppRun.waitFor(() -> a.getDatabaseAgenda() != null));
		AppRun.logIn(a, "jgarcia", "Clave2021");
		AppRun.tapMenu(a, R.id.relagenda);
		return a;
	}

	private static void newEntry(MainActivity a, String title, Calendar when, int alarm) {
		a.findViewById(R.id.btnnuevoevento).performClick();
		AppRun.idle(300);
		((EditText) a.findViewById(R.id.edittitulo)).setText(title);
		pickDate(a, when);
		// The hour and minute come from the same Calendar, so the stored time matches when
		// exactly.
		pickTime(a, when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		chooseAlarm(a, alarm);
		save(a);
	}

	/** Taps the header's sync icon, confirms, and returns the message shown at the end. */
	private static String sync(MainActivity a) {
		a.findViewById(R.id.dreta).performClick();
		// Confirms the sync prompt; the result message then replaces it as the latest alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String ok = a.getString(R.string.echevarne_agenda_sincok), failed = a.getString(R.string.echevarne_agenda_sincko);
		// Waits for either outcome, then settles so the message returned is the final one.
		assertTrue(AppRun.waitFor(() -> ok.equals(message()) || failed.equals(message())));
		settle();
		return message();
	}

	private static String message() {
		CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
		// null when the latest alert has no message.
		return message == null ? null : message.toString();
	}

	private static void pickDate(MainActivity a, Calendar when) {
		a.findViewById(R.id.textfecha).performClick();
		// Runs the click's queued work so the date dialog is showing before the test reads it.
		settle();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the dialog's date listener run before the next step reads the form.
		settle();
	}

	private static void pickTime(MainActivity a, int hour, int minute) {
		a.findViewById(R.id.texthora).performClick();
		settle();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static void chooseAlarm(MainActivity a, int choice) {
		a.findViewById(R.id.textalarma).performClick();
		settle();
		// The choice is a position in the alarm list: the tests use 0 for none, 2 for 15 minutes
		// before and 4 for an hour before.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		settle();
	}

	private static void save(MainActivity a) {
		a.findViewById(R.id.btnguardar).performClick();
		AppRun.idle(300);
	}

	/** Runs what the main looper has due now: a dialog's clicks and shows. */
	private static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertAlertOnSave(MainActivity a, int message) {
		save(a);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(message), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The given number of days from today, at the given time. */
	private static Calendar inDays(int days, int hour, int minute) {
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, days);
		when.set(Calendar.HOUR_OF_DAY, hour);
		when.set(Calendar.MINUTE, minute);
		// Seconds and milliseconds are zeroed so the times equal alarm trigger and event start
		// values exactly.
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		return when;
	}

	private static AgendaItem item(String user, String title, String fechaCompare) {
		AgendaItem item = new AgendaItem();
		item.setIdUsuari(user);
		item.setTitulo(title);
		// Only the user, title and compare key are set; the list sorts by the key.
		item.setFechaCompare(fechaCompare);
		return item;
	}

	/** The list's rows as the user reads them: title|date|title|date... */
	private static String rows(MainActivity a) {
		ListView list = (ListView) a.findViewById(R.id.ListAgenda);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows are joined as title|date pairs with no leading bar, and only the children the
			// list has laid out are read.
			rows.append(i == 0 ? "" : "|").append(((TextView) row.findViewById(R.id.titulo)).getText()).append("|").append(((TextView) row.findViewById(R.id.fecha)).getText());
		}
		return rows.toString();
	}

	private static List<AgendaItem> entries(MainActivity a) {
		// Entries are read straight from the database for the user every agenda test logs in as.
		return a.getDatabaseAgenda().getAllAgenda("jgarcia");
	}

	private static String syncFlags(MainActivity a) {
		StringBuilder flags = new StringBuilder();
		for (AgendaItem item : entries(a)) flags.append(item.getTitulo()).append("=").append(item.isSincro()).append(" ");
		return flags.toString();
	}

	private static List<ScheduledAlarm> alarms() {
		// The shadow lists the alarms still scheduled, so a cancelled alarm drops out.
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static Cursor events() {
		// A fresh query over all events held by the calendar provider.
		return RuntimeEnvironment.getApplication().getContentResolver().query(EVENTS, null, null, null, null);
	}
}
