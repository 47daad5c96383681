/*
 * The tablet host's callbacks: a container reports that it has loaded by tag, turns horizontal
 * scrolling on or off, and asks for a scroll to the right now or later.
 */
package com.hp.android.print;

/**
 * The tablet screen that hosts the source containers (files, e-mail, web, cloud) side by side,
 * told by each container when it has loaded and asked to scroll to the newest column.
 */
public interface OnContainerFragmentLoaded {

	void onFragmentLoaded(String tag);

	void setHorizontalScrollEnabled(boolean enabled);

	void scrollRight();

	void scrollRightLater();
}
