/*
 * Base dialog that sends its own dismissal first to the abstract onClose() hook and then to one
 * optional OnCloseListener. Every constructor registers the dialog as its own dismiss listener,
 * and setOnDismissListener is blocked so that registration cannot be replaced from outside.
 */
package com.hp.android.print.preview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class AbstractDialog extends Dialog implements DialogInterface.OnDismissListener {

    public AbstractDialog(Context context) {
        super(context);
        _init();
    }
    
    public AbstractDialog(Context context, int theme) {
        super(context, theme);
        _init();
    }
    
    public AbstractDialog(Context context, boolean cancelable,
            OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        _init();
    }
    
    /**
     * Calls the superclass setter because this class's own setOnDismissListener throws; being
     * final, subclasses cannot drop the self-registration.
     */
    protected final void _init() {
        // the dialog listens to its own dismissal and reports it through onClose()
        super.setOnDismissListener(this);
    }
    
    /**
     * we are using OnCloseListener instead
     */
    @Override
    public final void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        throw new IllegalStateException ("Can't add a dismiss listener to this dialog. You may want to override onClose()");
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The subclass hook runs before the external listener, so its cleanup is finished by the
        // time the listener is told.
        onClose();
        
        // onClose is raised whenever the dialog is no longer visible
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }
    
    public void setOnCloseListener(OnCloseListener listener) {
        // Only one listener is kept; a later call replaces it, and null turns notification off.
        onCloseListener = listener;
    }
    
    protected abstract void onClose();
    
    protected OnCloseListener onCloseListener;
    
    public interface OnCloseListener {
        public void onClose();
    }
}
