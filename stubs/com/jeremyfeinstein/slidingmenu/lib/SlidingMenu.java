// Stand-in for a library that no package registry serves (see README.md).
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library (not served by any package registry): a small sliding menu.
 * attachToActivity moves the window's content into this layout; the menu lies behind it and, when
 * shown, the content slides aside so that the menu shows beside it. A horizontal fling anywhere on
 * the content (TOUCHMODE_FULLSCREEN) opens or closes the menu too.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    private int mMode = LEFT;
    private boolean mFullscreenTouch;
    private float mFadeDegree;
    private int mBehindOffset;
    private View mContent;
    private View mMenu;
    private final GestureDetector mGestures;

    public SlidingMenu(Activity activity) {
        super(activity);
        mGestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (!mFullscreenTouch || Math.abs(velocityX) <= Math.abs(velocityY)) {
                    return false;
                }
                if ((velocityX > 0) == (mMode == LEFT)) {
                    showMenu();
                } else {
                    showContent();
                }
                return true;
            }
        });
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        mFullscreenTouch = touchMode == TOUCHMODE_FULLSCREEN;
    }

    public void setFadeDegree(float fadeDegree) {
        mFadeDegree = fadeDegree;
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
    }

    /**
     * The slideStyle argument is ignored here, so the decor view's first child is always what
     * moves into this layout, unlike the library, which treats SLIDING_WINDOW and SLIDING_CONTENT
     * differently.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mContent = decor.getChildAt(0);
        decor.removeView(mContent);
        addView(mContent);
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutResId) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        mMenu.setVisibility(View.GONE);
        addView(mMenu, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, mMode == LEFT ? Gravity.LEFT : Gravity.RIGHT));
    }

    private boolean isMenuShowing() {
        return mMenu != null && mMenu.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    private void showMenu() {
        if (mMenu == null) {
            return;
        }
        mMenu.setVisibility(View.VISIBLE);
        int menuWidth = Math.max(0, getWidth() - mBehindOffset);
        // The content jumps straight to its offset with no animation in this stub, unlike the
        // library, whose showMenu scrolls it smoothly by default.
        mContent.setTranslationX(mMode == LEFT ? menuWidth : -menuWidth);
        mContent.setAlpha(1 - mFadeDegree);
    }

    public void showContent() {
        if (mMenu != null) {
            mMenu.setVisibility(View.GONE);
        }
        mContent.setTranslationX(0);
        mContent.setAlpha(1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMenu != null) {
            mMenu.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mGestures.onTouchEvent(ev) || super.onInterceptTouchEvent(ev);
    }
}
