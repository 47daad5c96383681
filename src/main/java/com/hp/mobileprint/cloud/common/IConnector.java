/*
 * Sends cloud requests for an account and returns replies the caller must close. There is one
 * method per HTTP verb used: post with a text body, put with an upload stream of known length, and
 * get.
 */
package com.hp.mobileprint.cloud.common;

import com.hp.mobileprint.cloud.eprint.auth.IEPrintAccount;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends cloud requests signed for an account.
 */
public interface IConnector {

    ICloudResponse post(IEPrintAccount account, String baseURL, String body, String acceptType) throws IOException;

    ICloudResponse put(IEPrintAccount account, String baseURL, InputStream uploadInputStream, long length) throws IOException;

    ICloudResponse get(IEPrintAccount account, String action, String expectedContentType) throws IOException;
}
