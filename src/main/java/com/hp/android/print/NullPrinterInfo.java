/*
 * Placeholder AuthAccount that holds only an identifier. Every other getter returns null, isOnline
 * returns false, and every setter except setIdentifier discards its argument.
 */
package com.hp.android.print;

import com.hp.eprint.client.AuthAccount;

public class NullPrinterInfo implements AuthAccount {

    /**
     * May be null if the constructor was given null, in which case getIdentifier and getHost both
     * return null.
     */
    private String identifier = null;

    public NullPrinterInfo(String printerId) {
        this.identifier = printerId;
    }
    @Override
    public String getName() {
        return null;
    }

    /**
     * The value is dropped, so getName still returns null afterwards; the same holds for the other
     * empty setters.
     */
    @Override
    public void setName(String name) {

    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void setDescription(String description) {

    }

    @Override
    public boolean isOnline() {
        // Always offline, whatever identifier is stored.
        return false;
    }

    @Override
    public String getLocation() {
        return null;
    }

    @Override
    public void setLocation(String location) {

    }

    @Override
    public String getModel() {
        return null;
    }

    @Override
    public void setModel(String model) {

    }

    @Override
    public String getSerialNumber() {
        return null;
    }

    /**
     * getHost reads the same field, so changing the identifier also changes the host.
     */
    @Override
    public void setIdentifier(String identifier) {
        this .identifier = identifier;
    }

    @Override
    public String getFirmwareVersion() {
        return null;
    }

    @Override
    public String getIpAddress() {
        return null;
    }

    @Override
    public String getMacAddress() {
        return null;
    }

    @Override
    public String getPort() {
        return null;
    }

    @Override
    public String getUuid() {
        return null;
    }

    @Override
    public String getDeviceType() {
        return null;
    }

    @Override
    public String getManufacturer() {
        return null;
    }

    @Override
    public String getSsid() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    /** The printer is reached at the address it is identified by. */
    @Override
    public String getHost() {
        return identifier;
    }
}
