/*
 * Holds the slides in mSliders, which the anonymous PagerAdapter turns into one ViewPager page
 * each, and keeps the dot row in step by calling updateIndicator after every add, clear and page
 * change. Cycling is one Runnable on the view's Handler that posts itself again after each step.
 * Every restart removes the pending post first, so at most one step is ever queued, and detaching
 * from the window removes it. The auto_cycle attribute, read once in the constructor, decides
 * whether attaching, setDuration and lifting a finger restart the cycle.
 */
package com.welretra.taojibijiashenqi.widget.androidimageslider;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welretra.taojibijiashenqi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * An image carousel: a ViewPager of slides (layout slider_layout) with a row of dots for the current
 * slide. Unless the layout sets auto_cycle="false" or stopAutoCycle() is called, it moves to the
 * next slide every duration ms (4 s by default), wrapping to the first; touching it holds the cycle.
 * Page transformers other than Default and the custom animation are accepted and not used.
 */
public class SliderLayout extends RelativeLayout {

    public enum Transformer {
        Default, Accordion, Background2Foreground, CubeIn, DepthPage, Fade, FlipHorizontal, FlipPage,
        Foreground2Background, RotateDown, RotateUp, Stack, Tablet, ZoomIn, ZoomOut, ZoomOutSlide
    }

    /**
     * setPresetIndicator reads each name as text: the prefix (Center, Right, Left) picks the
     * horizontal rule and the suffix (Top, Bottom) picks the vertical one, so any new constant
     * must keep that Prefix_Suffix form.
     */
    public enum PresetIndicators {
        Center_Bottom, Right_Bottom, Left_Bottom, Center_Top, Right_Top, Left_Top
    }

    private final ViewPager mViewPager;
    private final LinearLayout mIndicator;
    /**
     * The slide at index i supplies page i, and the size of this list is both the page count and
     * the number of dots.
     */
    private final List<BaseSliderView> mSliders = new ArrayList<>();
    private final Handler mHandler = new Handler();
    /**
     * Set from auto_cycle, switched on by startAutoCycle and off by stopAutoCycle; attaching,
     * setDuration and touch release restart the cycle only while it is true.
     */
    private boolean mAutoCycle;
    /**
     * Delay in ms between steps; it is also the wait before cycling resumes after a touch ends.
     */
    private long mDuration = 4000;

    private final Runnable mCycle = new Runnable() {
        @Override
        public void run() {
            // With zero or one slide there is nowhere to move, but the step still re-posts itself,
            // so slides added later start cycling without a restart.
            if (mSliders.size() > 1) {
                // The modulo wraps the last page to the first: with 3 slides, page 2 goes to
                // (2+1)%3 = 0. The true argument makes the move animated.
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mSliders.size(), true);
            }
            mHandler.postDelayed(this, mDuration);
        }
    };

    private final PagerAdapter mAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return mSliders.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // getView builds a new view on every call, so a page that is shown again gets a fresh
            // view rather than a reused one.
            View v = mSliders.get(position).getView();
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and rebuild every page, which keeps
            // the pages correct after addSlider and removeAllSliders.
            return POSITION_NONE;
        }
    };

    public SliderLayout(Context context) {
        this(context, null);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        // When the view is inflated from XML without a style, its defaults come from the theme's
        // SliderStyle attribute.
        this(context, attrs, R.attr.SliderStyle);
    }

    public SliderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The layout is inflated into this view (attachToRoot true) before the lookups below,
        // because the pager and the center-bottom dot row are found inside it.
        LayoutInflater.from(context).inflate(R.layout.slider_layout, this, true);
        mViewPager = (ViewPager) findViewById(R.id.daimajia_slider_viewpager);
        mIndicator = (LinearLayout) findViewById(R.id.default_center_bottom_indicator);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SliderLayout, defStyle, 0);
        // auto_cycle counts as true when neither the layout nor the style sets it. The TypedArray
        // is recycled as soon as the value is read.
        mAutoCycle = a.getBoolean(R.styleable.SliderLayout_auto_cycle, true);
        a.recycle();
        mViewPager.setAdapter(mAdapter);
        // Every page change, whether from a swipe or from cycling, redraws the dots.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator();
            }
        });
    }

    public <T extends BaseSliderView> void addSlider(T slider) {
        // Each add notifies the adapter and redraws the dots. Because getItemPosition returns
        // POSITION_NONE, every add rebuilds all the pages.
        mSliders.add(slider);
        mAdapter.notifyDataSetChanged();
        updateIndicator();
    }

    public void removeAllSliders() {
        mSliders.clear();
        mAdapter.notifyDataSetChanged();
        updateIndicator();
    }

    /**
     * Only Default (a plain slide) is drawn; the other effects are accepted and not used.
     */
    public void setPresetTransformer(Transformer transformer) {
    }

    /**
     * DescriptionAnimation animates description bars, which DefaultSliderView slides do not have.
     */
    public void setCustomAnimation(DescriptionAnimation animation) {
    }

    /**
     * Places the dots at one of the six preset positions.
     */
    public void setPresetIndicator(PresetIndicators presetIndicator) {
        LayoutParams lp = (LayoutParams) mIndicator.getLayoutParams();
        String name = presetIndicator.name();
        // All five rules are either set or cleared (0 removes a rule), so nothing is left over
        // from an earlier preset. For example, Right_Top sets ALIGN_PARENT_TOP and
        // ALIGN_PARENT_RIGHT and clears the other three.
        lp.addRule(ALIGN_PARENT_TOP, name.endsWith("Top") ? TRUE : 0);
        lp.addRule(ALIGN_PARENT_BOTTOM, name.endsWith("Bottom") ? TRUE : 0);
        lp.addRule(CENTER_HORIZONTAL, name.startsWith("Center") ? TRUE : 0);
        lp.addRule(ALIGN_PARENT_LEFT, name.startsWith("Left") ? TRUE : 0);
        lp.addRule(ALIGN_PARENT_RIGHT, name.startsWith("Right") ? TRUE : 0);
        // The params are set again so that the layout applies the changed rules.
        mIndicator.setLayoutParams(lp);
    }

    /**
     * The time each slide stays before the next one while cycling.
     */
    public void setDuration(long duration) {
        mDuration = duration;
        // While cycling, the new delay takes effect at once: startAutoCycle drops the pending step
        // and schedules the next one after the new duration.
        if (mAutoCycle) {
            startAutoCycle();
        }
    }

    private void startAutoCycle() {
        mAutoCycle = true;
        // The pending step is removed first so that repeated calls never queue two steps and speed
        // up the cycle.
        mHandler.removeCallbacks(mCycle);
        mHandler.postDelayed(mCycle, mDuration);
    }

    public void stopAutoCycle() {
        mAutoCycle = false;
        mHandler.removeCallbacks(mCycle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches matter only while cycling. Pressing removes the pending step so the page does
        // not move under the finger, and lifting or cancelling schedules a fresh full delay.
        if (mAutoCycle) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mHandler.removeCallbacks(mCycle);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mHandler.removeCallbacks(mCycle);
                mHandler.postDelayed(mCycle, mDuration);
            }
        }
        // The event is always passed on, so the pager still receives swipes.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Cycling starts, or resumes, when the view comes on screen, provided auto-cycle is on.
        if (mAutoCycle) {
            startAutoCycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending step here stops the Runnable, which refers to this view, from
        // running after the view has left the window.
        mHandler.removeCallbacks(mCycle);
        super.onDetachedFromWindow();
    }

    /**
     * One dot per slide, the current one drawn with page_indicator_sel; no dots for a single slide.
     */
    private void updateIndicator() {
        int count = mSliders.size();
        // Dots are 8 dp square, converted to px for this screen, with half of that size as the
        // margin on each side, so 4 dp per side.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        // Surplus dots are trimmed from the end and missing ones are added, so existing dots are
        // reused. Going from 5 slides to 3 removes the last two.
        while (mIndicator.getChildCount() > count) {
            mIndicator.removeViewAt(mIndicator.getChildCount() - 1);
        }
        while (mIndicator.getChildCount() < count) {
            ImageView dot = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            mIndicator.addView(dot, lp);
        }
        // The current page is read from the pager, which is why callers notify the adapter before
        // calling this.
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            mIndicator.getChildAt(i).setBackgroundResource(i == current ? R.drawable.page_indicator_sel : R.drawable.page_indicator);
        }
        mIndicator.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
    }
}
