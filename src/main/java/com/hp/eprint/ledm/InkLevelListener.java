/*
 * Callback that receives an InkLevel reading when one is delivered.
 */
package com.hp.eprint.ledm;

import com.hp.android.print.printer.manager.InkLevel;

public interface InkLevelListener {

    public void onInkLevel(InkLevel inkLevel);

}
