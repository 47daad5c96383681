/*
 * Keyword search screen whose layout adds a search button wired to the base search; it also stops
 * location updates whenever it pauses.
 */
package com.hp.android.print.printer;

import android.os.Bundle;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.utils.LocationUtils;

public class SearchServiceMapsActivity extends SearchServiceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView searchButton =(TextView)  findViewById(R.id.search_service_text_search_button);
        searchButton.setOnClickListener(searchClickListener);
    }

    @Override
    protected void onPause() {
        LocationUtils.stopLocationUpdates();
        super.onPause();
    }

}
