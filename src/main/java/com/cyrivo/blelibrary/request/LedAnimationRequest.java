/*
 * Sends LED animation data to the device one packet at a time, each write waiting for the success
 * of the one before. synchroLed builds the packets, resets the count and writes packet 0. Each
 * later call to onWriteSucceed for the audio characteristic counts the packet, reports progress
 * and writes the next, until every packet is sent. Device, callback, packets and counts live in
 * fields shared by these steps, so synchroLed must run before any write result is passed in, and a
 * new synchroLed replaces a transfer in progress.
 */
package com.cyrivo.blelibrary.request;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.cyrivo.blelibrary.BleStatics;
import com.cyrivo.blelibrary.BluetoothLeDevice;
import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.callback.command.SendLedAnimationCallback;
import com.cyrivo.blelibrary.exception.BleResponseException;
import com.cyrivo.blelibrary.service.BluetoothLeService;
import com.cyrivo.blelibrary.utils.L;

import java.io.IOException;

import unnamed.MessageDispatcher;
import unnamed.ProxyTarget;
import unnamed.LedAnimationData;
import unnamed.MessageHandler;
import unnamed.ByteUtils;

@ProxyTarget(target = LedAnimationRequest.class)
public class LedAnimationRequest<T extends BluetoothLeDevice> implements MessageHandler {
    /**
     * Counts successful writes and also serves as the index of the next packet, since packets are
     * numbered from 0.
     */
    public int sentCount = 0;//已发送的包数量
    public LedAnimationData animationData;
    public int totalCount;
    public T device;
    public SendLedAnimationCallback callback;
    public MessageDispatcher eventBus;

    public LedAnimationRequest() {
        eventBus = MessageDispatcher.getInstance();
        eventBus.addListener(this);
    }

    /**
     * Returns false if building the packets throws, before onStart is called. Otherwise it returns
     * only the first write's result; later packets are sent from onWriteSucceed.
     */
    public boolean synchroLed(T bluetoothLeDevice, int childId,String content, SendLedAnimationCallback callback) {

        BluetoothLeManager.getInstance().getBleService();

        this.device = bluetoothLeDevice;
        this.callback = callback;
        try {
            animationData = new LedAnimationData(childId,content,null);
            totalCount = animationData.frameCount;
            sentCount = 0;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (callback != null) {
            callback.onStart();
        }
        return writeAudioPacket(0);
    }

    public final boolean writeAudioPacket(int index) {
        BluetoothLeService bluetoothLeService = BluetoothLeManager.getInstance().getBleService();
        BluetoothGattCharacteristic characteristic = bluetoothLeService.getOcleanCharacteristic(BleStatics.OCLEAN_SET_AUDIO_UUID.toString());
        // Connection priority is raised once, before the first packet.
        if(index == 0){
            bluetoothLeService.setConnectionPriority(true);
        }
        boolean flag = bluetoothLeService.writeCharacteristic(characteristic, animationData.packets[index]);
        if (!flag) {
            //写入错误
            onWriteFailed(device, characteristic);
        }
        return flag;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Message 2529 reports the same error as a failed write but changes no counts, so
            // later write results still advance the transfer.
            case 2529:
                if(callback != null){
                    callback.onError(new BleResponseException("Failed to synchronize data"));
                }
                break;
            default:
                break;
        }
    }


    public void onWriteSucceed(BluetoothLeDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic.getUuid().equals(BleStatics.OCLEAN_SET_AUDIO_UUID)) {
            // Example: with 8 packets, the third success reports 3*100/8 = 37 by integer division
            // and writes packets[3]. The eighth success reports 100 and completes.
            sentCount += 1;
            if(callback != null){
                callback.onUpgrading(sentCount*100 / totalCount);
            }
            if (sentCount == totalCount) {
                if(callback != null){
                    callback.onComplete();
                }
            } else {
                writeAudioPacket(sentCount);
            }
        }
    }

    public void onWriteFailed(BluetoothLeDevice device, BluetoothGattCharacteristic characteristic) {
        if(callback != null){
            callback.onError(new BleResponseException("Failed to synchronize data"));
        }
    }

    public void onResponse(BluetoothLeDevice device, BluetoothGattCharacteristic characteristic, byte[] value) {
        if (characteristic.getUuid().equals(BleStatics.OCLEAN_REQUST_AUDIO_UUID)) {
            String result = ByteUtils.toIso88591String(value);
            L.e("LED",result);
        }
    }
}
