/*
 * Search profiles; OperationGetServices sends the lower-cased name as the profile parameter.
 */
package com.hp.eprint.ppl.operation.service;

enum SearchProfile {

    FULL,
    INTERMEDIARY,
    COMPACT;

}
