/*
 * Lets the user drag the page image to a new spot on the page preview. startImageEdition installs
 * the touch and drag listeners, restores a saved offset or resets the position, and shows the page
 * screen. A touch-down starts a platform drag and hides the image. A drop on the container sets
 * the image's top-left margins so the touched point lands under the finger. execute removes the
 * listeners, saves the output, puts its path in the intent and stores the margins only when a drop
 * occurred. file_cropped_path_key is the intent extra key that the other managers also use.
 */
package com.hp.android.print.cropimage;

import android.app.Activity;
import android.content.ClipData;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MoveImageManager extends ImageEdition {

    private static final String TAG = MoveImageManager.class.getName();
    /**
     * Offset of the touch inside the image, captured on touch-down. For example, a touch at
     * (30,40) dropped at (200,300) gives margins (170,260).
     */
    private Point mTouchPositionInImage;

    public static final String file_cropped_path_key = "data-path";

    /**
     * Set only by a drop, so execute does not overwrite saved parameters when the image was never
     * moved.
     */
    private boolean mMovementMade = false;

    public MoveImageManager(Fragment frag, Activity ac, View view) {
        super(frag, ac, view);
    }

    public void startImageEdition() {
        mPageContainer.setOnDragListener(onDragPageContainer);
        mPageImageView.setOnTouchListener(onImageTouch);
        mPageBorders.setVisibility(View.VISIBLE);
        // getMoveX of -1 marks an item with no saved position.
        if (mLastEditedItem.getMoveX() != -1) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageImageView.getLayoutParams();
            params.setMargins((int) mLastEditedItem.getMoveX(), (int) mLastEditedItem.getMoveY(), 0, 0);
            params.gravity = Gravity.START;
            mPageImageView.setLayoutParams(params);
            mPageImageView.invalidate();
        } else {
            resetMove();
        }
        photoEditContainer.setDisplayedChild(3);

        // Posted so setupPageSize runs after the layout pass, once view sizes are known.
        mPageImageView.post(new Runnable() {
            @Override
            public void run() {
                setupPageSize();
                mPageImageView.invalidate();
            }
        });

    }

    public void execute() {
        mPageContainer.setOnDragListener(null);
        mPageImageView.setOnTouchListener(null);
        ViewGroup.LayoutParams params = mPageRect.getLayoutParams();
        getPageRect(params);
        String outputFilePath = saveOutput(mEditedBitmap);
        mIntent.putExtra(file_cropped_path_key, outputFilePath);

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mPageImageView.getLayoutParams();
        if (mMovementMade) {
            mLastEditedItem.setMoveParameters(param.leftMargin, param.topMargin);
        }
    }

    @Override
    protected String getSavedFilePrefix() {
        return null;
    }

    View.OnTouchListener onImageTouch = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // The clip data is empty because the drop handler reads the touch offset from a
                // field instead.
                ClipData data = ClipData.newPlainText("", "");

                mTouchPositionInImage = new Point((int) event.getX(), (int) event.getY());
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v) {

                    @Override
                    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {

                        shadowSize.set(getView().getWidth(), getView().getHeight());

                        // Using the same touch point keeps the shadow aligned with the finger,
                        // matching the offset subtracted on drop.
                        shadowTouchPoint.set((int) event.getX(), (int) event.getY());
                    }

                };
                v.startDrag(data, shadowBuilder, v, 0);
                // Hidden so only the shadow is seen during the drag; a drop or the drag's end
                // makes it visible again.
                v.setVisibility(View.INVISIBLE);

            }
            return true;
        }
    };

    View.OnDragListener onDragPageContainer = new View.OnDragListener() {

        public boolean onDrag(View view, DragEvent event) {
            int action = event.getAction();

            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DROP:
                    mMovementMade = true;
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPageImageView.getLayoutParams();
                    params.setMargins((int) event.getX() - mTouchPositionInImage.x, (int) event.getY() - mTouchPositionInImage.y, 0, 0);
                    params.gravity = Gravity.START;
                    mPageImageView.setLayoutParams(params);
                    mPageImageView.setVisibility(View.VISIBLE);
                    mPageImageView.invalidate();
                    break;
                // Falls through to break, and restores visibility even when the drop lands outside
                // the container.
                case DragEvent.ACTION_DRAG_ENDED:
                    mPageImageView.setVisibility(View.VISIBLE);
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_LOCATION:
                    break;
            }
            // Returning true for ACTION_DRAG_STARTED is what makes the platform send this
            // container the later drop events.
            return (true);

        }
    };
}
