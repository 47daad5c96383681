/*
 * Shared entry point for cloud accounts: it builds one account object per provider type through
 * CloudProviderFactory, and it inspects or wipes the private CLOUD_PREFS preferences file.
 */
package com.hp.android.print.cloudproviders;

import android.content.Context;
import android.content.SharedPreferences;

import com.hp.android.print.EprintApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CloudManager {

    private static CloudManager instance;

    public static CloudManager getInstance() {
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new CloudManager();
        }
        return instance;
    }


    public CloudAccount getProvider(CloudProviderType type) {
        return CloudProviderFactory.createProvider(type);
    }

    public void logout(CloudAccount account) {
        // CloudOAuthFragment calls this after a successful sign-in.
        account.saveCredentials();
    }


    public void clearSavedCredentials() {
        SharedPreferences prefs = EprintApplication.getAppContext().getSharedPreferences("CLOUD_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in CLOUD_PREFS; apply writes to disk asynchronously.
        editor.clear();
        editor.apply();
    }

    public boolean hasSavedProviders() {
        SharedPreferences prefs = EprintApplication.getAppContext().getSharedPreferences("CLOUD_PREFS", Context.MODE_PRIVATE);
        Map<String, ?> contents = prefs.getAll();
        // True once any key holds a non-null value; an empty file gives false.
        for (String s : contents.keySet()) {
            if (contents.get(s) != null)
                return true;
        }
        return false;
    }

    public List<CloudAccount> getAllProviders() {
        List<CloudAccount> availableAccounts = new ArrayList<>();
        // Tries every enum value in declaration order, including the local categories, and skips
        // types for which the factory returns null.
        for(CloudProviderType providerType: CloudProviderType.values()){
            CloudAccount accData = getProvider(providerType);
            if(accData != null){
                availableAccounts.add(accData);
            }
        }

        return availableAccounts;

    }
}
