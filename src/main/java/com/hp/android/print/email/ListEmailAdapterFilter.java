package com.hp.android.print.email;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Filter;

import com.hp.android.print.email.connection.Email;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Filter for List of Email Messages
 * 
 * Use this to handle the filtering inside the ListView for the Emails
 */
public class ListEmailAdapterFilter extends Filter
{
    /**
     * All searches recipients, sender and subject; the other values restrict the search to one
     * field.
     */
    public enum  EmailFilterEnum{
        All,
        From, 
        To, 
        Subject
        
    };
    
    private ListEmailAdapter mAdapter = null;
    
    private EmailFilterEnum mEmailFilter = EmailFilterEnum.All; 
    private String mSearchString = "";
    
    private Context mContext=null;
    
    public ListEmailAdapterFilter(ListEmailAdapter adapter, 
    		                      Context context) 
    {
        super();
        mAdapter = adapter;
        this.mContext = context;
    }
  
    public void setEmailFilter( EmailFilterEnum vl ) 
    { this.mEmailFilter = vl; }
    
    public void setEmailFilter(  String searchString ) 
    { this.mSearchString = searchString; }
    
    public EmailFilterEnum  getFilterEnum() 
    { return this.mEmailFilter; }
    
    public String getFilterString() 
    { return this.mSearchString; }
    
    /**
     * Perform the filtering 
     * @param constraint String that is use to filter the emails
     * @return  FilterResults  object contained the filtered data
     */
    @SuppressLint("DefaultLocale")
    @Override
    protected FilterResults performFiltering(CharSequence constraint) 
    {
       // The raw constraint is lowercased here with the default-locale toLowerCase(), while
       // filterCriteria lowercases again with Locale.getDefault(), so both sides of every
       // contains() use the same locale rules.
       this.mSearchString = constraint.toString().toLowerCase();
       String filterString = constraint.toString().toLowerCase();
       FilterResults results = new FilterResults();
       
       // Filtering always starts from the adapter's original data rather than the last filtered
       // list, so widening the search string brings dropped emails back.
       List<Email> list = this.mAdapter.getOriginalData();
       
       int count = list.size();
       final List<Email> nlist = new ArrayList<Email>(count);
       
       for (Email filterableItem : list) 
       {
    	   // A null return means no match, so nlist keeps the original order of the unfiltered
    	   // list and drops only non-matching items.
    	   Email result = ListEmailAdapterFilter.filterCriteria( filterableItem, this.mEmailFilter,
    			                                                 filterString );
    	   if ( result != null )
    		   nlist.add( result );
		}
       
       results.values = nlist;
       results.count = nlist.size();
       
       return results;
       
    }

    /**
     * Publish the filtered results to the adapter
     * @param constraint String used to filter the emails
     * @param results  FilterResults object that contain the filtered data 
     */
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) 
    {
       // The Filter base class calls publishResults on the UI thread, so the adapter is updated
       // and notified there rather than inside performFiltering.
       this.mAdapter.setFilteredData((List<Email>) results.values);
       this.mAdapter.notifyDataSetChanged();
       
    }
    
    /**
     * Check if the a Email matchs the filter criteria
     * @param filterableItem Email object
     * @param _emailFilter enum  defining the type of field that is going to be filtered 
     * @param filterString string used as filter
     * @return  Email object matching the filterCriteria
     */
    public static Email filterCriteria( Email filterableItem, EmailFilterEnum _emailFilter, String filterString )
    {
       Email result = null;
       
       switch( _emailFilter )
       {
	       case All:
	    	   //check all the fields for the search string. 
	           for ( String email : filterableItem.getTo() )
	           {   
	              // Unlike the To case, this loop does not break on a match, and the From and
	              // Subject test below runs even when a recipient has already matched; the result
	              // stays the same email either way.
	              if ( email.toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault())) ) 
	               	 result = filterableItem; 
	           }
	              
	         
	           if ( ( filterableItem.getFrom().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault())) ) ||
	        		( filterableItem.getSubject().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault())) ) )
	        	   result = filterableItem;
	               
	            break;
	       // A recipient match anywhere in getTo() is enough, and the loop stops at the first one.
	       case To:
	    	   for ( String email : filterableItem.getTo() )
	           {    
	    		   if ( email.toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault())) )
	    		   {
	    			   result = filterableItem;
	    			   break;
	    		   }
	           }
	            break;
	       case From:
	    	   if ( filterableItem.getFrom().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault())) )
	    		   result = filterableItem;
	            break;
	       case Subject:
	    	   if ( filterableItem.getSubject().toLowerCase(Locale.getDefault()).contains(filterString.toLowerCase(Locale.getDefault())))
	    		   result = filterableItem;
	            break;
	       // Every enum value is handled above, so only an enum value added later would reach this
	       // branch and match nothing.
	       default:
	            break;
       }
       
       return result;
    }
    
    
    
}
