package com.brilazo.echevarne;

import java.io.File;

import com.brilazo.host.CalendarProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): launches the app against the lab service replacement under Robolectric and
 * writes a screenshot of what it shows under target/. Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The device's calendar provider, which the agenda's sync writes to.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
		// The provider is set up before the launch, so anything the start does sees it.
		MainActivity activity = AppRun.launch();
		AppRun.endVideo(activity);
		// Two more seconds let the header's fade and the next screen finish before the screenshot.
		AppRun.idle(2000);
		File screenshot = AppRun.screenshot(activity, "start");
		System.out.println("Screenshot: " + screenshot);
	}
}
