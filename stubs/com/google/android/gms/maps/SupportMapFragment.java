// Stand-in for com.google.android.gms.maps.SupportMapFragment. The served play-services-maps 17.0.0
// builds it on androidx fragments, while this app hosts it in a support-library FragmentActivity;
// this class takes its place (same name, built over the AAR's copy) on the support Fragment.
// There is no map engine on this machine: the fragment shows a plain placeholder and, as on a
// device without Google Play services, never delivers a GoogleMap to getMapAsync.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<OnMapReadyCallback>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView placeholder = new TextView(inflater.getContext());
        placeholder.setBackgroundColor(Color.rgb(200, 220, 200));
        placeholder.setTextColor(Color.BLACK);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setText("Map");
        return placeholder;
    }

    /** Kept until a map exists; with no map engine here that never happens. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pendingCallbacks.add(callback);
    }
}
