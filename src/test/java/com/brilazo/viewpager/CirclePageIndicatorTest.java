/*
 * Places a three-page ViewPager and the indicator in a vertical layout with fixed sizes, binds the
 * indicator to the pager and lets the main looper run. It then renders the indicator to a bitmap
 * to see which circle is filled. Native graphics mode makes drawing produce real pixels for
 * circles() to read.
 */
package com.brilazo.viewpager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CirclePageIndicatorTest {

	@Test
	public void indicatorFollowsPager() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		pager.setAdapter(new PagerAdapter() {
			public int getCount() {
				return 3;
			}

			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(activity);
				container.addView(page);
				return page;
			}
		});
		CirclePageIndicator indicator = new CirclePageIndicator(activity, null);
		LinearLayout host = new LinearLayout(activity);
		host.setOrientation(LinearLayout.VERTICAL);
		host.addView(pager, new LinearLayout.LayoutParams(200, 100));
		host.addView(indicator, new LinearLayout.LayoutParams(200, 20));
		activity.setContentView(host);
		indicator.setViewPager(pager);
		// Layout happens only when the main looper idles. Without this step the indicator would
		// have zero width and height, and createBitmap would throw.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("[filled, outline, outline]", circles(indicator).toString());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[outline, outline, filled]", circles(indicator).toString());
	}

	/**
	 * Draws the indicator and walks its middle row: a filled circle is one long run of painted
	 * pixels, an outline two short ones.
	 */
	private static List<String> circles(View indicator) {
		Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
		indicator.draw(new Canvas(bitmap));
		List<Integer> runs = new ArrayList<Integer>();
		int run = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			// Only pixels with alpha above 0x80 count as painted, so faint anti-aliased edges do
			// not join or split runs.
			if (bitmap.getPixel(x, bitmap.getHeight() / 2) >>> 24 > 0x80) {
				run++;
			} else if (run > 0) {
				runs.add(run);
				run = 0;
			}
		}
		List<String> circles = new ArrayList<String>();
		for (int i = 0; i < runs.size(); i++) {
			// A run longer than 4 pixels is a filled circle. The middle row crosses an outline
			// twice, so one outline gives two short runs, and i++ skips the second. Runs of 12, 2,
			// 2, 2, 2 read as filled, outline, outline.
			if (runs.get(i) > 4) {
				circles.add("filled");
			} else {
				circles.add("outline");
				i++;
			}
		}
		return circles;
	}
}
