/*
 * XML-mapped container for the directory, job and service lists that a sync reply can carry.
 * strict=false makes the parser ignore unknown elements, and each list stays null when its element
 * is absent, so callers must check for null.
 */
package com.hp.eprint.ppl.data.sync;

import com.hp.eprint.ppl.data.directory.Directory;
import com.hp.eprint.ppl.data.job.Job;
import com.hp.eprint.ppl.data.service.Service;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class SyncData {
    @Element(name = "directories", required = false)
    private List<Directory> mDirectories;
    @Element(name = "jobs", required = false)
    private List<Job> mJobs;
    @Element(name = "services", required = false)
    private List<Service> mServices;

    public List<Directory> getDirectories() {
        return mDirectories;
    }

    public List<Service> getServices() {
        return mServices;
    }

    public List<Job> getJobs() {
        return mJobs;
    }
}
