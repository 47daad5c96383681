/*
 * Crop editor that lets the user drag the image on a paper-shaped page and then renders the
 * result. showMoveEditor installs the touch listener and shows the page; the listener translates
 * the image matrix and marks the image as moved. getCroppedPath detaches the listener and either
 * renders a temp PNG or only records the offset. pageImage, edition, editedBitmap and the paper
 * fields are inherited from BaseCropEditor.
 */
package com.hp.android.print.cropimage;

import android.graphics.Matrix;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.common.images.Size;
import com.hp.eprint.options.PaperSize;

import java.io.IOException;

public class PhotoCropView  extends BaseCropEditor {
	
	private ImageTouchListener touchListener = new ImageTouchListener();
	
	private	boolean imageMoved = false;

	public PhotoCropView(PaperSize paperSize, View container) {
		super(paperSize, container);
	}
	
	@Nullable
	public String getCroppedPath(boolean showViews) throws IOException {
		pageImage.setOnTouchListener(null);
		String imagePath = null;
		Size paperSize = CropImageUtils.getPaperSizeForOrientation(this.paperSize, this.orientation);
		Pair<Integer, Integer> startPoint = getImageOffset();
		// With showViews false no file is written and null is returned, but a move is still
		// recorded in the edition.
		if (showViews) {
			imagePath = CropImageUtils.renderOnPaper(editedBitmap, paperSize,
					startPoint.first, startPoint.second);
		}

		// Offsets are stored as fractions of the on-screen paper size, which applyEditsToOriginals
		// later multiplies by the print canvas size. E.g. an offset of 40 on 400-pixel-wide paper
		// stores 0.1.
		if (imageMoved) {
			edition.setMoveParameters((float) startPoint.first
					/ paperSize.getWidth(),
					(float) startPoint.second / paperSize.getHeight());
		}
		return imagePath;
	}

	public void showMoveEditor() {
		pageImage.setOnTouchListener(touchListener);
		flipper.setDisplayedChild(flipper.indexOfChild(pageContainer));
		// Posted so that sizing runs after layout; an image that was already moved keeps its
		// position instead of being recentred.
		pageImage.post(new Runnable() {
			
			@Override
			public void run() {
				PhotoCropView.this.resizeViews();
				if (!PhotoCropView.this.edition.isMoved()) {
					PhotoCropView.this.centerImage();
				}
				PhotoCropView.this.pageImage.invalidate();
			}
		});
	}

	public boolean hasImageOffset() {
		Pair<Integer, Integer> startPoint = getImageOffset();
		return startPoint != null
				&& (startPoint.first != 0 || startPoint.second != 0);
	}

	private class ImageTouchListener implements View.OnTouchListener {

			Matrix matrix;
			float refX, refY;
			float[] values = new float[9];

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				float curX = event.getX(), curY = event.getY();

				switch (action) {

				case MotionEvent.ACTION_DOWN:
					matrix = pageImage.getImageMatrix();
					matrix.getValues(values);

					// Values 2 and 5 are the matrix's x and y translation, so refX and refY hold
					// the finger's grip point relative to the image. Each move then sets the
					// translation to keep that point under the finger.
					refX = curX - values[2];
					refY = curY - values[5];
					break;
				case MotionEvent.ACTION_MOVE:
					float distX = curX - refX, distY = curY - refY;
					// setTranslate drops any scale or rotation in the matrix, leaving a pure
					// translation.
					matrix.setTranslate(distX, distY);
					pageImage.setImageMatrix(matrix);
					pageImage.invalidate();
					imageMoved = true;
					break;
				default:
					break;
				}
				return true;
			}
		
	}
}
