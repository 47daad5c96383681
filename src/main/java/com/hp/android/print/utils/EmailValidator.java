/*
 * Text watcher that checks an address field after every edit and enables the field's action only
 * while the text is usable; isValid and parsePrintPath also serve as static checks. In MODE_EMAIL
 * only an e-mail address counts, and any other mode also takes an IP address.
 */
package com.hp.android.print.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.hp.android.print.printer.PrintPath;

/**
 * Checks the address typed into a field and enables the field's action only while the address is
 * usable: an e-mail address, or (for a printer) also an IP address.
 */
public class EmailValidator implements TextWatcher
{
    /** The field takes an e-mail address only. */
    private static final int MODE_EMAIL = 1;

    private final TextView action;
    private final EditText input;
    private final int mode;

    public EmailValidator(TextView action, EditText input, int mode)
    {
        this.action = action;
        this.input = input;
        this.mode = mode;
        // Called here so the action has the right state before the first edit, for text already in
        // the field.
        updateAction();
    }

    public static boolean isValid(String email)
    {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /** How a printer address reaches its printer: by e-mail, by IP address, or not at all. */
    public static PrintPath parsePrintPath(String address)
    {
        if (isValid(address))
        {
            return PrintPath.EMAIL;
        }
        if (address != null && Patterns.IP_ADDRESS.matcher(address.trim()).matches())
        {
            return PrintPath.IP_ADDRESS;
        }
        return PrintPath.NONE;
    }

    private void updateAction()
    {
        String text = input.getText().toString();
        boolean usable = mode == MODE_EMAIL ? isValid(text) : parsePrintPath(text) != PrintPath.NONE;
        action.setEnabled(usable);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        updateAction();
    }
}
