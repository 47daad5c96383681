package com.hp.android.print.preview;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.hp.android.print.R;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.preview.render.RenderPreviewFragment;
import com.hp.android.print.utils.Logger;

import java.util.List;

/**
 * Routes activity results and new intents to nested preview fragments.
 */
public abstract class BasePreviewFragment extends Fragment implements LayoutAdjustable {

	private final static String TAG = BasePreviewFragment.class.getName();

	/**
	 * Keeps track of calls that are made with startActivityForResult.<br/>
	 * The <b>key</b> is the request code of the call.<br/>
	 * The <b>value</b> is the hashcode of the fragment the call was made from.<br/>
	 * This allows results to be sent to the correct fragment regardless of the nesting of fragments.
	 */
	private final SparseIntArray mPendingRequests = new SparseIntArray();
	protected ViewGroup.LayoutParams layoutParams;
	private NfcHelper nfcHelper;

	/**
	 * Key is the request code, value the hashCode of the child fragment that started it.
	 */
	public void registerRequest(int requestCode, int fragment) {
		mPendingRequests.put(requestCode, fragment);
	}

	@Override
	public void applyLayoutParams(final ViewGroup.LayoutParams layoutParams) {
		Logger.info(TAG, "::setFragmentLayoutParams");
		this.layoutParams = layoutParams;
	}

	/**
	 * Dispatches a result to
	 * {@link Fragment#onActivityResult(int, int, Intent)}
	 * of the child Fragment that made the request.
	 *
	 * @return true if a child Fragment received the result.
	 */
	protected boolean dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// SparseIntArray returns 0 for unknown keys, so 0 means no pending request. The entry is
		// removed before dispatch so each result is delivered at most once; matching is by
		// hashCode, so a recreated child instance does not match.
		final int request = mPendingRequests.get(requestCode);
		if (request != 0) {
			mPendingRequests.delete(requestCode);
			final List<Fragment> fragments = getChildFragmentManager().getFragments();
			if (fragments != null) {
				for (Fragment fragment : fragments) {
					if (fragment != null && fragment.hashCode() == request) {
						fragment.onActivityResult(requestCode, resultCode, data);
						handled = true;
						break;
					}
				}
			}
		}
		return handled;
	}

	protected void onNewIntent(Intent intent) {
		Logger.info(TAG, "onNewIntent: " + intent);
		final List<Fragment> fragments = getChildFragmentManager().getFragments();
		// The NFC toast shows only when neither this fragment nor any child is a preview fragment;
		// nfcHelper is created in onCreate and must exist before this runs.
		boolean checkNfc = this instanceof PrintPreviewFragment;
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof PrintPreviewFragment || fragment instanceof RenderPreviewFragment) {
					((BasePreviewFragment) fragment).onNewIntent(intent);
					checkNfc = true;
				}
			}

			if (!NfcHelper.isNfcPerformingTask() && nfcHelper.parseNfcIntent(intent) != null && !checkNfc) {
				Toast.makeText(getActivity(), R.string.cNFCNextScreen, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!dispatchActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nfcHelper = new NfcHelper(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		nfcHelper.nfcOnDestroy();
	}

	@Override
	public void refresh() {
		Logger.info(TAG, "::resizeFragmentSize");
		View view = getView();
		if (layoutParams != null && view != null) {
			view.setLayoutParams(this.layoutParams);
		}
	}

	@Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Each nested level registers the request and forwards it, so the chain reaches the
        // topmost fragment.
        if(getParentFragment() instanceof BasePreviewFragment) {
            ((BasePreviewFragment) getParentFragment()).registerRequest(requestCode, this.hashCode());
			// route the call through the parent so the result can be dispatched back to this fragment
            getParentFragment().startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }
}
