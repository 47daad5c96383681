/*
 * Supplies one ViewPager page per image Uri. Each page is an inflated flipper that shows the
 * decoded thumbnail, its 1-based page number and a selection shadow. The selected position is
 * shared state. instantiateItem sets the shadow for each page it creates, and a tap on a page or a
 * call to selectPage changes the selection and re-walks the attached pages to move the shadow.
 * setScale should be called before pages are created, because page width and thumbnail width are
 * both divided by it, so it must not be zero.
 */
package com.hp.android.print.preview.photo;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.hp.android.print.R;
import com.hp.android.print.utils.Logger;
import com.hp.eprint.utils.AndroidUtils;

import java.util.ArrayList;

public class PhotoPagerAdapter extends PagerAdapter {

    private static final String TAG = PhotoPagerAdapter.class.getName();

    public interface OnPhotoClickListener {
        void onPhotoClick(int position);
    }

    private ArrayList<Uri> uris;

    private Activity activity;
    /**
     * Number of pages that fit across the pager. For example, scale 3 makes getPageWidth return
     * 1/3 and makes each thumbnail a third of the preview dimension.
     */
    private int scale = 1;
    private int selectedPosition = 0;
    private OnPhotoClickListener listener;

    public PhotoPagerAdapter(Activity activity, ArrayList<Uri> uris) {
        this.activity = activity;
        this.uris = uris;
    }

    /**
     * Only children currently attached to the pager are visited; a page created later gets its
     * shadow from instantiateItem. Each child must carry the Integer position tag set in
     * instantiateItem, or the cast fails.
     */
    private void updateSelectedShadows(ViewPager pager) {
        int childCount = pager.getChildCount();
        for (int it = 0; it < childCount; ++it) {
            View page = pager.getChildAt(it);
            int position = (Integer) page.getTag();
            View v = page.findViewById(R.id.preview_selected_shadow);

            if (position == selectedPosition) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        Logger.info(TAG, "destroyItem (" + (position + 1) + ")");

        ((ViewPager) container).removeView((View) object);

        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so new uris,
        // scale and selection all take effect.
        return POSITION_NONE;
    }

    @Override
    public float getPageWidth(int position) {
        return 1f / scale;
    }

    @Override
    public Object instantiateItem(View container, final int position) {
        Logger.info(TAG, "instantiateItem (" + (position + 1) + ")");

        ViewFlipper v = (ViewFlipper) View.inflate(activity, R.layout.preview_thumbnail, null);
        ImageView photo = (ImageView) v.findViewById(R.id.preview_photo);
        TextView textView = (TextView) v.findViewById(R.id.preview_page_number);
        textView.setText(String.valueOf(position + 1));

        // For example, a 600 px preview dimension with scale 3 gives 200 px per thumbnail.
        int width = activity.getResources().getDimensionPixelSize(R.dimen.fragment_preview) / scale;
        int height = width * activity.getResources().getDimensionPixelSize(R.dimen.preview_thumbnail_height);

        try {
            photo.setImageBitmap(AndroidUtils.decodeSampledBitmap(height, uris.get(position), activity.getContentResolver(), null));
        } catch (Throwable e) {
            Logger.verbose(TAG, "Error making the bitmap", e);
            v.setDisplayedChild(1);
        }

        View selectedShadow = v.findViewById(R.id.preview_selected_shadow);
        if (selectedPosition == position) {
            selectedShadow.setVisibility(View.VISIBLE);
        } else {
            selectedShadow.setVisibility(View.INVISIBLE);
        }

        // updateSelectedShadows reads this tag back to match the page to selectedPosition.
        v.setTag(position);

        ((ViewPager) container).addView(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told before the selection changes; position is the value
                // captured when this page was created.
                if (listener != null) {
                    listener.onPhotoClick(position);
                }

                selectedPosition = position;
                updateSelectedShadows((ViewPager) container);
            }
        });

        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void selectPage(int position, ViewPager pager) {
        selectedPosition = position;
        updateSelectedShadows(pager);
    }

    public void setListener(OnPhotoClickListener listener) {
        this.listener = listener;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
