package com.hp.eprint.cloud;

import com.hp.eprint.remote.HttpConnector;
import com.hp.eprint.utils.Config;

/**
 * Sending and receiving data from the Cloud.
 */
public class CloudConnector extends HttpConnector {
    /**
     * Base url read from the app configuration
     */
    private static  String BASE_URL = Config.get("SOL_STACK_URL");
    /**
     * The base URL is read once from configuration when the class loads.
     */
    @Override
    protected  String getBaseUrl() {
         return BASE_URL;
    }
}
