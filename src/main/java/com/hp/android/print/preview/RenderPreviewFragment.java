package com.hp.android.print.preview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.auth.EPrintAccountManager;
import com.hp.android.print.file.IntelligentFileDeletion;
import com.hp.android.print.gallery.GalleryImageUtils;
import com.hp.android.print.job.CloudRenderService;
import com.hp.android.print.job.IntelligentJobSetup;
import com.hp.android.print.job.JobPrintActivity;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.preview.menu.MenuManagerDocument;
import com.hp.android.print.printer.ServiceDisclaimerActivity;
import com.hp.android.print.utils.ActivityUtils;
import com.hp.android.print.utils.ExternalStorageStateOverseer;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Log;
import com.hp.android.print.utils.MimeType;
import com.hp.android.print.utils.NetworkUtils;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.UriUtils;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.services.analytics.AnalyticsAPI;
import com.hp.eprint.cloud.data.job.PreviewJob;
import com.hp.eprint.ppl.data.service.Service;
import com.hp.eprint.utils.ActivityLifeCycle;
import com.hp.eprint.utils.InternetController;
import com.hp.eprint.utils.NetworkOperation;
import com.hp.eprint.utils.UriException;
import com.hp.ttstarlib.nfc.NfcResult;

import java.util.ArrayList;
import java.util.Observable;

/**
 * RenderPreview. A fragment that displays information about the current render
 * process.
 * 
 */
public class RenderPreviewFragment extends PrintPreview {

    		private static final String PREFIX = RenderPreviewFragment.class.getPackage().getName();
    private static final String TAG = RenderPreviewFragment.class.getName();
    private static final String EXTRA_COST_NETWORK = PREFIX + "extra.COST";

    protected static final int DIALOG_TRANSFER_COST = 1632;

    protected static final int DIALOG_ACTIVATION_REQUIRED_RENDER = 1633;
    protected static final int DIALOG_RENDER_FAILED = 1634;
    protected static final int DIALOG_GENERIC_SERVER_ERROR = 1635;
    protected static final int DIALOG_CANCEL_RENDER = 1636;
    private static final int DIALOG_ACTIVATION_REQUIRED_PRINT = 1637;
    private static final int DIALOG_NO_CONNECTIVITY = 1638;
    private static final int DIALOG_FILETYPE_NOT_SUPPORTED_PPL = 1639;

    public static final String SHOW_COACHMARK_RENDER_PHOTO = "SHOW_COACHMARK_RENDER_PHOTO";

    private static final String TAG_RENDER = "Render";
    private static final int DELAY_TIME = 1000; // delay in millisec time to
                                                // cancel the job

    private static final String RENDERING_DIALOG = "Rendering_Dialog";

    /**
     * The user interface to start the render when needed.
     */
    protected View mRenderNeededView;

    /**
     * The user interface to display the progress and the status of the render
     * process.
     */
    protected View mRenderingView;

    /**
     * The callback listener associate with the this fragment.
     */
    private RenderPreviewCallback mCallbackListener;

    /**
     * The intent receiver for the render result broadcast.
     */
    private final RenderReceiver mRenderReceiver = new RenderReceiver();

    /**
     * The intent filter to register {@link #mRenderReceiver}.
     */
    private final IntentFilter mRenderFilter = new IntentFilter("com.hpeprint.intent.action.RENDER");

    /**
     * The intent receiver for the activation completed broadcast.
     */
    private final ActivationDoneReceiver mActivationDoneReceiver = new ActivationDoneReceiver();

    /**
     * The intent filter to register {@link #mActivationDoneReceiver}.
     */
    private final IntentFilter mActivationDoneFilter = new IntentFilter("com.hpeprint.intent.action.ACTIVATION_COMPLETED");

    /**
     * Flag to check if the rendering process should start or not. Triggered by
     * the user when the button "Render" is clicked after the Activation and
     * Registration is done.
     */
    private boolean mFlagToStartRender = false;

    /**
     * Flag to check if the cost confirmation was already requested from the user.
     */
    private boolean flagToConfirmCost = false; // we will consider not paying
                                               // attention to price cost having
                                               // 3G

    /**
     * A flag that will let us know if user canceled the rendering operation.
     */
    private boolean mIsRenderCanceled = false;

    /**
     * A flag to know if we are in the middle of active render process.
     */
    private boolean mIsRendenring;

    /**
     * The filename of the document that we're processing.
     */
    private TextView mLblDocName;

    /**
     * The Uri of the file that we're processing.
     */
    private Uri mInputUri;

    /**
     * The file size of the file that we're processing.
     */
    private TextView mLblDocSize;

    private Activity mActivity = null;

    private Intent fileIntent;

    private ArrayList<Bundle> filesMetadata;

    /**
     * Flags to notify if the user requested the activation from the click on
     * an activation dialog's activate button (render or print).
     */
    private boolean mActivationRenderRequested;
    private boolean mActivationPrintRequested;

    /**
     * Sets whether this fragment was requested to start the render operation.
     */
    public void setFlagToStartRender(boolean value) {
        mFlagToStartRender = value;
    }

    /**
     * @return true, if this fragment is in render mode.
     */
    public boolean getIsRendenring() {
        return mIsRendenring;
    }

    /**
     * Sets the flag for the cancel render operation.
     * 
     * @param value
     *            the value of the flag.
     */
    public void setIsRenderCanceled(boolean value) {
        mIsRenderCanceled = value;
    }

    /**
     * @return the status of the Render Cancel Operation
     */
    public boolean getIsRenderCanceled() {
        return mIsRenderCanceled;
    }

    private RenderingDialog mRenderDialog;

    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        InternetController.getInstance().addObserver(this);
        // in case that parent is a fragment
        if (getParentFragment() != null) {
            try {
                mCallbackListener = (RenderPreviewCallback) getParentFragment();
            } catch (ClassCastException e) {
                throw new ClassCastException(getParentFragment().toString() + " must implement "
                        + this.getClass().getName());
            }
        } else {
            try {
                mCallbackListener = (RenderPreviewCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement " + this.getClass().getName());
            }
        }
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInputUri = getArguments().getParcelable(TAG_RENDER);
        mLayoutView = inflater.inflate(R.layout.render_preview, container, false);

        if (customLayoutParams != null) {
            mLayoutView.setLayoutParams(customLayoutParams);
        }
        scrollRight();

        return mLayoutView;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	if (mLayoutView != null && !UiUtils.isPhone()) {
    		mMenuManager = new MenuManagerDocument(this, mContext, mLayoutView);
    	}
    }

    public static RenderPreviewFragment newInstance(Uri render) {
        Bundle argument = new Bundle();
        argument.putParcelable(TAG_RENDER, render);
        RenderPreviewFragment fragment = new RenderPreviewFragment();
        fragment.setArguments(argument);
        return fragment;
    }

    @Override
    protected void onEnvironmentChanged(boolean resetJobAttributes) {

        final Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "Unable to get the activity instance");
        }
        setupViewControls();

        if (mAppLaunched || processExternalIntent() || !UiUtils.isPhone()) {
            // lock the files of the current job
            fileIntent = (Intent) mIntent.clone();
            fileIntent.setAction(IntelligentFileDeletion.ACTION_LOCK_FILES);
            fileIntent.setClass(getActivity(), IntelligentFileDeletion.class);
            activity.startService(fileIntent);

            showCoachmarksOnFirstRun();

        	if (mInputUri != null) {
        		
        		showFileDetailedInfo();

                mIntent.setType(MimeType.fromUri(mInputUri).toString());
                togglePrintButton();

                activity.registerReceiver(mActivationDoneReceiver, mActivationDoneFilter);
        	
                IntelligentJobSetup.setup(mIntent, resetJobAttributes);
        	} else {
    			Intent trackEvent = AnalyticsAPI
    					.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_INVALID);
    			activity.startService(trackEvent);

    			final DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
    				@Override
    				public void onDismiss(DialogInterface dialog) {
    					if (getParentFragment() != null) {
    						getParentFragment().getFragmentManager()
    								.popBackStackImmediate();
    					} else {
    						activity.finish();
    					}
    				}
    			};
    			UiUtils.showSimpleErrorDialog(activity,
    					R.string.cErrorFileInvalid, listener);
    		}
        }
    }

    private void showFileDetailedInfo() {
        mLblDocName = (TextView) getView().findViewById(R.id.preview_lbl_doc_name);
		mLblDocSize = (TextView) getView().findViewById(R.id.preview_lbl_doc_size);
                
            try {
                // set filename
                mLblDocName.setText(UriUtils.extractFileName(mInputUri));
                Bundle fileMetadata = UriUtils.loadMetadata(mInputUri);
                if (filesMetadata == null) {
                    filesMetadata = mIntent
                            .getParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY");
                    if (filesMetadata == null) {
                        filesMetadata = new ArrayList<Bundle>();
                    }
                    filesMetadata.add(fileMetadata);
                    mIntent.putParcelableArrayListExtra("com.hpeprint.intent.extra.FILE_METADATA_ARRAY",
                            filesMetadata);
                }
            } catch (UriException urex) {
                Log.e(TAG, urex.getMessage());
            }
            
            // set filesize
			mLblDocSize.setText("("
					+ FileUtils.getFormattedFileSize(mInputUri) + ")");
			mLblDocSize.setVisibility(View.VISIBLE);

        
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupViewControls();
        showFileDetailedInfo();
        showCoachmarksOnFirstRun();
        
        if (mInputUri != null) {
			try {
				mLblDocName.setText(UriUtils.extractFileName(mInputUri));
			} catch (UriException e) {
				Log.e(TAG, "Error loading File URI", e);
			}
			mLblDocSize.setText("("
					+ FileUtils.getFormattedFileSize(mInputUri) + ")");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mRenderReceiver, mRenderFilter);

        // a file outside our internal directory depends on the external storage
        if (mInputUri != null && !mInputUri.getPath().contains(getActivity().getCacheDir().getPath())
                && !ExternalStorageStateOverseer.isExternalStorageMounted()
                && FileUtils.isValidFile(mInputUri.getPath())) {
            FileUtils.showPreviewNoSdCardMessage(mIntent, getActivity());
        } else {
            if (mFlagToStartRender) { // start render process only is the
                                      // user activation is finished
                requireRenderConditions();
            }
            Intent trackPage = AnalyticsAPI
                    .getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_RENDER_NEEDED);
            getActivity().startService(trackPage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mRenderReceiver);
    }

    @Override
    protected void setupViewControls() {
        super.setupViewControls();

        // set Render needed view ui
        if (getActivity() == null) {
            Log.i(TAG, "Unable to get the activity");
        } else {
            mRenderNeededView = getView().findViewById(R.id.preview_ctn_pre_process);
            Button previewBtn = (Button) getView().findViewById(R.id.preview_btn_render);
            previewBtn.setOnClickListener(this.clickListener);

            // we always prepare (although it is invisible) the contents of the
            // rendering UI
            mRenderingView = getView().findViewById(R.id.preview_ctn_rendering);

            mPrintBtn.setOnClickListener(clickListener);

            if (mIsRendenring) {
                mRenderNeededView.setVisibility(View.GONE);
                mRenderingView.setVisibility(View.VISIBLE);
            }
            
            if (!GalleryImageUtils.isLowDensity()) {
            }
        }
    }

    /**
     * When the user is on a mobile network inform him that he may incur in cost
     * for the transfer of the data.
     */
    protected void confirmRenderWithCost() {
        String fileSize = FileUtils.getFormattedFileSize(mInputUri);
        String fileSizeInfo = String.format(getString(R.string.cAboutToTransferDataCostMayIncur), fileSize);

        Bundle costDialogInfo = new Bundle();
        costDialogInfo.putString(EXTRA_COST_NETWORK, fileSizeInfo);
        showDialog(DIALOG_TRANSFER_COST, costDialogInfo);

        // we will consider not paying attention to price cost having 3G
        flagToConfirmCost = true;
        
		Intent trackPage = AnalyticsAPI
				.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_CONFIRM_COST);
		getActivity().startService(trackPage);
    }

    /**
     * Checks the requirements before the rendering process and starts the
     * render when they are all met.
     */
    protected void requireRenderConditions() {

        // mobile network without Wi-Fi and cost not yet confirmed
        if (NetworkUtils.isMobileNetworkConnected(getActivity()) && !WifiUtils.isWifiConnected(EprintApplication.getAppContext())
                && !flagToConfirmCost) {

			confirmRenderWithCost();
		} else if (!FileUtils.isValidFile(mInputUri.getPath())) {
			Intent trackEvent = AnalyticsAPI
					.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_INVALID);
			getActivity().startService(trackEvent);

			UiUtils.showSimpleErrorDialog(getActivity(),
					R.string.cErrorFileInvalid);
		
        } else {
            render();
        }
    }

    /**
     * Open the specified dialog.
     * 
     * @param id
     *            The dialog ID.
     */
    public void showDialog(int id, Bundle args) {

        // only try to show dialog while the fragment is added.
        if (!isAdded()) {
            Log.d(TAG, "Ignoring dialog since the fragment is not attached.");
            return;
        }

        switch (id) {
            case DIALOG_TRANSFER_COST: {
                String messageCost = args.getString(EXTRA_COST_NETWORK);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(R.string.cWarning);
                builder.setMessage(messageCost);

                builder.setPositiveButton(R.string.cOK, mCostOkClick);
                builder.setNegativeButton(R.string.cCancel, mCancelCostClick);

                builder.show();
                break;
            }
            case DIALOG_ACTIVATION_REQUIRED_RENDER: {
    			Intent trackPage = AnalyticsAPI
						.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ACTIVATION_REQUIRED);
    			mActivity.startService(trackPage);
                UiUtils.showTwoButtonDialog(getActivity(), R.string.cActivationRequired,
                        R.string.cActivationRenderRequired, R.string.cActivate, R.string.cCancel,
                        mActivateRenderClick, mCancelClick);
                break;
            }
            case DIALOG_RENDER_FAILED: {
    			Intent trackEvent = AnalyticsAPI
						.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_RENDERING_PROBLEM);
    			mActivity.startService(trackEvent);
                UiUtils.showTwoButtonDialog(getActivity(), R.string.cOops,
                        R.string.cWeHadProblemDownloading, R.string.cRetry, R.string.cCancel, mRenderClick,
                        mCancelClick);
                break;
            }
            case DIALOG_GENERIC_SERVER_ERROR: {
    			Intent trackEvent = AnalyticsAPI
						.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_ERROR_REACH_SERVER);
    			mActivity.startService(trackEvent);
                UiUtils.showTwoButtonDialog(getActivity(), R.string.cOops, R.string.cWeCouldntReachServer,
                        R.string.cRetry, R.string.cCancel, mRenderClick, mCancelClick);
                break;
            }
            case DIALOG_CANCEL_RENDER:
                UiUtils.showTwoButtonDialog(getActivity(), R.string.cStopPrinting, R.string.cStopPrintingMessage,
                        R.string.cYes, R.string.cNoButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                cancelRenderOperation();

                                // Tell the user that printing was canceled.
                                UiUtils.showToast(getActivity(), getString(R.string.cPrintingIsCanceled));

                                // Finish this activity.
                                getActivity().finish();

                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                break;
       		case DIALOG_NO_CONNECTIVITY:
       		case 3000:
    			Intent trackPage = AnalyticsAPI
						.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_ERROR_NO_INTERNET_CONNECTION);
    			mActivity.startService(trackPage);
              final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                         displayDefaultScreen();
                    }
                };
                
                UiUtils.showSimpleDialog(getActivity(), R.string.cOops,
                 		getString(R.string.cNoInternetConnectionCheckSettings),
                 		onDismissListener);
       		break;
            case DIALOG_ACTIVATION_REQUIRED_PRINT:
    			Intent trackEvent = AnalyticsAPI
						.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ACTIVATION_REQUIRED);
    			mActivity.startService(trackEvent);
                UiUtils.showTwoButtonDialog(getActivity(), R.string.cActivationRequired,
                        R.string.cActivationPrintRequired, R.string.cActivate, R.string.cCancel, 
                        mActivatePrintClick, mCancelClick);
                break;
            case DIALOG_FILETYPE_NOT_SUPPORTED_PPL:
                String name = mIntent.getStringExtra("org.ralvino.intent.extra.PRINTER_MODEL");
                UiUtils.showSimpleDialog(getActivity(), R.string.cOops, String.format(getString(R.string.cServiceDoesNotSupport), name), null);
                break;
            default:
                break;
        }
    }

    /**
     * Call this method when the rendering process have ended.
     */
    public void onRenderingCompleted(Uri uri) {
        ArrayList<Uri> arrayPdf = new ArrayList<Uri>();
        arrayPdf.add(uri);
        String filename = uri.getPath();
        try {
            filename = UriUtils.extractFileName(mInputUri);
        } catch (UriException e) {
            Log.e(TAG, "Error: " + e.getMessage());
        }
        mCallbackListener.onRenderComplete(arrayPdf, filename);
        Log.d(TAG, "Uri is " + uri + " type " + mIntent.getType());
    }

    /**
     * Cancel the current active render operation.
     */
    public synchronized void cancelRenderOperation() {
        Log.d(TAG, "Rendering canceled");
        Activity activity = getActivity();
        Intent intent = IntentUtils.getInternalServiceIntent(activity, "org.ralvino.intent.action.CANCEL_JOB",
                "com.hpeprint.intent.category.CLOUD", CloudRenderService.class);
        activity.startService(intent);

        displayDefaultScreen();
        mFlagToStartRender = false;
        mIsRendenring = false;
        setIsRenderCanceled(true);
        if (mRenderDialog != null && isAdded() && ActivityLifeCycle.isRunning(mActivity)) mRenderDialog.dismiss();
    }

    /**
     * Call this method when the rendering process have failed.
     */
    public void onRenderingFailed() {
        mFlagToStartRender = false;
        Log.d(TAG, "Rendering failed");
        new OnRenderingFail().execute(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        // keep the start flag across the cancel below
        boolean tempFlag = mFlagToStartRender;
        cancelRenderOperation();
        mFlagToStartRender = tempFlag;
        if (mRenderDialog != null) {
            mRenderDialog.dismiss();
        }
    }

    /**
     * Start the render of the input file in the cloud render service, once the
     * user is activated and connected.
     */
    private void render() {
        boolean isUserActivated = EPrintAccountManager.isDefaultAccountRegistered(EprintApplication.getAppContext());
        if (mIsRendenring) {
            Log.d(TAG, "Cancelling rendering since the app is already rendering the document.");
        } else if (!isUserActivated) {
            showDialog(DIALOG_ACTIVATION_REQUIRED_RENDER, null);
        } else if (hasConnectivity() && !WifiUtils.isWirelessDirect(EprintApplication.getAppContext())) {
            setIsRenderCanceled(false);
            mFlagToStartRender = true;
            if (!mInputUri.getPath().contains(getActivity().getCacheDir().getPath())
                    && !ExternalStorageStateOverseer.isExternalStorageMounted()) {
                FileUtils.showPreviewNoSdCardMessage(mIntent, getActivity());
            } else {
                Intent trackPage = AnalyticsAPI
                        .getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_RENDER_RENDERING);
                getActivity().startService(trackPage);

                Intent intent = new Intent(getActivity(), CloudRenderService.class);
                IntelligentJobSetup.setup(mIntent, false);
                intent.setData(mInputUri);
                intent.putExtras(mIntent);
                intent.setAction("com.hpeprint.intent.action.RENDER");
                Log.d(TAG, "intent is " + intent.getAction() + " data = " + intent.getDataString() + " type="
                        + intent.getType());

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRenderNeededView.setVisibility(View.GONE);
                        mRenderingView.setVisibility(View.VISIBLE);
                    }
                });

                getActivity().startService(intent);
                mIsRendenring = true;
            }
        } else {
            showDialog(DIALOG_NO_CONNECTIVITY, null);
        }
    }

    /**
     * Callback method to be invoked when the User cancels the cost dialog
     */
    DialogInterface.OnClickListener mCancelCostClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int arg1) {
            dialog.dismiss();
            displayDefaultScreen();
            flagToConfirmCost = false; // we will consider not paying attention
            // to price cost having
            // 3G
        }
    };

    /**
     * Callback method to be invoked when the user cancel at the cancel render operation dialog.
     */
    DialogInterface.OnClickListener mCancelClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            dialog.dismiss();
            displayDefaultScreen();
            if (mRenderDialog != null) {
                mRenderDialog.dismiss();
                mRenderDialog = null;
            }
        }
    };

    /**
     * Callback method to be invoked when the user clicks on the activate
     * button.
     */
    DialogInterface.OnClickListener mActivateRenderClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            requestActivate(false);
        }
    };

    /**
     * Callback method to be invoked when the user clicks on the activate
     * button.
     */
    DialogInterface.OnClickListener mActivatePrintClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            requestActivate(true);
        }
    };

    /**
     * Callback method to be invoked when the user clicks on the Retry button.
     * This will check the render conditions and trigger the rendering again.
     */
    DialogInterface.OnClickListener mRenderClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            requireRenderConditions();
        }
    };

    /**
     * Callback method to be invoked when the user press OK in the dialog of
     * confirming that he may incur in cost with his 3G network
     */
    DialogInterface.OnClickListener mCostOkClick = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            render();
        }
    };

    /**
     * Callback method to be invoked when the user clicks on the Render button
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.preview_btn_render:
                    requireRenderConditions();
                    break;
                case R.id.preview_btn_print: {
                    
                    // Check the user's activation status.
                    final boolean isUserActivated = EPrintAccountManager.isDefaultAccountRegistered(
                            EprintApplication.getAppContext());
                    
                    // Allow users to print only if they're activated.
                    if (!isUserActivated) {
                    	showDialog(DIALOG_ACTIVATION_REQUIRED_PRINT, null);
                    } else {
						// cancel any running render shortly after starting the print
                        new CancelRenderWithDelay().start();
                        print();
                    }
                    break;
                }
                case R.id.preview_ctn_printer_status_name_change:
                    // show the dialog to cancel the render process
                    showDialog(DIALOG_CANCEL_RENDER, null);
                    break;
                default:
                    break;
            }
        }
    };
    
    private void print() {

		// Before printing, check to ensure the file is valid and available.
    	if (!FileUtils.isValidFile(mInputUri.getPath())) {
			Intent trackEvent = AnalyticsAPI
					.getNewAnalyticsTrackPage(AnalyticsAPI.AnalyticsURL.URL_PREVIEW_ERROR_INVALID);
			getActivity().startService(trackEvent);

			UiUtils.showSimpleErrorDialog(getActivity(),
					R.string.cErrorFileInvalid);
		// If the phone is not connected to the Internet, show an error
    	} else if (!InternetController.getInstance().hasInternet()) {    		
    		UiUtils.showSimpleErrorDialog(getActivity(),
    				R.string.cNoInternetConnectionCheckSettings);
    	} else {

			// If all passes, print the file.
			IntelligentJobSetup.setup(mIntent, false);
			
			String category = mIntent.getStringExtra("org.ralvino.intent.extra.PRINTER_CATEGORY");
			Log.d(TAG, "before setting " + mIntent.getAction());
			mIntent.setAction("org.ralvino.intent.action.PRINT");
			ArrayList<Uri> uris = new ArrayList<Uri>(1);
			uris.add(mInputUri);
			mIntent.putExtra("org.ralvino.intent.extra.DATA_ARRAY", uris);

			IntentUtils.setCategory(mIntent, category);
			
			if (!category.equals("com.hpeprint.intent.category.PPL")) {
				mIntent.setClass(getActivity(), JobPrintActivity.class);
			} else {
				if (!Service.supportsFileTypes(mIntent.getExtras(), mIntent)) {
				    showDialog(DIALOG_FILETYPE_NOT_SUPPORTED_PPL, null);
				    return;
				}
				mIntent.setClass(getActivity(), ServiceDisclaimerActivity.class);
			}
            // cancel any render that may still be running
			Intent intent = new Intent(getActivity(), CloudRenderService.class);
			intent.setAction("org.ralvino.intent.action.CANCEL_JOB");
			getActivity().startService(intent);

			ActivityUtils.startInternalActivityForResult(this, mIntent, 3);
		}
	}

    /**
     * Show {@link #mRenderNeededView} and hide
     * {@link #mRenderingView}
     */
    private void displayDefaultScreen() {
        mRenderNeededView.setVisibility(View.VISIBLE);
        mRenderingView.setVisibility(View.GONE);
    }

    /**
     * This will be called when the user is prompted to
     * click on activate button so we launch the
     * activation flow
     */
    private void requestActivate(boolean print) {

        if (print) {
        	mActivationPrintRequested = true;
        } else {
        	mActivationRenderRequested = true;
        }

        // start with account creation flow.
        EPrintAccountManager.requestAccountCreation(getActivity());
    }

    /**
     * Update the print button for enabled or dismiss actions.
     */
    @Override
    protected boolean getPrintButtonState() {
        // allow users to click on the button in order to activation (and
        // register) if needed.
        return true;
    }

    @Override
    public void onDestroy() {
        try {
            getActivity().unregisterReceiver(mActivationDoneReceiver);
        } catch (IllegalArgumentException e) { // receiver
            // already
            // unregistered
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // if we come back from print setup, consider cancelling the
        // render operation in progress
        if (requestCode == 2 && mFlagToStartRender) {
            Log.d(TAG, "Cancel render since user changed settings/job setup");
            // Cancel the rendering process
            cancelRenderOperation();
            // start the render
            requireRenderConditions();
        }
    }

    /**
     * Callback method that is invoked when the network state changes.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (!hasInternetConnectivity() && !mIsRenderCanceled) {
            // Cancel the rendering process
            cancelRenderOperation();
        }

        super.update(observable, data);
    }

    @Override
    protected String getCoachmarksKey() {
        return SHOW_COACHMARK_RENDER_PHOTO;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "::onNewIntent:");
        NfcHelper nfcHelper = new NfcHelper(getActivity());

        if (bundle != null && bundle.containsKey("org.ralvino.intent.extra.PRINTER")) {
            // the intent carries a printer; nothing to do here
        } else if (NfcHelper.isNfcPerformingTask()) {
            // when fired by the NFC Manager consider that a
            // NFC task is already running
            Log.d(TAG, "::onNewIntent:cancelling the NFC parse");
        } else {
            // parse the intent to get the NFC printer
            NfcResult nfcResult = nfcHelper.nfcParse(intent);

            if (nfcResult == null) {
                Toast.makeText(getActivity(), R.string.cErrorConnectingNfc, Toast.LENGTH_LONG).show();
                Log.d(TAG, "::onNewIntent:cancelling the render process");
            } else {
                // Check the user's activation status.
                boolean isUserActivated = EPrintAccountManager.isDefaultAccountRegistered(
                        EprintApplication.getAppContext());

                if (!isUserActivated) {
    				showDialog(DIALOG_ACTIVATION_REQUIRED_RENDER, null);
                } else if (!InternetController.getInstance().hasInternet()) {
                	showDialog(DIALOG_NO_CONNECTIVITY, null);
                } else {
                    // start the render process.
                	Log.d(TAG, "::onNewIntent:performing task");
                    NfcHelper.setNfcPerformingTask(true);
                    renderingProcess(intent);
                    
                }
            }
        }
    }

    /**
     * Prompt the user with a Render Dialog
     * if not already present
     */
    private void renderingProcess(Intent data) {
        if (mRenderDialog == null) {
            // add the NFC intent to the current intent in order to be processed
            mIntent.putExtra("com.hpeprint.intent.extra.NFC_INTENT", data);

            // Create the render dialog and display it.
            mRenderDialog = new RenderingDialog();
            mRenderDialog.setTargetFragment(this, 0);
            mRenderDialog.show(getFragmentManager(), RENDERING_DIALOG);
        }
    }

    /**
     * Call to show the render dialog. It is public and static so that the fragment manager can
     * create it again, and it reaches this fragment as its target fragment.
     */
    public static class RenderingDialog extends DialogFragment {
        @SuppressLint("InflateParams")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.d(TAG, "Creating a " + RenderingDialog.class.getSimpleName());

            LayoutInflater inflater = getActivity().getLayoutInflater();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(inflater.inflate(R.layout.job_sending_dialog, null));
            builder.setTitle(R.string.cPreparingEllipsis);

            // Set this flag to tell the application that it should start the
            // render operation.
            RenderPreviewFragment fragment = (RenderPreviewFragment) getTargetFragment();
            fragment.mFlagToStartRender = true;
            fragment.mRenderDialog = this;

            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            Log.d(TAG, "::onCancel");
            RenderPreviewFragment fragment = (RenderPreviewFragment) getTargetFragment();
            fragment.cancelRenderOperation();
            fragment.mRenderDialog = null;
            NfcHelper.setNfcPerformingTask(false);
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.d(TAG, "::onDismiss");
            NfcHelper.setNfcPerformingTask(false);
            ((RenderPreviewFragment) getTargetFragment()).mRenderDialog = null;
            super.onDismiss(dialog);
        }
    }
    
    private class CancelRenderWithDelay extends Thread {
		@Override
		public void run() {
			try {
				sleep(DELAY_TIME);
				
				FragmentActivity activity = getActivity();
				if (activity == null) {
					Log.d(TAG, "Fail trying to cancel the render process");
				} else {
					activity.runOnUiThread(new Thread() {
						@Override
						public void run() {
							cancelRenderOperation(); // cancel the render process
						}
					});
				}
			} catch (Exception e) {
				Log.d(TAG, "Fail trying to cancel the render process");
			}
		};
	}
    
    
    public interface RenderPreviewCallback {
        /**
         * Passes the rendered {@link Uri}s and the file name.
         * 
         * @param uri
         * @param fileName
         */
        public void onRenderComplete(ArrayList<Uri> uri, String fileName);
    }

    /**
     * The intent receiver for the render result broadcast.
     */
    private final class RenderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri outputUri = intent.getParcelableExtra(CloudRenderService.EXTRA_RENDER_OUTPUT_URI);
            Log.d(TAG, "service worked " + (outputUri != null));

            if (outputUri != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey(PreviewJob.EXTRA_PRINT_JOB_START_URI)) {
                    mIntent.putExtra(PreviewJob.EXTRA_PRINT_JOB_START_URI,
                            bundle.getString(PreviewJob.EXTRA_PRINT_JOB_START_URI));
                }
                onRenderingCompleted(outputUri);
            } else {
                onRenderingFailed();
            }
            mIsRendenring = false;
        }
    }

    /**
     * The intent receiver for the activation completed broadcast.
     */
    private final class ActivationDoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	if (mActivationPrintRequested) {
                print();
        	} else if (mActivationRenderRequested) {
        		requireRenderConditions();
        	}
        }
    }

    private class OnRenderingFail extends NetworkOperation {
        @Override
        protected void onPostExecute(Boolean connected) {
            mRenderingView.setVisibility(View.GONE);
            if (connected) {
                showDialog(DIALOG_RENDER_FAILED, null);
            } else {
                showDialog(DIALOG_NO_CONNECTIVITY, null);
            }
            super.onPostExecute(connected);
        }

    }
}
