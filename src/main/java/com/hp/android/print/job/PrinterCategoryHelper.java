/*
 * Maps the printer category string in a job bundle to the matching status label, status display
 * and details activity class. The local and PPL categories share the print-job label and the
 * printer display but get separate details activities. The cloud category gets its own of each.
 * Any other category, or a missing one, yields null from every method, which callers must handle.
 */
package com.hp.android.print.job;

import android.os.Bundle;

public class PrinterCategoryHelper {
	
	public static JobHistoryAdapter.JobStatusLabel createCategoryMonitor(Bundle data) {
		final String categoryFilter = data.getString( "org.ralvino.intent.extra.PRINTER_CATEGORY" );
		
		// Calling equals on the constant keeps a missing category from throwing; it simply falls
		// through to null.
		if ( "com.hpeprint.intent.category.LOCAL".equals( categoryFilter ) || "com.hpeprint.intent.category.PPL".equals( categoryFilter )) {
			return new JobHistoryAdapter.PrintJobStatusLabel( data );
		} else if ( "com.hpeprint.intent.category.CLOUD".equals( categoryFilter )) {
			return new JobHistoryAdapter.CloudStatusLabel( data );
		} else {
			return null;
		}
	}

	public static JobHistoryAdapter.StatusDisplay createCategoryHandler(Bundle data) {
		final String categoryFilter = data.getString( "org.ralvino.intent.extra.PRINTER_CATEGORY" );
		
		if ( "com.hpeprint.intent.category.LOCAL".equals( categoryFilter ) || "com.hpeprint.intent.category.PPL".equals( categoryFilter )) {
			return new JobHistoryAdapter.PrinterStatusDisplay();
		} else if ( "com.hpeprint.intent.category.CLOUD".equals( categoryFilter )) {
			return new JobHistoryAdapter.CloudStatusDisplay();
		} else {
			return null;
		}
	}
	
	public static Class<? extends JobDetailsActivity> getDetailsActivityClass(Bundle data) {
		final String categoryFilter = data.getString( "org.ralvino.intent.extra.PRINTER_CATEGORY" );
		
		if ( "com.hpeprint.intent.category.LOCAL".equals( categoryFilter )) {
			return LocalJobDetailsActivity.class;
		} else if ( "com.hpeprint.intent.category.CLOUD".equals( categoryFilter )) {
			return CloudJobDetailsActivity.class;
		} else if ( "com.hpeprint.intent.category.PPL".equals( categoryFilter )) {
			return PplJobDetailsActivity.class;
		} else {
			return null;
		}
	}
}
