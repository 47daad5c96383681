/*
 * Lists the print jobs held by the print control service and lets the user cancel all jobs, cancel
 * one job, or resend a failed one from a context menu. Tapping a job shows a details dialog. The
 * service is bound in onResume and unbound in onPause, and the list is emptied on every pause. A
 * tap stores the job in selectedJob. The dialog is built once in onCreateDialog and refilled from
 * selectedJob in onPrepareDialog, and selectedJob survives activity recreation through the saved
 * instance state.
 */
package com.hp.android.print.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.android.print.DebugLog;
import com.hp.android.print.GeneralListActivity;
import com.hp.android.print.IntentKeys;
import com.hp.android.print.R;

import java.util.ArrayList;

/**
 * Displays a list of print jobs in their queue.
 * 
 */
public class PrintJobController extends GeneralListActivity {

    static final String logTag = PrintJobController.class.getSimpleName();

    /**
     * Created in onCreate; findJobInfo and every item lookup depend on it, so none of them may run
     * before onCreate.
     */
    JobInfoAdapter adapter = null;
    private View footerView;
    /**
     * Kept from onCreateDialog so that onPrepareDialog can refill the same view each time the
     * dialog is shown.
     */
    private View detailsView;
    /**
     * Not assigned in this class; onPause null-checks it before removing the job listener.
     */
    PrintControl printControl;
    /**
     * The job whose details the dialog shows; set on a tap and restored after recreation.
     */
    private JobInfo selectedJob;
    private ListView listView;
    
    final JobUpdateListener jobListener = new JobUpdateListenerImpl(this);
    
    private ServiceConnection serviceConnection = new PrintControlConnection(this);
    
    /**
     * Finds the listed job with the given request id.
     * 
     * @return the matching job or {@code null}.
     */
    static JobInfo findJobInfo(PrintJobController controller, int requestId) {
        // Scans from the last entry back, so with duplicate ids the match nearest the end wins; an
        // empty list returns null at once.
        for (int index = controller.adapter.getCount() - 1; index >= 0; index--) {
            JobInfo jobInfo = controller.adapter.getItem(index);
            if (jobInfo.requestId == requestId) {
                return jobInfo;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        setContentView(R.layout.printjob_list);
        listView = getListView();

        listView.setOnCreateContextMenuListener(this);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.jobcontrol_footer, null);
        // The footer is added before setAdapter and passed as not selectable, so it takes no list
        // clicks.
        listView.addFooterView(footerView, null, false);
        
        adapter = new JobInfoAdapter(this, this, new ArrayList<JobInfo>());
        listView.setAdapter(adapter);
        
        Button cancel = (Button) findViewById(R.id.cancel_all);

        cancel.setOnClickListener(new CancelAllClickListener(this));

    }
    
    /**
     * @see Activity.onCreateContextMenu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;       
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            Log.e(logTag, "bad menuInfo", e);
            return;
        }
    
        if (null == info) {
            Log.e(logTag, "bad Info");
            return;
        }
        
        JobInfo jobInfo = adapter.getItem(info.position);
        if (null == jobInfo) {
            Log.e(logTag, "bad JobInfo");
            return;
        }
        
        menu.setHeaderTitle(R.string.job_context_menu_header);
        // Cancel is offered for every job; resend is added only when the job's status is FAILED.
        menu.add(R.string.cancel_job).setOnMenuItemClickListener(new CancelJobMenuListener(this, jobInfo));
        if (jobInfo.status == JobStatus.FAILED) {
            menu.add(R.string.resend_job).setOnMenuItemClickListener(new ResendJobMenuListener(this, jobInfo));
        }
        
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;
        // The details dialog is built only when a job is selected; otherwise, and for any other
        // id, the superclass decides.
        if (id == 179354320 && null != selectedJob) {
        
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNeutralButton(android.R.string.ok, new DetailsDismissListener(this));
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setTitle(R.string.job_details);
            
            detailsView = View.inflate(this, R.layout.job_details_view, null);
            
            builder.setView(detailsView);
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    protected void onListItemClick(ListView listView, View selectedView, int position, long id) {
        JobInfo jobInfo = adapter.getItem(position);
        if (null == jobInfo) {
            Log.e(logTag, "bad JobInfo");
            return;
        }
        selectedJob = jobInfo;
        
        // The same dialog id that onCreateDialog and onPrepareDialog check; onPrepareDialog runs
        // before each showing, so a new selection gets fresh field values.
        showDialog(179354320);
    }

    @Override
    protected void onPause() {
        DebugLog.trace();
        super.onPause();

        try {
           // The listener is removed before unbinding, while the remote interface is still usable;
           // a remote failure is only logged so the pause still completes.
           if (null != printControl) {
                printControl.removeJobListener();
            }
        } catch (RemoteException e) {
            Log.e(logTag, "Unexpected remote exception.", e);
        }
        
        // The list is emptied on each pause, so stale jobs are not shown once the binding is gone.
        adapter.clear();
        
        unbindService(serviceConnection);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (id == 179354320 && selectedJob != null) {
            TextView printerName = (TextView) detailsView.findViewById(R.id.prtr_name_value);
            printerName.setText(selectedJob.printerName);
            
            TextView docName = (TextView) detailsView.findViewById(R.id.doc_name_value);
            docName.setText(selectedJob.documentName);

            TextView mediaSize = (TextView) detailsView.findViewById(R.id.media_size_value);
            mediaSize.setText(selectedJob.mediaSize);
            
            TextView mediaType = (TextView) detailsView.findViewById(R.id.media_type_value);
            mediaType.setText(selectedJob.mediaType);
            
            TextView status = (TextView) detailsView.findViewById(R.id.job_status_value);
            // A failed job shows its error text; a printing job shows a fixed label; every other
            // status is shown as queued.
            if (selectedJob.status == JobStatus.FAILED) {
                status.setText(selectedJob.errorMessage);
            } else if (selectedJob.status == JobStatus.PRINTING) {
                status.setText(R.string.job_status_printing);
            } else {
                status.setText(R.string.job_status_queued);
            }
            
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Reads the key that onSaveInstanceState writes; if nothing was saved, the selection
        // becomes null.
        selectedJob = inState.getParcelable("JOB_INFO");        
    }

    @Override
    protected void onResume() {
        super.onResume();

        // BIND_AUTO_CREATE starts the control service if needed; if binding is refused, the
        // activity closes.
        if (!bindService(new Intent(IntentKeys.ACTION_PRINT_CONTROL), serviceConnection,
                Context.BIND_AUTO_CREATE)) {
            Log.e(logTag, "Binding to PRINT_CONTROL service failed!!! Giving up!!!");
            finish();
            return;
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (null != selectedJob) {
            outState.putParcelable("JOB_INFO", selectedJob);
        }
    }

}
