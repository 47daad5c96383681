/*
 * Wraps the directory list read from a DirectoryList root with a Directories list element. It
 * supports iteration, size and lookup of a directory by id.
 */
package com.hp.eprint.ppl.data.directory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "DirectoryList")
public class DirectoryList implements Serializable, Iterable<Directory> {
	@ElementList(name = "Directories")
	private List<Directory> mDirectories = new ArrayList<Directory>();

	public DirectoryList() {}
	
	/**
	 * Stores the given list itself, so later changes to it show through this object.
	 */
	public DirectoryList(List<Directory> list) {
		mDirectories = list;
	}
	
	/**
	 * Linear scan returning the first directory whose id equals the argument (case-sensitive), or
	 * null if none does.
	 */
	private Directory find(String id) {
		for(Directory directory : mDirectories)
		{
			if (directory.getId().equals(id)) {
				return directory;
			}
		}
		return null;
	}
	
	public Directory get(String id) {
		return find(id);
	}

	/**
	 * Returns the backing list itself, not a copy.
	 */
	public List<Directory> getAll() {
		return mDirectories;
	}
	
	@Override
	public Iterator<Directory> iterator() {
		return mDirectories.iterator();
	}
	
	public int size() {
		return mDirectories.size();
	}
}
