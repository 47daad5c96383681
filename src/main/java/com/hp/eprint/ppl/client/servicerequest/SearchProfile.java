/*
 * Result detail levels; SearchRequest sends the chosen name in lower case, such as "compact".
 */
package com.hp.eprint.ppl.client.servicerequest;

enum SearchProfile {

    FULL,
    INTERMEDIARY,
    COMPACT

}
