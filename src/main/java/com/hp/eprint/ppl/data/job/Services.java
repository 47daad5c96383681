/*
 * Wraps the optional service and suggestions elements of a job's services block. Job.getService
 * reads the service through this wrapper and gets null when the wrapper or its service is absent.
 */
package com.hp.eprint.ppl.data.job;

import com.hp.eprint.ppl.data.service.Service;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Services {
	// *******************************************************************************
	// Properties
	// *******************************************************************************
	@Element(required = false)
	private Service service;
	@Element(required = false)
	private Suggestions suggestions;

	// *******************************************************************************
	// Constructor
	// *******************************************************************************
	public Services() {
	}

	// *******************************************************************************
	// Basic Getter/Setter
	// *******************************************************************************
	public Service getService() {
		return service;
	}

	public Suggestions getSuggestions() {
		return suggestions;
	}

	/**
	 * Setting the service to null makes Job.getService return null for the job that holds this
	 * wrapper.
	 */
	public void setService(Service newService) {
		service = newService;
	}

	public void setSuggestions(Suggestions newSuggestions) {
		suggestions = newSuggestions;
	}
}
