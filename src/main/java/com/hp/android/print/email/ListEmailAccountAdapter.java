/*
 * Supplies email accounts to a list view, one row per account, showing an icon picked from the
 * account's host name, its title and its address. A single selected account, kept by id rather
 * than position, is drawn highlighted, and setSelected stores a new id and redraws every row.
 */
package com.hp.android.print.email;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.email.connection.EmailAccount;

import java.util.List;

public class ListEmailAccountAdapter extends BaseAdapter {
    
    private List<EmailAccount> mAccounts;
    private LayoutInflater mInflater;
    /**
     * Holds an account id, compared with getId() of each row's account; -1 is the starting value.
     */
    private long mSelectedEmail = -1;
    private Context mContext;
    
    public ListEmailAccountAdapter(Context context, List<EmailAccount> data) {
        // The caller's list is kept by reference, so changes to it appear after
        // notifyDataSetChanged.
        mAccounts = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return mAccounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are account ids, which is what setSelected expects.
        return mAccounts.get(position).getId();
    }

    @Override
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Recycled rows are reused; a null parent means no parent layout params are applied
            // when inflating.
            convertView = mInflater.inflate(R.layout.email_account_item, null);
        }
        EmailAccount account = mAccounts.get(position);

        ImageView iconEmail = (ImageView)convertView.findViewById(R.id.icon_email);
        TextView emailTitle = (TextView)convertView.findViewById(R.id.email_title);
        TextView emailAddress = (TextView)convertView.findViewById(R.id.email_address);
        
        // Both branches set the background and both text colours, so a recycled row never keeps
        // the highlight of the account it showed before.
        if (account.getId() == mSelectedEmail) {
            convertView.findViewById(R.id.email_background).setBackgroundResource(
                    R.color.unified_font_blue);
            emailTitle.setTextColor(Color.WHITE);
            emailAddress.setTextColor(Color.WHITE);
        } else {
            convertView.findViewById(R.id.email_background).setBackgroundResource(
                    android.R.color.transparent);
            emailTitle.setTextColor(mContext.getResources().getColor(
                    R.color.unified_font_background_light));
            emailAddress.setTextColor(mContext.getResources().getColor(
                    R.color.unified_font_gray));
        }
        // The provider is matched from the account's host name and supplies the icon.
        iconEmail.setImageResource(EmailProviders.getProviderByHost(account.getHostname()).icon());
        emailTitle.setText(account.getTitle());
        emailAddress.setText(account.getAccount());
        
        return convertView;
    }
    
    public void setSelected(long accountId) {
        mSelectedEmail = accountId;
        notifyDataSetChanged();
    }

}
