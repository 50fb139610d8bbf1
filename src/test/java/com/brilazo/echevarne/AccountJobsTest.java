/*
 * Runs the app end to end under Robolectric against the lab service. The tests drive the real
 * views: they tap menu entries through AppRun, type into fields and answer dialogs. Then they
 * check the activity's fragment number, its stored preferences, its language index and the texts
 * on screen. Alerts are found by message with waitAlert, which polls through AppRun.waitFor
 * because results show up after a delay; expectAlert also closes the alert and clears the
 * shown-dialog list. Expected texts are looked up per language with string, so the assertions
 * don't depend on the activity's current locale.
 */
package com.brilazo.echevarne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.brilazo.labservice.LabService;
import com.brilazo.pack.UsuariItem;
import com.google.gson.Gson;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The account jobs: log in, create account, edit account, log out, language, links, update required. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/** Accounts created or edited are kept by the service while it runs: each test gets a fresh one. */
	@Before
	public void freshService() throws Exception {
		// The service is kept in a static field, so it outlives a test. Stopping the old instance
		// first leaves only one running.
		if (AppRun.service != null) AppRun.service.stop();
		AppRun.service = LabService.start();
	}

	@Test
	public void logInChecksUserAndPasswordThenOpensTheReportsInTheUsersLanguage() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.tapMenu(a, R.id.relsesion);
		// Fragment 3 is the screen the session menu opens when no one is logged in; the login
		// attempts below are made there.
		assertEquals(3, a.numFragment);
		enter(a, "nadie", "Clave2021");
		// An unknown user gets one message, and a wrong or empty password gets another. None of
		// these attempts starts a session.
		expectAlert(a.getString(R.string.echevarne_sesio_init_error7));
		enter(a, "jgarcia", "Otra");
		expectAlert(a.getString(R.string.echevarne_sesio_init_error8));
		enter(a, "jgarcia", "");
		expectAlert(a.getString(R.string.echevarne_sesio_init_error8));
		assertFalse(a.isSessionIniciated());

		enter(a, "jgarcia", "Clave2021");
		// A good login moves to fragment 6, whose title the test checks against the reports title.
		assertTrue(AppRun.waitFor(() -> a.numFragment == 6));
		AppRun.idle(1000);
		SharedPreferences prefs = a.getPrefs();
		assertTrue(prefs.getBoolean("sessionIniciada", false));
		UsuariItem user = new Gson().fromJson(prefs.getString("Usuari", ""), UsuariItem.class);
		assertEquals("jgarcia", user.getIduser());
		assertEquals("Joan", user.getNom());
		// Language index 1 goes with the Catalan texts checked below; the logged-in user's stored
		// language sets it.
		assertEquals(1, a.getIdioma());
		assertEquals(string(a, "ca", R.string.echevarne_informes_titulo), text(a, R.id.tituloact));
		assertEquals(string(a, "ca", R.string.echevarne_sesio_titulo_menu_cerrar), text(a, R.id.textsesion));
		// The account entry is white while someone is logged in and gray after log out, as the
		// log-out test checks.
		assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.textcuenta)).getCurrentTextColor());
	}

	@Test
	public void createAccountChecksTheFormThenLogsTheNewUserIn() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.tapMenu(a, R.id.reltutorial);
		((ViewPager) a.findViewById(R.id.pager_principal)).setCurrentItem(2);
		AppRun.idle(500);
		a.findViewById(R.id.btncrear).performClick();
		AppRun.idle(1000);
		// Fragment 4 is the create-account form.
		assertEquals(4, a.numFragment);
		a.findViewById(R.id.btnentrar).performClick();
		// The form checks in this order: the policy box, then missing fields, then matching
		// passwords, then a birth date not in the future, and only then the service's refusal of
		// the ID number.
		expectAlert(a.getString(R.string.echevarne_agenda_nocondiciones));
		a.findViewById(R.id.radiopolitica).performClick();
		a.findViewById(R.id.btnentrar).performClick();
		expectAlert(a.getString(R.string.echevarne_agenda_dados_obligatorios));
		fillForm(a, "44556677K", 1985, "Ana2024", "Otra2024");
		expectAlert(a.getString(R.string.echevarne_create_passwords));
		// Next year is in the future whatever today's date is.
		fillForm(a, "44556677K", Calendar.getInstance().get(Calendar.YEAR) + 1, "Ana2024", "Ana2024");
		expectAlert(a.getString(R.string.echevarne_create_fechanacimiento));
		fillForm(a, "00000000T", 1985, "Ana2024", "Ana2024");
		expectAlert(a.getString(R.string.echevarne_sesio_create_error3));

		// The second attempt opens the form from the session screen instead of the tutorial.
		AppRun.tapMenu(a, R.id.relsesion);
		a.findViewById(R.id.btncrear).performClick();
		AppRun.idle(1000);
		a.findViewById(R.id.radiopolitica).performClick();
		fillForm(a, "44556677K", 1985, "Ana2024", "Ana2024");
		// Success shows two strings joined by a newline in one alert, and then logs the new user
		// in.
		expectAlert(a.getString(R.string.echevarne_sesio_create_ok) + "\n" + a.getString(R.string.echevarne_create_ok_message));
		assertTrue(AppRun.waitFor(() -> a.numFragment == 6));
		assertTrue(a.isSessionIniciated());
		assertTrue(a.getPrefs().getBoolean("sessionIniciada", false));
		assertEquals("aferrer", new Gson().fromJson(a.getPrefs().getString("Usuari", ""), UsuariItem.class).getIduser());
		// The language picked in the form, item 0, becomes index 0 with the Spanish texts.
		assertEquals(0, a.getIdioma());
		assertEquals(string(a, "es", R.string.echevarne_sesio_titulo_menu_cerrar), text(a, R.id.textsesion));
	}

	@Test
	public void createAccountWithNoReplyFromTheServiceIsNotCreated() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.tapMenu(a, R.id.relsesion);
		a.findViewById(R.id.btncrear).performClick();
		AppRun.idle(1000);
		a.findViewById(R.id.radiopolitica).performClick();
		String url = System.getProperty("labservice.url");
		// Port 0 lets the system pick a free port. Closing the socket at once leaves a port where
		// nothing listens, so the request gets no reply.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("labservice.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		try {
			fillForm(a, "44556677K", 1985, "Ana2024", "Ana2024");
			expectAlert(a.getString(R.string.echevarne_sesio_create_ko));
		} finally {
			// The property is restored in finally, so a failed assertion doesn't leave later tests
			// pointed at the closed port.
			System.setProperty("labservice.url", url);
		}
		// The form stays open and no user is saved.
		assertEquals(4, a.numFragment);
		assertEquals("", a.getPrefs().getString("Usuari", ""));
		assertFalse(a.isSessionIniciated());
	}

	@Test
	public void editAccountLoadsSavesAndShowsTheNewDetails() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.logIn(a, "mlopez", "Secreta99");
		// The edit screen fills its fields after it opens; openEditAccount waits for the stored
		// postcode to know the load has finished.
		openEditAccount(a, "28013");
		assertEquals("María", text(a, R.id.editnombre));
		assertEquals("López Fernández", text(a, R.id.editapellido));
		assertEquals("Castellano", text(a, R.id.editidioma));

		type(a, R.id.editnombre, "Marta");
		type(a, R.id.editdireccion, "C/ Nova 3");
		type(a, R.id.editcp, "08002");
		type(a, R.id.editpass, "Nueva2024");
		type(a, R.id.reditpass, "Nueva2024");
		a.findViewById(R.id.editidioma).performClick();
		AppRun.idle(300);
		// Item 1 of the language list switches the user to Catalan, which takes effect as soon as
		// the changes are saved.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		a.findViewById(R.id.radiopolitica).performClick();
		a.findViewById(R.id.btnguardar).performClick();
		expectAlert(string(a, "ca", R.string.echevarne_editar_ok));
		assertEquals(1, a.getIdioma());
		assertEquals(string(a, "ca", R.string.echevarne_editar_titulo), text(a, R.id.tituloact));

		AppRun.tapMenu(a, R.id.relinformes);
		// Reopening the screen from another screen and waiting for the new postcode shows the
		// saved details are loaded again, not just left in the form.
		openEditAccount(a, "08002");
		assertEquals("Marta", text(a, R.id.editnombre));
		assertEquals("C/ Nova 3", text(a, R.id.editdireccion));
		assertEquals("Català", text(a, R.id.editidioma));

		logOut(a);
		// Logging in with the new password shows the password change was stored.
		AppRun.logIn(a, "mlopez", "Nueva2024");
		assertTrue(a.isSessionIniciated());
	}

	@Test
	public void logOutWipesTheUsersDataAndShowsTheLoginInTheDevicesLanguage() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.logIn(a, "jgarcia", "Clave2021");
		// The test waits until the episodes are loaded, so the wipe checked below has something to
		// remove.
		assertTrue(AppRun.waitFor(() -> !a.getLlistatEpisodis().isEmpty()));
		logOut(a);
		assertFalse(a.isSessionIniciated());
		assertEquals("", a.getPrefs().getString("Usuari", "x"));
		assertFalse(a.getPrefs().getBoolean("sessionIniciada", true));
		assertTrue(a.getLlistatEpisodis().isEmpty());
		assertTrue(a.getTCDetall().isEmpty());
		assertEquals(3, a.numFragment);
		// With no user stored, the language comes from the device; in this setup that gives index
		// 0.
		assertEquals(0, a.getIdioma());
		assertEquals(string(a, "es", R.string.echevarne_sesio_titulo_menu_iniciar), text(a, R.id.textsesion));
		assertEquals(Color.GRAY, ((TextView) a.findViewById(R.id.textcuenta)).getCurrentTextColor());
	}

	@Test
	@Config(qualifiers = "ca-rES")
	public void languageIsTheUsersWhileLoggedInAndTheDevicesAfter() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		assertEquals(1, a.getIdioma());
		AppRun.logIn(a, "mlopez", "Secreta99");
		// While this user is logged in, the user's Spanish setting overrides the device's Catalan.
		assertEquals(0, a.getIdioma());
		assertEquals(string(a, "es", R.string.echevarne_menu_informes), text(a, R.id.textinformes));
		logOut(a);
		assertEquals(1, a.getIdioma());
		assertEquals(string(a, "ca", R.string.echevarne_menu_informes), text(a, R.id.textinformes));
		assertEquals(string(a, "ca", R.string.echevarne_sesio_titulo), text(a, R.id.tituloact));
	}

	@Test
	public void linksOpenTheBrowser() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.tapMenu(a, R.id.relsesion);
		// Drains the activities started so far, so assertBrowser reads the intent from the next
		// click.
		while (shadowOf(a).getNextStartedActivity() != null) {}
		a.findViewById(R.id.recuperarpass).performClick();
		assertBrowser(a, "https://wwws.laboratorio.example/csp/web/ESP04AWCRecordarP.csp");
		a.findViewById(R.id.recuperarusuari).performClick();
		assertBrowser(a, "https://wwws.laboratorio.example/csp/web/ESP04AWCRecordarU.csp");
		a.findViewById(R.id.btncrear).performClick();
		AppRun.idle(1000);
		a.findViewById(R.id.textpolitica).performClick();
		assertBrowser(a, "http://www.labs-company.example/aviso-legal.html");
	}

	@Test
	public void updateRequiredAsksForTheUpdateAndClosesTheSession() throws Exception {
		// At log in, the code only gets its message.
		MainActivity first = AppRun.launchToMenu();
		AppRun.tapMenu(first, R.id.relsesion);
		enter(first, "tmarti", "Antigua1");
		// At login, code 90 only shows its message, and no session starts.
		expectAlert(first.getString(R.string.echevarne_sesio_init_error90));
		assertFalse(first.isSessionIniciated());

		// A session kept from before the service asked for the update: the next start's sync gets code 90.
		UsuariItem user = new UsuariItem();
		user.setIduser("tmarti");
		user.setPassword("Antigua1");
		user.setIdioma("CT");
		// commit writes at once, so the launch below starts with this stored session.
		first.getPrefs().edit().putBoolean("sessionIniciada", true).putString("Usuari", new Gson().toJson(user)).putString("Idioma", "CT").commit();
		MainActivity a = AppRun.launch();
		assertTrue(AppRun.waitFor(() -> !a.isSessionIniciated()));
		// The update alert is matched in Spanish even though the stored language is CT.
		AlertDialog update = waitAlert(string(a, "es", R.string.echevarne_errores_codi90));
		assertEquals("", a.getPrefs().getString("Usuari", "x"));
		assertEquals(3, a.numFragment);
		// Drained again, so the only started activity checked is the store page.
		while (shadowOf(a).getNextStartedActivity() != null) {}
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(300);
		assertBrowser(a, "https://play.google.com/store/apps/details?id=com.brilazo.echevarne&hl=es");
		// Accepting the update also finishes the activity.
		assertTrue(a.isFinishing());
	}

	// ---- helpers ----

	private static void enter(MainActivity a, String user, String password) {
		type(a, R.id.editusuari, user);
		type(a, R.id.editpassword, password);
		a.findViewById(R.id.btnentrar).performClick();
	}

	/** Fills the create-account form for the patient without an account (Ana Ferrer Roca) and sends it. */
	private static void fillForm(MainActivity a, String dni, int year, String password, String repeat) {
		type(a, R.id.editpeticion, "23000501");
		type(a, R.id.editdni, dni);
		type(a, R.id.edithistoria, "100005");
		type(a, R.id.editnombre, "Ana");
		type(a, R.id.editapellido, "Ferrer Roca");
		a.findViewById(R.id.editsexo).performClick();
		AppRun.idle(300);
		// Item 1 of the sex list is picked through the choice dialog's shadow.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		a.findViewById(R.id.editfecha).performClick();
		AppRun.idle(300);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based, so 3 is April.
		picker.updateDate(year, 3, 7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		type(a, R.id.editdireccion, "C/ Major 5");
		type(a, R.id.editcp, "08003");
		type(a, R.id.editemail, "aferrer@correo.example");
		type(a, R.id.editusuario, "aferrer");
		type(a, R.id.editpass, password);
		type(a, R.id.reditpass, repeat);
		a.findViewById(R.id.editidioma).performClick();
		AppRun.idle(300);
		// Language item 0, which the create test checks as index 0 after login.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppRun.idle(300);
		a.findViewById(R.id.btnentrar).performClick();
	}

	private static void openEditAccount(MainActivity a, String postcode) {
		AppRun.tapMenu(a, R.id.relcuenta);
		assertEquals(15, a.numFragment);
		// The postcode field fills only after loading, so the wait shows which user's details are
		// on screen.
		assertTrue(AppRun.waitFor(() -> text(a, R.id.editcp).equals(postcode)));
	}

	private static void logOut(MainActivity a) {
		AppRun.tapMenu(a, R.id.relsesion);
		// Closing the session asks for confirmation first; the positive button confirms it.
		waitAlert(a.getString(R.string.echevarne_sesio_cerrar)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(1000);
	}

	private static void type(MainActivity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The string in the given language, as the app's resources have it. */
	private static String string(MainActivity a, String language, int id) {
		Configuration config = new Configuration();
		config.setLocale(new Locale(language, "ES"));
		// A context built with this locale gives the resource string in that language, whatever
		// the activity's current locale is.
		return RuntimeEnvironment.getApplication().createConfigurationContext(config).getString(id);
	}

	private static void assertBrowser(MainActivity a, String url) {
		// Reads the oldest started activity not yet taken, so callers drain the older ones first.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	/** Waits for an alert with this message to be showing and returns it. */
	private static AlertDialog waitAlert(String message) {
		boolean shown = AppRun.waitFor(() -> alert(message) != null);
		// On timeout, the failure message lists the alert messages showing at that moment.
		assertTrue("alert \"" + message + "\" not among " + messages(), shown);
		return alert(message);
	}

	/** Waits for an alert with this message and closes it with its button. */
	private static void expectAlert(String message) {
		waitAlert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(300);
		// Emptying the shown-dialog list keeps later searches from matching this alert again.
		ShadowDialog.reset();
	}

	private static AlertDialog alert(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Only an alert that is still showing and has a non-null message can match.
			if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
					&& message.equals(shadowOf((AlertDialog) d).getMessage().toString())) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static List<String> messages() {
		List<String> list = new ArrayList<String>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()) list.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		}
		return list;
	}
}
