/*
 * Lays out checkable children left to right and wraps to a new line when the next child would pass
 * the right padding. append keeps mValues and the children in step, so index i names both child i
 * and value i. Taps go through onChildClicked, which applies the single-choice rule and then
 * notifies the listener. onMeasure and onLayout run the same line-breaking walk, so the lines they
 * compute agree.
 */
package com.welretra.taojibijiashenqi.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.welretra.taojibijiashenqi.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of checkable "chips" that wraps over as many lines as needed. Each added value becomes one
 * child, inflated from the attribute child_layout (a CheckBox; a plain CheckBox without it); its
 * index is the order it was added.
 * A value "name,id" shows only the name. With single_choice (the default) a tap checks that item and
 * unchecks the others; without it each tap toggles its item. Every tap is reported to the
 * OnCheckedChangedListener.
 */
public class MultiLineRadioGroup extends ViewGroup {

    public interface OnCheckedChangedListener {
        void onItemChecked(MultiLineRadioGroup group, int position, boolean isChecked);
    }

    /**
     * Gaps between neighbours on a line and between lines, in pixels; 0 when unset.
     */
    private final int mChildMarginHorizontal;
    private final int mChildMarginVertical;
    /**
     * 0 means no child_layout attribute was given, and append then falls back to a plain CheckBox.
     */
    private final int mChildLayout;
    private final boolean mSingleChoice;
    /**
     * Holds the full added strings, name and id, at the same index as their child views.
     */
    private final List<String> mValues = new ArrayList<>();
    private OnCheckedChangedListener mListener;

    public MultiLineRadioGroup(Context context) {
        this(context, null);
    }

    public MultiLineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiLineRadioGroup);
        mChildMarginHorizontal = a.getDimensionPixelSize(R.styleable.MultiLineRadioGroup_child_margin_horizontal, 0);
        mChildMarginVertical = a.getDimensionPixelSize(R.styleable.MultiLineRadioGroup_child_margin_vertical, 0);
        mChildLayout = a.getResourceId(R.styleable.MultiLineRadioGroup_child_layout, 0);
        mSingleChoice = a.getBoolean(R.styleable.MultiLineRadioGroup_single_choice, true);
        a.recycle();
    }

    public void setOnCheckChangedListener(OnCheckedChangedListener listener) {
        mListener = listener;
    }

    /**
     * Adds one item per string of the array, in array order.
     */
    public void addAll(JSONArray values) throws JSONException {
        for (int i = 0; i < values.length(); i++) {
            append(values.getString(i));
        }
    }

    public void addAll(List<String> values) {
        for (String value : values) {
            append(value);
        }
    }

    /**
     * The values (as added, e.g. "name,id") of all checked items, in the order they were added.
     */
    public List<String> getCheckedValues() {
        List<String> checked = new ArrayList<>();
        for (int i = 0; i < mValues.size(); i++) {
            // Relies on child i matching value i, which append keeps true.
            if (((CompoundButton) getChildAt(i)).isChecked()) {
                checked.add(mValues.get(i));
            }
        }
        return checked;
    }

    private void append(String value) {
        CompoundButton child;
        if (mChildLayout != 0) {
            child = (CompoundButton) LayoutInflater.from(getContext()).inflate(mChildLayout, this, false);
        } else {
            child = new CheckBox(getContext());
        }
        // Only the first comma splits, so "a,b,c" shows "a".
        int comma = value.indexOf(',');
        child.setText(comma >= 0 ? value.substring(0, comma) : value);
        // The index is taken before the add, so each child's click handler reports its own
        // position.
        final int index = mValues.size();
        mValues.add(value);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChildClicked(index);
            }
        });
        addView(child);
    }

    /**
     * The child has already toggled itself when this runs.
     */
    private void onChildClicked(int index) {
        CompoundButton child = (CompoundButton) getChildAt(index);
        if (mSingleChoice) {
            // Re-checking undoes the child's self-toggle, so a tap on the checked item leaves it
            // checked instead of clearing the choice.
            child.setChecked(true);
            for (int i = 0; i < getChildCount(); i++) {
                if (i != index) {
                    ((CompoundButton) getChildAt(i)).setChecked(false);
                }
            }
        }
        if (mListener != null) {
            // Reports the state after the tap, which in single-choice mode is always true.
            mListener.onItemChecked(this, index, child.isChecked());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // An unspecified width means no limit, so every child stays on one line.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
        int lineRight = maxWidth - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The x > left padding test keeps at least one child on each line, even one wider than
            // the line. Example: width 300, no padding, margin 10, children 120 wide: the first
            // sits at 0, the second at 130 and ends at 250, and the third would end at 380, so it
            // moves to the next line.
            if (x > getPaddingLeft() && x + w > lineRight) {
                x = getPaddingLeft();
                y += lineHeight + mChildMarginVertical;
                lineHeight = 0;
            }
            // usedWidth is the right edge of the widest line, 250 in that example, without the
            // trailing margin.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + mChildMarginHorizontal;
            lineHeight = Math.max(lineHeight, h);
        }
        int width = widthMode == MeasureSpec.EXACTLY ? maxWidth
                : Math.min(usedWidth + getPaddingRight(), maxWidth);
        // With no visible children this is just the vertical padding.
        int height = y + lineHeight + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Repeats onMeasure's walk with the final width; a change to the wrap rule must go into
        // both methods, or children land on lines that were never measured.
        int lineRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > lineRight) {
                x = getPaddingLeft();
                y += lineHeight + mChildMarginVertical;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mChildMarginHorizontal;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
