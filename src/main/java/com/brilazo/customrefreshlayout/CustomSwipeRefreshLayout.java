package com.brilazo.customrefreshlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

/**
 * Pull to refresh around one content view (a ListView, GridView or ScrollView). Pulling the content
 * down past the head's height, while it is scrolled to its top, calls OnRefreshListener.onRefresh();
 * the layout then stays refreshing until onRefreshingComplete(). The head (a
 * DefaultCustomHeadViewLayout) is told the pull state, and a strip along the top edge shows the pull
 * and, while refreshing, moves in the four colours given.
 */
public class CustomSwipeRefreshLayout extends ViewGroup {

	public interface OnRefreshListener {
		void onRefresh();
	}

	// Mode 1: the content follows the finger down. Mode 2: the content stays still while pulled.
	private static final int REFRESH_MODE_PULL = 1;

	/**
	 * These values go straight to the head, so they must keep the numbering its interface
	 * documents.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;
	private static final int STATE_COMPLETE = 3;

	private static final int HEAD_HEIGHT_DIP = 64;
	private static final int PROGRESS_BAR_HEIGHT_DIP = 4;
	/**
	 * Milliseconds for the progress bands to travel one full width.
	 */
	private static final int PROGRESS_BAR_CYCLE = 2000;

	private CustomSwipeRefreshHeadview mHeadview;
	private OnRefreshListener mListener;

	private int mRefreshMode = REFRESH_MODE_PULL;
	private boolean mTopProgressBarEnabled = true;
	private boolean mTopRefreshingHeadEnabled = true;
	private int mReturnToOriginalTimeout = 500;
	private int mRefreshCompleteTimeout = 1000;
	private int[] mProgressBarColors = {Color.DKGRAY, Color.LTGRAY, Color.DKGRAY, Color.LTGRAY};

	private boolean mRefreshing;
	private boolean mBeingDragged;
	private float mDownY;
	// How far the pull has gone, and how far the content is moved down (the head fills that gap).
	private int mPullDistance;
	private int mOffset;
	private long mRefreshStartTime;
	private ValueAnimator mReturnAnimator;

	private final int mTouchSlop;
	private final int mHeadHeight;
	private final int mProgressBarHeight;
	private final Paint mPaint = new Paint();

	public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Dips are turned into pixels and truncated. At density 2.0 the head is 128 px and the bar
		// is 8 px.
		mHeadHeight = (int) (HEAD_HEIGHT_DIP * density);
		mProgressBarHeight = (int) (PROGRESS_BAR_HEIGHT_DIP * density);
		mHeadview = new CustomSwipeRefreshHeadview(context);
		mHeadview.setState(STATE_NORMAL);
		// The head is child 0; the content declared in the layout comes after it.
		addView(mHeadview);
	}

	public void setRefreshMode(int refreshMode) {
		mRefreshMode = refreshMode;
	}

	public void enableTopProgressBar(boolean enable) {
		mTopProgressBarEnabled = enable;
	}

	/** Whether the head stays open above the content while refreshing. */
	public void enableTopRefreshingHead(boolean enable) {
		mTopRefreshingHeadEnabled = enable;
	}

	/** Milliseconds the content takes to go back to its place. */
	public void setmReturnToOriginalTimeout(int timeout) {
		mReturnToOriginalTimeout = timeout;
	}

	/** Milliseconds the head shows the complete state after onRefreshingComplete(). */
	public void setmRefreshCompleteTimeout(int timeout) {
		mRefreshCompleteTimeout = timeout;
	}

	public void setProgressBarColor(int color1, int color2, int color3, int color4) {
		mProgressBarColors = new int[] {color1, color2, color3, color4};
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void onRefreshingComplete() {
		// A second call, or a call while no refresh is running, does nothing.
		if (!mRefreshing) {
			return;
		}
		mRefreshing = false;
		mHeadview.setState(STATE_COMPLETE);
		invalidate();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// If a new refresh started during the delay, the head and offset are left to it.
				if (!mRefreshing) {
					mHeadview.setState(STATE_NORMAL);
					moveTo(0);
				}
			}
		}, mRefreshCompleteTimeout);
	}

	private View getContent() {
		// Only child 1 is used as content. Any further child is neither measured nor laid out.
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		// The head is exactly as tall as the current offset, so it takes no room at 0.
		mHeadview.measure(width, MeasureSpec.makeMeasureSpec(mOffset, MeasureSpec.EXACTLY));
		View content = getContent();
		if (content != null) {
			// The content keeps the full height even when pushed down, so its bottom goes past the
			// layout's edge by mOffset.
			content.measure(width, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		mHeadview.layout(0, 0, width, mOffset);
		View content = getContent();
		if (content != null) {
			content.layout(0, mOffset, width, mOffset + bottom - top);
		}
	}

	private void setOffset(int offset) {
		mOffset = offset;
		// The offset sets the head's measured height, so a change needs a new layout and not only
		// a redraw.
		requestLayout();
		invalidate();
	}

	private void moveTo(int offset) {
		// A running animation is cancelled so that two animations never write the offset at once.
		if (mReturnAnimator != null) {
			mReturnAnimator.cancel();
		}
		// It starts from the current offset, so an interrupted return carries on from where it
		// was.
		mReturnAnimator = ValueAnimator.ofInt(mOffset, offset);
		mReturnAnimator.setDuration(mReturnToOriginalTimeout);
		mReturnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Integer) animation.getAnimatedValue());
			}
		});
		mReturnAnimator.start();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View content = getContent();
		// A pull is taken only when the content is at its top and no refresh runs. Otherwise the
		// content scrolls as usual.
		if (!isEnabled() || mRefreshing || content == null || content.canScrollVertically(-1)) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				mBeingDragged = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a downward move beyond the touch slop takes the gesture. Upward moves never
				// do.
				if (ev.getY() - mDownY > mTouchSlop) {
					mBeingDragged = true;
				}
				break;
			default:
				// Up, cancel and any other action end the drag.
				mBeingDragged = false;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// The pull goes half as far as the finger, up to twice the head's height.
				mPullDistance = Math.min(Math.max(0, (int) (ev.getY() - mDownY) / 2), mHeadHeight * 2);
				// This is set on every move, so moving back above the threshold returns to NORMAL.
				// Example: with a 128 px head, a finger 300 px down gives 150 (ready), and 600 px
				// down caps at 256.
				mHeadview.setState(mPullDistance >= mHeadHeight ? STATE_READY : STATE_NORMAL);
				// In any other mode only the state and the strip change, and the offset stays
				// where it is.
				if (mRefreshMode == REFRESH_MODE_PULL) {
					if (mReturnAnimator != null) {
						mReturnAnimator.cancel();
					}
					setOffset(mPullDistance);
				}
				// The top strip depends on mPullDistance, so it is redrawn on every move.
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A cancel never starts a refresh, however far the pull went.
				boolean ready = ev.getActionMasked() == MotionEvent.ACTION_UP && mPullDistance >= mHeadHeight;
				// It is cleared before refreshing so that the pull strip stops drawing.
				mPullDistance = 0;
				if (ready) {
					startRefreshing();
				} else {
					mHeadview.setState(STATE_NORMAL);
					moveTo(0);
				}
				break;
		}
		return true;
	}

	private void startRefreshing() {
		mRefreshing = true;
		// The start time is the phase origin of the band animation in dispatchDraw.
		mRefreshStartTime = AnimationUtils.currentAnimationTimeMillis();
		mHeadview.setState(STATE_REFRESHING);
		// With the refreshing head disabled, the content animates back to 0 and only the strip
		// shows the refresh.
		moveTo(mTopRefreshingHeadEnabled ? mHeadHeight : 0);
		invalidate();
		if (mListener != null) {
			// The listener is called after the state is set, so it may call onRefreshingComplete()
			// straight away.
			mListener.onRefresh();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The strip is drawn after the children so it lies over both the head and the content.
		super.dispatchDraw(canvas);
		if (!mTopProgressBarEnabled) {
			return;
		}
		float width = getWidth();
		if (mRefreshing) {
			// Four bands, one per colour, sliding to the right and wrapping round.
			float band = width / 4;
			// Example: width 1080 and 500 ms into the 2000 ms cycle gives a shift of 270 px.
			float shift = width * ((AnimationUtils.currentAnimationTimeMillis() - mRefreshStartTime) % PROGRESS_BAR_CYCLE) / PROGRESS_BAR_CYCLE;
			for (int i = 0; i < 4; i++) {
				float left = (i * band + shift) % width;
				mPaint.setColor(mProgressBarColors[i]);
				canvas.drawRect(left, 0, left + band, mProgressBarHeight, mPaint);
				// Each band is drawn again one width to the left, so a band cut at the right edge
				// shows its rest at the left edge.
				canvas.drawRect(left - width, 0, left - width + band, mProgressBarHeight, mPaint);
			}
			// This keeps redrawing every frame until the refresh ends.
			postInvalidateOnAnimation();
		} else if (mPullDistance > 0) {
			// While pulling, a strip grows from the middle; it fills the width at the threshold.
			float half = width / 2 * Math.min(mPullDistance, mHeadHeight) / mHeadHeight;
			mPaint.setColor(mProgressBarColors[0]);
			canvas.drawRect(width / 2 - half, 0, width / 2 + half, mProgressBarHeight, mPaint);
		}
	}
}
