/*
 * Plain serializable holder with public fields; it is carried inside Printer through parcels and
 * serialization.
 */
package com.hp.eprint.device;

import java.io.Serializable;

/**
 * What discovery learned about a printer on the local network: its model, its name on the
 * network and its IEEE 1284 device ID ("MFG:..;MDL:..;S:..;"), whose status field tells the
 * duplex unit.
 */
public class PrinterInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String model;
    public String name;
    public String status;

    public PrinterInfo(String model, String name, String status) {
        this.model = model;
        this.name = name;
        this.status = status;
    }

    @Override
    public String toString() {
        // Example: model "Officejet 6500" with name "NPI1" gives "Officejet 6500 (NPI1)". A
        // missing part prints as "null".
        return model + " (" + name + ")";
    }
}
