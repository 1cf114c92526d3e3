package com.ble.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Stand-in for the HUD device's BLE module service, which no registry serves here. It has no
 * radio: connect and disconnect answer at once with the module's local broadcasts, and writes are
 * logged.
 */
public class BleService extends Service {
    public static final String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
    public static final String EXTRA_ADDRESS = ".LeProxy.EXTRA_ADDRESS";

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private String connectedAddress;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean connect(String address) {
        connectedAddress = address;
        announce(ACTION_GATT_CONNECTED, address);
        return true;
    }

    public void disconnect(String address) {
        connectedAddress = null;
        announce(ACTION_GATT_DISCONNECTED, address);
    }

    /** Logs the text written to the device; true when the address is the connected one. */
    public boolean send(String address, String text) {
        Log.i("BleService", address + " <- " + text.trim());
        return address.equals(connectedAddress);
    }

    private void announce(String action, String address) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra(EXTRA_ADDRESS, address));
    }
}
