package com.hp.android.print.ui;

/**
 * What a preview screen is doing: showing the preview, printing, or showing an error.
 */
public enum ViewState {
	PREVIEWING,
	PRINTING,
	ERROR
}
