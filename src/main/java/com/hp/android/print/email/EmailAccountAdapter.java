/*
 * Backs a list of mail accounts with one row per account, built from the email_account_item layout
 * and showing the provider's mini icon, the display name and the username. The list passed to the
 * constructor is read directly, so its size and order define the rows. setSelectedId picks which
 * row is drawn highlighted and then redraws the list.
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
import com.hp.android.print.email.gmail.MailAccount;

import java.util.List;

/**
 * List rows keyed by each account's database id, which is also the id used for highlighting.
 */
public class EmailAccountAdapter extends BaseAdapter {
    private List<MailAccount> accounts = null;
    private LayoutInflater inflater = null;
    private Context context ;
    /**
     * -1 highlights no row unless an account actually has the id -1.
     */
    private long selectedId = -1;

    public EmailAccountAdapter(Context context, List<MailAccount> emails) {
        this.accounts = emails;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    public MailAccount getAccount(int i) {
        return accounts.get(i);
    }

    @Override
    public Object getItem(int i) {
        return getAccount(i);
    }

    @Override
    public long getItemId(int i) {
        return accounts.get(i).getId();
    }

    public void setSelectedId(long id) {
        selectedId = id;
        // Forces the visible rows to rebind, so both the old and the new highlight update.
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View resultView;

        // Rows are recycled through convertView, so both branches below reset every color.
        // Otherwise a recycled row would keep the highlight of the account it showed before.
        if (convertView == null) {
            resultView = inflater.inflate(R.layout.email_account_item, null);
        } else {
            resultView = convertView;
        }

        MailAccount item = accounts.get(i);

        ImageView leadImage = (ImageView) resultView.findViewById(R.id.icon_email);
        TextView titleView = (TextView) resultView.findViewById(R.id.email_title);
        TextView emailView = (TextView) resultView.findViewById(R.id.email_address);
        // Rows are matched by id. After setSelectedId(5), only the row whose account id is 5 gets
        // the blue background and white text. Every other row gets a transparent background and
        // the light and gray text colors.
        if(item.getId() == selectedId) {
            View v = resultView.findViewById(R.id.email_background);
            v.setBackgroundResource(R.color.unified_font_blue);
            titleView.setTextColor(Color.WHITE);
            emailView.setTextColor(Color.WHITE);
        } else {
            View v = resultView.findViewById(R.id.email_background);
            v.setBackgroundResource(android.R.color.transparent);
            titleView.setTextColor(context.getResources().getColor(R.color.unified_font_background_light));
            emailView.setTextColor(context.getResources().getColor(R.color.unified_font_gray));
        }

        leadImage.setImageResource(item.getProvider().getMiniIconRes());
        titleView.setText(item.getDisplayName());
        emailView.setText(item.getUsername());

        return resultView;
    }
}
