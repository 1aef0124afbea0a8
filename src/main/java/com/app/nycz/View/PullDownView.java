package com.app.nycz.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that asks its listener to refresh when it is pulled down from its top and released, and to
 * fetch more when it is scrolled to its end (enableAutoFetchMore). While one of these is under way
 * no other is asked for, until the listener calls the matching notifyDid*.
 */
public class PullDownView extends LinearLayout implements AbsListView.OnScrollListener, View.OnTouchListener {

    public interface OnPullDownListener {
        void onRefresh();
        void onMore();
    }

    private static final int PULL_DISTANCE = 120; // px that a pull must pass to refresh on release

    private TextView mHeader;
    private ListView mListView;
    private OnPullDownListener mListener;
    private boolean mAutoFetchMore = false;
    private int mMinItems = 1;
    private boolean mBusy = false;
    private float mDownY = -1;

    public PullDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setPadding(0, 20, 0, 20);
        mHeader.setVisibility(GONE);
        addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        mListView = new ListView(context);
        mListView.setOnScrollListener(this);
        mListView.setOnTouchListener(this);
        addView(mListView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setOnPullDownListener(OnPullDownListener listener) {
        mListener = listener;
    }

    public ListView getListView() {
        return mListView;
    }

    /**
     * With enable, reaching the end of a list of at least minItems rows asks for more.
     */
    public void enableAutoFetchMore(boolean enable, int minItems) {
        mAutoFetchMore = enable;
        mMinItems = minItems;
    }

    public void notifyDidLoad() {
        done();
    }

    public void notifyDidRefresh() {
        done();
    }

    public void notifyDidMore() {
        done();
    }

    private void done() {
        mBusy = false;
        mHeader.setVisibility(GONE);
    }

    private boolean atTop() {
        return mListView.getFirstVisiblePosition() == 0
                && (mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mBusy) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = atTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownY >= 0 && event.getY() > mDownY) {
                    mHeader.setText(event.getY() - mDownY > PULL_DISTANCE ? "松开刷新" : "下拉刷新");
                    mHeader.setVisibility(VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDownY >= 0 && event.getY() - mDownY > PULL_DISTANCE && mListener != null) {
                    mBusy = true;
                    mHeader.setText("正在刷新…");
                    mListener.onRefresh();
                } else {
                    mHeader.setVisibility(GONE);
                }
                mDownY = -1;
                break;
        }
        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mAutoFetchMore && !mBusy && mListener != null && totalItemCount >= mMinItems
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            mBusy = true;
            mListener.onMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
