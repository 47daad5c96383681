/*
 * Drives a pop-up picker for the number of copies, from 1 to 10, shown in a frame next to the
 * copies button. show registers a one-shot pre-draw hook that places the frame relative to the
 * button, then plays the enter animation. hide plays the exit animation and makes the frame GONE
 * when it ends. The list snaps when scrolling stops so a whole item sits at the top, and the
 * chosen value and its callback pass straight through to NumberOfCopiesAdapter.
 */
package com.hp.android.print.preview.menu.submenu;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.preview.menu.NumberOfCopiesAdapter;
import com.hp.android.print.utils.DialogUtils;

public class CopiesMenu {

    private static final int MIN_COPIES = 1;

    private static final int MAX_COPIES = 10;

    /**
     * True only while the exit animation started by hide runs; the enter animation in show has no
     * listener, so the flag stays false there.
     */
    private boolean animating;

    private final FrameLayout frame;

    private final ListView listView;

    private final NumberOfCopiesAdapter adapter;

    private final TextView copiesText;

    private final Activity activity;
    
    private final ViewFlipper flipper;

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        // Set around setSelection so that scroll-state callbacks fired synchronously from it do
        // not snap again.
        private boolean settingSelection;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

            // when scrolling is stopped
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                // ignore events triggered by us setting first visible position
                if (!settingSelection) {
                    View topListChild = listView.getChildAt(0);
                    double itemHeight = (1d * topListChild.getHeight());
                    // getChildVisibleRect clips this rect to the part of the top row actually on
                    // screen. For example, rows 100 px high with 40 px showing give 40 < 50, so
                    // the list snaps to the next row.
                    Rect r = new Rect(0, 0, topListChild.getWidth(), topListChild.getHeight());
                    listView.getChildVisibleRect(topListChild, r, null);

                    int firstVisibleItemPos = listView.getFirstVisiblePosition();

                    // less than half of the top item is visible, snap to the next one
                    if (Math.abs(r.height()) < itemHeight / 2d) {
                        ++firstVisibleItemPos;
                    }
                    settingSelection = true;
                    listView.setSelection(firstVisibleItemPos);
                    settingSelection = false;
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        // The frame is hidden only after the exit animation finishes, so it stays visible while
        // sliding out.
        public void onAnimationEnd(Animation animation) {
            animating = false;
            frame.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            animating = true;
        }

    };

    public CopiesMenu(Activity activity, View container) {
        this.activity = activity;
        copiesText = (TextView)container.findViewById(R.id.preview_btn_copies);
        frame = (FrameLayout)container.findViewById(R.id.preview_fl_copy_frame);
        flipper = (ViewFlipper)container.findViewById(R.id.preview_content_flipper);
        listView = (ListView)container.findViewById(R.id.preview_lv_copy_picker);
        listView.setOnScrollListener(scrollListener);
        adapter = new NumberOfCopiesAdapter(activity, MIN_COPIES, MAX_COPIES);
        listView.setAdapter(adapter);

    }

    private void positionFrame() {
        // Deferred to the next pre-draw pass, after the layout that follows making the frame
        // visible in show, so sizes and window locations are current. The listener removes itself,
        // so it runs once per call.
        copiesText.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            public boolean onPreDraw() {
                copiesText.getViewTreeObserver().removeOnPreDrawListener(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(frame.getLayoutParams());
                int[] copiesButtonLocation = new int[2];
                int[] contentContainerLocation = new int[2];
                copiesText.getLocationInWindow(copiesButtonLocation);
                flipper.getLocationInWindow(contentContainerLocation);
                // Centres the frame on the button, relative to the flipper: button x 300, flipper
                // x 0, button width 100 and frame width 80 give 300 + 50 - 40 = 310.
                int horizontalPosition = (copiesButtonLocation[0] - contentContainerLocation[0]);
                horizontalPosition = horizontalPosition + (copiesText.getWidth() / 2) - (frame.getWidth() / 2);
                int verticalPosition;
                boolean isTablet = DialogUtils.isTablet();
                // On tablets the frame sits at the button's bottom edge. Otherwise it goes above
                // the button: the frame height and the status bar height are subtracted from the
                // button's window y.
                if (isTablet) {
                    verticalPosition = copiesText.getBottom();
                } else {
                    verticalPosition = copiesButtonLocation[1] - frame.getHeight() - DialogUtils.getStatusBarHeight(activity);
                }
                params.setMargins(horizontalPosition, verticalPosition, 0, 0);
                frame.setLayoutParams(params);
                frame.requestLayout();
                // Returning false cancels this draw pass; requestLayout then draws again with the
                // new margins.
                return false;
            }

        });
    }

    public void hide() {
        // Does nothing unless the frame is showing, so repeated hides do not restart the exit
        // animation.
        if (frame.getVisibility() == View.VISIBLE) {
            copiesText.setSelected(false);
            Animation copiesMenuAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_copies_frame_out);
            copiesMenuAnim.setAnimationListener(animationListener);
            frame.startAnimation(copiesMenuAnim);
        }
    }

    public void setCopies(int copies) {
        adapter.setSelectedValue(copies);
    }

    public void setOnCopiesChangedListener(NumberOfCopiesAdapter.OnNumberSelectedListener listener) {
        adapter.setOnNumberSelectedListener(listener);
    }

    public void show() {
        positionFrame();
        // Reset here because the enter animation carries no listener that would clear it.
        animating = false;
        Animation copiesMenuAnim = AnimationUtils.loadAnimation(activity, R.anim.anim_copies_frame_in);
        frame.startAnimation(copiesMenuAnim);
        frame.setVisibility(View.VISIBLE);
    }

    public boolean isAnimating() {
        return animating;
    }

}
