/*
 * Draws a progress bar whose reached part, percentage text and unreached part share one horizontal
 * centre line. Style attributes fix colours, sizes, max and starting progress in the constructor.
 * setProgress changes only the value, and onDraw works out every position again from the current
 * width, so no layout state is kept between draws.
 */
package com.welretra.taojibijiashenqi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welretra.taojibijiashenqi.R;

/**
 * A flat horizontal progress bar with the percentage written where the reached part ends:
 * reached bar, "NN%", unreached bar.
 */
public class NumberProgressBar extends View {

    private int mMax;
    private int mProgress;
    private final int mReachedColor;
    private final int mUnreachedColor;
    private final int mTextColor;
    private final float mTextSize;
    private final float mReachedBarHeight;
    private final float mUnreachedBarHeight;
    private final float mTextOffset;
    private final boolean mTextVisible;
    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        // Uses the theme attribute numberProgressBarStyle as the default style, so a theme can set
        // defaults for every bar.
        this(context, attrs, R.attr.numberProgressBarStyle);
    }

    public NumberProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberProgressBar, defStyleAttr, 0);
        mReachedColor = a.getColor(R.styleable.NumberProgressBar_progress_reached_color, Color.rgb(66, 145, 241));
        mUnreachedColor = a.getColor(R.styleable.NumberProgressBar_progress_unreached_color, Color.rgb(204, 204, 204));
        mTextColor = a.getColor(R.styleable.NumberProgressBar_progress_text_color, Color.rgb(66, 145, 241));
        // sp and dp read display metrics through getResources, which is available because super
        // has already run.
        mTextSize = a.getDimension(R.styleable.NumberProgressBar_progress_text_size, sp(10));
        mReachedBarHeight = a.getDimension(R.styleable.NumberProgressBar_progress_reached_bar_height, dp(1.5f));
        mUnreachedBarHeight = a.getDimension(R.styleable.NumberProgressBar_progress_unreached_bar_height, dp(1f));
        mTextOffset = a.getDimension(R.styleable.NumberProgressBar_progress_text_offset, dp(3));
        // A visibility value of 0 shows the text and any other value hides it; unset means 0.
        mTextVisible = a.getInt(R.styleable.NumberProgressBar_progress_text_visibility, 0) == 0;
        mMax = a.getInt(R.styleable.NumberProgressBar_progress_max, 100);
        mProgress = a.getInt(R.styleable.NumberProgressBar_progress_current, 0);
        a.recycle();
        mReachedPaint.setColor(mReachedColor);
        mUnreachedPaint.setColor(mUnreachedColor);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
    }

    /**
     * Sets the progress, kept within 0..max (100 unless the layout says otherwise), and redraws.
     */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(progress, mMax));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the spec's size whatever its mode, so the bar fills the space offered.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float content = Math.max(mReachedBarHeight, mUnreachedBarHeight);
        if (mTextVisible) {
            // descent minus ascent is the full text height, because ascent is negative.
            content = Math.max(content, mTextPaint.descent() - mTextPaint.ascent());
        }
        int height = (int) Math.ceil(content) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        // Example: width 200, no padding and progress 30 of 100 give reachedEnd 60.
        float reachedEnd = left + (right - left) * mProgress / mMax;
        if (!mTextVisible) {
            drawBar(canvas, left, reachedEnd, centerY, mReachedBarHeight, mReachedPaint);
            drawBar(canvas, reachedEnd, right, centerY, mUnreachedBarHeight, mUnreachedPaint);
            return;
        }
        // Integer division rounds down, so 1 of 3 shows "33%".
        String text = mProgress * 100 / mMax + "%";
        float textWidth = mTextPaint.measureText(text);
        // The text is centred on reachedEnd: if "30%" measures 24 px it starts at 48, and with a 3
        // px offset the reached bar runs 0 to 45 and the unreached bar starts at 75.
        float textStart = reachedEnd - textWidth / 2f;
        // Pushed back from the right edge near full progress and from the left near zero; when the
        // text is wider than the bar, the left clamp wins.
        if (textStart + textWidth > right) {
            textStart = right - textWidth;
        }
        if (textStart < left) {
            textStart = left;
        }
        drawBar(canvas, left, textStart - mTextOffset, centerY, mReachedBarHeight, mReachedPaint);
        // Subtracting half of descent plus ascent puts the middle of the glyphs, rather than the
        // baseline, on centerY.
        canvas.drawText(text, textStart, centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2f, mTextPaint);
        drawBar(canvas, textStart + textWidth + mTextOffset, right, centerY, mUnreachedBarHeight, mUnreachedPaint);
    }

    private static void drawBar(Canvas canvas, float start, float end, float centerY, float height, Paint paint) {
        // Skips empty or reversed spans, so near either end a bar just disappears under the text.
        if (end > start) {
            canvas.drawRect(start, centerY - height / 2f, end, centerY + height / 2f, paint);
        }
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, getResources().getDisplayMetrics());
    }
}
