/*
 * Serializable record of a Bluetooth LE device that copies the address and name out of an Android
 * BluetoothDevice and adds an alias, a protocol type, a device type and a connection state. Only
 * the copied strings are kept, not the BluetoothDevice itself. Every field is public and also has
 * a getter and a setter.
 */
package com.cyrivo.blelibrary;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/**
 * 蓝牙设备及其连接状态
 */
public class BluetoothLeDevice implements Serializable
{
    /**
     * 连接状态-未连接
     */
    public int mConnectionState = 2503;
    public String mBleAddress;
    public String mBleName;
    public String mBleAlias;
    /**
     * 牙刷协议类型
     */
    public int protocolType = 0;

    /**
     * 设备类型
     */
    public int bleDeviceType = 0;

    public BluetoothLeDevice(BluetoothDevice bluetoothDevice)
    {
        // A null argument throws here, and getName can return null, so mBleName may start out
        // null.
        mBleAddress = bluetoothDevice.getAddress();
        mBleName = bluetoothDevice.getName();
    }

    public String getBleAddress()
    {
        return mBleAddress;
    }

    public String getBleAlias()
    {
        return mBleAlias;
    }

    public int getBleDeviceType()
    {
        return bleDeviceType;
    }

    public String getBleName()
    {
        return mBleName;
    }

    public int getConnectionState()
    {
        return mConnectionState;
    }

    public int getProtocolType()
    {
        return protocolType;
    }

    /**
     * 当前连接状态是否是连接上蓝牙
     */
    public boolean isConnected()
    {
        // isConnected is true only for 2505 and isConnectting only for 2504, so the default 2503
        // counts as neither.
        return mConnectionState == 2505;
    }

    /**
     * 当前连接状态是否是连接蓝牙中
     */
    public boolean isConnectting()
    {
        return mConnectionState == 2504;
    }

    public void setBleAddress(String bleAddress)
    {
        mBleAddress = bleAddress;
    }

    public void setBleAlias(String bleAlias)
    {
        mBleAlias = bleAlias;
    }

    public void setBleDeviceType(int bleDeviceType)
    {
        this.bleDeviceType = bleDeviceType;
    }

    public void setBleName(String bleName)
    {
        mBleName = bleName;
    }

    public void setConnectionState(int connectionState)
    {
        mConnectionState = connectionState;
    }

    public void setProtocolType(int protocolType)
    {
        this.protocolType = protocolType;
    }

    @Override
    public String toString()
    {
        // protocolType and bleDeviceType are left out of this text.
        return "BluetoothDevice{" +
                "mConnectionState=" + mConnectionState +
                ", mBleAddress='" + mBleAddress + '\'' +
                ", mBleName='" + mBleName + '\'' +
                ", mBleAlias='" + mBleAlias + '\'' +
                '}';
    }
}
