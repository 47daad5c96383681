/*
 * Lets the user crop an image whose path comes in the launching intent, then rotate, flip, scale
 * or drag the cropped part on a page shaped like a chosen paper size, and writes the page as a PNG
 * in the app's private files. setupView reads the extras and wires the buttons, setupPost loads a
 * downsampled bitmap, startDetection gives it to the CropImageView, and mHighlightSetup builds one
 * HighlightView whose frame matches the paper aspect. The mode held by mCrop (None, Fixed, Scale
 * or PageMove) decides what setCropMode shows. Leaving None crops mBitmap once in saveInCache, and
 * later edits change that crop. Saving crops first if still in None, draws onto a white page-sized
 * bitmap and writes it, handing back the path as DATA_PATH when the caller asked for data.
 */
package com.hp.android.print.cropimage;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.hp.android.print.R;
import com.hp.android.print.preview.WhiteCanvas;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.android.services.analytics.AnalyticsAPI.AnalyticsURL;
import com.hp.eprint.printer.data.MediaSize;
import com.hp.eprint.utils.UriException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * The activity can crop specific region of interest from an image.
 */
public class CropImageActivity extends MonitoredActivity {

    /* Holds file name prefix for cropped images */
    private static String file_name_prefix = "tmp_eprint_edit_img_";
    
    /* Holds file name extension for cropped images */
    private static String file_name_extension = ".png";
    
    /* Holds the default degrees to be rotated */
    private static int rotateDegrees = 90;


    /**
     * File URI of the source image, built on a background job in setupView; in this class it is
     * read only by the save error log.
     */
    private Uri mSaveUri = null;
    /**
     * onSaveClicked sets this to ignore repeated saves, and onCropMenuClicked clears it so that a
     * new crop can be saved again.
     */
    boolean mSaving;  // Whether the "save" button is already clicked.
    /**
     * The single frame taken from mImageView when mHighlightSetup finishes; its mode is the
     * screen's current editing mode. It is null until the first setup, which is why several
     * handlers test it first.
     */
    public HighlightView mCrop;
    /**
     * Mode that mHighlightSetup gives the freshly built frame at the end of its run. Handlers set
     * it before rerunning setup, because the rebuild replaces mCrop with a new HighlightView and
     * the mode would not carry over on its own.
     */
    private HighlightView.ModifyMode mImageRotatedOrFlipped;

    private String mImagePath;
    /**
     * Finger offset inside mImageOnPage, taken on ACTION_DOWN; the drop handler subtracts it so
     * that the same point of the image stays under the finger.
     */
    private Point mTouchPositionInImage;
    /**
     * Paper size currently used for the page and the frame aspect. The photo paper buttons change
     * it, and freeform restores it from mMediaSize.
     */
    private String mediaSize;
    /**
     * Paper size passed in the intent, kept so that freeform and the crop button can return to it.
     */
    private String mMediaSize;

    /**
     * Both handlers are created on the UI thread, so anything posted to them runs there. This one
     * takes the edit and save jobs and the view work of mHighlightSetup.
     */
    private final Handler mHandler = new Handler();
    /**
     * Takes the URI job and setupPost, which start the screen.
     */
    private final Handler mSetupHandler = new Handler();


    boolean mWaitingToPick;
    /**
     * Chooses in executeCrop between resizing the crop to mOutputX by mOutputY and cutting a
     * centred piece of that size. The paper buttons set it to true and freeform sets it to false.
     */
    private boolean mScale;
    /**
     * Passed to Util.transform when resizing. setupView overwrites this default with false
     * whenever the intent has extras and no scaleUpIfNeeded flag.
     */
    private boolean mScaleUp = true;
    private static final String TAG = CropImageActivity.class.getName();

    // Output
    public static final String DATA_PATH     = "data-path";
    public static final String ORIGINAL_PATH = "original-path";

    // Errors returned for calculatePicturesRemaining().
    public static final int NO_STORAGE_ERROR = -1;
    public static final int CANNOT_STAT_ERROR = -2;

    /**
     * Frame around the page; setCropMode shows it in every mode except None.
     */
    private RelativeLayout mPageBorders;
    
    /**
     * Shows the full source image with the crop frame in None mode and is hidden in the other
     * modes.
     */
    public CropImageView mImageView;
    /**
     * Shows mCroppedBitmap on the page in the other modes; the fill, fit, single and drag handlers
     * move it and change its bitmap.
     */
    public ImageView mImageOnPage;
    public FrameLayout mPageContainer;
    /**
     * Rectangle with the paper's proportions; its size is what fill, fit, single and save measure
     * against.
     */
    public View mPageRect;
    /**
     * Second rectangle that setupPageSize keeps at the same width and height as mPageRect.
     */
    public View mPageRecta;

    /**
     * The aspect values are only tested for zero: when both are non-zero the frame keeps its
     * aspect. When both output values are non-zero, executeCrop brings the crop to that size. The
     * minimum values form the output rectangle passed to the frame setup.
     */
    private int mAspectX, mAspectY, mOutputX, mOutputY,
    mMinimumX, mMinimumY;
    /**
     * mBitmap is the decoded source, rotated and flipped along with the edits; mCroppedBitmap is
     * the edited crop shown on the page and saved outside None mode.
     */
    public Bitmap mBitmap, mCroppedBitmap;

    /**
     * The crop as saveInCache took it, before any fill or fit resampling. rotateBitmap rotates it
     * as well, so that setOriginalBitmap can go back to it.
     */
    private Bitmap mOriginalCropBitmap;


    /**
     * Used to open the image file's streams in getBitmap.
     */
    private ContentResolver mContentResolver;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        UiUtils.adjustScreenOrientation(this);
        mContentResolver = getContentResolver();

        // Android requires the window feature to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cropimage);

        //Remove notification bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        
        // setupView looks views up in the layout, so it has to run after setContentView.
        setupView();
        
        // Reports both the crop page and the freeform crop page to the analytics service as the
        // screen opens.
        Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_CROP);
        getApplicationContext().startService(trackIntent);
        trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_CROP_FREEFORM);
        getApplicationContext().startService(trackIntent);

    }

    /**
     * Define all the view used by the activity and the listener for the views
     */
    private void setupView() {
        // onConfigurationChanged calls this again after inflating the layout anew, so every view
        // field is looked up again here and the extras are read again.
        mImageView = (CropImageView) findViewById(R.id.image);
        mImageOnPage = (ImageView) findViewById(R.id.image_aftercrop);

        mPageRect = findViewById(R.id.page_rect);
        mPageRecta = findViewById(R.id.second_page_rect);
        mPageContainer = (FrameLayout) findViewById(R.id.page_container);
        mPageBorders = (RelativeLayout) findViewById(R.id.paper_borders);

        

        // Here we parse the passing extra bundle
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();        
        if (extras != null) {
            mImagePath = extras.getString("image-path");
            // The URI is built on a background job with a wait dialog, and the job's handler is
            // mSetupHandler.
            Util.startBackgroundJob(this, null, getString(R.string.cPleaseWait),
                    new Runnable() {
                public void run() {
                    mSaveUri = getImageUri(mImagePath);
                }
            }, mSetupHandler);

            // Missing int extras read as 0, which turns off both the aspect lock and the output
            // resize.
            mAspectX = extras.getInt("aspectX");
            mAspectY = extras.getInt("aspectY");
            mOutputX = extras.getInt("outputX");
            mOutputY = extras.getInt("outputY");
            mMinimumX = extras.getInt("minimumX");
            mMinimumY = extras.getInt("minimumY");
            mScale = extras.getBoolean("scale", false);
            mScaleUp = extras.getBoolean("scaleUpIfNeeded", false);
            mMediaSize = extras.getString("media-size");
            // The page starts at the paper size passed in the intent.
            mediaSize = mMediaSize;
        }

        // Listener for saving and cropping image
        findViewById(R.id.save).setOnClickListener(onSaveClick);
        findViewById(R.id.crop).setOnClickListener(onCropClick);
        mPageContainer.setOnDragListener(onDragPageContainer);
        findViewById(R.id.rotate).setOnClickListener(onRotateClick);
        findViewById(R.id.scale).setOnClickListener(onScaleClick);
        findViewById(R.id.fill).setOnClickListener(onFillClick);
        findViewById(R.id.fit).setOnClickListener(onFitClick);
        findViewById(R.id.single).setOnClickListener(onSingleClick);
        findViewById(R.id.move).setOnClickListener(onMoveClick);
        findViewById(R.id.freeform).setOnClickListener(onFreeFormClick);
        findViewById(R.id.photopaper1).setOnClickListener(onPhotoPaper1Click);
        findViewById(R.id.photopaper2).setOnClickListener(onPhotoPaper2Click);
        findViewById(R.id.photopaper3).setOnClickListener(onPhotoPaper3Click);
        findViewById(R.id.rotate_left).setOnClickListener(onRotateLeftClick);
        findViewById(R.id.rotate_right).setOnClickListener(onRotateRightClick);
        findViewById(R.id.flip_h).setOnClickListener(onFlipHCLick);
        findViewById(R.id.flip_v).setOnClickListener(onFlipVClick);
        // Dragging on the page starts from touches on the image, while the drop is handled by the
        // container listener set above.
        mImageOnPage.setOnTouchListener(onImageTouch);

        // Posting instead of calling defers the image load until this method has returned and the
        // messages queued ahead of it have run.
        mSetupHandler.post(setupPost);

        

    }

   
    /**
     * Save the current image into file
     */
    private void onSaveClicked() {
        // A second tap while a save is in progress does nothing, and so does a tap before the
        // frame exists.
        if (mSaving )
            return;
        if(mCrop == null)
            return;

        mSaving = true;

        // Outside None mode the image already placed on the page is saved; in None mode the area
        // inside the frame is cut now.
        Bitmap croppedImage = mCroppedBitmap;
        
        if(mCrop != null){
            if(mCrop.getMode() == HighlightView.ModifyMode.None)
                croppedImage = executeCrop();
        }


        Bundle myExtras = getIntent().getExtras();
        // The caller wants a result when it passed a "data" parcelable or set return-data. Then
        // the file is written here, its path goes back as DATA_PATH, and the screen closes.
        if (myExtras != null && (myExtras.getParcelable("data") != null
                || myExtras.getBoolean("return-data"))) {

            
            Bundle extras = new Bundle();
            extras.putString(DATA_PATH, saveOutput(croppedImage));
            setResult(RESULT_OK, getIntent().putExtras(extras));
            finish();
        } else {
            // With no result asked for, the write runs as another background job, the path it
            // returns is dropped, and the screen stays open.
            final Bitmap bitmap = croppedImage;
            // This runs on the save click's worker thread, so the job and its dialog are started
            // from the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Util.startBackgroundJob(CropImageActivity.this, null,
                            getString(R.string.cPleaseWait), new Runnable() {
                                public void run() {
                                    saveOutput(bitmap);
                                }
                            }, mHandler);
                }
            });
        }
    }
    
    /**
     * Listener for crop button click
     */
    View.OnClickListener onCropClick = new View.OnClickListener() {
        // Goes back to cropping the source image and reports the page view.
        public void onClick(View v) {
            onCropMenuClicked();
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_CROP);
            getApplicationContext().startService(trackIntent);
        }
    };

    /**
     * Listener for page_rect drag event
     */
    View.OnDragListener onDragPageContainer = new View.OnDragListener() {
        // Handles drags started by onImageTouch with mImageOnPage as the dragged view.
        @Override
        public boolean onDrag(View view, DragEvent event) {
            int action = event.getAction();

            switch (action) {
            case DragEvent.ACTION_DROP:

                // The image's top-left is set to the drop point minus the touch offset. Example:
                // dropped at (300, 200) after touching the image at (40, 30) gives margins of 260
                // and 170.
                FrameLayout.LayoutParams cardParams =
                        (FrameLayout.LayoutParams) mImageOnPage.getLayoutParams();

                cardParams.setMargins(
                        (int) event.getX() - mTouchPositionInImage.x,
                        (int) event.getY() - mTouchPositionInImage.y, 0, 0);
                // Fill, fit and single centre the image; START gravity makes the margins place it
                // from the container's top-left edge.
                cardParams.gravity = Gravity.START;

                
                mImageOnPage.setLayoutParams(cardParams);
                mImageOnPage.setVisibility(View.VISIBLE);
                mImageOnPage.invalidate();
                break;

            // A drag that ends without a drop must show the image again, since the touch listener
            // hid it; the case then reaches the default break.
            case DragEvent.ACTION_DRAG_ENDED:
                mImageOnPage.setVisibility(View.VISIBLE);
                default:
                    break;
            }

            // Returning true keeps the listener receiving the rest of the drag's events.
            return true;
        }
    };

    /**
     * Listener for rotate button click
     */
    View.OnClickListener onRotateClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Leaves crop mode for rotation and reports the page view.
            onRotateMenuClicked();
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_ROTATE);
            getApplicationContext().startService(trackIntent);
        }
    };

    /**
     * Listener for scale button click
     */
    View.OnClickListener onScaleClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Leaves crop mode for scaling and reports the page view.
            onScaleMenuClicked();
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_SCALE);
            getApplicationContext().startService(trackIntent);
        }
    };

    /**
     * Listener for fill button click
     */
    View.OnClickListener onFillClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Clears any drag offset and centres the image before resizing it, so a resized image
            // is not drawn off the page.
            FrameLayout.LayoutParams cardParams =
                    (FrameLayout.LayoutParams) mImageOnPage.getLayoutParams();
            cardParams.setMargins(0, 0, 0, 0);
            cardParams.gravity = Gravity.CENTER;            
            mImageOnPage.setLayoutParams(cardParams);
            // Resizes against the page rectangle's current size on screen.
            fillBitmap(new Rect(0, 0, mPageRect.getWidth(), mPageRect.getHeight()));

            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_SCALE_FILL);
            getApplicationContext().startService(trackIntent);
        }
    };
    /**
     * Listener for fit button click
     */
    View.OnClickListener onFitClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Clears any drag offset and centres the image before resizing it to fit the page.
            FrameLayout.LayoutParams cardParams =
                    (FrameLayout.LayoutParams) mImageOnPage.getLayoutParams();
            cardParams.setMargins(0, 0, 0, 0);
            cardParams.gravity = Gravity.CENTER;            
            mImageOnPage.setLayoutParams(cardParams);
            fitBitmap(new Rect(0, 0, mPageRect.getWidth(), mPageRect.getHeight()));
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_SCALE_FIT);
            getApplicationContext().startService(trackIntent);
        }
    };
    /**
     * Listener for single button click
     */
    View.OnClickListener onSingleClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Clears any drag offset and centres the image before putting back the crop as it was
            // first taken.
            FrameLayout.LayoutParams cardParams =
                    (FrameLayout.LayoutParams) mImageOnPage.getLayoutParams();
            cardParams.setMargins(0, 0, 0, 0);
            cardParams.gravity = Gravity.CENTER;            
            mImageOnPage.setLayoutParams(cardParams);
            setOriginalBitmap();
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_SCALE_ORIGINAL);
            getApplicationContext().startService(trackIntent);
        }
    };

    /**
     * Listener for move button click
     */
    View.OnClickListener onMoveClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Switches to dragging the image on the page and reports the page view.
            onMoveMenuClicked();
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_MOVE);
            getApplicationContext().startService(trackIntent);
        }
    };
    
    /**
     * Listener for freeform button click
     */
    View.OnClickListener onFreeFormClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Returns to an unlocked crop: None mode, the intent's paper size, no resize by scale,
            // and zero aspects so that the rebuilt frame keeps no aspect.
            mImageRotatedOrFlipped = HighlightView.ModifyMode.None;
            mediaSize = mMediaSize;
            mScale = false;
            mAspectX = 0;
            mAspectY = 0;
            mHighlightSetup.run();
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_CROP_FREEFORM);
            getApplicationContext().startService(trackIntent);
        }
    };
    
    /**
     * Listener for PhotoPaper1 button click
     */
    View.OnClickListener onPhotoPaper1Click = new View.OnClickListener() {
        public void onClick(View v) {
            // Sets the page and frame to the 5x7 size and locks the frame's aspect.
            updatePaperSize(MediaSize.SIZE_5x7.toString());
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_CROP_5x7);
            getApplicationContext().startService(trackIntent);
        }
    };
    
    /**
     * Listener for PhotoPaper button click
     */
    View.OnClickListener onPhotoPaper2Click = new View.OnClickListener() {
        public void onClick(View v) {
            // Sets the page and frame to the 4x6 size and locks the frame's aspect.
            updatePaperSize(MediaSize.SIZE_4x6.toString());
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_CROP_4x6);
            getApplicationContext().startService(trackIntent);
        }
    };
    
    /**
     * Listener for PhotoPaper button click
     */
    View.OnClickListener onPhotoPaper3Click = new View.OnClickListener() {
        public void onClick(View v) {
            // Sets the page and frame to the 3x5 size and locks the frame's aspect.
            updatePaperSize(MediaSize.SIZE_3x5.toString());
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_CROP_35x5);
            getApplicationContext().startService(trackIntent);
            
        }
    };
    /**
     * Listener for rotate left button click
     */
    View.OnClickListener onRotateLeftClick = new View.OnClickListener() {
        public void onClick(View v) {
            // A negative angle turns the image the other way, here by 90 degrees.
            rotateBitmap(-rotateDegrees);
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_ROTATE_LEFT);
            getApplicationContext().startService(trackIntent);
        }
    };
    

    /**
     * Listener for rotate right button click
     */
    View.OnClickListener onRotateRightClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Turns the image by a positive 90 degrees.
            rotateBitmap(rotateDegrees);
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_ROTATE_RIGHT);
            getApplicationContext().startService(trackIntent);
        }
    };
    
    /**
     * Listener for flip horizontally button click
     */
    View.OnClickListener onFlipHCLick = new View.OnClickListener() {
        public void onClick(View v) {
            // true picks the horizontal flip in flipBitmap.
            flipBitmap(true);
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_ROTATE_FLIPH);
            getApplicationContext().startService(trackIntent);
        }
    };
    
    /**
     * Listener for flip vertically button click
     */
    View.OnClickListener onFlipVClick = new View.OnClickListener() {
        public void onClick(View v) {
            // false picks the vertical flip in flipBitmap.
            flipBitmap(false);
            Intent trackIntent = AnalyticsAPI.getNewAnalyticsTrackPage(AnalyticsURL.URL_EDIT_ROTATE_FLIPV);
            getApplicationContext().startService(trackIntent);
        }
    };
    
    /**
     * Listener for image on page_rect touches.
     */
    View.OnTouchListener onImageTouch = new View.OnTouchListener() {
        
        // Acts only before a frame exists or in PageMove mode; then every event is consumed, and
        // in other modes the events go on to the image view.
        public boolean onTouch(View v, MotionEvent event) {
            boolean handled = false;
            if (mCrop == null || mCrop.getMode() == HighlightView.ModifyMode.PageMove) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Create a new ClipData.
                    ClipData data = ClipData.newPlainText("", "");

                    // Remembered so that the drop can place the image relative to where it was
                    // grabbed.
                    mTouchPositionInImage = new Point((int) event.getX(), (int) event.getY());

                    // The shadow has the view's full size and its touch point is at the finger, so
                    // the shadow lines up with the image while it moves.
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v) {

                        @Override
                        public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                            shadowSize.set(getView().getWidth(), getView().getHeight());
                            shadowTouchPoint.set((int) event.getX(), (int) event.getY());
                        }
                    };

                    // The view itself is passed as the drag's local state.
                    v.startDrag(data, shadowBuilder, v, 0);
                    // The real image is hidden while its shadow moves; the drop and drag-ended
                    // cases make it visible again.
                    v.setVisibility(View.INVISIBLE);
                    handled = true;
                } else {
                    // Moves and ups are also consumed, so nothing else reacts to them while the
                    // image can be dragged.
                    handled = true;
                }
            }
            return handled;
        }
    };

    /**
     * Handle back button pressed.
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation instead of closing, since closing drops the edits; other keys
        // keep the default handling.
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialogWarning();
            handled=true;
        }else{
            handled=super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Handle rotation change. And reinitialize the views and it's variables
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The screen is reset after a rotation change rather than keeping its edits.
        super.onConfigurationChanged(newConfig);
        UiUtils.adjustScreenOrientation(this);
        // Waits for the next layout pass, then inflates the layout anew, clears the frames of the
        // image view found before, and reruns setupView, which loads the image again. The listener
        // removes itself so the reset happens once.
        mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setContentView(R.layout.cropimage);
                mImageView.mHighlightViews.clear();
                mImageView.invalidate();
                setupView();
                mImageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Recycles the decoded source bitmap when the screen is destroyed.
        super.onDestroy();
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }


    /* Determine if the image is portrait or landscape */
    public String getOrientationImageFromSize(int bitmapWidth, int bitmapHeight) {
        // Gives null when either side is below 1. Wider than tall counts as LANDSCAPE; square and
        // taller count as PORTRAIT, so 500 by 500 gives PORTRAIT.
        String orientation = null;
        if (bitmapWidth >= 1 && bitmapHeight >= 1) {
            if (bitmapWidth > bitmapHeight) {
                orientation = "LANDSCAPE";
            } else {
                orientation = "PORTRAIT";
            }
        }
        return orientation;
    }

    /**
     * Setup the page_rect view size depending of the image size
     * @param imageRect The image size
     */
    public void setupPageSize(Rect imageRect) {
        
        // Acts only outside None mode and only once per crop: the tag marks the page as resized,
        // and saveInCache clears it so that a new crop sizes the page again.
        mPageRect = findViewById(R.id.page_rect);
        if (mCrop != null && mCrop.getMode() != HighlightView.ModifyMode.None) {
            if (mPageRect.getTag() == null) {
                mPageRect.setTag("Resized");
                mPageContainer = (FrameLayout) findViewById(R.id.page_container);
                ViewGroup.LayoutParams params = mPageRect.getLayoutParams();

                
                // Writes the page size for the current paper into these params, and the second
                // rectangle is given the same size.
                getPageRect(params);
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mPageRecta.getLayoutParams();
                param.width = params.width;
                param.height = params.height;
                
                mPageRect.setLayoutParams(params);
                mPageRecta.setLayoutParams(param);               
                // Refits the crop to the new page size.
                fitBitmap(new Rect(0, 0, params.width, params.height));
            }
        }
    }

    /**
     * get the size of the view page_rect. 
     * @param params The view
     */
    public void getPageRect(ViewGroup.LayoutParams params) {

        // The page fills the container along the paper's longer side, minus the margin, and the
        // other side comes from the paper's ratio. Example: a container 1000 wide, a margin of 40
        // and a factor of 1.5 give a page of 960 by 640.
        MediaSize paperSize = MediaSize.fromString(mediaSize);
        if (paperSize.getWidth() > paperSize.getHeight()) {
            float pageFactor = paperSize.getWidth() / paperSize.getHeight();
            params.width = mPageContainer.getWidth()
                    - (int) getResources().getDimension(R.dimen.preview_crop_paper_margin);
            params.height = (int) (params.width / pageFactor);
        } else {
            float pageFactor = paperSize.getHeight() / paperSize.getWidth();
            params.height = mPageContainer.getHeight()
                    - (int) getResources().getDimension(R.dimen.preview_crop_paper_margin);
            params.width = (int) (params.height / pageFactor);
        }
    }
    
    /**
     * Gives the paper's height over width for PORTRAIT and its width over height for any other
     * text.
     */
    private float getMediaSizeRatio(String orientation, MediaSize paperSize) {
        
        if (orientation.equalsIgnoreCase("PORTRAIT")) {
            return paperSize.getHeight() / paperSize.getWidth();
        } else {
            return paperSize.getWidth() / paperSize.getHeight();
        }
    }
    
    /* Setup the views in order to match the ratio of the paper size */
    public RectF calculateBounds(float imageWidth, float imageHeight, String orientation) {

        // Finds the largest centred area of the image with the paper's ratio and gives it as
        // fractions of the image, each between 0 and 1.
        float left, top, right, bottom;
        float imageRatio, outputRatio, outputWidth, outputHeight;
        float ofs;

        MediaSize paperSize = MediaSize.fromString(mediaSize);
        imageRatio = imageHeight / imageWidth;
        outputRatio = getMediaSizeRatio(orientation, paperSize);

        // Example: a 1000 by 500 image has ratio 0.5. With an output ratio of 0.75 the area is
        // 500/0.75, about 667 wide, offset by about 167 on each side, so left is about 0.167 and
        // right about 0.833 while top and bottom stay 0 and 1.
        if (outputRatio > imageRatio) {

            outputWidth = imageHeight / outputRatio;

            ofs = (imageWidth - outputWidth) / 2.f;

            left = ofs / imageWidth;
            top = 0.f;
            right = (imageWidth - ofs) / imageWidth;
            bottom = 1.f;

        } else {

            // Example: a 500 by 1000 image has ratio 2. With an output ratio of 1.5 the area is
            // 750 high, offset by 125, so top is 0.125 and bottom 0.875.
            outputHeight = imageWidth * outputRatio;
            ofs = (imageHeight - outputHeight) / 2.f;

            left = 0.f;
            top = ofs / imageHeight;
            right = 1.f;
            bottom = (imageHeight - ofs) / imageHeight;
        }
        
        return new RectF(left, top, right, bottom);
    }

    /* Rotate the bitmap together with it's different modifications and set the views in order */
    public void rotateBitmap(int degrees) {
        // The source, the first crop and the current crop are all turned by the same angle so that
        // returning to crop or to the original size matches what is shown.
        mImageRotatedOrFlipped = HighlightView.ModifyMode.Fixed;

        mBitmap = Util.rotateImage(mBitmap, degrees);
        mOriginalCropBitmap = Util.rotateImage(mOriginalCropBitmap, degrees);
        mCroppedBitmap = Util.rotateImage(mCroppedBitmap, degrees);
        
        RotatableBitmap rotateBitmap = new RotatableBitmap(mCroppedBitmap);
        // The image view's base is reset to the turned crop before setup reruns, so the setup
        // reads the new matrix.
        mImageView.setImageRotateBitmapResetBase(rotateBitmap, true);
        mImageOnPage.setImageBitmap(mCroppedBitmap);
        // The rebuild ends in Fixed mode, because that mode was just stored.
        mHighlightSetup.run();
    }

    /* Flip the bitmap together with it's different modifications */
    public void flipBitmap(Boolean horizontal) {
        // Flips the source and the current crop; the frame is not rebuilt.
        mImageRotatedOrFlipped = HighlightView.ModifyMode.Fixed;

        if (horizontal) {
            mBitmap = Util.flipHorizontally(mBitmap);
            mCroppedBitmap = Util.flipHorizontally(mCroppedBitmap);
        } else {
            mBitmap = Util.flipVertically(mBitmap);
            mCroppedBitmap = Util.flipVertically(mCroppedBitmap);
        }
        RotatableBitmap rotateBitmap = new RotatableBitmap(mCroppedBitmap);
        mImageView.setImageRotateBitmapResetBase(rotateBitmap, true);


        mImageOnPage.setImageBitmap(mCroppedBitmap);
    }

    /**
     * Fill the image into the page frame.
     * @param page
     */
    public void fillBitmap(Rect page) {

        // Computes the size that covers the whole page while keeping the image's ratio, so one
        // side equals the page and the other sides past it. Example: a 400 by 600 page and an 800
        // by 600 image give 800 by 600, wider than the page; a taller image would instead get the
        // page's width and overflow in height.
        float bitmapNewHeight = page.width() * mCroppedBitmap.getHeight() / mCroppedBitmap.getWidth();
        float bitmapNewWidth = page.height() * mCroppedBitmap.getWidth() / mCroppedBitmap.getHeight();
        
        // These compare the image's height to the page height against its width to the page width,
        // both scaled by 100; the larger one decides which side matches the page.
        double ratioWidthImagePaperSize = 100.0F / page.height() * mCroppedBitmap.getHeight();
        double ratioHeightImagePaperSize = 100.0F / page.width() * mCroppedBitmap.getWidth();

        if (ratioWidthImagePaperSize > ratioHeightImagePaperSize) {
            bitmapNewWidth = (mCroppedBitmap.getWidth() * bitmapNewHeight / mCroppedBitmap
                    .getHeight());
        } else {
            bitmapNewHeight = (mCroppedBitmap.getHeight() * bitmapNewWidth / mCroppedBitmap
                    .getWidth());
        }

        // The page image holds no alpha channel.
        Bitmap scaledBitmap = Bitmap.createBitmap(Math.round(bitmapNewWidth),
                Math.round(bitmapNewHeight), Bitmap.Config.RGB_565);
        WeakReference<Bitmap> bitmapCacheRef = new WeakReference<Bitmap>(scaledBitmap);

        Canvas canvas = new WhiteCanvas(bitmapCacheRef.get());
        // Draws the whole crop stretched onto the new bitmap's full bounds.
        canvas.drawBitmap(mCroppedBitmap, null, canvas.getClipBounds(), null);
        // The result replaces the current crop, so repeated fill and fit each resample the last
        // result; single starts again from mOriginalCropBitmap.
        mCroppedBitmap = bitmapCacheRef.get();
        mImageOnPage.setImageBitmap(bitmapCacheRef.get());
    }

    /**
     * Fit the image into the page frame
     * @param page
     */
    public void fitBitmap(Rect page) {
        // Util.fitToPage gets the current crop and the page bounds, and its result becomes both
        // the current crop and the page image.
        mCroppedBitmap = Util.fitToPage(mCroppedBitmap, page);
        mImageOnPage.setImageBitmap(mCroppedBitmap);
    }

    /**
     * Set the image inside the page frame.
     * If the image is bigger than the page frame, fit it into it.
     */
    public void setOriginalBitmap() {

        // Returns to the crop as first taken, and shrinks it through fitBitmap only when it is
        // wider or taller than the page.
        mCroppedBitmap = mOriginalCropBitmap;
        if (mOriginalCropBitmap.getWidth() > mPageRect.getWidth()
                || mOriginalCropBitmap.getHeight() > mPageRect.getHeight()) {
            fitBitmap(new Rect(0, 0, mPageRect.getWidth(), mPageRect.getHeight()));
        } else {
            mImageOnPage.setImageBitmap(mOriginalCropBitmap);
        }
    }

    private Uri getImageUri(String path) {
        // Builds a file URI from the plain path.
        return Uri.fromFile(new File(path));
    }

    /**
     * Convert the image path to a bitmap.
     * @param path: path of the image
     */
    private Bitmap getBitmap(String path) {

        // Decodes in two passes: the first reads only the size, and the second decodes with a
        // power-of-two sample size.
        Uri uri = getImageUri(path);

        InputStream in = null;
        BitmapFactory.Options sizeOptions = null;
        try {
            in = mContentResolver.openInputStream(uri);

            sizeOptions = new BitmapFactory.Options();
            sizeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, sizeOptions);
            // The bounds pass uses up the stream, so it is closed here and opened again for the
            // real decode.
            in.close();

            // Example: a 4000 by 3000 image doubles to 2, since 1000 and 750 still reach 512, and
            // stops at 4, because 500 does not. It decodes at 1000 by 750.
            int sampleSize = 1;

            // Double the sample size while both halved dimensions stay at least 512 pixels
            while ((sizeOptions.outWidth / sampleSize) / 2 >= 512
                    && (sizeOptions.outHeight / sampleSize) / 2 >= 512) {
                sampleSize = sampleSize * 2;
            }

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = sampleSize;

            in = mContentResolver.openInputStream(uri);
            Bitmap aux = BitmapFactory.decodeStream(in, null, bitmapOptions);
            in.close();

            // The decoded bitmap goes through rotateBitmapToCorrectOrientation with the same URI
            // before it is returned.
            aux = com.hp.eprint.utils.Util.rotateBitmapToCorrectOrientation(uri, aux,
                    mContentResolver);

            return aux;

        } catch (FileNotFoundException e) {
            Log.e(TAG, "File "+path+" not found ", e);
        } catch (IOException e) {
            Log.e(TAG, "File "+path+" not found ", e);
        } catch (UriException e) {
            Log.e(TAG, "UriException: File "+path+" not found ", e);
        }

        // Null is returned when the image cannot be opened or read.
        return null;
    }

    /**
     * Initialize the image to crop and start the HighlightView
     */
    private void startDetection() {
        // Stops when the screen is closing, as it is after setupPost finds that the image could
        // not be read.
        if (isFinishing()) {
            return;
        }
        // The image is given to the view before setup, so the matrix that setup reads belongs to
        // this image.
        mImageView.setImageBitmapResetBase(mBitmap, true);

        // The job only starts mHighlightSetup, which posts its view work back to mHandler.
        Util.startBackgroundJob(this, null, getString(R.string.cPleaseWait),
                new Runnable() {
            public void run() {
                mHighlightSetup.run();
            }
        }, mHandler);
    }

    /**
     * Show the HighlightView after rotate, flip, crop or scale the image
     */
    Runnable mHighlightSetup = new Runnable() {
        Matrix mImageMatrix;
        float mScale = 1F;

        /**
         * Reset the HighlightView and create the one with the image border
         */
        private void makeDefault() {
            // Builds the one frame. It sits on the source image in None mode or before any frame
            // exists, and on the current crop in the other modes.
            HighlightView hv = new HighlightView(mImageView);
            Bitmap bitmap_use = mBitmap;

            if (mCrop != null) {
                if (mCrop.getMode() != HighlightView.ModifyMode.None) {
                    bitmap_use = mCroppedBitmap;
                }
            }
            final int width = bitmap_use.getWidth();
            final int height = bitmap_use.getHeight();
            Rect imageRect = new Rect(0, 0, width, height);
            String orientationFile = getOrientationImageFromSize(width, height);
            // The frame starts as the centred area with the paper's ratio, turned from fractions
            // into pixels. Example: a 1000 by 500 image with bounds from about 0.167 to 0.833
            // gives a frame from 166 to 833 across the full height.
            RectF paperSizeRectF = calculateBounds(width, height, orientationFile);
            int paperLeft = (int) (bitmap_use.getWidth() * paperSizeRectF.left);
            int paperTop = (int) (bitmap_use.getHeight() * paperSizeRectF.top);
            int paperRight = (int) (bitmap_use.getWidth() * paperSizeRectF.right);
            int paperBottom = (int) (bitmap_use.getHeight() * paperSizeRectF.bottom);
            RectF cropRect = new RectF(paperLeft, paperTop, paperRight, paperBottom);

            RectF outputRect = new RectF(0, 0, mMinimumX, mMinimumY);
            // Resizes the page for the new crop when this setup runs outside None mode.
            setupPageSize(imageRect);

            // The frame keeps its aspect only when both aspect values are non-zero; freeform sets
            // them to 0, and the paper buttons set them to 1.
            hv.setup(mImageMatrix, imageRect, cropRect, outputRect, false,
                    mAspectX != 0 && mAspectY != 0);

            // Earlier frames are dropped, so the view holds only this one.
            mImageView.mHighlightViews.clear();
            mImageView.add(hv);
        }

        /**
         * Initialize the HighLightView according to the type of modification to image
         */
        public void run() {
            // The matrix is read on the calling thread before the view work is posted, so the
            // image must already be set on the view.
            mImageMatrix = mImageView.getImageMatrix();

            mScale = 1.0F / mScale;

            // All view changes run on the UI thread through mHandler, even when setup is started
            // from a background job.
            mHandler.post(new Runnable() {
                public void run() {
                    // Outside None mode the view is switched to the current crop before the frame
                    // is built on it.
                    if (mCrop != null) {
                        if (mCrop.getMode() != HighlightView.ModifyMode.None
                                && mCroppedBitmap != null) {
                            mImageView.setImageBitmap(mCroppedBitmap);
                        }
                    }
                    makeDefault();

                    // makeDefault has just added one frame, so it becomes mCrop and takes focus.
                    if (mImageView.mHighlightViews.size() == 1) {
                        mCrop = mImageView.mHighlightViews.get(0);
                        mCrop.setFocused(true);
                        String orientationBitmap = getOrientationImageFromSize(mBitmap.getWidth(),
                                mBitmap.getHeight());
                        // The frame's aspect comes from the source image's orientation and the
                        // current paper size.
                        float aspectByMediaSize = getMediaSizeRatio(orientationBitmap,
                                MediaSize.fromString(mediaSize));
                        mCrop.setAspectRatio(aspectByMediaSize);
                    }

                    mImageView.invalidate();

                    // Gives the new frame the stored mode and updates the buttons and views to
                    // match.
                    mCrop.setMode(mImageRotatedOrFlipped);
                    setCropMode(mImageRotatedOrFlipped);
                }
            });
        }
    };

    /**
     * Crop an image. That is save a borders of an image.
     */
    private Bitmap executeCrop() {

        Bitmap croppedImage = null;
        // The frame's rectangle is used as the source area of mBitmap, and the new bitmap has its
        // width and height.
        Rect r = mCrop.getCropRect();

        int width = r.width();
        int height = r.height();

        croppedImage = Bitmap.createBitmap(width, height,
                Bitmap.Config.RGB_565);
        Canvas canvas = new WhiteCanvas(croppedImage);

        Rect dstRect = new Rect(0, 0, width, height);
        canvas.drawBitmap(mBitmap, r, dstRect, null);

        // Resizing happens only when both output sizes are non-zero; otherwise the crop keeps the
        // frame's size.
        if (mOutputX != 0 && mOutputY != 0) {
            if (mScale) {
                // Scale the image to the required dimensions
                Bitmap old = croppedImage;
                croppedImage = Util.transform(new Matrix(),
                        croppedImage, mOutputX, mOutputY, mScaleUp);
                // Util.transform may return its input, and that bitmap must not be recycled
                // because it is the result.
                if (old != croppedImage) {
                    old.recycle();
                }
            } else {

                // Don't scale the image, crop it to the size requested.
                // Create an atomically sized bitmap

                Bitmap b = Bitmap.createBitmap(mOutputX, mOutputY,
                        Bitmap.Config.RGB_565);
                Canvas cropCanvas = new Canvas(b);

                Rect srcRect = mCrop.getCropRect();
                Rect dstRectCropperImage = new Rect(0, 0, mOutputX, mOutputY);

                // Example: an 800 by 600 frame and a 400 by 400 output give dx 200 and dy 100, so
                // the source shrinks to its centre 400 by 400. A 200 by 200 frame gives dx -100,
                // so the source stays whole and the destination shrinks to its centre 200 by 200.
                int dx = (srcRect.width() - dstRectCropperImage.width()) / 2;
                int dy = (srcRect.height() - dstRectCropperImage.height()) / 2;

                // If the srcRect is too big, use the center part of it.
                srcRect.inset(Math.max(0, dx), Math.max(0, dy));

                // If the dstRect is too big, use the center part of it.
                dstRectCropperImage.inset(Math.max(0, -dx), Math.max(0, -dy));

                // Draw the cropped bitmap in the center
                cropCanvas.drawBitmap(mBitmap, srcRect, dstRectCropperImage,
                        null);

                // Release the intermediate cropped image
                croppedImage.recycle();
                croppedImage = b;
            }
        }

        return croppedImage;
    }

    /**
     * Save an image placed on the page.
     * @param croppedImage: The cropped image.
     */
    private String saveOutput(Bitmap croppedImage) {
        // Draws the image onto a page-sized bitmap and writes it as a PNG in the app's private
        // files, returning the path it reached.
        String tmpImagePath = null;
        OutputStream outputStream = null;
        Bitmap finalImage = null;
        ViewGroup.LayoutParams params = mPageRect.getLayoutParams();

        int left = 0;
        int top = 0;
        // Overwrites the page rectangle's own params with the page size for the current paper.
        getPageRect(params);
        
        // In None mode the crop is fitted to the page and centred along the side it does not fill.
        // Example: a 600 by 400 page and a fitted 600 by 300 image give top 50.
        if (mCrop.getMode() == HighlightView.ModifyMode.None) {

            croppedImage = Util.fitToPage(
                    croppedImage, new Rect(0, 0, params.width, params.height));
            
            if (croppedImage.getWidth() == params.width) {
                top = (params.height - croppedImage.getHeight()) / 2;
            } else {
                left = (params.width - croppedImage.getWidth()) / 2;
            }
            
        } else {
            // In the other modes the image keeps its offset from the page on screen, so a dragged
            // or resized image is saved where it was shown.
            left = mImageOnPage.getLeft() - mPageRect.getLeft();
            top = mImageOnPage.getTop() - mPageRect.getTop();
            
        }
        
        finalImage = Bitmap.createBitmap(params.width, params.height,
                Bitmap.Config.RGB_565);
        
        try {
            WhiteCanvas canvas = new WhiteCanvas(finalImage);
            canvas.drawBitmap(croppedImage, left, top, null);
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            finalImage.compress(Bitmap.CompressFormat.PNG, 100, r);
            byte[] buffer = r.toByteArray();
            // The name is made from the prefix, the current time in milliseconds and the PNG
            // extension, and the file is written with MODE_PRIVATE.
            tmpImagePath = file_name_prefix + String.valueOf(System.currentTimeMillis())
                    + file_name_extension;
            FileOutputStream fo = openFileOutput(tmpImagePath, MODE_PRIVATE);
            fo.write(buffer);
            fo.close();
            // the caller gets the saved file's path, not only its name in the private files
            tmpImagePath = getFileStreamPath(tmpImagePath).getPath();
        } catch (IOException ex) {
            Log.e(TAG, "Cannot open file: " + mSaveUri, ex);
        } catch (Exception ex) {
            Log.e(TAG, "Cannot save file", ex);
        } finally {
            Util.closeSilently(outputStream);
        }

        finalImage.recycle();
        // Outside crop mode the saved bitmap is mCroppedBitmap, which the page still shows and
        // later edits start from, so only a crop taken for this save is released.
        if (croppedImage != mCroppedBitmap) {
            croppedImage.recycle();
        }

        return tmpImagePath;
    }

    /**
     * Restore the image to its original and allow the cropping of the image
     */
    private void onCropMenuClicked() {
        // Acts only when leaving another mode: it shows the full source image, lets a new save
        // run, and rebuilds the frame for the intent's paper size in None mode.
        if (mCrop != null && mCrop.getMode() != HighlightView.ModifyMode.None) {

            setCropMode(HighlightView.ModifyMode.None);
            mImageRotatedOrFlipped = HighlightView.ModifyMode.None;

            mSaving = false;

            mImageView.setImageBitmap(mBitmap);
            mImageView.invalidate();
            updatePaperSize(mMediaSize);
        }
    }

    /**
     * Restore the image to its original and allow the rotation of the image
     */
    private void onRotateMenuClicked() {
        
        // saveInCache must run before setCropMode, because it crops only while the mode is still
        // None; the other two menu handlers keep the same order.
        if (mCrop != null && mCrop.getMode() != HighlightView.ModifyMode.Fixed) {
            mImageRotatedOrFlipped = HighlightView.ModifyMode.Fixed;

            saveInCache();
            setCropMode(HighlightView.ModifyMode.Fixed);

            mPageBorders.setVisibility(View.VISIBLE);
            mImageView.invalidate();

            // The frame is rebuilt on the crop, and the stored Fixed mode is applied to it.
            mHighlightSetup.run();
        }
    }

    /**
     * Restore the image to its original and allow the scale of the image
     */
    private void onScaleMenuClicked() {

        // Switches to scaling: crops if still in None mode, shows the page image instead of the
        // source view, and rebuilds the frame in Scale mode.
        if (mCrop != null && mCrop.getMode() != HighlightView.ModifyMode.Scale) {
            mImageRotatedOrFlipped = HighlightView.ModifyMode.Scale;

            saveInCache();
            mImageView.setVisibility(View.GONE);
            mPageBorders.setVisibility(View.VISIBLE);
            mImageOnPage.setVisibility(View.VISIBLE);

            setCropMode(HighlightView.ModifyMode.Scale);
            mImageView.invalidate();

            mHighlightSetup.run();
        }
    }
    
    /**
     * Restore the image to its original and allow the move of the image in the paper layout
     */
    private void onMoveMenuClicked() {

        // Switches to dragging on the page: crops if still in None mode, shows the page image, and
        // rebuilds the frame in PageMove mode.
        if (mCrop != null && mCrop.getMode() != HighlightView.ModifyMode.PageMove) {
            mImageRotatedOrFlipped = HighlightView.ModifyMode.PageMove;

            saveInCache();
            mPageBorders.setVisibility(View.VISIBLE);
            mImageOnPage.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);

            setCropMode(HighlightView.ModifyMode.PageMove);
            mImageView.invalidate();

            mHighlightSetup.run();
        }
    }

    /* Crop the image and save it in cache */
    private void saveInCache() {
        // Crops only when leaving None mode, so moving between the other modes keeps the current
        // edits.
        if (mCrop.getMode() == HighlightView.ModifyMode.None) {
            // In case no crop has been gone before user click on another action
            
            Bitmap croppedImage = executeCrop();
            mImageView.setImageBitmap(croppedImage);
            mCroppedBitmap = croppedImage;
            // The current crop and the original crop start as the same bitmap; fill and fit later
            // replace only the current one.
            mOriginalCropBitmap = croppedImage;
            // Clearing the tag lets setupPageSize size the page again for this crop.
            mPageRect.setTag(null);

            
        }
    }

    /**
     * Returns to crop mode with the given paper size, locks the frame's aspect by setting both
     * values to 1, turns on resize by scale and rebuilds the frame. mCrop must already exist,
     * because setCropMode uses it.
     */
    private void updatePaperSize(String orientationSize) {
        
        setCropMode(HighlightView.ModifyMode.None);
        mediaSize = orientationSize;
        mScale = true;
        mAspectX = 1;
        mAspectY = 1;
        mHighlightSetup.run();
    }

    /**
     * Switch between the modes of the app: None, Fixed, Scale and PageMove
     */
    private void setCropMode(HighlightView.ModifyMode mode) {
        // A null mode is treated as None.
        if (mode == null) {
            mode = HighlightView.ModifyMode.None;
        }

        mCrop.setMode(mode);
        mImageView.invalidate();

        // Marks as selected the one of the four mode buttons whose mode matches, and clears the
        // others.
        findViewById(R.id.crop).setSelected(mode == HighlightView.ModifyMode.None);
        findViewById(R.id.rotate).setSelected(mode == HighlightView.ModifyMode.Fixed);
        findViewById(R.id.scale).setSelected(mode == HighlightView.ModifyMode.Scale);
        findViewById(R.id.move).setSelected(mode == HighlightView.ModifyMode.PageMove);
        
        // None shows only the source image with its frame and the crop controls; Fixed and Scale
        // show the page with their own controls, and PageMove shows the page with no bottom
        // controls.
        if (mode == HighlightView.ModifyMode.None) {
                        
            findViewById(R.id.preview_bottom_controls_crop).setVisibility(View.VISIBLE);
            findViewById(R.id.preview_bottom_controls_rotate).setVisibility(View.GONE);
            findViewById(R.id.preview_bottom_controls_scale).setVisibility(View.GONE);

            mImageView.setVisibility(View.VISIBLE);
            mPageRect.setVisibility(View.GONE);
            mImageOnPage.setVisibility(View.INVISIBLE);
            mPageBorders.setVisibility(View.INVISIBLE);
        } else if (mode == HighlightView.ModifyMode.Fixed) {
            findViewById(R.id.preview_bottom_controls_crop).setVisibility(View.GONE);
            findViewById(R.id.preview_bottom_controls_rotate).setVisibility(View.VISIBLE);
            findViewById(R.id.preview_bottom_controls_scale).setVisibility(View.GONE);

            mImageView.setVisibility(View.GONE);
            mPageRect.setVisibility(View.VISIBLE);
            mImageOnPage.setVisibility(View.VISIBLE);
            mPageBorders.setVisibility(View.VISIBLE);

        } else if (mode == HighlightView.ModifyMode.Scale) {
                       
            findViewById(R.id.preview_bottom_controls_crop).setVisibility(View.GONE);
            findViewById(R.id.preview_bottom_controls_rotate).setVisibility(View.GONE);
            findViewById(R.id.preview_bottom_controls_scale).setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);
            mPageRect.setVisibility(View.VISIBLE);
            mImageOnPage.setVisibility(View.VISIBLE);
            mPageBorders.setVisibility(View.VISIBLE);

        } else if (mode == HighlightView.ModifyMode.PageMove) {
            
            findViewById(R.id.preview_bottom_controls_crop).setVisibility(View.GONE);
            findViewById(R.id.preview_bottom_controls_rotate).setVisibility(View.GONE);
            findViewById(R.id.preview_bottom_controls_scale).setVisibility(View.GONE);
            
            mImageView.setVisibility(View.GONE);
            mPageRect.setVisibility(View.VISIBLE);
            mImageOnPage.setVisibility(View.VISIBLE);
            mPageBorders.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Save listener callback. Execute the save when the user does click it.
     */
    View.OnClickListener onSaveClick = new View.OnClickListener() {
        
        public void onClick(View v) {
            // The save runs as a background job with a wait dialog, so onSaveClicked runs off the
            // UI thread.
            Util.startBackgroundJob(CropImageActivity.this, null,
                    getString(R.string.cPleaseWait),
                    new Runnable() {
                        public void run() {
                            onSaveClicked();
                        }
                    }, mHandler);
        }
    };

    /**
     * Show a warning dialog with two text in it.
     */
    private void showDialogWarning() {
        
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            
            // Only the positive button closes the screen; the negative one just closes the dialog.
            public void onClick(DialogInterface dialog, int which) {
                switch (which){                    
                case DialogInterface.BUTTON_POSITIVE:
                    finish();
                break;
                }
                
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.cYouLoseEditions);
        builder.setPositiveButton(R.string.cYes, dialogClickListener);
        builder.setNegativeButton(R.string.cNo, dialogClickListener);
        // The dialog is not shown while the screen is closing.
        if (!isFinishing()) {
            builder.show();
        }
        
    }

    Runnable setupPost = new Runnable() {
        public void run() {

            // The image is loaded first, and then the view is given it and the crop is set up. An
            // image that cannot be read closes the screen, and nothing is set up.
            mBitmap = getBitmap(mImagePath);
            if (mBitmap == null) {
                finish();
            }
            startDetection();
        }
    };
    

    /**
     * Estimate how many pictures fit in the free external storage space,
     * or return CANNOT_STAT_ERROR if the filesystem cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int calculatePicturesRemaining() {
        // Example: 2,000,000,000 free bytes divided by 400000 give 5000.
        try {
            /* Check how much disk space available for pictures. */
            String storageDirectory;
            storageDirectory = Environment.getExternalStorageDirectory().toString();
            StatFs stat = new StatFs(storageDirectory);
            // Both values are turned into floats before they are multiplied, so the product of two
            // ints cannot overflow on a large storage.
            float remaining = ((float) stat.getAvailableBlocks()
                    * (float) stat.getBlockSize()) / (float) 400000;
            return (int) remaining;
        } catch (Exception ex) {
            Log.e(TAG, "Cannot stat filesystem ", ex);
            // if we can't stat the filesystem then we don't know how many
            // pictures are
            // remaining. it might be zero but just leave it blank since we
            // really don't know.
            return CANNOT_STAT_ERROR;
        }
    }
}
