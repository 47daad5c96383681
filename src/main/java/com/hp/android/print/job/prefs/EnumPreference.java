package com.hp.android.print.job.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import com.hp.android.print.R;
import com.hp.android.print.utils.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/** 
 * Replacement for the {@link android.preference.ListPreference} class which
 * does away with the use of strings.
 * 
 * <p>This class handles arrays of enumerated values instead of requiring
 * writers to cast these enums into strings. The values are kept type safe,
 * while the persistent preference store holds the enum value names.
 * 
 * <p>An "entry" consists of a value/summary pair. The value is an instance of
 * the enum class, while the summary is a human-readable string.
 *
 * <p>All values must be instances of the same enum class; see
 * {@link #setEntryValues}. The values can be provided as an enum array, as a
 * {@link CharSequence} array of enum names, as a string array resource of enum
 * names, or through XML. See {@link Enum#valueOf} for details.
 * 
 * <p>Setting {@code autoEntries=true} calls {@link Summarizable#getSummary} on
 * each entry value to derive the entries, replacing any entries set before.
 *
 * <p>Calling {@link #setAutoTitle} with {@code true} sets the title of the
 * preference, if none is set, to the result of a {@code getClassTitle(Context)}
 * method of the enum class, falling back on the simple name of the class.
 * The dialog title is set to the same value if it has not been set.
 *
 * <p>Calling {@link #setAutoSummary} with {@code true} sets the summary of the
 * preference to the summary of the selected value obtained by calling
 * {@link Summarizable#getSummary}.
 *
 * <p>An enum class may be associated with the preference object through XML,
 * using the attribute {@code className}, or programmatically, through
 * {@link #setClass(Class)}.
 */
public class EnumPreference<E extends Enum<E> & Summarizable> extends DialogPreference
{
	public EnumPreference(Context context)
	{
		this(context, null);
	}

	public EnumPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, android.R.attr.dialogPreferenceStyle);
	}

	@SuppressWarnings("unchecked")
	public EnumPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		// Read the styled attributes
		TypedArray a =
			context.obtainStyledAttributes(
				attrs,
				R.styleable.EnumPreference,
				defStyle,
				0);
		// Indexes 3, 4 and 5 of the styleable are read before className so that setClass and the
		// entry setters already see the auto flags.
		mAutoEntries = a.getBoolean(
			3,
			false);
		mAutoTitle = a.getBoolean(
			4,
			false);
		mAutoSummary = a.getBoolean(
			5,
			false);

		Class<E> eClass = null;
		String className = a.getString(0);
		if (className != null) {
			try {
				// The cast is unchecked; setClass then rejects a class that is not an enum, and
				// that IllegalArgumentException is wrapped below.
				eClass = (Class<E>)Class.forName(className);
				setClass(eClass);	// Sets mClass
			} catch (ClassNotFoundException eCNF) {
				throw new IllegalArgumentException(
						"Class not found for attribute \"className\": " + className
					);
			} catch (IllegalArgumentException eIA) {
				throw new IllegalArgumentException(
						"Illegal value of \"className\"",
						eIA
					);
			}
		}

		// Entries are set before entry values so that, with autoEntries on, the derived summaries
		// replace any XML entries.
		CharSequence[] entries =
			a.getTextArray(1);
		setEntries(entries);

		CharSequence[] entryValues =
			a.getTextArray(2);
		// Names can only be turned into enum constants once the class is known, so entryValues
		// without className is rejected.
		if (entryValues != null) {
			if (className == null) {
				throw new IllegalArgumentException(
						"Attribute \"entryValues\" provided without \"className\""
					);
			}

			// Uses the local eClass rather than mClass; both are the same here because setClass
			// succeeded above.
			setEntryValues(entryValues, eClass); // Sets mEntryValues
		}

		String value = a.getString(6);
		if (value != null) {
			// Runs after the class is set, since setValue(String) throws IllegalStateException
			// while mClass is null.
			setValue(value);
		}

		// The TypedArray must be recycled; every attribute has been copied out by this point.
		a.recycle();
	}

	////////////////////////////////////////////////////////////////
	// autoEntries

	/** Set the {@code autoEntries} setting. */
	public void setAutoEntries(boolean autoEntries)
	{
		mAutoEntries = autoEntries;
		if (autoEntries) {
			// Turning the flag on rebuilds entries from the current values at once; turning it off
			// leaves existing entries as they are.
			setEntries(mEntryValues);
		}
	}

	/** Get the {@code autoEntries} setting. */
	public boolean getAutoEntries()
	{
		return mAutoEntries;
	}
	
	////////////////////////////////////////////////////////////////
	// autoTitle

	/** Set the {@code autoTitle} setting. */
	public void setAutoTitle(boolean autoTitle)
	{
		mAutoTitle = autoTitle;
		// Only fills in a missing title, so calling this with false changes nothing.
		setTitleIfAuto(autoTitle, mClass, mClassName);
	}
		
	/** Get the {@code autoTitle} setting. */
	public boolean getAutoTitle()
	{
		return mAutoTitle;
	}
		
	////////////////////////////////////////////////////////////////
	// autoSummary

	/** Set the {@code autoSummary} setting. */
	public void setAutoSummary(boolean autoSummary)
	{
		mAutoSummary = autoSummary;
		// The summary is refreshed from the current value only when the flag is true; false keeps
		// the current summary.
		setSummaryIfAuto(autoSummary, mValue);
	}
		
	/** Get the {@code autoSummary} setting. */
	public boolean getAutoSummary()
	{
		return mAutoSummary;
	}
		
	////////////////////////////////////////////////////////////////
	// mClass

	/** Set the enum class.
	 *
	 * @param eClass    an enum class instance
	 *
	 * @throws IllegalArgumentException if eClass is not an enum class
	 */
	public void setClass(Class<E> eClass) throws IllegalArgumentException
	{
		String eClassName;
		// A null class is accepted and clears both mClass and mClassName without any checks.
		if (eClass == null) {
			eClassName = null;
		} else {
			eClassName = eClass.getName();
			if (!eClass.isEnum()) {
				throw new IllegalArgumentException(
						eClassName + " is not an enum type"
					);
			}
			
			// The title is derived before mClass is assigned, so it uses the class passed in.
			setTitleIfAuto(mAutoTitle, eClass, eClassName);

			// Check summarizable setting
			boolean eIsSummarizable = false;
			if (eClass != null) {
				// Only directly declared interfaces are checked, so a Summarizable inherited
				// through another interface still logs the warning.
				for (Class<?> iface : eClass.getInterfaces()) {
					if (iface == Summarizable.class) {
						eIsSummarizable = true;
						break;
					}
				}
			}
			// A missing Summarizable only logs a warning here; the failure shows up later when
			// getSummary is called.
			if ((mAutoEntries || mAutoSummary) && !eIsSummarizable) {
				Log.w(
						TAG,
						"Class " + eClassName + " does not implement Summarizable"
					);
			}
		}
		mClass = eClass;
		mClassName = eClassName;
	}

	////////////////////////////////////////////////////////////////
	// mEntries

	/** Set the entries.
	 *
	 * @param entries	an array of strings containing summaries of the entries
	 * @see #setEntries(int)
	 * @see #getEntries()
	 */
	public void setEntries(CharSequence[] entries)
	{
		mEntries = entries;
	}

	/** Set the entries from a string array resource given by a pointer.
	 *
	 * @param entriesResId	id of string array resource containing the entry summaries
	 * @see #setEntries(CharSequence[])
	 * @see #getEntries()
	 */
	public void setEntries(int entriesResId)
	{
		setEntries(getContext().getResources().getTextArray(entriesResId));
	}

	/** Set the entries from the summaries of the values array.
	 *
	 * @param values	array of enum class instances
	 * @see #setEntries(CharSequence[])
	 * @see #setEntries(int)
	 * @see #getEntries()
	 */
	private void setEntries(E[] values)
	{
		// A null array leaves mEntries unchanged rather than clearing it.
		if (values != null) {
			int i = values.length;
			CharSequence[] eEntries = new CharSequence[i];
			Context ctx = getContext();
			// Fills from the end; for values {A, B} it sets index 1 then index 0, giving the
			// summaries of A and B in order.
			while (--i >= 0) {
				eEntries[i] = values[i].getSummary(ctx);
			}
			mEntries = eEntries;
		}
	}

	/** Get the entries.
	 *
	 * @return	an array of strings containing summaries of the entries
	 * @see #setEntries(CharSequence[])
	 * @see #setEntries(int)
	 */
	public CharSequence[] getEntries()
	{
		return mEntries;
	}

	////////////////////////////////////////////////////////////////
	// entryValues

	/** Set value array using an array of enum class instances.
	 * 
	 * @param entryValues	an array of enum class instances
	 */
	public void setEntryValues(E[] entryValues)
	{
		// Safety checks: Existence, Same type, Matches mClass
		if (entryValues != null) {
			int i = entryValues.length;
			// An empty array passes every check and is stored, but it never sets mClass.
			if (i > 0) {
				Class<E> eClass = entryValues[0].getDeclaringClass();
				// Index 0 is the reference class, so the loop stops at 1 instead of comparing
				// index 0 with itself.
				while (--i > 0) {
					if(entryValues[i].getDeclaringClass() != eClass) {
						throw new IllegalArgumentException(
								"Values are not all of the same class"
							);
					}
				}
				// The first non-empty value array fixes the class when none is set; after that
				// every array must match it.
				if (mClass == null) {
					setClass(eClass);
				} else if (mClass != eClass) {
					throw new IllegalArgumentException(
							"Values must be all of the current class"
						);
				}
			}
		}
		// A null array is stored as given, and with autoEntries on setEntries then leaves the old
		// entries in place.
		mEntryValues = entryValues;
		if (mAutoEntries) {
			setEntries(entryValues);
		}
	}
	
	/** Set value array using array of enum class names.
	 * 
	 * The names will be converted into enum class instances whose class is the current mClass value.
	 * <br>
	 * <b>Pre:</b> mClass != null<br>
	 * <b>Exception:</b> IllegalStateException if pre not satisfied<br>
	 * <br>
	 * 
	 * @param entryValues	an array of enum class names
	 * 
	 * @see #mClass
	 */
	public void setEntryValues(CharSequence[] entryValues)
	{
		if (mClass == null) {
			throw new IllegalStateException(
					"Class must be set with setClass() first"
				);
		}
		// A null array throws NullPointerException in the helper, which reads its length without a
		// check.
		setEntryValues(entryValues, mClass);
	}

	/** Set value array from string array resource containing enum class names.
	 * 
	 * The names will be converted into enum class instances whose class is the current mClass value.
	 * <br>
	 * <b>Pre:</b> mClass != null<br>
	 * <b>Exception:</b> IllegalStateException if pre not satisfied<br>
	 * <br>
	 * 
	 * @param entryValuesResId	id of string array resource containing the entry names
	 * 
	 * @see #setEntryValues(CharSequence[])
	 * @see #getEntryValues()
	 * @see #mClass
	 */
	public void setEntryValues(int entryValuesResId)
	{
		setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
	}

	/** Set value array using array of enum class names and class type.
	 * 
	 * The names will be converted into enum class instances of the provided class.
	 * 
	 * <br>This method does not set mClass.
	 * 
	 * @param entryValues	an array of enum class names
	 * @param eClass	the enum class
     * 
	 * @see #setEntryValues(CharSequence[])
	 * @see #setEntryValues(int)
	 * @see #mClass
	 */
	@SuppressWarnings("unchecked") /* Cannot verify array cast. All instances are
								    of class eClass by construction */
	private void setEntryValues(CharSequence[] entryValues, Class<E> eClass)
	{
		int i = entryValues.length;
		// Array.newInstance gives an array whose runtime type really is eClass[], so storing
		// constants of eClass is allowed.
		E[] eEntryValues = (E[])Array.newInstance(eClass, i);
		while (--i >= 0) {
			// Enum.valueOf throws IllegalArgumentException for a name that does not match, and
			// NullPointerException for a null one.
			E entry = Enum.valueOf(eClass, entryValues[i].toString());	// If bad value, exception occurs
			eEntryValues[i] = entry;
		}
		mEntryValues = eEntryValues;
		if (mAutoEntries) {
			setEntries(eEntryValues);
		}
	}

	/** Get the entry values.
	 * 
	 * @return an array containing the entry values, or null if none are set.
	 */
	public E[] getEntryValues()
	{
		return mEntryValues;
	}

	////////////////////////////////////////////////////////////////
	// mValue

	/** Set the current value.
	 * 
	 * The current value is the selected enum class instance. <p>If autoSummary
	 * is set, the summary is updated as well.
	 * 
	 * @param value	an enum class instance
	 */
	public void setValue(E value)
	{
		// A null value clears the persisted string and skips the class checks, so it works even
		// before setClass.
		if (value == null) {
			persistString(null);
		} else {
			if (mClass == null) {
				throw new IllegalStateException(
						"Class must be set with setClass() first"
					);
			}
			if (!mClass.isInstance(value)) {
				throw new IllegalArgumentException(
						"Value is not instance of " + mClassName
					);
			}
			persistString(value.name());
		}
		// The field and the summary change only after persisting succeeds and the checks pass.
		mValue = value;
		setSummaryIfAuto(mAutoSummary, value);
	}

	/** Set the current value.
	 * 
	 * The current value is the selected enum class instance. <p>If autoSummary
	 * is set, the summary is updated as well.
	 * 
	 * <br><b>Pre:</b> mClass != null<br>
	 * <b>Exception:</b> IllegalStateException if pre not satisfied<br>
	 * <br>
	 * 
	 * @param value	the string name of an enum class instance
	 */
	public void setValue(String value)
	{
		if (mClass == null) {
			throw new IllegalStateException(
					"Class must be set with setClass() first"
				);
		}
		// A null name makes Enum.valueOf throw NullPointerException, so clearing the value needs
		// setValue(E) with null instead.
		E eValue = Enum.valueOf(mClass, value);	// If bad value, exception occurs
		mValue = eValue;
		setSummaryIfAuto(mAutoSummary, eValue);
		// Persists the given string, which is the same as eValue.name() because valueOf only
		// matches names exactly.
		persistString(value);
	}

	/** Set the current value using an index into the array of entries/entryValues.
	 * 
	 * @param index	an index into the entry values array
	 */
	public void setValueIndex(int index)
	{
		// With no values set this does nothing; an index out of range still throws
		// ArrayIndexOutOfBoundsException.
		if (mEntryValues != null) {
			setValue(mEntryValues[index]);
		}
	}

	/** Get the current value.
	 * 
	 * The current value is the selected enum class instance.
	 * @return the current value
	 */
	public E getValue() {
		return mValue;
	}

	/** Get the current entry.
	 * 
	 * The current entry is the summary for the selected enum class instance.
	 * @return the summary remark for the current value
	 */
	public CharSequence getEntry()
	{
		int index = findIndexOfValue(mValue);
		// Relies on mEntries and mEntryValues being the same length and order; the index comes
		// from the values array.
		return index >= 0 && mEntries != null ? mEntries[index] : null;
	}

	/** Given an enum class instance, find the index in the values array.
	 * 
	 * @param value the enum class instance
	 * @return the index of the instance in the entry values array or -1 if not found
	 * 
	 * @see #mEntryValues
	 */
	public int findIndexOfValue(E value) {
		if (value != null && mEntryValues != null) {
			for (int i = mEntryValues.length - 1; i >= 0; i--) {
				// Identity comparison is enough because enum constants are singletons.
				if (mEntryValues[i] == value) {
					return i;
				}
			}
		}
		// -1 is returned for a null value, for no values, and for a value not in the array.
		return -1;
	}

	/** Parcelable interface -- state saving/restoring data object */
	static final class SavedState extends BaseSavedState
	{
		String value;

		public SavedState(Parcel source) {
			super(source);
			// Fields must be read in the same order writeToParcel writes them: first the super
			// state, then the value.
			value = source.readString();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		/** Parcelable interface -- parcel creator */
		public static final Parcelable.Creator<SavedState> CREATOR =
		new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
	
	////////////////////////////////////////////////////////////////
	// Lifecycle

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		super.onPrepareDialogBuilder(builder);

		// Both arrays are needed because the dialog rows come from mEntries and the chosen value
		// comes from mEntryValues.
		if (mEntries == null || mEntryValues == null) {
			throw new IllegalStateException(
				"EnumPreference requires an entries array and an entryValues array."
			);
		}

		// A value that is not in the list gives -1, which shows the dialog with no row checked.
		mClickedDialogEntryIndex = findIndexOfValue(mValue);
		builder.setSingleChoiceItems(
				mEntries, 
				mClickedDialogEntryIndex,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mClickedDialogEntryIndex = which;
						// Picking a row acts like pressing OK, so onDialogClosed gets
						// positiveResult true even though there is no OK button.
						EnumPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						dialog.dismiss();
					}
				}
			);
		
		//Remove button area for auto-dismissed dialog
		builder.setPositiveButton(null, null);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		
		// Guards against no selection (-1); the value is looked up in mEntryValues, which
		// onPrepareDialogBuilder required to be non-null.
		if (positiveResult && mClickedDialogEntryIndex >= 0 && mEntries != null) {
			final E value = mEntryValues[mClickedDialogEntryIndex];
			// A change listener that returns false stops the value from being stored.
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray typedArray, int index) {
		// The default is kept as the raw string of the enum name.
		return typedArray.getString(index);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		if (restoreValue) {
			// A missing persisted string gives null, which makes setValue(String) throw
			// NullPointerException inside Enum.valueOf.
			setValue(getPersistedString(null));
		} else {
			// defaultValue comes from onGetDefaultValue as a String; any other value is cast to E
			// unchecked.
			if (defaultValue instanceof String) {
				setValue((String)defaultValue);
			} else {
				setValue((E)defaultValue);
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		// A null mValue is saved as a null name.
		myState.value = mValue == null ? null : mValue.name();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// An exact class check, so any other state, including a subclass of SavedState, goes
		// straight to super.
		if (state == null || state.getClass() != SavedState.class) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		if (mClass == null) {
			throw new IllegalStateException(
					"Class must be set with setClass() first"
				);
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// A name that does not match a constant of mClass throws IllegalArgumentException.
		setValue(myState.value == null ? null : Enum.valueOf(mClass, myState.value));
	}

	////////////////////////////////////////////////////////////////
	
	/** Class type used for values and entries */
	private Class<E> mClass;
	/** Class name (mainly for diagnostics) */
	private String mClassName;
	/** Auto entries setting */
	private boolean mAutoEntries;
	/** Auto title setting */
	private boolean mAutoTitle;
	/** Auto summary setting */
	private boolean mAutoSummary;
	/** Array of entries strings */
	private CharSequence[] mEntries;
	/** Array of entry value enum class instances */
	private E[] mEntryValues;
	/** Current value */
	private E mValue;
	/** 
	 * Holds the index of the item clicked, until the dialog is dismissed since
	 * onDialogClosed() does not send an index.
	 */
	private int mClickedDialogEntryIndex;
	
	////////////////////////////////////////////////////////////////

	private void setTitleIfAuto(
		boolean isAuto,
		Class<?> eClass,
		CharSequence eClassName)
	{
		// The title is filled in only when the flag is on and a class is known; a title set before
		// is never overwritten.
		if (isAuto && eClass != null) {
			CharSequence title = getTitle();
			if (title == null) {
				try {
					Method classTitleMethod = getClassTitleMethod(eClass);
					// Invoked as a static method taking a Context; the receiver argument is
					// ignored for static methods.
					title = (CharSequence)classTitleMethod.invoke(
							eClass,
							getContext()
						);
				} catch (Exception e) {
					// Any failure, such as a missing method or an exception thrown inside it,
					// falls back to the simple class name.
					Log.w(TAG, "autoTitle fall-back: " + eClassName, e);
					title = eClass.getSimpleName();
				}
				
				// Set as normal title (for the case where the preference is put in a list)
				super.setTitle(title);
			}
			// Don't overwrite explicitly set dialog title
			if (getDialogTitle() == null) {
				// Uses the title computed here, or the one already set if the preference had a
				// title.
				setDialogTitle(title);
			}
		}
	}

	private static Method getClassTitleMethod(final Class<?> eClass)
		throws PrivilegedActionException
	{
		return AccessController.doPrivileged(
			new PrivilegedExceptionAction<Method>() {
				public Method run() throws NoSuchMethodException {
					Method m =
						eClass.getDeclaredMethod(
							"getClassTitle",
							Context.class
						);
					// Lets a getClassTitle that is not public still be called through reflection.
					m.setAccessible(true);
					return m;
				}
			}
		);
	}

	/** Set the summary of the preference if autoSummary is set. */
	private void setSummaryIfAuto(boolean isAuto, E value) {
		if (isAuto) {
			String summary;
			if (value == null) {
				summary = null;
			} else {
				summary = value.getSummary(getContext());
			}
			// A null value sets a null summary, which clears the text shown.
			super.setSummary(summary);
		}
	}

	private static final String TAG = "EnumPreference";
}
