/*
 * Builds the header view that a custom swipe-to-refresh container shows above its content. The
 * constructor inflates a fixed layout into this bottom-aligned LinearLayout, finds its progress
 * bar and prepares two half-turn rotation animations. The container then reports states through
 * setState, which ignores repeats, shows the progress bar only in state 2 and calls updateData
 * when entering state 2 or 3.
 */
package com.brilazo.customrefreshlayout;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brilazo.echevarne.R;

public class DefaultCustomHeadViewLayout extends LinearLayout implements
		CustomSwipeRefreshHeadview.CustomSwipeRefreshHeadLayout {

    private LinearLayout mContainer;
    private ProgressBar mProgressBar;

    private Animation mRotateUpAnim;
    private Animation mRotateDownAnim;

    private final int ROTATE_ANIM_DURATION = 180;
    private Animation.AnimationListener animationListener;

    public DefaultCustomHeadViewLayout(Context context) {
        super(context);
        // Starting at -1 makes the first setState call with any real state count as a change.
        mState = -1;
        // A ViewGroup skips its own onDraw by default; this turns drawing back on for the header.
        setWillNotDraw(false);   
        setupLayout();
    }
    
    public void setupLayout() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Inflating with a null root drops the layout params from the XML, so the params built
        // just above are supplied to addView instead.
        mContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.default_swiperefresh_head_layout, null);
        addView(mContainer, lp);
        // When this header is taller than the inflated content, the content stays pinned to its
        // bottom edge.
        setGravity(Gravity.BOTTOM);
        // findViewById searches the children, so this lookup only works after mContainer has been
        // added.
        mProgressBar = (ProgressBar) findViewById(R.id.default_header_progressbar);
        setupAnimation();
    }
	
    public void setupAnimation() {
    	// Turns the view from 0 to -180 degrees around its own centre; fillAfter keeps the final
    	// angle once the animation ends instead of snapping back.
    	mRotateUpAnim = new RotateAnimation(0.0f,
                -180.0f, 
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateUpAnim.setAnimationListener(animationListener);
        mRotateUpAnim.setDuration(ROTATE_ANIM_DURATION);
        mRotateUpAnim.setFillAfter(true);
        // Exact reverse of the up animation, from -180 back to 0, with the same duration and fill
        // behaviour.
        mRotateDownAnim = new RotateAnimation(-180.0f,
                0, 
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateDownAnim.setDuration(ROTATE_ANIM_DURATION);
        mRotateDownAnim.setFillAfter(true);
    }
    
    private int mState = -1;
    
	@Override
	public void setState(int state) {
        // Repeating the current state does nothing. For example 1 then 2 shows the bar and calls
        // updateData, but a second 2 is ignored.
        if (state != mState) {
            // Only state 2 shows the progress bar; state 3 and every other value hide it.
            if (state == 3) {
                mProgressBar.setVisibility(View.INVISIBLE);
            } else if (state == 2) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            switch (state) {
                case 3:
                	updateData();
                    break;
                case 2:
                	updateData();
                    break;
                default:
            }
            mState = state;
        }
	}

	@Override
    public void updateData() {
        fetchData();
    }
	 
	/**
	 * Returns an empty string, and updateData discards the result.
	 */
	public String fetchData() {
        return "";
    }
	
}
