/*
 * Request methods; openConnection sends each constant's name() as the HTTP verb.
 */
package com.hp.eprint.client;

/** HTTP Method */
public enum HttpMethod {

    GET,
    POST,
    PUT,
    DELETE

}
