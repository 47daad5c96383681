/*
 * Searches within one scope by putting scope and term directly into the path as
 * "service/search/<scope>/<term>", with no encoding here.
 */
package com.hp.eprint.ppl.client.servicerequest;

import com.hp.eprint.client.Request;

/**
 * HTTP request searching service discovery scope 
 */
public class ScopedSearchRequest extends Request {

    private String scope;
    private String term;

    public ScopedSearchRequest(String scope, String term) {
        this.scope = scope;
        this.term = term;
    }

    @Override
    public String getPath() {
        return "service/search/" + scope + "/" + term;
    }

}
