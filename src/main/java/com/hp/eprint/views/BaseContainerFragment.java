/*
 * Leaves both the back decision and the preview lookup to subclasses.
 */
package com.hp.eprint.views;

import com.hp.android.print.preview.PrintPreviewFragment;

/**
 * A tablet tab that hosts a source screen and the print preview it opens. Back is offered to the
 * tab first, and the preview it shows is the current fragment.
 */
public abstract class BaseContainerFragment extends TabletContainer {

    protected abstract PrintPreviewFragment getCurrentFragment();

    protected abstract boolean canHandleBack();

    @Override
    public boolean onBackPressed() {
        // Back is consumed exactly when canHandleBack returns true; this class does no other work
        // on back.
        return canHandleBack();
    }
}
