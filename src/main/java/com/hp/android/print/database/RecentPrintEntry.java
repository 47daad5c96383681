/*
 * Plain holder for one recent-print row read from or written to the recent_files table: row id,
 * creation time, data source label, file type and print count.
 */
package com.hp.android.print.database;

import java.util.Date;

public class RecentPrintEntry {
    public static final String TAG = RecentPrintEntry.class.getName();

    private long rowId;
    /**
     * Starts at 0; RecentPrintStore stores this value plus 1 when inserting a new row, so a fresh
     * entry is saved with a count of 1.
     */
    private int printCount = 0;

    private Date created;
    private String dataSource;
    private String fileType;

    public long getRowId() {
        return rowId;
    }

    public void setPrintCount(int printCount){
        this.printCount=printCount;
    }

    public void setRowId(final long rowId) {
        this.rowId = rowId;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public Date getCreated() {
        return created;
    }

    public void setDataSource(final String source){
        this.dataSource=source;
    }

    public String getFileType() {
        return fileType;
    }

    public int getPrintCount(){
        return printCount;
    }

    public String getDataSource(){
        return dataSource;
    }

}
