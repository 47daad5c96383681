// Stand-in for com.google.android.maps.MapView of the old Google Maps add-on library, which no registry serves.
// It draws no map: it holds its overlays and child views and remembers where it was panned to.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The API key is ignored.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    /** Moves the map centre. */
    public static class MapController {
        private GeoPoint center;

        /**
         * Only records the point; nothing moves.
         */
        public void animateTo(GeoPoint point) {
            center = point;
        }

        public GeoPoint getCenter() {
            return center;
        }
    }

    /** Places a child view at a point of the map. */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public static final int MODE_MAP = 0;
        public static final int MODE_VIEW = 1;
        public static final int BOTTOM_CENTER = 81;

        public int mode = MODE_VIEW;
        public GeoPoint point;
        public int alignment;

        /**
         * point, mode and alignment are only stored; children lay out as in a plain FrameLayout.
         */
        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
