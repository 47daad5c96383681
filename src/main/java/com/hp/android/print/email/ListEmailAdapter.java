/*
 * Backs the email list with two lists: the full list of loaded emails and the filtered list
 * actually displayed, from which counts, items and rows are read. Filtering goes through a
 * ListEmailAdapterFilter built with this adapter, and setFilteredData installs a new displayed
 * list. The mutators differ in which list they change: setEmails, addEmails and addEmailsBegin
 * touch only the full list, addEmail adds to both, addFilteredEmail adds to the displayed list
 * only when the current filter accepts the email, and resetEmails and cancelFilter rebuild the
 * displayed list from the full one.
 */
package com.hp.android.print.email;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.connection.Email;
import com.hp.eprint.views.CustomLinearLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ListEmailAdapter extends BaseAdapter implements Filterable {
    
    /**
     * Delegate filter
     */
    private ListEmailAdapterFilter mFilter = null;
    
    /**
     * All data
     */
    private List<Email> mOriginalData = null;
    
    /**
     * This is the exact filter result to display
     */
    private List<Email> mFilteredData = null;
    
    private LayoutInflater mInflater;
    
    /**
     * Position in the displayed list that is drawn selected; -1 matches no row. It is unboxed when
     * compared with the row position.
     */
    private Integer mSelected = -1;
    
    private Context mContext;

    public ListEmailAdapter(Context context) {
        mContext = context;
        mOriginalData = new ArrayList<Email>();
        mFilteredData = new ArrayList<Email>();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Created once and tied to this adapter, so getFilter always returns the same object.
        mFilter = new ListEmailAdapterFilter(this, mContext);
    }

    @Override
    public int getCount() {
        // Counts the displayed list, not the full one; getCountOriginalData gives the full size.
        return mFilteredData.size();
    }
    
    public int getCountOriginalData() {
        return mOriginalData.size();
    }
    
    public List<Email> getOriginalData() {
        // Returns the live full list, so changes made by the caller change the adapter's data.
        return mOriginalData;
    }

    public void setSelected(int position) {
        mSelected = position;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mFilteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an email's id changes when rows before it are added or removed.
        return position;
    }

    public void setEmails(List<Email> data) {
        // Only the full list is replaced; rows shown stay as they were until the displayed list is
        // rebuilt, for example by resetEmails or cancelFilter.
        mOriginalData = data;
        notifyDataSetChanged();
    }
    
    public void addEmails(List<Email> data) {
        mOriginalData.addAll(data);
        notifyDataSetChanged();
    }
    
    public void addEmail(Email email) {
        mOriginalData.add(email);
        // Added to the displayed list without checking the current filter.
        mFilteredData.add(email);
        notifyDataSetChanged();
    }
    
    public void addFilteredEmail(Email email) {
        mOriginalData.add(email);
        // A non-null result from filterCriteria means the email matches the current filter type
        // and search string.
        if (ListEmailAdapterFilter.filterCriteria(email, mFilter.getFilterEnum(), mFilter.getFilterString()) != null) {
            mFilteredData.add(email);
        }
        notifyDataSetChanged();
    }
    
    public void resetEmails(List<Email> data) {
        mOriginalData = data;
        // data must be an ArrayList or this cast throws. The clone is a separate list holding the
        // same Email objects, so later additions to the full list do not show up in it.
        mFilteredData = (List<Email>) ((ArrayList<Email>)data).clone();
        notifyDataSetChanged();
    }
    
    public void addEmailsBegin(List<Email> data) {
        // Inserts the emails at the front of the full list, keeping their order.
        mOriginalData.addAll(0, data);
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Recycled rows are reused; every field below is set on each call so no old values
            // remain.
            convertView = mInflater.inflate(R.layout.email_item, null);
        }
        Email email = mFilteredData.get(position);
        
        TextView from = (TextView)convertView.findViewById(R.id.email_from);
        TextView subject = (TextView)convertView.findViewById(R.id.subject);
        TextView body = (TextView)convertView.findViewById(R.id.body);
        TextView date = (TextView)convertView.findViewById(R.id.email_date);

        ImageView unread = (ImageView)convertView.findViewById(R.id.iv_unread);
        
        from.setText(email.getFrom());
        subject.setText(email.getSubject());
        body.setText(email.getBody());
        
        // Uses the device's date format setting for the received date.
        DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);
        date.setText(df.format(email.getReceivedDate()));
        
        if (email.isUnread()) {
            unread.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so rows line up whether read or unread.
            unread.setVisibility(View.INVISIBLE);
        }
        
        if (email.hasAttachment()) {
            // The attachment icon goes in the right slot of the sender text; the else branch
            // clears it for recycled rows.
            from.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.email_attachment, 0);
        } else {
            from.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        
        // The row root must be a CustomLinearLayout for the cast below.
        boolean isSelected = (position == mSelected);
        unread.setActivated(isSelected);
        ((CustomLinearLayout) convertView).setCustomSelected(isSelected);
        
        return convertView;
    }
    
    @Override
    public Filter getFilter() {
        return mFilter;
    }
    
    public void setEmailFilter(ListEmailAdapterFilter.EmailFilterEnum vl){
        mFilter.setEmailFilter(vl);
    }
    
    public void setEmailFilter(String str){
        mFilter.setEmailFilter(str);
    }
    
    public void cancelFilter(){
        // Resets the search string to empty and the filter type to All.
        mFilter.setEmailFilter("");
        mFilter.setEmailFilter(ListEmailAdapterFilter.EmailFilterEnum.All);
        // After this the filtered list is a separate copy holding every email of the full list.
        mFilteredData = new ArrayList<Email>(mOriginalData);
        notifyDataSetChanged();
    }
    
    public void setFilteredData(List<Email> emails) {
        // Installs the list by reference and does not notify; the view updates on the next
        // notifyDataSetChanged.
        mFilteredData = emails;
    }
}
