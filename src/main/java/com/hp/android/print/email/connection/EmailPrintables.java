/*
 * Serializable name-and-size record for one printable attachment, built by
 * EmailOperations.getAttachmentsNames. The readable size is formatted once, in the constructor,
 * with the application context; a size of zero or less gives an empty string.
 */
package com.hp.android.print.email.connection;

import android.text.format.Formatter;

import com.hp.android.print.EprintApplication;

import java.io.Serializable;

public class EmailPrintables implements Serializable {

    private static final long serialVersionUID = 1034684286062329301L;
    String name;
    String sizeFormated;
    int size;

    public EmailPrintables(String name, int size) {
        this.name = name;
        this.sizeFormated = size > 0 ? Formatter.formatFileSize(EprintApplication.getAppContext(), size) : "";
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getSizeFormated() {
        return sizeFormated;
    }
    
    public int getSize(){
        return size;
    }

}
