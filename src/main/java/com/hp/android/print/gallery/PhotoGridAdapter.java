/*
 * Feeds a grid of one album's images, where each cell shows a thumbnail, a check box and an
 * overlay for unsupported images. Thumbnails are generated on a shared background thread and put
 * on screen from the main thread, where a recently-used stack caps how many stay in memory.
 * Tapping a thumbnail either deselects it or runs validateImage, which checks the selection count,
 * file type, file, storage and image size, and shows an error dialog for each failure. Results go
 * to the SelectionListener, which also supplies the selection count used for the limit.
 */
package com.hp.android.print.gallery;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.hp.android.print.R;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.services.analytics.AnalyticsIntents;

import java.util.Stack;

public class PhotoGridAdapter extends BaseAdapter
{
  private final LayoutInflater inflater;
  private final AlbumPreview albums;
  /**
   * The most recently shown image sits at index 0 and the least recently shown at the top, so pop
   * evicts the oldest. Only the main thread touches it, in getView and in the posted update
   * runnable.
   */
  private final Stack<ImageObject> recentlyUsed;
  /**
   * Memory class / 8 * 100 with integer division: a 64 MB class gives 800 thumbnails and a 60 MB
   * class gives 700.
   */
  private final int cacheSize;
  /**
   * Bound to the looper of the thread that constructs the adapter, so the adapter must be built on
   * the main thread for updates to reach the views.
   */
  private final Handler mainHandler = new Handler();
  private final Handler thumbHandler;
  private static final int CACHE_SCALE = 100;
  private static final int MEMORY_DIVISOR = 8;
  private static final int MAX_SELECTION = 10;
  private Activity activity;

  private SelectionListener selectionListener;
  private static HandlerThread thumbThread;

  /** The thumbnail worker thread shared by the gallery's adapters, started on first use. */
  static synchronized HandlerThread getThumbThread()
  {
    // Synchronized so that adapters created at the same time still start only one thread.
    if (thumbThread == null)
    {
      thumbThread = new HandlerThread("ThumbsThread");
      thumbThread.start();
    }
    return thumbThread;
  }

  /**
   * Only VALID_FILE selects an image; INVALID_SIZE and CORRUPTED_OR_INVALID_FILE mark it
   * unsupported, and the other two leave it unchanged.
   */
  private enum SelectionStatus
  {
    INVALID_SIZE,
    MAX_ALLOWED_SELECTED,
    CORRUPTED_OR_INVALID_FILE,
    STORAGE_UNAVAILBLE,
    VALID_FILE;

    SelectionStatus()
    {
    }
  }

  public PhotoGridAdapter(ImageBucket items, Activity a, SelectionListener m)
  {
    inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Wraps every image of the bucket as an ImageObject; grid positions are indexes into this
    // list.
    albums = new AlbumPreview(items, a);
    recentlyUsed = new Stack<ImageObject>();
    cacheSize = ((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / MEMORY_DIVISOR * CACHE_SCALE;
    // One worker thread, shared by all adapters and kept alive for reuse, so thumbnails are
    // generated one at a time in request order.
    thumbHandler = new Handler(getThumbThread().getLooper());

    activity = a;
    selectionListener = m;

  }


  /**
   * Counts only this album, unlike the listener's count that the selection limit uses.
   */
  public int getSelectedCount()
  {
    int items = 0;
    for (int i = 0; i < albums.getItemCount(); i++)
    {
      if (albums.getItem(i).isSelected()) items++;
    }
    return items;
  }

  @Override
  public int getCount()
  {
    return albums == null ? 0 : albums.getItemCount();
  }

  @Override
  public Object getItem(int position)
  {
    // Returns null for an empty album; otherwise an out-of-range position throws.
    return albums.getItemCount() > 0 ? albums.getItem(position) : null;
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent)
  {
    final ViewHolder holderRef;

    // A view without a holder tag is treated as new and inflated again.
    if (convertView == null || convertView.getTag() == null)
    {
      convertView = inflater.inflate(R.layout.image_gallery_images_grid, null);
      holderRef = new ViewHolder();
      holderRef.thumb = (ImageView) convertView.findViewById(R.id.img_thumb);
      holderRef.checkbox = (CheckBox) convertView.findViewById(R.id.img_checkbox);
      holderRef.loading = (ProgressBar) convertView.findViewById(R.id.thumb_loading);
      holderRef.overlay = (ImageView) convertView.findViewById(R.id.img_overlay_invalid_resolution);
    }
    else
    {
      holderRef = (ViewHolder) convertView.getTag();
    }

    holderRef.position = position;
    // Recycled views keep the previous cell's state, so visibility is reset on every bind.
    holderRef.loading.setVisibility(View.VISIBLE);
    holderRef.thumb.setVisibility(View.INVISIBLE);
    holderRef.overlay.setVisibility(View.GONE);
    holderRef.checkbox.setVisibility(View.VISIBLE);

    if (albums.getItem(position).isSelected())
    {
      holderRef.checkbox.setChecked(true);
      holderRef.checkbox.setButtonDrawable(R.drawable.checkbox_normal);
    }
    else
    {
      holderRef.checkbox.setButtonDrawable(R.drawable.checkbox_unchecked);
      holderRef.checkbox.setChecked(false);
    }

    if (albums.getItem(position).isUnsupported())
    {
      holderRef.overlay.setClickable(true);
      holderRef.overlay.setVisibility(View.VISIBLE);
      holderRef.checkbox.setVisibility(View.GONE);
    }

    // A cache hit moves the image to the front and shows its thumbnail at once; a miss queues
    // generation on the worker thread.
    int idx = recentlyUsed.indexOf(albums.getItem(position));
    if (idx >= 0)
    {
      recentlyUsed.removeElementAt(idx);
      recentlyUsed.insertElementAt(albums.getItem(position), 0);

      holderRef.thumb.setImageDrawable(albums.getItem(position).getThumbnail());
      holderRef.loading.setVisibility(View.GONE);
      holderRef.thumb.setVisibility(View.VISIBLE);
    }
    else
    {
      Runnable t = new Runnable()
      {
        @Override
        public void run()
        {
          // The view may have been recycled for another position while this work waited in the
          // queue; then generation is skipped.
          if (holderRef.position == position)
          {
            final ImageObject image = albums.getItem(position);
            image.generateThumbnail();
            Runnable update = new Runnable()
            {
              @Override
              public void run()
              {
                // Removing before inserting keeps one entry per image; when the stack grows past
                // cacheSize the last entry, the least recently used, loses its thumbnail.
                recentlyUsed.remove(image);
                recentlyUsed.insertElementAt(image, 0);
                if (recentlyUsed.size() > cacheSize)
                {
                  ImageObject oldThumb = recentlyUsed.pop();
                  oldThumb.releaseThumbnail();
                }
                // Checked again because the view may have been rebound while the thumbnail was
                // generated; the cache is updated in either case.
                if (holderRef.position == position)
                {
                  holderRef.thumb.setImageDrawable(image.getThumbnail());
                  holderRef.loading.setVisibility(View.GONE);
                  holderRef.thumb.setVisibility(View.VISIBLE);

                  if (image.isUnsupported())
                  {
                    holderRef.overlay.setClickable(true);
                    holderRef.overlay.setVisibility(View.VISIBLE);
                    holderRef.checkbox.setVisibility(View.GONE);
                  }
                }
              }
            };
            mainHandler.post(update);
          }
        }
      };

      thumbHandler.post(t);
    }

    convertView.setFocusable(false);
    convertView.setTag(holderRef);
    holderRef.thumb.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        // The listener captures the bound position and each bind sets a new one, so a tap acts on
        // the cell as currently shown.
        GalleryImage img = albums.getItem(position).getItem();
        Uri uri = Uri.fromFile(albums.getItem(position).getFile());
        // Deselecting needs no validation.
        if (albums.getItem(position).isSelected())
        {
          holderRef.checkbox.setButtonDrawable(R.drawable.checkbox_unchecked);
          holderRef.checkbox.setChecked(false);
          albums.getItem(position).setSelected(false);
          selectionListener.onSelectionChanged(false, uri, img);
        }
        else
        {
          // check if file is valid
          Uri fileUri = Uri.fromFile(albums.getItem(position).getFile());
          SelectionStatus status = validateImage(fileUri);
          switch (status)
          {
            case VALID_FILE:
              holderRef.checkbox.setButtonDrawable(R.drawable.checkbox_normal);
              holderRef.checkbox.setChecked(true);
              albums.getItem(position).setSelected(true);
              selectionListener.onSelectionChanged(true, uri, img);
              break;

            case INVALID_SIZE:
            case CORRUPTED_OR_INVALID_FILE:
              holderRef.overlay.setVisibility(View.VISIBLE);
              holderRef.overlay.setClickable(true);
              albums.getItem(position).setUnsupported(true);
              break;

            // MAX_ALLOWED_SELECTED and STORAGE_UNAVAILBLE leave the cell unchanged; validateImage
            // has already shown the message or the error screen.
            default:
              break;
          }
        }
      }
    });


    return convertView;
  }

  private SelectionStatus validateImage(Uri uri)
  {
    final int MAX_SELECTION_ALLOWED = MAX_SELECTION;
    SelectionStatus status = SelectionStatus.CORRUPTED_OR_INVALID_FILE;
    // The count comes from the listener, which may cover more than this album; selection stops
    // when the count equals MAX_SELECTION, 10.
    boolean maxNumReached = (selectionListener.getSelectedCount() == MAX_SELECTION_ALLOWED);

    if (maxNumReached)
    {
      status = SelectionStatus.MAX_ALLOWED_SELECTED;
      showErrorDialog(R.string.cMaxNumberOfImagesSelected, AnalyticsIntents.PageUrl.URL_PHOTOS_MAX_SELECTION, MAX_SELECTION_ALLOWED);
    }
    else if (GalleryImageUtils.isWebp(uri) || GalleryImageUtils.isGif(uri) || GalleryImageUtils.isBmp(uri))
    {
      // WebP, GIF and BMP keep the default CORRUPTED_OR_INVALID_FILE status, and the message names
      // the file's extension.
      showErrorDialog(R.string.cFormatNotSupported, null, FileUtils.getExtension(uri.getLastPathSegment()));
    }
    else if (!FileUtils.isValidFile(uri.getPath()))
    {
      showErrorDialog(R.string.cErrorFileNotAvailable, null);
    }
    else
    {
      if (!ExternalStorageStateOverseer.isAvailable())
      {
        status = SelectionStatus.STORAGE_UNAVAILBLE;
        // Unavailable storage replaces the whole activity layout with the no-photos screen instead
        // of showing a dialog.
        activity.setContentView(R.layout.custom_gallery_no_photos);
        FileUtils.showSdcardNotAvailable(activity.getIntent(), activity);
      }
      else if (!GalleryImageUtils.isLargeEnough(uri.getPath()))
      {
        status = SelectionStatus.INVALID_SIZE;
        showErrorDialog(R.string.cSmallImage, AnalyticsIntents.PageUrl.URL_ERROR_SMALLER_IMAGE);
      }
      else
      {
        // Reached only when every earlier check has passed.
        status = SelectionStatus.VALID_FILE;
      }

    }

    return status;
  }

  private void showErrorDialog(int messageRes, AnalyticsIntents.PageUrl pageUrl, Object... arguments)
  {
    // An analytics page view is sent only when a page is given.
    if (pageUrl != null)
    {
      Intent errorIntent = AnalyticsIntents.pageIntent(pageUrl);
      activity.startService(errorIntent);
    }
    final AlertDialog dl = DialogUtils.createDialogBuilder(activity).create();
    dl.setTitle(R.string.cOops);
    // The arguments fill the message's format placeholders, such as the limit of 10 or the file
    // extension.
    dl.setMessage(activity.getResources().getString(messageRes, arguments));
    dl.setOnCancelListener(new DialogInterface.OnCancelListener()
    {

      @Override
      public void onCancel(DialogInterface dialog)
      {
        dl.dismiss();
      }
    });
    dl.show();
  }

  class ViewHolder
  {
    ImageView thumb;
    CheckBox checkbox;
    ImageView overlay;
    ProgressBar loading;

    /**
     * The position this view currently shows, compared by queued thumbnail work before it touches
     * the view.
     */
    int position;
  }

  public interface SelectionListener
  {
    /**
     * The selection count across the host, used for the limit check.
     */
    public int getSelectedCount();


    /**
     * Called after a cell's selection flag changes, with the file URI and the underlying image.
     */
    public void onSelectionChanged(boolean isSelected, Uri photoUri, GalleryImage object);
  }
}
