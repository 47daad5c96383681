/*
 * Routes activity results through nested fragments. A child whose parent is also a BaseFragment
 * hands its request to that parent, which records the request code against the child's hash code
 * and later delivers the result straight back to that child. Each level forwards upward the same
 * way, so a result travels back down the whole chain. New intents go to the preview child
 * fragments, and an NFC hint is shown when none of them takes one.
 */
package com.hp.android.print.preview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.preview.render.RenderPreviewFragment;
import com.hp.android.print.utils.Log;

import java.util.List;

/**
 * Base Preview Fragment
 * contains common code for all preview fragment
 * (like handling of nested fragments and so on)
 * 
 */
public abstract class BaseFragment extends Fragment {
	private final static String TAG = BaseFragment.class.getName();
	/**
	 * Maps a request code to the hash code of the child that issued it; a duplicate code
	 * overwrites the earlier child.
	 */
	private final SparseIntArray mRequestCodes = new SparseIntArray();
	private NfcHelper mNfcHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mNfcHelper = new NfcHelper(getActivity());
	}

	public void registerRequestCode(int requestCode, int fragmentHashCode) {
		mRequestCodes.put(requestCode, fragmentHashCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (getParentFragment() instanceof BaseFragment) {
			((BaseFragment) getParentFragment()).registerRequestCode(requestCode, hashCode());
			getParentFragment().startActivityForResult(intent, requestCode);
		} else {
			super.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!checkNestedFragmentsForResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected boolean checkNestedFragmentsForResult(int requestCode, int resultCode, Intent data) {
		// SparseIntArray returns 0 for an absent key, so 0 means no child registered and the
		// result falls through to the normal handling.
		final int hashCode = mRequestCodes.get(requestCode);
		if (hashCode != 0) {
			// The entry is removed before delivery, so each registration is used once.
			mRequestCodes.delete(requestCode);

			List<Fragment> fragmentList = getChildFragmentManager().getFragments();
			if (fragmentList != null) {
				for (Fragment fragment : fragmentList) {
					if (fragment != null && fragment.hashCode() == hashCode) {
						fragment.onActivityResult(requestCode, resultCode, data);
						return true;
					}
				}
			}
		}
		return false;
	}

	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent: " + intent);
		List<Fragment> fragmentList = getChildFragmentManager().getFragments();
		boolean supportedNfc = false;

		if (fragmentList != null) {
			for (Fragment fragment : fragmentList) {

				if (fragment instanceof PrintPreviewFragment || fragment instanceof RenderPreviewFragment) {
					((BasePreviewFragment) fragment).onNewIntent(intent);
					supportedNfc = true;
				}

			}

			// The toast appears only when NFC is idle, the intent parses as an NFC intent, and no
			// preview child received it.
			if (!NfcHelper.isNfcPerformingTask() && mNfcHelper.parseNfcIntent(intent) != null && !supportedNfc) {
				Toast.makeText(getActivity(), R.string.cNFCNextScreen, Toast.LENGTH_LONG).show();
			}
		}
	}

}
