/*
 * Finger moves drive both ends of the list. onTouchEvent turns them into header height or into a
 * footer pull distance. On release it decides whether to start a refresh or a load, and
 * resetHeaderHeight animates the header through mScroller, which computeScroll applies frame by
 * frame. The flags mPullRefreshing and mPullLoading block a second refresh or load until
 * stopRefresh or stopLoadMore clears them. setHeaderState and setFooterState only swap the arrow,
 * spinner and hint. onScroll records the total item count, which the pull-up check compares with
 * the last visible position.
 */
package com.welretra.taojibijiashenqi.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.R;

/**
 * A ListView with pull-to-refresh and load-more.
 * <ul>
 * <li>The refresh header (layout xlistview_header) is added in the constructor, so it is always
 * list item 0. Pulling it down past its own height and letting go calls onRefresh(); it stays open
 * until stopRefresh().</li>
 * <li>The load-more footer (layout xlistview_footer) is added with the first setAdapter, so it comes
 * after any footer the screen adds before. It shows only after setPullLoadEnable(true); a tap on it,
 * or pulling up at the end of the list, calls onLoadMore() until stopLoadMore().</li>
 * <li>setOnScrollListener keeps working: the list listens to its own scrolling and passes every
 * event on.</li>
 * </ul>
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Header and footer share these states: NORMAL shows the pull hint, READY the release hint,
     * and LOADING the spinner.
     */
    private static final int STATE_NORMAL = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_LOADING = 2;
    /** The header follows the finger at 1/1.8 of its travel. */
    private static final float OFFSET_RADIO = 1.8f;
    /** Pulling up this far (px) at the end of the list loads more. */
    private static final int PULL_LOAD_MORE_DELTA = 50;
    /**
     * Duration in ms of the header's slide back.
     */
    private static final int SCROLL_DURATION = 400;

    private final Scroller mScroller;
    private OnScrollListener mScrollListener;
    private IXListViewListener mListViewListener;
    /**
     * -1 means no gesture is in progress. onTouchEvent seeds it on the first event it sees and
     * resets it on release.
     */
    private float mLastY = -1;
    /**
     * The count onScroll reports, which includes the header and footer rows, so the last index is
     * the footer.
     */
    private int mTotalItemCount;

    private final View mHeaderContainer;
    private final View mHeaderContent;
    private final ImageView mHeaderArrow;
    private final View mHeaderProgress;
    private final TextView mHeaderHint;
    private final TextView mHeaderTime;
    /**
     * Taken from the content's layout params. A header taller than this is READY, and while
     * refreshing the header is held at this height.
     */
    private final int mHeaderContentHeight;
    private boolean mEnablePullRefresh = true;
    private boolean mPullRefreshing;

    private final View mFooterView;
    private final View mFooterContent;
    private final View mFooterProgress;
    private final TextView mFooterHint;
    /**
     * Off until setPullLoadEnable(true), matching the footer content, which starts as GONE.
     */
    private boolean mEnablePullLoad;
    private boolean mPullLoading;
    /**
     * Ensures the footer is added only once, even if setAdapter is called again.
     */
    private boolean mIsFooterReady;
    /**
     * Upward pull in px, after the 1.8 divisor, gathered while the last row is visible. It is
     * reset on every press and release.
     */
    private float mFooterPull;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        // The list registers itself as the real scroll listener so it can see totalItemCount.
        // Outside listeners are stored by the overridden setter and receive each event from here.
        super.setOnScrollListener(this);
        LayoutInflater inflater = LayoutInflater.from(context);

        // The inflated header sits in a wrapper with height 0; pulling changes that height.
        mHeaderContainer = inflater.inflate(R.layout.xlistview_header, null);
        mHeaderContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
        mHeaderArrow = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgress = mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
        mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
        mHeaderTime = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_time);
        // This reads a layout param, so the header content must have a fixed height rather than
        // wrap_content.
        mHeaderContentHeight = mHeaderContent.getLayoutParams().height;
        LinearLayout headerView = new LinearLayout(context);
        // The wrapper starts at height 0, so the header takes no space until it is pulled.
        headerView.addView(mHeaderContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerView);

        mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
        mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
        mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
        mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
        mFooterContent.setVisibility(View.GONE);
        mFooterView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap loads more only while loading is enabled and no load is already running.
                if (mEnablePullLoad && !mPullLoading) {
                    startLoadMore();
                }
            }
        });
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer is added before the first super.setAdapter so that the ListView wraps the
        // adapter with it.
        if (!mIsFooterReady) {
            mIsFooterReady = true;
            addFooterView(mFooterView);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Does not call super, which would replace the list itself as the listener. The stored
        // listener is fed from onScroll and onScrollStateChanged.
        mScrollListener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        mEnablePullRefresh = enable;
        // INVISIBLE keeps the content's space, but with pulling disabled the header never opens,
        // so nothing shows.
        mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
        mEnablePullLoad = enable;
        if (enable) {
            // Enabling also clears any running load flag, so a later stopLoadMore does nothing for
            // that load.
            mPullLoading = false;
            mFooterContent.setVisibility(View.VISIBLE);
            setFooterState(STATE_NORMAL);
        } else {
            mFooterContent.setVisibility(View.GONE);
        }
    }

    public void stopRefresh() {
        // Acts only during a refresh. Once mPullRefreshing is false, resetHeaderHeight slides the
        // open header all the way back to 0.
        if (mPullRefreshing) {
            mPullRefreshing = false;
            setHeaderState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        if (mPullLoading) {
            mPullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    public void setRefreshTime(String time) {
        mHeaderTime.setText(time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If the DOWN was not seen here, the first event seeds mLastY so that the first delta is
        // 0.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mFooterPull = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header takes priority over the footer. At the top of the list a downward
                // move opens it, and once it is open any move resizes it. A 90 px drag grows it by
                // 90/1.8 = 50 px.
                if (mEnablePullRefresh && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RADIO);
                } else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == mTotalItemCount - 1
                        && (mFooterPull > 0 || deltaY < 0)) {
                    // Upward moves have a negative deltaY, so subtracting adds to the pull: 36 px
                    // up adds 20, and the pull never drops below 0. Past 50 px the hint switches
                    // to READY.
                    mFooterPull = Math.max(0, mFooterPull - deltaY / OFFSET_RADIO);
                    setFooterState(mFooterPull > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
                }
                break;
            default:
                // Every other action, including UP and CANCEL, ends the gesture.
                mLastY = -1;
                if (getFirstVisiblePosition() == 0 && getHeaderHeight() > 0) {
                    // A release with the header taller than its content starts a refresh, unless
                    // one is already running. Either way, the header then slides to its content
                    // height or to 0.
                    if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeight() > mHeaderContentHeight) {
                        mPullRefreshing = true;
                        setHeaderState(STATE_LOADING);
                        if (mListViewListener != null) {
                            mListViewListener.onRefresh();
                        }
                    }
                    resetHeaderHeight();
                } else if (mEnablePullLoad && !mPullLoading && mFooterPull > PULL_LOAD_MORE_DELTA) {
                    startLoadMore();
                } else if (!mPullLoading && mEnablePullLoad) {
                    setFooterState(STATE_NORMAL);
                }
                mFooterPull = 0;
                break;
        }
        // Every event still goes to ListView for normal scrolling and item clicks.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // While the scroller is running, each frame sets the header to its current height and asks
        // for another frame.
        if (mScroller.computeScrollOffset()) {
            setHeaderHeight(mScroller.getCurrY());
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mTotalItemCount = totalItemCount;
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    private void startLoadMore() {
        mPullLoading = true;
        setFooterState(STATE_LOADING);
        if (mListViewListener != null) {
            mListViewListener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        // The wrapper's layout height is the only record of how far the header is open.
        return mHeaderContainer.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
        // Clamped at 0, so pushing up past closed leaves the header closed.
        lp.height = Math.max(0, height);
        mHeaderContainer.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        // A finger move stops any slide-back that is running, so the two don't fight over the
        // height.
        mScroller.forceFinished(true);
        setHeaderHeight((int) delta + getHeaderHeight());
        // While refreshing, the header keeps the LOADING look at any height.
        if (!mPullRefreshing) {
            setHeaderState(getHeaderHeight() > mHeaderContentHeight ? STATE_READY : STATE_NORMAL);
        }
        // Selects item 0, the header, so the list stays at its top while the header grows.
        setSelection(0);
    }

    /**
     * Slides the header back: closed, or while refreshing, to its full height.
     */
    private void resetHeaderHeight() {
        int height = getHeaderHeight();
        // Nothing to do when the header is closed, or when it is refreshing and not pulled past
        // its content height; in that case it stays where it is.
        if (height == 0 || (mPullRefreshing && height <= mHeaderContentHeight)) {
            return;
        }
        int finalHeight = mPullRefreshing ? mHeaderContentHeight : 0;
        // Scrolls from the current height by the difference. For example, at 150 px while
        // refreshing with 60 px content, it scrolls by -90 to end at 60.
        mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void setHeaderState(int state) {
        if (state == STATE_LOADING) {
            mHeaderArrow.clearAnimation();
            mHeaderArrow.setVisibility(View.INVISIBLE);
            mHeaderProgress.setVisibility(View.VISIBLE);
            mHeaderHint.setText(R.string.xlistview_header_hint_loading);
            return;
        }
        mHeaderArrow.setVisibility(View.VISIBLE);
        mHeaderProgress.setVisibility(View.INVISIBLE);
        if (state == STATE_READY) {
            // The arrow turns to 180 degrees when a release would refresh, and back to 0
            // otherwise, over 180 ms.
            mHeaderArrow.animate().rotation(180).setDuration(180);
            mHeaderHint.setText(R.string.xlistview_header_hint_ready);
        } else {
            mHeaderArrow.animate().rotation(0).setDuration(180);
            mHeaderHint.setText(R.string.xlistview_header_hint_normal);
        }
    }

    private void setFooterState(int state) {
        if (state == STATE_LOADING) {
            mFooterHint.setVisibility(View.INVISIBLE);
            mFooterProgress.setVisibility(View.VISIBLE);
            return;
        }
        mFooterHint.setVisibility(View.VISIBLE);
        mFooterProgress.setVisibility(View.INVISIBLE);
        // In the non-loading states the hint is visible and its text tells NORMAL from READY.
        mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
                : R.string.xlistview_footer_hint_normal);
    }
}
