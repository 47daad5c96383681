/*
 * Runs a preview screen for a document that must be converted by CloudRenderService before it can
 * be printed. A render starts from the render button, a settings change, a resume or an NFC
 * intent. It passes checks for account registration, connectivity, metered data and file
 * readability, then goes to the service as an intent. CloudRenderReceiver, registered between
 * onResume and onPause, takes the output path, swaps it into the job and hands the job to the
 * host. The flags renderRequested, rendering and keepRendering are shared by lifecycle callbacks,
 * dialogs and the network observer, and cancelRendering resets them together.
 */
package com.hp.android.print.preview.render;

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
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.hp.android.print.EprintApplication;
import com.hp.android.print.R;
import com.hp.android.print.pendingactions.PendingAction;
import com.hp.android.print.pendingactions.PendingActionsManager;
import com.hp.android.print.auth.EprintAccounts;
import com.hp.android.print.file.IntelligentFileDeletion;
import com.hp.android.print.job.CloudRenderService;
import com.hp.android.print.nfc.NfcHelper;
import com.hp.android.print.preview.PrintPreviewFragment;
import com.hp.android.print.preview.job.JobDetails;
import com.hp.android.print.preview.menu.PageRangeMenu;
import com.hp.android.print.utils.DialogUtils;
import com.hp.android.print.utils.EprintObservable;
import com.hp.android.print.utils.FileType;
import com.hp.android.print.utils.FileUtils;
import com.hp.android.print.utils.IntentUtils;
import com.hp.android.print.utils.Logger;
import com.hp.android.print.utils.NetworkConnectivity;
import com.hp.android.print.utils.UiUtils;
import com.hp.android.print.utils.WifiUtils;
import com.hp.android.services.analytics.AnalyticsIntents;
import com.hp.eprint.cloud.data.job.JobRequest;
import com.hp.eprint.utils.ActivityTracker;
import com.hp.eprint.utils.ConnectionCheckTask;
import com.hp.eprint.utils.InternetController;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/**
 * The hosting parent fragment, or the activity when there is no parent, must implement
 * JobDetailsListener; onAttach enforces this by throwing ClassCastException.
 */
public class PreviewRenderFragment extends PrintPreviewFragment {

	/* Progress dialog shown while an NFC job is being prepared. It keeps only a
	 * weak reference to the fragment. */
	public static class RenderProgressDialog extends DialogFragment {

		/**
		 * Held weakly so the dialog does not keep the fragment reachable; every callback checks
		 * both the reference and its referent for null and skips fragment work when either is
		 * gone.
		 */
		WeakReference<PreviewRenderFragment> activityRef;
		
		/**
		 * The arguments bundle is empty; setActivity must be called before the dialog is shown, or
		 * its callbacks cannot reach the fragment.
		 */
		public static RenderProgressDialog newInstance() {
	        Bundle args = new Bundle();

	        RenderProgressDialog fragment = new RenderProgressDialog();
	        fragment.setArguments(args);
	        return fragment;
	    }
		
		public void setActivity(WeakReference<PreviewRenderFragment> weakRef) {
			this.activityRef = weakRef;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			Logger.info(TAG, "::onCancel");
	        // A user cancel, such as back or a touch outside, stops the cloud job and clears the
	        // fragment's dialog field so showRenderDialog can create a new dialog later.
	        PreviewRenderFragment fragment = activityRef != null ? activityRef.get() : null;
	        if (fragment != null) {
	        	fragment.cancelRendering();
	        	fragment.renderDialog = null;
	        }
	        // Clearing the NFC busy flag lets the next NFC intent in onNewIntent be parsed instead
	        // of ignored.
	        NfcHelper.setNfcPerformingTask(false);
	        super.onCancel(dialog);
	    }
				
		@Override
		@SuppressLint("InflateParams")
		@NonNull
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Logger.info(TAG, "Creating a " + RenderProgressDialog.class.getSimpleName());
			LayoutInflater inflater = getActivity().getLayoutInflater();
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    // Pass null as the parent view because its going in the dialog layout	    
		    builder.setView(inflater.inflate(R.layout.job_sending_dialog, null));
		    builder.setTitle(R.string.cPreparingEllipsis);

		    // Marking the render as requested lets onResume and applyJobDetails call
		    // checkAndRender for the NFC job; the dialog itself starts nothing.
		    PreviewRenderFragment fragment = activityRef != null ? activityRef.get() : null;
			if (fragment != null)
				fragment.setRenderRequested(true);
		    return builder.create();
		}
				
		@Override
		public void onDismiss(DialogInterface dialog) {
			Logger.info(TAG, "::onDismiss");
			// Dismissal also follows a cancel, so the NFC flag and the fragment's dialog field are
			// reset here on every close path.
			NfcHelper.setNfcPerformingTask(false);
			PreviewRenderFragment fragment = activityRef != null ? activityRef.get() : null;
	        if (fragment != null) {	        	
	        	fragment.renderDialog = null;
	        }
	        super.onDismiss(dialog);
		}
		
	}
	
   	/**
   	 * Delay in milliseconds before cancelRunnable calls cancelRendering after printDocument;
   	 * onDestroy removes any pending run.
   	 */
   	private static final int DELAY_MS = 1000;

	/**
	 * Identifiers handled by the showDialog switch; they must stay distinct from each other and
	 * from UiUtils.DIALOG_NO_CONNECTION_ERROR_ID, which shares a case with
	 * DIALOG_NO_INTERNET_PRINT.
	 */
	protected static final int DIALOG_COST_CONFIRM = 1632;
	protected static final int DIALOG_ACTIVATION_REQUIRED = 1633;
	protected static final int DIALOG_RENDER_PROBLEM = 1634;
	protected static final int DIALOG_SERVER_UNREACHABLE = 1635;
	protected static final int DIALOG_STOP_PRINTING = 1636;
    private static final int DIALOG_ACTIVATION_PRINT = 1637;
    private static final int DIALOG_NO_INTERNET_PRINT = 1638;
    private static final int DIALOG_UNSUPPORTED_SERVICE = 1639;

	private static final String PACKAGE_NAME = PreviewRenderFragment.class.getPackage().getName();

	private static final String TAG = PreviewRenderFragment.class.getName();	 

	/**
	 * Bundle key that carries the formatted cost message from showCostConfirmDialog into the
	 * DIALOG_COST_CONFIRM case.
	 */
	private static final String EXTRA_COST_KEY = PACKAGE_NAME + "extra.COST";

	/**
	 * Set by onActivationResult and read by ActivationReceiver to choose between printing and
	 * re-rendering once activation completes.
	 */
	private boolean printPending;
	private boolean activationPending;
	protected View preProcessView;

	protected com.hp.android.print.preview.render.JobDetailsListener host;

	/**
	 * Registered in onResume and unregistered in onPause, so render results are only delivered
	 * while the fragment is resumed.
	 */
	private final CloudRenderReceiver cloudRenderReceiver=new CloudRenderReceiver();
	private final IntentFilter renderFilter =new IntentFilter("com.hpeprint.intent.action.RENDER");
	
	/**
	 * Registered in refreshPreview and unregistered in onDestroy, where IllegalArgumentException
	 * is caught because refreshPreview may never have registered it.
	 */
	private final ActivationReceiver activationReceiver=new ActivationReceiver();
	private final IntentFilter activationFilter =new IntentFilter("com.hpeprint.intent.action.ACTIVATION_COMPLETED");
	private ViewFlipper flipper;
	private View renderNeededView;

	/**
	 * Paired with the Activate label of the render-activation dialog; passing false sets
	 * activationPending, so a completed activation re-runs checkAndRender rather than printing.
	 */
	DialogInterface.OnClickListener declineActivationListener = new DialogInterface.OnClickListener() {			
		public void onClick(DialogInterface dialog, int which) {
			PreviewRenderFragment.this.onActivationResult(false);			
		}
	};

	/**
	 * Paired with the Activate label of the print-activation dialog; passing true sets
	 * printPending, so a completed activation calls printDocument.
	 */
	DialogInterface.OnClickListener confirmActivationListener = new DialogInterface.OnClickListener() {			
		public void onClick(DialogInterface dialog, int which) {
			PreviewRenderFragment.this.onActivationResult(true);			
		}
	};

	/**
	 * True from the moment the render intent is sent until CloudRenderReceiver replies or
	 * cancelRendering runs; startRendering refuses to send a second request while it is set.
	 */
	private boolean rendering;

	private RenderProgressDialog renderDialog;

	/**
	 * Records that the user wants a render. onStop restores it after cancelRendering so onResume
	 * can restart the render, while failure and cancel clear it.
	 */
	private boolean renderRequested=false;

	/**
	 * Once the cost warning has been shown, later checkAndRender calls skip it; only the cost
	 * dialog's Cancel resets it.
	 */
	private boolean costDialogShown = false;

	private TextView docNameLabel;

	private TextView docSizeLabel;

	/**
	 * False while a render is live and true after a cancel; update() cancels on network loss only
	 * while it is false, which avoids repeated cancels.
	 */
	private boolean keepRendering = false;

	protected View renderingView;

	/**
	 * Cancel on the cost dialog returns to the render button and resets the flag so the next
	 * attempt warns about cost again.
	 */
	DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        dialog.dismiss();
	        showRenderNeededControls();
	        costDialogShown = false;
	    }
	};

	/**
	 * Besides restoring the render button, this closes any NFC progress dialog, so cancelling an
	 * error or activation prompt also ends a pending NFC job.
	 */
	DialogInterface.OnClickListener dismissDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			showRenderNeededControls();
			if(renderDialog!=null) {
				renderDialog.dismiss();
				renderDialog = null;
			}
		}
		
	};

	/**
	 * Set in onAttach and never cleared; showDialog uses it for analytics and cancelRendering and
	 * onStop pass it to ActivityTracker.
	 */
	private Activity attachedActivity=null;

	/**
	 * OK on the cost dialog goes straight to startRendering, so the file-readability check in
	 * checkAndRender is not repeated there.
	 */
	DialogInterface.OnClickListener retryRenderListener = new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
	        startRendering();
	    }
	};
	
	/**
	 * Retry on the error dialogs goes through checkAndRender, so the cost and file checks apply
	 * again.
	 */
	DialogInterface.OnClickListener startRenderListener = new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int whichButton) {
	        checkAndRender();
	    }
	};
	
	 /**
	  * Bound to the thread that constructs the fragment; it only carries the delayed
	  * cancelRunnable.
	  */
	 private final Handler handler = new Handler();

	/**
	 * Clearing the request stops onResume from retrying automatically; RenderResultTask checks the
	 * connection in the background and then picks the dialog to show.
	 */
	private void onRenderFailed() {
		renderRequested = false;
		Logger.info( TAG,"Rendering failed");
		new RenderResultTask().execute(new Context[]{getActivity()});
	}

    /**
     * Checks run in order: the rendering guard, a live activity, registration, then connectivity
     * and storage. For example, an unregistered user gets the activation dialog and no service is
     * started.
     */
    private void startRendering() {
    	boolean registered = EprintAccounts.isRegistered(EprintApplication.getAppContext());
    	if(rendering) {
			Logger.info(TAG, "Cancelling rendering since the app is already rendering the document.");
    	}
    	else {
    		final Activity activity = getActivity();
    		if(activity != null && !activity.isFinishing()) {
    			if(!registered){
    				showDialog(DIALOG_ACTIVATION_REQUIRED, null); 		
    			}
    			else if (hasConnection() && !WifiUtils.isWirelessDirect(EprintApplication.getAppContext())) {
    				// Clearing keepRendering lets update() cancel this render if the network
    				// drops.
    				setKeepRendering(false);
    				renderRequested = true;
    				// When storage cannot be reached, an error is shown and no service is started,
    				// so rendering stays false.
    				if (!getFirstPrintable().isStorageAccessible()) {
    					FileUtils.showPreviewSdcardError(intent, getActivity());
    					return;
    				}
    				Intent analyzeIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_RENDER_RENDERING);
    				getActivity().startService(analyzeIntent);
    				Intent renderIntent = new Intent(getActivity(), CloudRenderService.class);
    				renderIntent.setData(Uri.fromFile(getFirstPrintable().getFile()));
    				

    				// Copies every extra of the fragment's intent, including job settings and any
    				// NFC intent stored by showRenderDialog, into the service request.
    				renderIntent.putExtras(intent);

    				renderIntent.setAction("com.hpeprint.intent.action.RENDER");
    				Logger.info( TAG,"intent is "+renderIntent.getAction()+ " data = " +renderIntent.getDataString() +" type="+this.getJobDetails().getPrintType()
    						);

    				// The view switch runs later on the UI thread, so it checks the activity again
    				// before touching the flipper.
    				activity.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						if(getActivity() == null || getActivity().isFinishing()) return;
    						flipper.setDisplayedChild(flipper.indexOfChild(renderingView));
    						PreviewRenderFragment.this.setPrintEnabled(false);
    					}
    				});

    				activity.startService(renderIntent);
    				// Set only after the service has been started; CloudRenderReceiver clears it
    				// whether the render succeeded or failed.
    				rendering = true;
    			} 
    			else {
    				// Reached both when there is no connection and when Wi-Fi Direct is active.
    				showDialog(DIALOG_NO_INTERNET_PRINT, null);
    			}
    		}
    		else {
    			Logger.info(TAG, "Activity is finishing, skip rendering");
    		}
    	}    			
    }

	/**
	 * Builds a single-file JobDetails from the URI's path, with the type detected from the file,
	 * and records an OPEN_PREVIEW pending action tagged with this class name.
	 */
	public static PreviewRenderFragment newInstance( Uri uri) {		
		Logger.info(TAG, "::newInstance");
		Bundle args = new Bundle();
		File file = new File( uri.getPath());

		FileType type= FileType.fromFile(file);
		args.putParcelable("EXTRA_JOB", new JobDetails(Arrays.asList(file), type));
		PreviewRenderFragment fragment = new PreviewRenderFragment();

		fragment.setArguments(args);
		PendingActionsManager.getCurrent().addAction(new PendingAction(PendingAction.ActionType.OPEN_PREVIEW, TAG));
		return fragment;
	}	
	/**
	 * Called to setup NFC printing job
	 */
	private void showRenderDialog(Intent intent){
		// Only one progress dialog exists at a time, so an NFC intent arriving while one is shown
		// is dropped. The NFC intent is stored as an extra so startRendering forwards it to the
		// service.
		if(renderDialog==null){
			this.intent.putExtra("com.hpeprint.intent.extra.NFC_INTENT", intent);
			renderDialog = RenderProgressDialog.newInstance();
			renderDialog.setActivity(new WeakReference<PreviewRenderFragment>(this));

			renderDialog.show(getFragmentManager(), RENDERING_DIALOG_TAG);		
		}
	}

	/**
	 * Either way, it starts the account flow; the flag set here decides what ActivationReceiver
	 * does once activation finishes.
	 */
	private void onActivationResult(boolean accept) {
		if(accept){
			printPending=true;
		}
		else{
			activationPending=true;
		}		
		EprintAccounts.addAccount(getActivity());
	}

	private static final String RENDERING_DIALOG_TAG = "Rendering_Dialog";

	/**
	 * Does nothing before the view exists; otherwise it caches the two labels that
	 * onConfigurationChanged writes to again.
	 */
	private void showDocumentInfo() {
		if(getView()!=null) {
			docNameLabel = (TextView) getView().findViewById(R.id.preview_lbl_doc_name);
			docSizeLabel = (TextView) getView().findViewById(R.id.preview_lbl_doc_size);

			docNameLabel.setText(getFirstPrintable().getFile().getName());
			docSizeLabel.setText("(" + FileUtils.formatFileSize(getFirstPrintable().getFile()) + ")");
			docSizeLabel.setVisibility(View.VISIBLE);	    	
		}
	}

	/**
	 * Call this method to cancel set up on the tab, and leave with render UI
	 * controls
	 */
	private void showRenderNeededControls()
	{
		// Needs contentFlipper and the references from setupViewControls to be set. Each flipper
		// is moved only when it shows a different child.
		int child = contentFlipper.indexOfChild(preProcessView);
		if (contentFlipper.getDisplayedChild() != child) {
			contentFlipper.setDisplayedChild(child);
		}
		int renderNeededChild = flipper.indexOfChild(renderNeededView);
		if (flipper.getDisplayedChild() != renderNeededChild) {
			flipper.setDisplayedChild(renderNeededChild);
		}
	}

	/**
	 * The render button runs the full pre-render checks, while the printer-status control asks
	 * whether to stop printing.
	 */
	private final View.OnClickListener renderClickListener = new View.OnClickListener() {   
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.preview_btn_render:
				checkAndRender();
				break;
			case R.id.preview_ctn_printer_status_name_change:
				showDialog(DIALOG_STOP_PRINTING, null);
				break;
				
			default:
				break;
			}
		}
	};

	/**
	 * Metered data is checked first. For example, on mobile data without Wi-Fi, the first call
	 * shows the cost dialog and returns. A later call with costDialogShown set goes on to re-read
	 * the file and then starts the render.
	 */
	private void checkAndRender() {
		if(NetworkConnectivity.isMobileConnected(getActivity()) && !WifiUtils.isConnectedToWifi(EprintApplication.getAppContext())
				&& !costDialogShown){
			showCostConfirmDialog();
		} else if (!FileUtils.isReadableFile(getFirstPrintable().getFile())) {  //need to check again to make sure most up to date file is checked
			Intent failureIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_INVALID);
			getActivity().startService(failureIntent);
			
			DialogUtils.showErrorDialog(getActivity(), R.string.cErrorFileInvalid);
		} 
		else {
			startRendering();
		}
	}
	
	/**
	 * When settings change while a render is requested, the running render is cancelled and
	 * restarted, so the output matches the new job settings.
	 */
	@Override
	protected void applyJobDetails(JobDetails job) {
		super.applyJobDetails(job);
		if(renderRequested) {
			Logger.info(TAG, "Cancel render since user changed settings/job setup");
			cancelRendering();
			checkAndRender();
		}

	}

    /**
     * The job handed to the host now points its first printable at the rendered output file.
     */
    private void showRenderedJob() {
		host.showJobDetails(this.getJobDetails());
		setPrintEnabled(true);
		Logger.info( TAG,"Uri is "+getFirstPrintable().getFile().getAbsolutePath()+" type "+this.getJobDetails().getPrintType());
    }

	/**
	 * Registration and internet are checked first. The method then schedules cancelRunnable for
	 * DELAY_MS and sends a CANCEL_JOB action to CloudRenderService before the base class prints.
	 */
	@Override
	protected void printDocument() {
		if (!EprintAccounts.isRegistered(EprintApplication.getAppContext())) {
			showDialog(DIALOG_ACTIVATION_PRINT, null);
			return;
		}

		if(!InternetController.getInstance().hasInternet()) {
			DialogUtils.showErrorDialog(getActivity(), R.string.cNoInternetConnectionCheckSettings);
			return;
		}
		handler.postDelayed(cancelRunnable, DELAY_MS);
	
    	Intent intent = new Intent( getActivity(), CloudRenderService.class);

    	intent.setAction("org.ralvino.intent.action.CANCEL_JOB");
    	getActivity().startService(intent);
		super.printDocument();
	}

	/**
	 * Ignored while the fragment is detached. Only the cost case reads args, which must then hold
	 * EXTRA_COST_KEY; callers pass null for the other cases.
	 */
	public void showDialog(int dialogId, Bundle args) {
		if (!isAdded()) {
			Logger.info(TAG, "Ignoring dialog since the fragment is not attached.");
			return;
		}

		switch (dialogId) {
		
		// Yes cancels the render, shows a cancelled message and finishes the activity; No only
		// closes the prompt.
		case DIALOG_STOP_PRINTING: 						//display warning dialog for stop printing
			DialogUtils.showTwoButtonDialog(getActivity(), R.string.cStopPrinting, R.string.cStopPrintingMessage, R.string.cYes, R.string.cNoButton, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//reset the views and cancel the rendering
					cancelRendering();
					DialogUtils.showErrorDialog(PreviewRenderFragment.this.getActivity(), getString(R.string.cPrintingIsCanceled));
					getActivity().finish();
				}
			}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			return;
		case DIALOG_COST_CONFIRM:

			String costText = args.getString(EXTRA_COST_KEY);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


			builder.setTitle(R.string.cWarning);
			builder.setMessage(costText);

			builder.setPositiveButton(R.string.cOK, retryRenderListener);
			builder.setNegativeButton(R.string.cCancel, cancelDialogListener);

			builder.show();
			break;

		case DIALOG_ACTIVATION_REQUIRED:
			Intent analyParcelable = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ACTIVATION_REQUIRED);
			attachedActivity.startService(analyParcelable);

			DialogUtils.showTwoButtonDialog(this.getActivity(), R.string.cActivationRequired,
					R.string.cActivationRenderRequired, R.string.cActivate, R.string.cCancel,
					declineActivationListener, dismissDialogListener);
			break;

		case DIALOG_RENDER_PROBLEM:
			Intent analyParcelable1 = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_RENDERING_PROBLEM);
			attachedActivity.startService(analyParcelable1);

			DialogUtils.showTwoButtonDialog(getActivity(), R.string.cOops, R.string.cWeHadProblemDownloading,
					R.string.cRetry, R.string.cCancel, startRenderListener, dismissDialogListener);
			break;
			
		case DIALOG_SERVER_UNREACHABLE:
			Intent analyParcelable4 = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_REACH_SERVER);
			attachedActivity.startService(analyParcelable4);

			DialogUtils.showTwoButtonDialog(getActivity(), R.string.cOops, R.string.cWeCouldntReachServer,
					R.string.cRetry, R.string.cCancel, startRenderListener, dismissDialogListener);
			break;

		case DIALOG_ACTIVATION_PRINT:
			Intent analyParcelable2 = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ACTIVATION_REQUIRED);
			attachedActivity.startService(analyParcelable2);

			DialogUtils.showTwoButtonDialog(this.getActivity(), R.string.cActivationRequired,
					R.string.cActivationPrintRequired, R.string.cActivate, R.string.cCancel,
					confirmActivationListener, dismissDialogListener);
			break;
		// Both identifiers show the same message; dismissing it returns the screen to the render
		// button.
		case DIALOG_NO_INTERNET_PRINT:
		case UiUtils.DIALOG_NO_CONNECTION_ERROR_ID:
			Intent analyParcelable3 = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_ERROR_NO_INTERNET_CONNECTION);
			attachedActivity.startService(analyParcelable3);

			DialogUtils.showMessageDialog(getActivity(), R.string.cOops, this.getString(R.string.cNoInternetConnectionCheckSettings),new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(android.content.DialogInterface dialog) {
					showRenderNeededControls();
				}
				
			});
			break;
			
		case DIALOG_UNSUPPORTED_SERVICE:
			// The printer model is read from the fragment's intent and inserted into the formatted
			// message.
			String printerName =  this.intent.getStringExtra("org.ralvino.intent.extra.PRINTER_MODEL");
			DialogUtils.showMessageDialog(getActivity(), R.string.cOops, String.format(getString(R.string.cServiceDoesNotSupport), printerName) ,
					null);
			break;
		default:
			break;
		}

	}

	/**
	 * Rebinds the flipper, views and button after the view is created or recreated. If a render is
	 * still running, the spinner is shown again instead of the render button.
	 */
	@Override
	protected void setupViewControls() {
		super.setupViewControls();
		if (getActivity() == null) {
			Logger.verbose(TAG, "Unable to get the activity");
			return;
		}

		preProcessView = getView().findViewById(R.id.preview_ctn_pre_process);

		flipper = (ViewFlipper) getView().findViewById(R.id.render_needed_flipper);
		renderNeededView = getView().findViewById(R.id.render_needed_view);

		Button renderButton = (Button)getView().findViewById(R.id.preview_btn_render);

		renderButton.setOnClickListener( renderClickListener);
		renderingView = getView().findViewById(R.id.preview_ctn_rendering);

		if (rendering) {
			showRenderNeededControls();
			flipper.setDisplayedChild(flipper.indexOfChild(renderingView));

		}
	}

	public boolean isRendering() {
		return rendering;
	}

	/**
	 * Handles an incoming NFC intent.
	 */
	@Override
	public void onNewIntent(Intent intent){
		Bundle extras = intent.getExtras();		
		Logger.info( TAG,"::onNewIntent:");
		NfcHelper helper = new NfcHelper(PreviewRenderFragment.this.getActivity());
		if(extras!=null && extras.containsKey("org.ralvino.intent.extra.PRINTER")){
			// an intent for a specific printer is not handled here
		}
		else {
			//handling general NFC intent

			if(NfcHelper.isNfcPerformingTask()){
				Logger.info( TAG,"::onNewIntent:cancelling the NFC parse");
			}
			else {
				if(helper.parseNfcIntent(intent)==null){
					Toast.makeText(getActivity(), R.string.cErrorConnectingNFC, Toast.LENGTH_LONG).show();
					Logger.info( TAG,"::onNewIntent:cancelling the render process");
				}
				else{
					if(!EprintAccounts.isRegistered(EprintApplication.getAppContext())){
						showDialog(DIALOG_ACTIVATION_REQUIRED, null);
					}
					else if(!InternetController.getInstance().hasInternet()) {
						showDialog(DIALOG_NO_INTERNET_PRINT, null);						
					}
					else{
						Logger.info( TAG,"::onNewIntent:performing task");
						NfcHelper.setNfcPerformingTask(true);
						showRenderDialog(intent);	
					}							
				}				
			}
		}
	}

	/**
	 * A true ConnectionCheckTask result means the network is reachable, so the render itself
	 * failed and a retry dialog is offered; false leads to the no-internet dialog.
	 */
	private class RenderResultTask extends ConnectionCheckTask {

		@Override
		protected void postResult(Boolean networkResult) {
			if(networkResult) {
				PreviewRenderFragment.this.showDialog(DIALOG_RENDER_PROBLEM, null);
			} else {
				PreviewRenderFragment.this.showDialog(DIALOG_NO_INTERNET_PRINT, null);
			}
			super.postResult(networkResult);	
		}

		@Override
		protected void onPostExecute(Boolean result) {
			postResult(result);
		}

	}

	/**
	 * A non-null output path means success. The first printable's file is replaced by the rendered
	 * file, and any print-job start URI is copied into the fragment's intent for the print step.
	 * rendering is cleared in both outcomes.
	 */
	private final class CloudRenderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Uri pathParcelable = intent.getParcelableExtra( CloudRenderService.RENDER_OUTPUT_PATH_EXTRA);
			Logger.info( TAG,"service worked "+(pathParcelable!=null));
			if(pathParcelable != null) {

				Bundle extras = intent.getExtras();
				if(extras!=null && extras.containsKey(JobRequest.EXTRA_PRINT_JOB_START_URI)){
					PreviewRenderFragment.this.intent.putExtra(JobRequest.EXTRA_PRINT_JOB_START_URI, extras.getString(JobRequest.EXTRA_PRINT_JOB_START_URI));
				}
				
				getFirstPrintable().setFile(new File(pathParcelable.getPath()));
				showRenderedJob();
			} 
			else {
				onRenderFailed();
			}
			rendering = false;
		}
	}

	/**
	 * printPending is checked first, so when both flags are set, printing wins over re-rendering.
	 */
	private final class ActivationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(printPending) {
				PreviewRenderFragment.this.printDocument();
			}
			else if(activationPending) {
				PreviewRenderFragment.this.checkAndRender();
			}
		}
	}

	/**
	 * Called by InternetController, which onAttach subscribes to. Losing the network cancels a
	 * live render unless keepRendering is already set.
	 */
	@Override
	public void update(EprintObservable observable, Object data) {

		if( (!isNetworkAvailable()) && !keepRendering) {
			cancelRendering();
		}
		super.update(observable, data);
	}

	@Override
	public void showPreview() {
		showRenderNeededControls();
	}

	public boolean keepRenderingState() {
		return keepRendering;
	}

	/**
	 * Synchronized on the fragment because it runs from dialogs, the handler, the observer and
	 * lifecycle callbacks. If the activity is gone, it only logs, so every flag keeps its value.
	 * Setting keepRendering stops update() from cancelling again.
	 */
	public synchronized void cancelRendering() {
		Logger.info( TAG, "Rendering canceled");
		
		Activity activity = getActivity();
		if(activity!=null && !activity.isFinishing()){
			activity.startService(IntentUtils.createIntent(activity, "org.ralvino.intent.action.CANCEL_JOB",
					"com.hpeprint.intent.category.CLOUD", CloudRenderService.class));
	
			if(this.isAdded()) {
				showRenderNeededControls();
			}
			renderRequested = false;
			rendering = false;
			setKeepRendering(true);
			if (renderDialog!=null && isAdded() && ActivityTracker.isRunning(attachedActivity)) {
				renderDialog.dismiss(); 					
			}
		}
		else {
			Logger.error( TAG, "cancelRenderOperation: activity is not running");
		}
	}

	public void setRenderRequested(boolean requested) {
		renderRequested = requested;	
	}

	/**
	 * The file's formatted size goes into the warning text. The flag is set right after showing
	 * it, so the next checkAndRender skips the warning.
	 */
	protected void showCostConfirmDialog() {

		String sizeText = FileUtils.formatFileSize(getFirstPrintable().getFile());

		String infoText = String.format(
				getString(R.string.cAboutToTransferDataCostMayIncur),
				sizeText);
		Bundle bundle = new Bundle();
   	 	bundle.putString(EXTRA_COST_KEY, infoText);
   	 	
		showDialog(DIALOG_COST_CONFIRM, bundle);
		costDialogShown = true;
		Intent analyParcelable = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_CONFIRM_COST);
		getActivity().startService(analyParcelable);
	}

	public void setKeepRendering(boolean enabled) {
		keepRendering = enabled;
	}

	/**
	 * The page-range menu needs rootView, which onCreateView has already inflated by this point.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (rootView != null) {
			previewMenu = new PageRangeMenu(this, rootView,
					this.getJobDetails());
		}
	}

	/**
	 * Subscribing to InternetController here is what makes update() receive connectivity changes.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachedActivity=activity;
		InternetController.getInstance().addObserver(this);
		
		/*
		 * This makes sure that the container activity has implemented the
		 * callback interface. If not, it throws an exception.
		 */
		if(this.getParentFragment()!=null){
			try {
				host = (com.hp.android.print.preview.render.JobDetailsListener) this.getParentFragment();
			} catch (ClassCastException e) {
				throw new ClassCastException(PreviewRenderFragment.this
						.getParentFragment().toString()
						+ " must implement "
						+ this.getClass().getName());
			}

		}
		else{
			try {
				host = (com.hp.android.print.preview.render.JobDetailsListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString()
						+ " must implement "
						+ this.getClass().getName());
			}	
		}

	}

	/**
	 * Rebinds the controls and rewrites the document name and size after the configuration
	 * changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		setupViewControls();

		showDocumentInfo();
		
		File f =getFirstPrintable().getFile();
		docNameLabel.setText(f.getName());			
		docSizeLabel.setText("(" + FileUtils.formatFileSize(f) + ")");		
	}

	/**
	 * On tablets, the controls stub is inflated into the layout; layoutParams, when set, override
	 * the root's parameters.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.render_preview,
				container, false);
		if (this.layoutParams != null) {
			rootView.setLayoutParams(this.layoutParams);
		}

		if (DialogUtils.isTablet()) {
			ViewStub stub = (ViewStub) rootView.findViewById(R.id.preview_ctn_controls_stub);
			stub.inflate();
		}
		scrollRight();
		return rootView;
	}

	/**
	 * Removes any pending delayed cancel and closes the progress dialog before the fragment goes
	 * away.
	 */
	@Override
    public void onDestroy() {
        handler.removeCallbacks(cancelRunnable);
        if(renderDialog!=null) {
			renderDialog.dismiss();
		}
        
        try {
        	getActivity().unregisterReceiver(activationReceiver);
        }
        catch(IllegalArgumentException e) {
        	// receiver was not registered
        }
        super.onDestroy();
    }

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(cloudRenderReceiver);		
	}

	/**
	 * The receiver is registered before any requested render restarts, so the service's reply
	 * cannot arrive unheard.
	 */
	@Override
	public void onResume() {
		super.onResume();

		getActivity().registerReceiver(cloudRenderReceiver, renderFilter);
		
		if(renderRequested){
			this.checkAndRender();
		}
		Intent render = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_RENDER_NEEDED);    	 
		getActivity().startService(render);
	}

	/**
	 * cancelRendering clears renderRequested, so its value is saved and restored. For example, if
	 * the user leaves mid-render, the service job is cancelled, the flag stays true, and onResume
	 * calls checkAndRender again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		boolean rendering = renderRequested;
		
		cancelRendering();
		
		renderRequested = rendering;

		if(renderDialog != null && ActivityTracker.isRunning(attachedActivity)) {
			renderDialog.dismiss();						
		}
	}	

	private final Runnable cancelRunnable = new Runnable() {		
		@Override
		public void run() {
			cancelRendering();
		}
	};

	/**
	 * Runs for an external intent, or on any phone. It asks IntelligentFileDeletion to lock the
	 * files using a copy of the intent. A missing printable shows an error and goes back.
	 * Otherwise the intent's MIME type is set from the print type and the activation receiver is
	 * registered.
	 */
	@Override
	protected void refreshPreview() {
		final Activity activity = getActivity();
		if(activity==null) {
			Logger.warning( TAG,"Unable to get the activity instance");
			return;
		}
		
		this.setupViewControls();
		
		boolean isIntentAvailable = processExternalIntent();
		
		if(isIntentAvailable ||  !DialogUtils.isTablet()) {	
			Intent lockIntent = (Intent)  intent.clone();
			lockIntent.setAction(IntelligentFileDeletion.ACTION_LOCK_FILES);
			lockIntent.setClass(getActivity(), IntelligentFileDeletion.class);
			activity.startService(lockIntent);

			if (getFirstPrintable() == null ) {
				Intent invalidIntent = AnalyticsIntents.pageIntent(AnalyticsIntents.PageUrl.URL_PREVIEW_ERROR_INVALID);
				activity.startService(invalidIntent);
				DialogUtils.showErrorDialog(activity, R.string.cErrorFileInvalid, new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						activity.onBackPressed();
					}
					
				});
				return;
			}
			showDocumentInfo();		

			FileType type = this.getJobDetails().getPrintType();
			if (type != null) {
				this.intent.setType(type.toString());
			}
			togglePreviewOptions();


			activity.registerReceiver(activationReceiver,activationFilter);
		}
	}
}
