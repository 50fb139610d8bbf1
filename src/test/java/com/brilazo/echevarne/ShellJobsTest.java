/*
 * Robolectric tests of the app's shell through MainActivity. They cover the side menu and which
 * rows open which screen logged in or out, the three-page tutorial and its buttons, the highlights
 * grid with images from the lab service and its detail pager, the shop web view's back and forward
 * buttons, and the double BACK exit that stores the lists for a start without the service. Each
 * test launches through AppRun, taps menu rows, and checks numFragment and the title view. Private
 * helpers open the highlights grid, read tile titles and centre pixels, compare colours within
 * RGB_565 precision, play the web engine's page-finished part, and press BACK once.
 */
package com.brilazo.echevarne;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilazo.labservice.LabService;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Start and side menu, tutorial, highlighted tests, shop and exit, run through the real views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellJobsTest {

	/** The highlights' images in the lab service's order: the shop entry is the second. */
	private static final String[] IMAGES = { "highlight0.png", "shop.png", "highlight1.png", "highlight2.png" };

	/**
	 * The menu opens on launch and toggles with its two buttons. Logged out, the account rows do
	 * nothing; the other rows, and after login the account rows, each open their screen.
	 */
	@Test
	public void menuOpensAndClosesAndItsRowsOpenTheirScreens() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		assertTrue(a.isMenuOpened());
		a.findViewById(R.id.closemenu).performClick();
		AppRun.idle(1000);
		assertFalse(a.isMenuOpened());
		a.findViewById(R.id.menu).performClick();
		AppRun.idle(1000);
		assertTrue(a.isMenuOpened());

		// Logged out, the "my account" rows are grey and a tap does nothing.
		int[] accountRows = { R.id.relagenda, R.id.relinformes, R.id.reldescargas, R.id.relcuenta };
		int[] accountTexts = { R.id.textagenda, R.id.textinformes, R.id.textdescargas, R.id.textcuenta };
		// Each grey row, when tapped, leaves numFragment at -1 and the menu open.
		for (int i = 0; i < accountRows.length; i++) {
			assertEquals(Color.GRAY, ((TextView) a.findViewById(accountTexts[i])).getCurrentTextColor());
			AppRun.tapMenu(a, accountRows[i]);
			assertEquals(-1, a.numFragment);
			assertTrue(a.isMenuOpened());
		}

		assertRowOpens(a, R.id.reltutorial, 0, R.string.echevarne_tutorial_titulo);
		assertRowOpens(a, R.id.reldestacadas, 11, R.string.echevarne_pruebas_titulo);
		assertRowOpens(a, R.id.relshop, 10, R.string.echevarne_shop_titulo2);
		assertRowOpens(a, R.id.rellistado, 8, R.string.echevarne_laboratorios_titulo);
		assertRowOpens(a, R.id.relsesion, 3, R.string.echevarne_sesio_titulo);

		// After login the account texts turn white and their rows open their screens.
		AppRun.logIn(a, "jgarcia", "Clave2021");
		assertEquals(Color.WHITE, ((TextView) a.findViewById(R.id.textagenda)).getCurrentTextColor());
		assertRowOpens(a, R.id.relagenda, 1, R.string.echevarne_agenda_titulo);
		assertRowOpens(a, R.id.relinformes, 6, R.string.echevarne_informes_titulo);
		assertRowOpens(a, R.id.reldescargas, 14, R.string.echevarne_pdf_titulo);
		assertRowOpens(a, R.id.relcuenta, 15, R.string.echevarne_editar_titulo);
	}

	/**
	 * Taps the row, then checks the screen number, that the title view shows the string resource,
	 * and that the menu closed.
	 */
	private static void assertRowOpens(MainActivity a, int row, int numFragment, int title) {
		AppRun.tapMenu(a, row);
		assertEquals(numFragment, a.numFragment);
		assertEquals(a.getString(title), ((TextView) a.findViewById(R.id.tituloact)).getText().toString());
		assertFalse(a.isMenuOpened());
	}

	@Test
	public void tutorialHasThreePagesAndItsLastPageOpensCreateAccountAndLogIn() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.tapMenu(a, R.id.reltutorial);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager_principal);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		AppRun.idle(1000);
		// The page indicator keeps its page in the private field mCurrentPage, read here by
		// reflection; 2 is the third page.
		assertEquals(2, (int) ReflectionHelpers.getField(a.findViewById(R.id.indicator), "mCurrentPage"));
		a.findViewById(R.id.btncrear).performClick();
		AppRun.idle(1000);
		assertEquals(4, a.numFragment);

		AppRun.tapMenu(a, R.id.reltutorial);
		pager = (ViewPager) a.findViewById(R.id.pager_principal);
		pager.setCurrentItem(2);
		AppRun.idle(1000);
		a.findViewById(R.id.btninitsesion).performClick();
		AppRun.idle(1000);
		assertEquals(3, a.numFragment);

		AppRun.logIn(a, "jgarcia", "Clave2021");
		AppRun.tapMenu(a, R.id.reltutorial);
		((ViewPager) a.findViewById(R.id.pager_principal)).setCurrentItem(2);
		AppRun.idle(1000);
		// Logged in, both buttons on the last page are INVISIBLE.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btncrear).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btninitsesion).getVisibility());
	}

	@Test
	public void highlightsGridShowsEachTestWithItsImageAndOpensItsDetail() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		GridView grid = openHighlights(a);
		// The images come from the service through the image loader's own threads.
		assertTrue(AppRun.waitFor(() -> {
			for (int i = 0; i < grid.getChildCount(); i++) {
				if (((ImageView) grid.getChildAt(i).findViewById(R.id.foto)).getDrawable() == null) return false;
			}
			return true;
		}));
		assertEquals("Perfil tiroideo", title(grid, 0));
		assertEquals("lab-store", title(grid, 1));
		assertEquals("Intolerancia a la lactosa", title(grid, 2));
		assertEquals("Chequeo cardiovascular", title(grid, 3));
		// Each tile shows its own image, also after the shop entry.
		for (int i = 0; i < IMAGES.length; i++) {
			// The path is relative to the working directory the tests run in.
			byte[] png = Files.readAllBytes(Paths.get("stubs/labservice/data/img", IMAGES[i]));
			Bitmap expected = BitmapFactory.decodeByteArray(png, 0, png.length);
			assertSameColour(expected.getPixel(1, 1), centre((ImageView) grid.getChildAt(i).findViewById(R.id.foto)));
		}

		// Tile 2 opens the detail screen, whose title is in upper case.
		grid.getChildAt(2).performClick();
		AppRun.idle(1000);
		assertEquals(12, a.numFragment);
		assertEquals("INTOLERANCIA A LA LACTOSA", pageTitle(a));

		// BACK returns to the grid with all four tiles.
		back(a);
		assertEquals(11, a.numFragment);
		assertEquals(4, ((GridView) a.findViewById(R.id.gridView1)).getChildCount());
		// Opened on the first test, the right arrow goes on to the next one.
		((GridView) a.findViewById(R.id.gridView1)).getChildAt(0).performClick();
		AppRun.idle(1000);
		a.findViewById(R.id.flechadreta).performClick();
		AppRun.idle(1000);
		// The shop tile at position 1 has no detail page, so the arrow from the first test lands
		// on tile 2's test.
		assertEquals("INTOLERANCIA A LA LACTOSA", pageTitle(a));
	}

	/** The title of the detail pager's page on screen. */
	private static String pageTitle(MainActivity a) {
		// The page on screen is the child whose left edge equals the pager's scrollX. If none
		// lines up, page stays null.
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		View page = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) page = pager.getChildAt(i);
		}
		return ((TextView) page.findViewById(R.id.titulo)).getText().toString();
	}

	@Test
	public void shopShowsItsPageWithBackAndForwardAndTheShopTileOpensTheShopWeb() throws Exception {
		MainActivity a = AppRun.launchToMenu();
		AppRun.tapMenu(a, R.id.relshop);
		WebView web = (WebView) a.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("https://www.tienda.example", shadow.getLastLoadedUrl());
		// The web engine's part: the page enters the history and reports its end.
		pageFinished(web, "https://www.tienda.example");
		assertEquals(View.GONE, a.findViewById(R.id.web_atras).getVisibility());
		// The user follows a link in the page: the back button shows and takes the page back.
		pageFinished(web, "https://www.tienda.example/analisis");
		assertEquals(View.VISIBLE, a.findViewById(R.id.web_atras).getVisibility());
		a.findViewById(R.id.web_atras).performClick();
		// After a back navigation the test plays the engine's part itself, calling onPageFinished
		// with the current URL.
		shadow.getWebViewClient().onPageFinished(web, web.getUrl());
		assertEquals("https://www.tienda.example", web.getUrl());
		assertEquals(View.GONE, a.findViewById(R.id.web_atras).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.web_adelante).getVisibility());
		a.findViewById(R.id.web_adelante).performClick();
		assertEquals("https://www.tienda.example/analisis", web.getUrl());

		GridView grid = openHighlights(a);
		grid.getChildAt(1).performClick();
		AppRun.idle(1000);
		assertEquals(13, a.numFragment);
		assertEquals(a.getString(R.string.echevarne_shop_titulo), ((TextView) a.findViewById(R.id.tituloact)).getText().toString());
		web = (WebView) a.findViewById(R.id.webview);
		assertEquals("https://www.lab-store.example/", shadowOf(web).getLastLoadedUrl());
		// Once the store's page finishes, the progress view is GONE.
		pageFinished(web, "https://www.lab-store.example/");
		assertEquals(View.GONE, a.findViewById(R.id.progresDialog).getVisibility());
		back(a);
		assertEquals(11, a.numFragment);
	}

	@Test
	public void doubleBackAsksToExitSavesTheListsAndTheNextStartShowsThemWithoutTheService() throws Exception {
		AppRun.service();
		// A controller is built here, not through AppRun, so the test can pause, stop and destroy
		// the activity itself.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = AppRun.activity = controller.get();
		// The first start copies the databases and downloads the labs and highlights into memory.
		assertTrue(AppRun.waitFor(() -> a.listPruebasBD.size() == IMAGES.length && a.listDetailsLocationBD.size() > 0));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(a.getString(R.string.echevarne_salir), dialog.getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(100);
		assertTrue(a.isFinishing());
		// The system destroys the finished activity.
		controller.pause().stop().destroy();
		// After destroy, the database holds the four highlights and some nearby labs.
		assertEquals(IMAGES.length, a.getDatabase().getListPruebas().size());
		assertTrue(a.getDatabase().getLaboratoriosCercanos().size() > 0);

		// With the service stopped, the grid can only be filled from the stored lists. The finally
		// block starts a new service so AppRun.service stays usable after this test.
		AppRun.service.stop();
		try {
			MainActivity later = AppRun.launch();
			AppRun.endVideo(later);
			GridView grid = openHighlights(later);
			assertEquals("Perfil tiroideo", title(grid, 0));
			assertEquals("Chequeo cardiovascular", title(grid, 3));
		} finally {
			AppRun.service = LabService.start();
		}
	}

	private static GridView openHighlights(MainActivity a) {
		AppRun.tapMenu(a, R.id.reldestacadas);
		// waitFor polls until the grid has one child per entry of IMAGES.
		assertTrue(AppRun.waitFor(() -> ((GridView) a.findViewById(R.id.gridView1)).getChildCount() == IMAGES.length));
		return (GridView) a.findViewById(R.id.gridView1);
	}

	private static String title(GridView grid, int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.titulo)).getText().toString();
	}

	private static int centre(ImageView image) {
		assertNotNull(image.getDrawable());
		// The drawable must be a BitmapDrawable, or the cast throws. For a 100x60 bitmap the pixel
		// read is (50, 30).
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Equal colours but for the precision the loader's RGB_565 bitmaps keep. */
	private static void assertSameColour(int expected, int actual) {
		String message = Integer.toHexString(expected) + " vs " + Integer.toHexString(actual);
		// RGB_565 keeps 5 bits of red and blue, steps of 8, and 6 bits of green, steps of 4; hence
		// the limits of under 9 and under 5.
		assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 9);
		assertTrue(message, Math.abs(Color.green(expected) - Color.green(actual)) < 5);
		assertTrue(message, Math.abs(Color.blue(expected) - Color.blue(actual)) < 9);
	}

	private static void pageFinished(WebView web, String url) {
		// The history gets the page first, so it already holds it when the client's onPageFinished
		// runs.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	/** One BACK press, then the 300 ms in which a second one would ask to exit. */
	private static void back(MainActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Idling 1500 ms lets the exit window pass, so the next BACK counts as a first press.
		AppRun.idle(1500);
	}
}
