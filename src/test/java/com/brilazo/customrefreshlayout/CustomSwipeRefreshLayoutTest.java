/*
 * Drives the pull-to-refresh layout with synthetic touch events under Robolectric and checks when
 * its refresh listener fires and how long the refreshing state lasts. setUp wraps a scrollable
 * list in the layout, applies the screen settings and attaches the layout to an activity. Each
 * test then calls pull, which sends one down event, a series of moves and one up event.
 */
package com.brilazo.customrefreshlayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomSwipeRefreshLayoutTest {

	private CustomSwipeRefreshLayout swipeView;
	private int refreshes;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		swipeView = new CustomSwipeRefreshLayout(activity, null);
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"}));
		swipeView.addView(list);
		// The settings every screen makes.
		swipeView.setRefreshMode(2);
		swipeView.enableTopProgressBar(true);
		swipeView.enableTopRefreshingHead(false);
		swipeView.setmReturnToOriginalTimeout(200);
		swipeView.setmRefreshCompleteTimeout(100);
		swipeView.setProgressBarColor(0xFF025489, 0xFFDBDBDB, 0xFF025489, 0xFFDBDBDB);
		// The listener only counts calls, so each test can read how many refreshes one gesture
		// started.
		swipeView.setOnRefreshListener(new CustomSwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				refreshes++;
			}
		});
		activity.setContentView(swipeView);
		// Runs the queued main-looper work so the layout is attached and measured before any touch
		// arrives.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Touches the list at y 20 and drags the finger down by the given distances, then lifts it. */
	private void pull(int... distances) {
		long down = SystemClock.uptimeMillis();
		swipeView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 20, 0));
		for (int distance : distances) {
			swipeView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, 50, 20 + distance, 0));
		}
		// The finger lifts where the last move left it. With no distances the index would be -1
		// and the call would throw.
		int last = distances[distances.length - 1];
		swipeView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 50, 20 + last, 0));
	}

	@Test
	public void pullPastThresholdRefreshesUntilComplete() {
		// The last move, 300 pixels below the start, is far enough to start a refresh; the short
		// test stops at 60 and starts none.
		pull(20, 150, 300);

		assertEquals(1, refreshes);
		// Two seconds outlasts both timeouts set in setUp, yet the layout stays refreshing until
		// onRefreshingComplete is called.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(swipeView.isRefreshing());

		swipeView.onRefreshingComplete();
		assertFalse(swipeView.isRefreshing());
	}

	@Test
	public void shortPullDoesNotRefresh() {
		pull(20, 40, 60);

		assertEquals(0, refreshes);
		assertFalse(swipeView.isRefreshing());
	}
}
