/*
 * Supplies a ViewPager with one thumbnail per page of a PDF page range, showing the page number, a
 * rendered image and a shadow marking the selected page. Each page view is a ViewFlipper tagged
 * with its 0-based position; rendering is requested from the PdfDocument with the 1-based page
 * number, and a ThumbnailCallback later flips the view to the image or to the failure child.
 * Selection is kept in one field, set by selectPage or by a tap, after which the shadows of all
 * attached pages are redrawn from their tags. A tap also notifies the optional PageSelectListener.
 */
package com.hp.android.print.preview.pdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.preview.menu.PageRange;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.local.wprint.PdfDocument;

public class ThumbnailPagerAdapter extends PagerAdapter {

  private static final String TAG = ThumbnailPagerAdapter.class.getName();

  private Activity activity;

  private PageRange pageRange;

  private PdfDocument thumbnailLoader;

  private PageSelectListener listener;

  private int visiblePages = 1;

  /**
   * 0-based position of the highlighted page; it is read whenever a page view is created, so pages
   * attached later also show the right shadow.
   */
  private int selectedPosition = 0;

  public ThumbnailPagerAdapter(Activity activity, PageRange pageRange, PdfDocument thumbnailLoader) {
    this.activity = activity;
    this.pageRange = pageRange;
    this.thumbnailLoader = thumbnailLoader;
  }

  /**
   * Only pages currently attached to the pager are visited; each child must carry the Integer
   * position tag set in instantiateItem, or the cast fails.
   */
  private void updateSelectionShadows(ViewPager viewPager) {
    // Check all thumbnails and update shadows
    int childCount = viewPager.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = viewPager.getChildAt(i);
      View shadow;
      int position = (Integer) child.getTag();
      shadow = child.findViewById(R.id.preview_selected_shadow);
      if (position == selectedPosition) {
        shadow.setVisibility(View.VISIBLE);
      } else {
        shadow.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Set maximum number of pages visible on screen
   *
   * @param visiblePages
   */
  public void setVisiblePages(int visiblePages) {
    this.visiblePages = visiblePages;
  }

  /**
   * Select a page for viewing.
   *
   * @param position
   * @param viewPager
   */
  public void selectPage(int position, ViewPager viewPager) {
    // Unlike a tap, this does not notify the listener; it only moves the highlight.
    this.selectedPosition = position;
    updateSelectionShadows(viewPager);
  }

  /**
   * Set listener for notifying on page select event.
   *
   * @param listener
   */
  public void setListener(PageSelectListener listener) {
    this.listener = listener;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    Logger.info(TAG, "destroyItem (" + (position + 1) + ")");

    // After removing the view, finalization and garbage collection are requested through three
    // calls.
    container.removeView((View) object);

    // Force java garbage collection
    System.runFinalization();
    Runtime.getRuntime().gc();
    System.gc();
  }

  @Override
  public int getCount() {
    return pageRange.getPageCount();
  }

  @Override
  public int getItemPosition(Object object) {
    // Returning POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, so
    // their thumbnails are rendered again.
    return POSITION_NONE;
  }

  @Override
  public float getPageWidth(int position) {
    // Each page takes a fraction of the pager width; with visiblePages 4, a page is 0.25 wide and
    // four fit on screen.
    return 1.0f / visiblePages;
  }

  @Override
  public Object instantiateItem(final ViewGroup container, final int position) {
    // Positions are 0-based while captions and rendering use page numbers, so position 0 is page
    // 1.
    int pageNumber = position + 1;
    Logger.info(TAG, "instantiateItem (" + pageNumber + ")");

    final LayoutInflater inflater =
        (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewFlipper flipper = (ViewFlipper) inflater.inflate(R.layout.preview_thumbnail, null);

    // Set image
    ImageView imageView = (ImageView) flipper.findViewById(R.id.preview_photo);
    // Set page number
    final TextView pageCaptionTextView = (TextView) flipper.findViewById(R.id.preview_page_number);
    pageCaptionTextView.setText(String.valueOf(pageNumber));

    // Load image
    loadThumbnail(flipper, imageView, pageNumber);

    // Set selected tint according to selected page
    final View selectedShadow = flipper.findViewById(R.id.preview_selected_shadow);
    if (selectedPosition == position) {
      selectedShadow.setVisibility(View.VISIBLE);
    } else {
      selectedShadow.setVisibility(View.INVISIBLE);
    }

    // Set tag for selection event handler to update selection background
    flipper.setTag(Integer.valueOf(position));

    // The view is added before the listener is set, but a tap can only arrive after this method
    // returns.
    container.addView(flipper);
    // Click listener to set selection to viewed page
    flipper.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The listener is told first, then the highlight moves; the container is cast to
        // ViewPager, so this adapter must only be used with one.
        if (listener != null) {
          listener.onPageSelected(position);
        }
        selectedPosition = position;
        updateSelectionShadows((ViewPager) container);
      }
    });
    return flipper;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  private void loadThumbnail(final ViewFlipper flipper, final ImageView imageView, final int pageNumber) {
    int thumbnailHeight = activity.getResources().getDimensionPixelSize(R.dimen.preview_thumbnail_height);
    // Child 2 is shown while rendering runs; the callback switches to child 0 with the bitmap, or
    // to child 1 when no bitmap comes back.
    flipper.setDisplayedChild(2);
    thumbnailLoader.renderPage(pageNumber, thumbnailHeight, new ThumbnailCallback(flipper, imageView));
  }

  public interface PageSelectListener {
    void onPageSelected(int pageNumber);
  }

  /**
   * Holds the flipper and image of one page, so each render result lands in the view it was
   * requested for.
   */
  class ThumbnailCallback implements PdfDocument.DocumentListener {

    private final ViewFlipper flipper;
    private final ImageView imageView;

    ThumbnailCallback(ViewFlipper flipper, ImageView imageView) {
      this.flipper = flipper;
      this.imageView = imageView;
    }

    @Override
    public void onDocumentOpened(long docToken, Uri uri) {}

    @Override
    public void onPageRendered(Bitmap bitmap) {
      if (bitmap == null) {
        flipper.setDisplayedChild(1);
      } else {
        flipper.setDisplayedChild(0);
        imageView.setImageBitmap(bitmap);
      }
    }
  }
}
