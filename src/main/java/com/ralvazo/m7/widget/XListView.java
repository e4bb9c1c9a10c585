/*
 * Pull-to-refresh works in three steps. onTouchEvent grows mPull as the finger drags down at the
 * top. setPull adds mPull to the top padding so the rows slide down. dispatchDraw then paints the
 * header text in the gap. Releasing past mThreshold calls onRefresh and holds the header open
 * until stopRefresh. Load-more uses a footer added by setPullLoadEnable. Resting on the last row,
 * tapping the footer or clicking the last position calls onLoadMore. mRefreshing and mLoading
 * block repeat calls until the matching stop method runs.
 */
package com.ralvazo.m7.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * ListView with pull-to-refresh and a load-more footer. The refresh header is drawn in the top
 * padding rather than added as a header view, so list positions stay data positions.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();
        void onLoadMore();
    }

    private IXListViewListener mListener;
    /**
     * The caller's scroll listener; the list's own listener is registered through super and
     * forwards to it.
     */
    private OnScrollListener mScrollListener;
    private final TextView mHeader;
    private final TextView mFooter;
    /**
     * mThreshold is 60 dp in pixels, for example 180 at density 3. It is the pull needed to
     * refresh, the header height held while refreshing, and the footer's minimum height.
     */
    private final int mThreshold;
    /**
     * The top padding set by the layout; the pull distance is always added on top of it.
     */
    private int mPadTop;
    private int mPull;
    /**
     * -1 means no down event has been seen, so the first move then counts as no distance.
     */
    private float mLastY = -1;
    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mPullLoad;
    private String mTime = "";

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
        mPadTop = getPaddingTop();
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mFooter = new TextView(context);
        mFooter.setGravity(Gravity.CENTER);
        mFooter.setMinHeight(mThreshold);
        mFooter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        // Registered through super so that setOnScrollListener, overridden below, only stores the
        // caller's listener and never replaces this one.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // getCount includes the footer. startLoadMore does nothing while load-more is
                // disabled, so resting at the end then has no effect.
                if (state == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
                    startLoadMore();
                }
                if (mScrollListener != null) {
                    mScrollListener.onScrollStateChanged(view, state);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (mScrollListener != null) {
                    mScrollListener.onScroll(view, first, visible, total);
                }
            }
        });
        // This puts the footer's initial label in place.
        stopLoadMore();
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        // The flag makes repeated calls harmless: the footer is added at most once and removed
        // only if it was added.
        if (enable && !mPullLoad) {
            addFooterView(mFooter);
        } else if (!enable && mPullLoad) {
            removeFooterView(mFooter);
        }
        mPullLoad = enable;
    }

    public void stopRefresh() {
        mRefreshing = false;
        setPull(0);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooter.setText("Load more");
    }

    public void setRefreshTime() {
        mTime = "Last refreshed: " + DateFormat.getTimeInstance().format(new Date());
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // While load-more is on, the last position is the footer, so clicking it loads more
        // instead of firing an item click.
        if (mPullLoad && position == getCount() - 1) {
            startLoadMore();
            return true;
        }
        return super.performItemClick(view, position, id);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = mLastY < 0 ? 0 : ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The list counts as at the top only when the first row is visible and not
                // scrolled above the original padding.
                boolean atTop = getFirstVisiblePosition() == 0
                        && (getChildCount() == 0 || getChildAt(0).getTop() >= mPadTop);
                if (!mRefreshing && atTop && (mPull > 0 || dy > 0)) {
                    // The header grows by half the finger's movement, for example 50 px for a 100
                    // px drag. Allowing upward moves while mPull is above 0 lets the user push the
                    // header back to 0.
                    setPull(Math.max(0, mPull + (int) (dy / 2)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mLastY = -1;
                if (!mRefreshing && mPull > 0) {
                    // Without a listener, a pull past the threshold simply collapses.
                    if (mPull >= mThreshold && mListener != null) {
                        mRefreshing = true;
                        setPull(mThreshold);
                        mListener.onRefresh();
                    } else {
                        setPull(0);
                    }
                }
                break;
        }
        // super still runs, so normal scrolling and item clicks keep working during a pull.
        return super.onTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mPull > 0) {
            // The header is never attached to the list, so it is measured and laid out by hand on
            // each draw, at the full width and mPull high, below the original padding.
            mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mPull, MeasureSpec.EXACTLY));
            mHeader.layout(0, 0, getWidth(), mPull);
            canvas.save();
            canvas.translate(0, mPadTop);
            mHeader.draw(canvas);
            canvas.restore();
        }
    }

    private void setPull(int pull) {
        mPull = pull;
        // The refreshing state takes priority over the pull distance when choosing the text.
        String state = mRefreshing ? "Refreshing..."
                : pull >= mThreshold ? "Release to refresh" : "Pull down to refresh";
        // The refresh time set by setRefreshTime only shows from the next setPull on.
        mHeader.setText(mTime.length() == 0 ? state : state + "\n" + mTime);
        // Adding the pull to the top padding pushes every row down by the pull distance.
        setPadding(getPaddingLeft(), mPadTop + pull, getPaddingRight(), getPaddingBottom());
        invalidate();
    }

    private void startLoadMore() {
        // A load request is ignored while load-more is off, while one is already running, or when
        // no listener is set.
        if (mPullLoad && !mLoading && mListener != null) {
            mLoading = true;
            mFooter.setText("Loading...");
            mListener.onLoadMore();
        }
    }
}
