package com.hp.android.print.preview.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.hp.android.print.R;
import com.hp.android.print.job.JobSetupData;
import com.hp.android.print.job.prefs.Summarizable;
import com.hp.eprint.views.CustomLinearLayout;

import java.util.List;

/**
 * Grid of options for one print setting. The selected option is kept in the menu manager's shared
 * selection list.
 */
public class PrintSettingsGridAdapter extends BaseAdapter {

	private final Context mContext;
    
    private final List<Summarizable> mOptionsList;
    
    private final MenuManager mMenuManager;

    private final JobSetupData jobSetupData;

    //If false -> use the user print settings used before otherwise use the defaults print settings.
    private Boolean useDefaultItem = true;

    //indicate if user set some item already.
    private Boolean itemSelected = false;

	@SuppressWarnings("unchecked")
	public PrintSettingsGridAdapter(Context context, Object optionsList, MenuManager menuManager) {
		mContext = context;
        mOptionsList = (List<Summarizable>) optionsList;
        mMenuManager = menuManager;

        //Job setup data built from the extra attributes, used for the default print settings
        jobSetupData = new JobSetupData(mMenuManager.getExtraAttrs());

        // If any option of this setting is already selected, that earlier choice is shown instead
        // of the job defaults.
        for (Summarizable option : mOptionsList) {
            if(mMenuManager.getPrintSettingsSelected().contains(option)){
                useDefaultItem = false;
                break;
            }
        }
	}

	@Override
	public int getCount() {
        return mOptionsList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        CustomLinearLayout option;

        if(convertView==null)
			option = (CustomLinearLayout) layoutInflater.inflate(R.layout.print_settings_button_model, null);
        else
            option=(CustomLinearLayout)convertView;

        final Summarizable item = mOptionsList.get(position);

        // Each view, recycled or not, is marked from the shared selection list.
        option.setCustomSelected(mMenuManager.getPrintSettingsSelected().contains(item));

        // Only the first matching default is added to the selection. Once itemSelected is set,
        // no further default is added.
        if(!itemSelected){
            if(useDefaultItem){ //We use defaults Print Settings

            // Compared by identity, so an option matches only when it is the same instance
            // JobSetupData returns.
            if(item==jobSetupData.getColorMode() || item==jobSetupData.getDuplexMode() || item==jobSetupData.getMediaSize() ||
                    item==jobSetupData.getMediaType() || item==jobSetupData.getPrintQuality() || item==jobSetupData.getOrientation())
            {
                //Select the default Item to show in the menu
                mMenuManager.getPrintSettingsSelected().add(item);
                option.setCustomSelected(true);
                itemSelected = true;
            }
        }else{
            if(mMenuManager.getPrintSettingsSelected().contains(item))
            {
                option.setCustomSelected(true);
                itemSelected = true;
            }
        }
    }

        option.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //We set the selection for the user Print Settings

            //first, we must check if the current option is selected or not
            CustomLinearLayout sender = (CustomLinearLayout)v;
            Boolean selected = sender.getCustomSelected();

            //We set this item as selected
            if(!selected)
            {
                //We must disable all others options
                GridView optionsParent = (GridView) sender.getParent();
                // This only clears the views currently attached to the grid. Views that are
                // scrolled off and recycled keep their own state until getView runs again.
                for(int i=0; i< optionsParent.getChildCount(); i++){
                    ((CustomLinearLayout)optionsParent.getChildAt(i)).setCustomSelected(false);
                }

                // Remove selected options from the same option
                for (Summarizable sum : mOptionsList) {
                    mMenuManager.getPrintSettingsSelected().remove(sum);
                }

                sender.setCustomSelected(true);

                //Set the selected item
                mMenuManager.getPrintSettingsSelected().add(item);
                itemSelected = true;

                // Validate the edit selection
                mMenuManager.validateEditSelection();
            }

        }});

        TextView tv= (TextView) option.getChildAt(0);


        tv.setCompoundDrawablesWithIntrinsicBounds(0, item.getIconResourceID(), 0, 0);
        tv.setText(item.getSummary(mContext));

        return option;
	}
}
