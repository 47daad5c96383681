package com.hp.android.print.email.callbacks;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Interface for the email form view
 */
public interface EmailFormView {

    /**
     * Returns if the checkbox is ticked
     * @return true if the checkbox was ticked, false otherwise
     */
    Boolean isChecked();

    /**
     * Ticks or not the checkbox
     * @param checked If the checkbox should be ticked or not
     */
    void setChecked(Boolean checked);

    /**
     * Clears the fields
     */
    void clearFields();

    /**
     * Returns the cancel view of the search bar
     * @return the cancel view
     */
    View getCancelView();

    /**
     * Returns the search field
     * @return search field
     */
    EditText getSearchField();

    /**
     * Returns the container layout of this form view
     * @return the layout
     */
    LinearLayout getContainerLayout();

    /**
     * Validates the form
     */
    void validate();
}
