package com.brilazo.customrefreshlayout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The head shown above the content of a CustomSwipeRefreshLayout. It holds a
 * DefaultCustomHeadViewLayout and passes it the pull state.
 */
public class CustomSwipeRefreshHeadview extends FrameLayout {

	/**
	 * A head layout, told the pull state: 0 normal, 1 pulled past the threshold, 2 refreshing,
	 * 3 refresh complete.
	 */
	public interface CustomSwipeRefreshHeadLayout {
		void setState(int state);

		void updateData();
	}

	private CustomSwipeRefreshHeadLayout mHeadLayout;

	public CustomSwipeRefreshHeadview(Context context) {
		super(context);
		// The head is always this default layout, and setState only forwards to it, so the layout
		// must accept the four states listed above.
		mHeadLayout = new DefaultCustomHeadViewLayout(context);
		// It fills the frame, which the parent measures to the current pull offset, so at offset 0
		// the head has no height.
		addView((View) mHeadLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setState(int state) {
		mHeadLayout.setState(state);
	}
}
