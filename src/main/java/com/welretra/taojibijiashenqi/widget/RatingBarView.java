/*
 * Builds a horizontal row of star image views once in the constructor and afterwards changes only
 * their drawables. setStar is the one path for showing a score. Code calls it directly, and each
 * star's click handler calls it too, but only after setmClickable(true); the handler then passes
 * the view's tag and the score to the listener.
 */
package com.welretra.taojibijiashenqi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welretra.taojibijiashenqi.R;

/**
 * A row of starCount stars; setStar fills the first stars. When made clickable, a tap on star n
 * (1-based) fills n stars and reports n to the OnRatingListener (with the view's tag as the bind
 * object).
 */
public class RatingBarView extends LinearLayout {

    public interface OnRatingListener {
        void onRating(Object bindObject, int ratingScore);
    }

    /**
     * Fixed at construction, and setStar treats the first mStarCount children as the stars built
     * here.
     */
    private final int mStarCount;
    private final Drawable mStarEmpty;
    private final Drawable mStarFill;
    private boolean mClickable;
    private OnRatingListener mOnRatingListener;

    public RatingBarView(Context context) {
        this(context, null);
    }

    public RatingBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RatingBarView);
        // One value serves as both width and height of each star; unset, both are WRAP_CONTENT.
        int starImageSize = a.getDimensionPixelSize(R.styleable.RatingBarView_starImageSize, LayoutParams.WRAP_CONTENT);
        mStarCount = a.getInt(R.styleable.RatingBarView_starCount, 5);
        Drawable empty = a.getDrawable(R.styleable.RatingBarView_starEmpty);
        Drawable fill = a.getDrawable(R.styleable.RatingBarView_starFill);
        a.recycle();
        // Without starEmpty or starFill attributes, the platform's big star drawables are used.
        mStarEmpty = empty != null ? empty : getResources().getDrawable(android.R.drawable.btn_star_big_off);
        mStarFill = fill != null ? fill : getResources().getDrawable(android.R.drawable.btn_star_big_on);
        for (int i = 0; i < mStarCount; i++) {
            ImageView star = new ImageView(context);
            star.setLayoutParams(new LayoutParams(starImageSize, starImageSize));
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            star.setImageDrawable(copy(mStarEmpty));
            // Captured per star, so star i reports score i + 1.
            final int score = i + 1;
            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each star always takes clicks; this flag, separate from View.setClickable,
                    // decides whether a tap changes anything.
                    if (mClickable) {
                        setStar(score, true);
                        if (mOnRatingListener != null) {
                            mOnRatingListener.onRating(getTag(), score);
                        }
                    }
                }
            });
            addView(star);
        }
    }

    public void setmClickable(boolean clickable) {
        mClickable = clickable;
    }

    public void setOnRatingListener(OnRatingListener listener) {
        mOnRatingListener = listener;
    }

    /**
     * Fills the first count stars (kept within 0..starCount) and empties the rest; with animate,
     * the last filled star pops.
     */
    public void setStar(int count, boolean animate) {
        // Example with 5 stars: setStar(3, true) fills children 0 to 2, empties 3 and 4 and pops
        // child 2; 9 is treated as 5 and -1 as 0.
        count = Math.max(0, Math.min(count, mStarCount));
        for (int i = 0; i < mStarCount; i++) {
            Drawable d = i < count ? mStarFill : mStarEmpty;
            ((ImageView) getChildAt(i)).setImageDrawable(copy(d));
        }
        if (animate && count > 0) {
            // Scales from 130% back to full size around the star's centre over 200 ms.
            ScaleAnimation pop = new ScaleAnimation(1.3f, 1f, 1.3f, 1f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            pop.setDuration(200);
            getChildAt(count - 1).startAnimation(pop);
        }
    }

    /**
     * Each star gets its own drawable instance, so bounds and state are not shared.
     */
    private static Drawable copy(Drawable d) {
        Drawable.ConstantState state = d.getConstantState();
        // A drawable with no constant state is returned as is and is then shared between stars.
        return state != null ? state.newDrawable() : d;
    }
}
