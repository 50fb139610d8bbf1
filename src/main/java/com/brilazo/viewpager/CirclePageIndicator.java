package com.brilazo.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager, in a row in the middle of the view; the current page's
 * circle is filled and the others are outlines. It follows the pager's page changes.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private static final int COLOR = 0xFF025489;
	private static final int RADIUS_DIP = 4;

	private ViewPager mViewPager;
	private int mCurrentPage;

	private final float mRadius;
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Radius in pixels: 4 dip at density 2 gives 8 px.
		mRadius = RADIUS_DIP * density;
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(COLOR);
		mPaintStroke.setStyle(Paint.Style.STROKE);
		// The outline is one dip wide, for example 2 px at density 2.
		mPaintStroke.setStrokeWidth(density);
		mPaintStroke.setColor(COLOR);
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		// The pager keeps a single listener here, so any listener set on it before is replaced.
		mViewPager.setOnPageChangeListener(this);
		mCurrentPage = mViewPager.getCurrentItem();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height fits one circle plus 2 px and the padding. With a radius of 8 px that is 16 +
		// 2 = 18 px before padding.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (mRadius * 2) + 2 + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		int count = mViewPager.getAdapter().getCount();
		// Circles are three radii apart, centre to centre, and the row is centred.
		float step = mRadius * 3;
		// Example: 3 pages with a radius of 8 give a step of 24. The first centre is at width/2 -
		// 24 and the last at width/2 + 24.
		float x = getWidth() / 2f - step * (count - 1) / 2;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(x + step * i, y, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Only a finished selection moves the filled circle; scrolling between pages does not
		// redraw.
		mCurrentPage = position;
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
