/*
 * Shows the printer name, job settings text, a status icon and a progress bar in one panel pinned
 * to the bottom, and setViewState switches which of them are visible. The overridden enabled,
 * clickable and focusable setters throw IllegalStateException unless the stateChanging flag is
 * raised, so those flags are meant to change only inside setViewState or setOnClickListener, which
 * raise it first.
 */
package com.hp.android.print.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hp.android.print.DebugLog;
import com.hp.android.print.R;

/**
 * A panel which contains the current state and configuration information about
 * the current print job, as well as the current printer. The panel is
 * configured as clickable ROW a {@link RelativeLayout}.
 */
public class SettingsView extends RelativeLayout
{

	private static final String logTag = SettingsView.class.getSimpleName();
	/** whether or not to print debugging information */
	private static final boolean debugLogging = DebugLog.isLoggable(logTag, Log.DEBUG);

	private TextView progressText;
	private TextView printerNameText;
	private TextView settingsText;
	private ImageView statusIcon;
	private ImageView expanderIcon;
	private ProgressBar progressBar;

	private ViewState viewState;

	/**
	 * Raised while setViewState or setOnClickListener runs; checkStateAccess rejects the guarded
	 * setters whenever it is false.
	 */
	private volatile boolean stateChanging = false;

	public SettingsView(Context context, AttributeSet attr)
	{
		super(context, attr);
		initViews();
	}

	public SettingsView(Context context, AttributeSet attr, int defStyle)
	{
		super(context, attr, defStyle);
		initViews();
	}

	private void initViews()
	{
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, so the full-width, bottom-aligned params built below decide
		// its placement.
		final View v = inflater.inflate(R.layout.settings, null);
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		lp.addRule(ALIGN_PARENT_BOTTOM);

		addView(v, lp);

		statusIcon = (ImageView) v.findViewById(R.id.printer_status);
		expanderIcon = (ImageView) v.findViewById(R.id.expander);
		settingsText = (TextView) v.findViewById(R.id.printer_settings);
		printerNameText = (TextView) v.findViewById(R.id.printer_name);
		progressText = (TextView) v.findViewById(R.id.print_in_progress);
		progressBar = (ProgressBar) v.findViewById(R.id.delay);

		// Both constructors end here, so each panel starts enabled and shows the settings text
		// instead of the progress views.
		setViewState(ViewState.PREVIEWING);
	}

	/** throw an exception if stateChanging is false */
	private void checkStateAccess()
	{
		if (!stateChanging)
		{
			throw new IllegalStateException("states can only be altered by calling setViewState");
		}

	}

	public final ViewState getViewState()
	{
		return viewState;
	};

	public final void setStatusIcon(int iconResID)
	{
		statusIcon.setImageResource(iconResID);
	}

	public final void setViewState(ViewState newState)
	{
		if (debugLogging)
		{
			if (newState == ViewState.ERROR)
			{
				String message = "Setting view state to " + newState.name();
			}
		}
		// Raised before the switch because every branch calls setEnabled, which would otherwise
		// throw.
		stateChanging = true;
		viewState = newState;
		switch (newState)
		{
			case ERROR:
				progressText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				settingsText.setVisibility(View.VISIBLE);
				// ERROR and PRINTING both disable the panel, which through setClickable also hides
				// the expander icon; they differ only in whether settings text or progress is
				// shown.
				setEnabled(false);
				invalidate();
				break;
			case PRINTING:
				progressText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				settingsText.setVisibility(View.GONE);
				setEnabled(false);
				invalidate();
				break;
			case PREVIEWING:
				setEnabled(true);
				settingsText.setVisibility(View.VISIBLE);
				progressText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				invalidate();
				return;
		}
		// Clears the guard after ERROR or PRINTING; for example, after setViewState(PRINTING) a
		// direct call to setEnabled(true) throws IllegalStateException.
		stateChanging = false;
	}

	public final void setPrinterName(String name)
	{
		// Naming a printer also resets the status icon to the OK drawable, replacing any icon set
		// earlier.
		setStatusIcon(R.drawable.ic_printer_ok);
		printerNameText.setText(name);
	}

	public final int getProgressMax()
	{
		return progressBar.getMax();
	}

	public final void setProgress(int progress)
	{
		progressBar.setProgress(progress);
	}

	public final void setSettingsText(String settings)
	{
		settingsText.setText(settings);
	}

	@Override
	public void setClickable(boolean clickable)
	{
		checkStateAccess();
		expanderIcon.setVisibility(clickable ? View.VISIBLE : View.GONE);
		super.setClickable(clickable);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		checkStateAccess();
		if (debugLogging)
		{
			String message = "Settings " + (enabled ? "enabled" : "disabled");
		}
		// Goes through the guarded setClickable and setFocusable, so one call keeps all three
		// flags and the expander icon in step.
		setClickable(enabled);
		setFocusable(enabled);
		super.setEnabled(enabled);
	}

	@Override
	public void setFocusable(boolean focusable)
	{
		checkStateAccess();
		super.setFocusable(focusable);
	}

	@Override
	public void setOnClickListener(android.view.View.OnClickListener l)
	{
		// Android's View.setOnClickListener calls setClickable(true) on a view that is not
		// clickable, so the guard is raised around it to keep checkStateAccess from throwing.
		stateChanging = true;
		super.setOnClickListener(l);
		stateChanging = false;
	}

}
