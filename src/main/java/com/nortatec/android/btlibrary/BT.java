/*
 * Wraps the Android Bluetooth adapter behind calls that return 0 on success and 1 on failure, with
 * the reason left in LastError. init must run first because it fetches the default adapter that
 * verifyBlueToothEnabled and getBTDeviceList read. If init is skipped or deinit has run, those two
 * methods hit a NullPointerException, catch it and return 1. Results other than the status code
 * come back through caller-supplied holders: a MyObj for the enabled flag and the enable-request
 * intent, and a List for paired device names.
 */
package com.nortatec.android.btlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.util.List;
import java.util.Set;

public class BT {

    /**
     * Written only on failure, so a successful call leaves the previous message in place.
     */
    private String m_sLastError = "";
    public String LastError() {return m_sLastError;}


    private BluetoothAdapter m_oAdapter;
    private BluetoothDevice m_oDevice;


    public BT() {
    }

    /**
     * Stays at 1 unless an adapter is found, so a device without Bluetooth and a thrown exception
     * both report failure.
     */
    public int init() {
        int iResult = 1;

        try {
            m_oAdapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null when the hardware has no Bluetooth.
            if (m_oAdapter == null) {
                // Device does not support Bluetooth
                m_sLastError = "Device does not support Bluetooth.";
            }   else    {
                iResult = 0;
            }
        } catch (Exception e) {
            m_sLastError = "Error (" + this.getClass().getSimpleName() + ".init): " + e.getMessage();
        }

        return iResult;
    }
    /**
     * Only clears the adapter reference, so after this the adapter-based methods fail until init
     * runs again.
     */
    public int deinit() {
        int iResult = 1;

        try {
            m_oAdapter = null;
            iResult = 0;
        } catch (Exception e) {
            m_sLastError = "Error (" + this.getClass().getSimpleName() + ".deinit): " + e.getMessage();
        }

        return iResult;
    }

    /**
     * Returns 0 whenever the check ran, even if Bluetooth is off, so callers must read
     * oEnabled.myboolean. An intent is stored only when Bluetooth is off; otherwise myintent keeps
     * whatever it held.
     */
    public int verifyBlueToothEnabled(MyObj oEnabled, MyObj oEnableBluetoothIntent) {
        int iResult = 1;

        try {
            oEnabled.myboolean = m_oAdapter.isEnabled();
            if (!oEnabled.myboolean)
            {
                // Request BlueTooth enabled
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The caller launches this intent to ask the user to turn Bluetooth on.
                oEnableBluetoothIntent.myintent = enableBtIntent;
            }

            iResult = 0;

        } catch (Exception e) {
            m_sLastError = "Error (" + this.getClass().getSimpleName() + ".verifyBlueToothEnabled): " + e.getMessage();
        }

        return iResult;
    }


    /**
     * Appends names without clearing the list first, and skips devices whose name is null. A null
     * list returns 1 before the adapter is touched. The filter is a case-sensitive prefix, so with
     * "HC" the names "HC-05", "hc-06" and "Printer" add only "HC-05".
     */
    public int getBTDeviceList(List<String> sDevices, String sFilterStartsWith) {
        int iResult = 1;

        int i = 0;

        try {
            if (sDevices == null) {
                m_sLastError = "DeviceList not initialized.";
            } else {

                // Get a set of currently paired devices
                Set<BluetoothDevice> oPairedDevices = m_oAdapter.getBondedDevices();

                // If there are paired devices, add each one to the list
                if (oPairedDevices.size() > 0) {
                    for (BluetoothDevice oDevice : oPairedDevices) {
                        String sDeviceName = oDevice.getName();
                        if (sDeviceName != null) {
                            if (sFilterStartsWith.isEmpty()) {
                                i++;
                                sDevices.add(sDeviceName);
                            } else {
                                if (sDeviceName.startsWith(sFilterStartsWith)) {
                                    i++;
                                    sDevices.add(sDeviceName);
                                }
                            }
                        }
                    }
                }
                iResult = 0;
            }
        } catch (Exception e) {
            m_sLastError = "Error (" + this.getClass().getSimpleName() + ".getBTDeviceList): " + e.getMessage();
        }

        return iResult;
    }
    /**
     * An empty filter makes the other overload add every paired device that has a name.
     */
    public int getBTDeviceList(List<String> sDevices) {
        return getBTDeviceList(sDevices, "");
    }

}
