package com.brilazo.echevarne;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.brilazo.labservice.LabService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as its user does, under Robolectric: the lab service replacement started and the
 * endpoint setting pointed at it, MainActivity launched, and the host's part done where Robolectric
 * has none (the start video reports its end, as a device's player does when the video is missing).
 */
public final class AppRun {

	/**
	 * Kept for the whole sandbox, so every test in it reuses one started service. A test that
	 * swaps it must put it back, and tests that add labs to it remove them in finally.
	 */
	static LabService service;
	/**
	 * The activity idle() draws each step. launch() sets it, and a test that builds MainActivity
	 * itself must set it too.
	 */
	static MainActivity activity;

	private AppRun() {}

	/** Starts the lab service replacement (see service()) and launches MainActivity. */
	public static MainActivity launch() throws Exception {
		service();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/**
	 * This sandbox's lab service replacement, started once, and the app pointed at it: a test class
	 * of another Robolectric sandbox (another graphics mode) has its own and may have pointed it
	 * elsewhere.
	 */
	public static LabService service() throws Exception {
		if (service == null) service = LabService.start();
		else service.point();
		return service;
	}

	/** A later start (not the first): the video ends and the side menu opens. */
	public static MainActivity launchToMenu() throws Exception {
		// This is written with commit, so it is stored before setup reads it. The video's end then
		// goes to the menu rather than the tutorial.
		RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferenciasEchevarne", 0).edit().putBoolean("firstLaunch", false).commit();
		MainActivity activity = launch();
		endVideo(activity);
		return activity;
	}

	/** Opens the side menu if it is closed and taps one of its rows. */
	public static void tapMenu(MainActivity activity, int row) {
		if (!activity.isMenuOpened()) {
			activity.findViewById(R.id.menu).performClick();
			idle(1000);
		}
		activity.findViewById(row).performClick();
		idle(1000);
	}

	/** Logs in from the menu's session row with the login screen's fields and button. */
	public static void logIn(MainActivity activity, String user, String password) {
		tapMenu(activity, R.id.relsesion);
		((EditText) activity.findViewById(R.id.editusuari)).setText(user);
		((EditText) activity.findViewById(R.id.editpassword)).setText(password);
		activity.findViewById(R.id.btnentrar).performClick();
		waitFor(() -> activity.isSessionIniciated());
		idle(1000);
	}

	/** The start video ends; the header fades in and the app goes on to the tutorial or the menu. */
	public static void endVideo(MainActivity activity) {
		VideoView video = (VideoView) activity.findViewById(R.id.video);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		idle(1000);
	}

	/**
	 * Lets the main looper run the given time and the app's background work that falls in it,
	 * drawing a frame each step as a device's display does, so view animations run.
	 */
	public static void idle(long millis) {
		// The time runs in steps of 100 ms, and a remainder rounds up to a whole step: 1000 gives
		// ten frames, and 250 runs 300 ms.
		for (long done = 0; done < millis; done += 100) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			draw(activity);
			// This real pause lets the service's replies and other background threads move on
			// between looper runs.
			sleep(20);
		}
	}

	private static Bitmap draw(MainActivity activity) {
		View root = activity.getWindow().getDecorView();
		// A display's frame time, by which a device steps the view animations it draws.
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		// Robolectric also runs view animations to their end itself, but leaves a removed view that
		// was animating out among its parent's disappearing children, where a device drops it.
		((ViewGroup) activity.findViewById(R.id.fragment_content)).clearDisappearingChildren();
		// The window is measured and laid out at its own size each frame, so views changed since
		// the last step are placed before they are drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Runs the main looper, in real time, until the condition holds or ten seconds pass. */
	public static boolean waitFor(BooleanSupplier condition) {
		// 500 rounds with a 20 ms sleep give the ten seconds; the idle time adds to that.
		for (int i = 0; i < 500; i++) {
			// Unlike idle(), this runs only the tasks already due. It neither moves the clock on
			// nor draws.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return true;
			sleep(20);
		}
		return false;
	}

	/** Draws the window into a PNG file and returns it. */
	public static File screenshot(MainActivity activity, String name) throws Exception {
		Bitmap bitmap = draw(activity);
		// The path is relative to the working directory, and the target directory must already
		// exist for the stream to open.
		File file = new File("target", name + ".png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt is kept rather than swallowed, so every later sleep returns at once.
			Thread.currentThread().interrupt();
		}
	}
}
