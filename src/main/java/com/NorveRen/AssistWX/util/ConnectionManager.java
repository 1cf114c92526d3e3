package com.NorveRen.AssistWX.util;

import com.ble.ble.BleService;

/**
 * The link to the BLE HUD device, through the BleService that HudManager binds.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    private BleService bleService;

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Null drops the service, when it is unbound.
     */
    public void setBleService(BleService service) {
        bleService = service;
    }

    /**
     * Connects the device; false without a bound service.
     */
    public boolean connect(String address) {
        return bleService != null && bleService.connect(address);
    }

    /**
     * Writes a line of text to the device; false without a bound service.
     */
    public boolean send(String address, String text) {
        return bleService != null && bleService.send(address, text);
    }

    /**
     * Disconnects the device.
     */
    public void disconnect(String address) {
        if (bleService != null) {
            bleService.disconnect(address);
        }
    }
}
