/*
 * Toggle button whose off text is an HTML-formatted label and value, and whose on text gets a
 * leading space. It stays GONE from construction, and from each newly set placeholder, until that
 * placeholder reports a layout with positive width. The button then caps its own width at that
 * width, shows itself and stops listening. setPlaceholder moves the listener from the old
 * placeholder to the new one, so at most one placeholder is watched at a time.
 */
package com.hp.eprint.views;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import com.hp.android.print.R;

/* Toggle button with an "Edit: value" label, hidden until its placeholder has been laid out. */
public class PrintSettingsEditButton extends ToggleButton implements View.OnLayoutChangeListener {

    /**
     * Both arguments are HTML-escaped by setEditText before substitution, and the non-breaking
     * spaces pad the text at both ends.
     */
    private static final String EDIT_FORMAT = "&nbsp;<font color=\"#5F5F5F\">%1$s:</font> %2$s&nbsp;";

    private View placeholder;

    public PrintSettingsEditButton(Context context) {
        super(context);
        hide();
    }

    public PrintSettingsEditButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        hide();
    }

    public PrintSettingsEditButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        hide();
    }

    private void hide() {
        setVisibility(GONE);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                    int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        if (width > 0) {
            if (null != placeholder) {
                // Removing the listener here makes the sizing a one-time step per placeholder, so
                // later layout changes no longer resize the button.
                placeholder.removeOnLayoutChangeListener(this);
            }
            setMaxWidth(width);
            setVisibility(VISIBLE);
        }
    }

    public void setDoneText(String text) {
        if (null != text) {
            // A null text is passed through unchanged.
            text = " " + text;
        }
        setTextOn(text);
    }

    public void setEditText(String text) {
        String editText = TextUtils.htmlEncode(getResources().getString(R.string.cEdit));
        if (!TextUtils.isEmpty(text)) {
            setTextOff(Html.fromHtml(String.format(EDIT_FORMAT, editText, TextUtils.htmlEncode(text))));
        } else {
            setTextOff(editText);
        }
        // Re-apply the checked state so the new text is shown
        setChecked(isChecked());
    }

    public void setPlaceholder(@Nullable View placeholder) {
        if (this.placeholder != placeholder) {
            if (null != this.placeholder) {
                this.placeholder.removeOnLayoutChangeListener(this);
            }
            this.placeholder = placeholder;
            if (null != this.placeholder) {
                hide();
                this.placeholder.addOnLayoutChangeListener(this);
            }
        }
    }
}
