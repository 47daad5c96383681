/*
 * Holds the edits made to one image (crop, rotations and flips, move offset and page scale)
 * together with its source uri and the rotation reported for that source, and passes them between
 * components as a Parcelable. Rotations and flips are kept both as a list of action codes and as a
 * matrix built in the same order; setOriginalCropRect inverts that list to turn a crop in the
 * edited view into fractions of the raw file. Parcelling saves the cropped and edited bitmaps as
 * PNG files in the app cache dir and writes only their names, so writeToParcel and the Parcel
 * constructor must keep the same field order. The three edit flags and the action list decide
 * isEdited.
 */
package com.hp.android.print.cropimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.utils.CollectionUtils;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.options.ScaleType;
import com.hp.eprint.utils.AndroidUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class ImageEditionTO implements Parcelable {
    public static final String TAG = ImageEditionTO.class.getSimpleName();

    private Uri mOriginalFile;
    private Bitmap mCroppedImage;
    private Bitmap mEditedImage;
    /**
     * Action codes in the order applied: 90 and -90 rotate by that many degrees, 1 flips
     * horizontally, 2 flips vertically; any other code is stored but changes no matrix.
     */
    private ArrayList<Integer> mRotateActions = new ArrayList<Integer>();
    /**
     * Product of the actions, each appended with post so the last action is applied last; the
     * source's initial rotation is not included.
     */
    private Matrix mRotateMatrix = new Matrix();
    private ScaleType pageOccupy = ScaleType.AUTO;

    private Rect mOriginalFileRect = new Rect();
    /**
     * Crop in the coordinates of the edited image; emptied on every rotate action because those
     * coordinates then stop matching.
     */
    private Rect mCropRect = new Rect();
    /**
     * Crop as fractions from 0 to 1 of the raw source file, after undoing the user's actions and
     * the initial rotation.
     */
    private RectF mOriginalCropRect = new RectF();

    private float mMoveX = 0f;
    private float mMoveY = 0f;
    private boolean mIsMoved = false;

    /**
     * Degrees reported for the source when it was opened; applied before the user's actions.
     */
    private int initialImageRotation = 0;

    private boolean mIsCropped = false;
    private boolean mIsResized = false;

    /** Position of the image in the preview's pager, for the editors that keep one edition per page. */
    private int mIndex = -1;

    public ImageEditionTO(Uri originalFile) {
        mOriginalFile = originalFile;

        // Reads the source's rotation and its bounds without decoding pixels; if the bounds can't
        // be read the file rect stays empty.
        initialImageRotation = AndroidUtils.getImageRotation(EprintApplication.getAppContext().getContentResolver(), originalFile);

        final BitmapFactory.Options bitmapOptions = CropImageUtils.readBitmapOptionsFromUri(originalFile);
        if (bitmapOptions != null) {
            mOriginalFileRect = new Rect(0, 0, bitmapOptions.outWidth, bitmapOptions.outHeight);
        }
    }

    /**
     * An edition of the image at the pager position, read from its path; the file name is the
     * path's last segment.
     */
    public ImageEditionTO(int index, String originalPath, String fileName) {
        this(Uri.parse(originalPath));
        mIndex = index;
    }

    /**
     * The bitmaps are shared with other, while the action list, matrix and rects are copied, so
     * later edits to either object stay separate.
     */
    public ImageEditionTO(final ImageEditionTO other) {
        mOriginalFile = other.mOriginalFile;
        mEditedImage = other.mEditedImage;
        mCroppedImage = other.mCroppedImage;
        mRotateActions = new ArrayList<Integer>(other.mRotateActions);
        mRotateMatrix = new Matrix(other.mRotateMatrix);
        pageOccupy = other.pageOccupy;
        mOriginalFileRect.set(other.mOriginalFileRect);
        mCropRect.set(other.mCropRect);
        mOriginalCropRect.set(other.mOriginalCropRect);
        mMoveX = other.mMoveX;
        mMoveY = other.mMoveY;
        mIsMoved = other.mIsMoved;
        initialImageRotation = other.initialImageRotation;

        mIsCropped = other.mIsCropped;
        mIsResized = other.mIsResized;
        mIndex = other.mIndex;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a missing cache file leaves
     * that bitmap null and a failed read only logs.
     */
    private ImageEditionTO(Parcel in) {
        mOriginalFile = in.readParcelable(Uri.class.getClassLoader());
        try {
            mCroppedImage = readImageFromCache(in.readString());
        } catch (IOException e) {
            Logger.warning(TAG, e.getMessage(), e);
        }
        try {
            mEditedImage = readImageFromCache(in.readString());
        } catch (IOException e) {
            Logger.warning(TAG, e.getMessage(), e);
        }
        in.readList(mRotateActions, null);
        // The matrix travels as its nine values.
        float[] savedRotateMatrixValues = new float[9];
        in.readFloatArray(savedRotateMatrixValues);
        mRotateMatrix = new Matrix();
        mRotateMatrix.setValues(savedRotateMatrixValues);
        // Relies on the enum's toString matching its constant name, since writeToParcel writes
        // pageOccupy.toString().
        pageOccupy = ScaleType.valueOf(in.readString());
        mOriginalFileRect.readFromParcel(in);
        mCropRect.readFromParcel(in);
        mOriginalCropRect.readFromParcel(in);
        mMoveX = in.readFloat();
        mMoveY = in.readFloat();
        // Each boolean travels as one byte, nonzero meaning true.
        mIsMoved = in.readByte() > 0;
        initialImageRotation = in.readInt();
        mIsCropped = in.readByte() > 0;
        mIsResized = in.readByte() > 0;
        mIndex = in.readInt();
    }

    public static final Parcelable.Creator<ImageEditionTO> CREATOR = new Parcelable.Creator<ImageEditionTO>() {
        public ImageEditionTO createFromParcel(Parcel in) {
            return new ImageEditionTO(in);
        }

        public ImageEditionTO[] newArray(int size) {
            return new ImageEditionTO[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Bitmaps are not put in the parcel: each is saved as a PNG in the cache dir and only its
        // file name is written; a null bitmap writes no file but its name is still written.
        dest.writeParcelable(mOriginalFile, flags);
        final String croppedImageFileName = getCroppedImageFileName();
        try {
            saveImageToCache(getCroppedImage(), croppedImageFileName);
        } catch (IOException e) {
            Logger.warning(TAG, e.getMessage(), e);
        }
        dest.writeString(croppedImageFileName);
        final String editedImageFileName = getEditedImageFileName();
        try {
            saveImageToCache(mEditedImage, editedImageFileName);
        } catch (IOException e) {
            Logger.warning(TAG, e.getMessage(), e);
        }
        dest.writeString(editedImageFileName);
        dest.writeList(mRotateActions);
        float[] savedRotateMatrixValues = new float[9];
        mRotateMatrix.getValues(savedRotateMatrixValues);
        dest.writeFloatArray(savedRotateMatrixValues);
        dest.writeString(pageOccupy.toString());
        mOriginalFileRect.writeToParcel(dest, flags);
        mCropRect.writeToParcel(dest, flags);
        mOriginalCropRect.writeToParcel(dest, flags);
        dest.writeFloat(mMoveX);
        dest.writeFloat(mMoveY);
        dest.writeByte((byte) (mIsMoved ? 1 : 0));
        dest.writeInt(initialImageRotation);
        dest.writeByte((byte) (mIsCropped ? 1 : 0));
        dest.writeByte((byte) (mIsResized ? 1 : 0));
        dest.writeInt(mIndex);
    }

    Uri getOriginalFile() {
        return mOriginalFile;
    }

    Bitmap getCroppedImage() {
        return mCroppedImage;
    }

    void setCroppedImage(final Bitmap croppedImage) {
        mCroppedImage = croppedImage;
    }

    Bitmap getEditedImage() {
        return mEditedImage;
    }

    void setEditedImage(final Bitmap editedImage) {
        mEditedImage = editedImage;
    }

    ScaleType getPageOccupy() {
        return pageOccupy;
    }

    /**
     * Any call, even with the current value, marks the image as resized for isEdited.
     */
    void setPageOccupy(ScaleType resizeType) {
        pageOccupy = resizeType;
        mIsResized = true;
    }

    void addRotateAction(int rotateAction) {
        // invalidate crop area because we rotate image, which means coordinates of crop are not valid
        mCropRect.setEmpty();
        mRotateActions.add(rotateAction);
        // Each code is appended with post, so the matrix follows the order of mRotateActions.
        switch (rotateAction) {
            case -90:
            case 90:
                mRotateMatrix.postRotate(rotateAction);
                break;

            // horizontal flip
            case 1:
                mRotateMatrix.postScale(-1, 1);
                break;

            // vertical flip
            case 2:
                mRotateMatrix.postScale(1, -1);
                break;

            default:
                break;
        }
    }

    int getIndex() {
        return mIndex;
    }

    ArrayList<Integer> getRotateActions() {
        return mRotateActions;
    }

    Matrix getRotateMatrix() {
        return mRotateMatrix;
    }

    /**
     * preRotate puts the source's initial rotation before the user's actions, giving the full
     * transform from the raw file's pixels.
     */
    Matrix getRotateMatrixForOriginalImage() {
        Matrix m = new Matrix(mRotateMatrix);
        m.preRotate(initialImageRotation);
        return m;
    }

    Rect getCropRect() {
        return mCropRect;
    }

    /**
     * Stores the caller's rect object itself, not a copy, and marks the image as cropped.
     */
    void setCropRect(@NonNull Rect cropRect) {
        mCropRect = cropRect;

        mIsCropped = true;
    }

    float getMoveX() {
        return mMoveX;
    }

    float getMoveY() {
        return mMoveY;
    }

    boolean isMoved() {
        return mIsMoved;
    }

    /**
     * Marks the image as moved even for zero offsets, and isEdited counts that.
     */
    void setMoveParameters(float moveX, float moveY) {
        mIsMoved = true;
        mMoveX = moveX;
        mMoveY = moveY;
    }

    void resetMove() {
        mIsMoved = false;
        mMoveX = 0f;
        mMoveY = 0f;
    }

    Rect getOriginalFileRect() {
        return mOriginalFileRect;
    }

    /**
     * True once any crop, page scale or move was set or any rotate action added, even if later
     * actions cancel out.
     */
    public boolean isEdited() {
        return mIsCropped || mIsResized || mIsMoved || CollectionUtils.isNotEmpty(mRotateActions);
    }

    /**
     * Returns null when no file of that name exists in the cache dir.
     */
    private static Bitmap readImageFromCache(final String fileName) throws IOException {
        final File cacheDir = EprintApplication.getAppContext().getCacheDir();
        final File croppedImage = new File(cacheDir, fileName);
        if (!croppedImage.exists()) {
            return null;
        }
        final InputStream croppedImageInputStream = new FileInputStream(croppedImage);
        final Bitmap croppedBitmap = BitmapFactory.decodeStream(croppedImageInputStream);
        croppedImageInputStream.close();
        return croppedBitmap;
    }

    /**
     * A null image writes nothing; otherwise any existing file of that name is replaced, and PNG
     * is lossless so the quality value has no effect.
     */
    private static void saveImageToCache(final Bitmap image, final String fileName) throws IOException {
        if (image != null) {
            final File cacheDir = EprintApplication.getAppContext().getCacheDir();
            final File croppedImage = new File(cacheDir, fileName);
            if (croppedImage.exists()) {
                //noinspection ResultOfMethodCallIgnored
                croppedImage.delete();
            }
            OutputStream croppedImageOutputStream = new FileOutputStream(croppedImage);
            image.compress(Bitmap.CompressFormat.PNG, 100, croppedImageOutputStream);
            croppedImageOutputStream.close();
        }
    }

    private String getCroppedImageFileName() {
        return "cropped-" + mOriginalFile.getLastPathSegment();
    }

    private String getEditedImageFileName() {
        return "edited-" + mOriginalFile.getLastPathSegment();
    }

    /**
     * Maps a crop given as fractions of the edited view back to fractions of the raw file; throws
     * when any side lies outside 0 to 1.
     */
    private void setOriginalCropRect(RectF originalCropRect) {
        if (originalCropRect.left < 0
                || originalCropRect.top < 0
                || originalCropRect.right > 1
                || originalCropRect.bottom > 1)
            throw new IllegalArgumentException("Crop rect's boundaries exceed original image's rect!");

        mIsCropped = true;

        mOriginalCropRect = new RectF();

        // Applying each action's inverse with pre, in list order, yields the inverse of
        // mRotateMatrix; the initial rotation is then undone last with post.
        Matrix rotateMatrixToApply = new Matrix();
        for (Integer rotateAction : mRotateActions) {
            switch (rotateAction) {
                case 90:
                case -90:
                    rotateMatrixToApply.preRotate(-rotateAction);
                    break;

                // horizontal flip
                case 1:
                    rotateMatrixToApply.preScale(-1, 1);
                    break;

                // vertical flip
                case 2:
                    rotateMatrixToApply.preScale(1, -1);
                    break;

                default:
                    break;
            }
        }
        rotateMatrixToApply.postRotate(-initialImageRotation);

        // With one 90 action and initial rotation 0, crop (0.1, 0.2, 0.5, 0.6) goes through a -90
        // rotation to corners (0.2, -0.1) and (0.6, -0.5), giving left 0.2, top -0.5, right 0.6,
        // bottom -0.1.
        rotateMatrixToApply.mapRect(mOriginalCropRect, new RectF(originalCropRect));

        // Rotations and flips about the origin move the unit square into -1 to 0 on an axis; one
        // shift by 1 brings it back, so the example above ends with top 0.5 and bottom 0.9.
        if (mOriginalCropRect.left < 0)
            mOriginalCropRect.offset(1, 0);
        if (mOriginalCropRect.top < 0)
            mOriginalCropRect.offset(0, 1);
    }

    /**
     * Turns a pixel crop into fractions of the file rect, so crop (100, 200, 500, 600) in a 1000
     * by 1000 file becomes (0.1, 0.2, 0.5, 0.6); an empty rect throws.
     */
    void setOriginalCropRect(@NonNull Rect originalCropRect, @NonNull Rect originalFileRect) {
        if (originalCropRect.isEmpty() || originalFileRect.isEmpty())
            throw new IllegalArgumentException("Argument must be not empty!");
        setOriginalCropRect(new RectF(
                originalCropRect.left / (float)originalFileRect.width(),
                originalCropRect.top / (float)originalFileRect.height(),
                originalCropRect.right / (float)originalFileRect.width(),
                originalCropRect.bottom / (float)originalFileRect.height()));
    }

    /**
     * Scales the stored fractions to a target size, truncating each side: (0.2, 0.5, 0.6, 0.9) at
     * 2000 by 1000 gives (400, 500, 1200, 900).
     */
    Rect getScaledOriginalCropRect(int widthToScale, int heightToScale) {
        return new Rect(
            (int)(mOriginalCropRect.left * widthToScale),
            (int)(mOriginalCropRect.top * heightToScale),
            (int)(mOriginalCropRect.right * widthToScale),
            (int)(mOriginalCropRect.bottom * heightToScale));
    }


    /**
     * The crop rect is emptied by every rotate action, so this turns false after a rotation until
     * a new crop is set.
     */
    boolean hasCropRect() {
        return !mCropRect.isEmpty();
    }

    /**
     * Compares the raw bounds and inverts the answer when isOrientationSideways holds for the
     * initial rotation, so a 4000 by 3000 file whose rotation counts as sideways is PORTRAIT; AUTO
     * when there is no uri or its bounds can't be read.
     */
    public com.hp.eprint.options.Orientation getOriginalImageOrientation() {
        final Uri originalFile = getOriginalFile();
        final BitmapFactory.Options bitmapOptions = originalFile != null
                ? CropImageUtils.readBitmapOptionsFromUri(originalFile)
                : null;
        return bitmapOptions != null
                ? (bitmapOptions.outWidth > bitmapOptions.outHeight) ^ AndroidUtils.isOrientationSideways((float) initialImageRotation)
                    ? com.hp.eprint.options.Orientation.LANDSCAPE
                    : com.hp.eprint.options.Orientation.PORTRAIT
                : com.hp.eprint.options.Orientation.AUTO;
    }
}
