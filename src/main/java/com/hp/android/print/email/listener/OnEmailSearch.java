/*
 * Exposes the search state, the search, filter and cancel views, and calls to enable the search
 * button and to set or clear the filter selection.
 */
package com.hp.android.print.email.listener;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Search Listener
 */
public interface OnEmailSearch
{
    Boolean isSearching();
    EditText getSearchView();
    LinearLayout getFilterOptionsView();
    View getCancelView();
    void setSearchButtonEnabled(Boolean isEnabled);
    void selectDefaultFilterOption();
    void cleanUpFilterSelection();
}
