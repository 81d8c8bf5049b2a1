/*
 * Drives a SPOTA upgrade as a state machine over Phase. otaUpgrade reads the whole image into
 * memory and asks for notifications. Each later step starts only when a dispatcher message with
 * what 2534 carries, in arg1, the step that fits the current phase. A message that does not fit
 * leaves the upgrade waiting. done and fail both clear the state through reset before they post
 * the callback, so a finished upgrade reports once.
 */
package com.cyrivo.blelibrary.request;

import android.os.Message;

import com.cyrivo.blelibrary.BluetoothLeManager;
import com.cyrivo.blelibrary.service.BluetoothLeService;
import com.cyrivo.blelibrary.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import unnamed.MainThreadExecutor;
import unnamed.MessageDispatcher;
import unnamed.MessageHandler;
import unnamed.OtaCallback;
import unnamed.ProxyTarget;

/**
 * Firmware upgrade over SPOTA: status notifications on, memory selected, GPIO mapped, then the
 * image in blocks (length, then 20-byte writes, then the brush's block acknowledgement), the end
 * of patch, and a reset once the brush reports the image good.
 */
@ProxyTarget(target = OtaUpdateRequest.class)
public class OtaUpdateRequest implements MessageHandler {
    /**
     * A 1000-byte image makes blocks of 240, 240, 240, 240 and 40 bytes; each full block goes out
     * as twelve 20-byte writes, the last block as two.
     */
    public static final int BLOCK_SIZE = 240;
    public static final int CHUNK_SIZE = 20;

    private enum Phase {IDLE, NOTIFY, MEMORY, GPIO, LENGTH, DATA, BLOCK, END}

    /**
     * IDLE means no upgrade is running, and handleMessage drops every message.
     */
    private Phase phase = Phase.IDLE;
    private byte[] image;
    private int block;
    private int offsetInBlock;
    private OtaCallback callback;

    public OtaUpdateRequest() {
        MessageDispatcher.getInstance().addListener(this);
    }

    public void otaUpgrade(String path, OtaCallback callback) {
        this.callback = callback;
        BluetoothLeService service = BluetoothLeManager.getInstance().getBleService();
        try {
            image = readFile(path);
        } catch (IOException e) {
            L.e("OtaUpdateRequest", "cannot read " + path);
            image = null;
        }
        if (service == null || image == null || image.length == 0) {
            fail();
            return;
        }
        // post(0) reaches the callback as start(), before notifications are requested.
        post(0);
        // The phase is set before enableNotification, so a step-2 message that comes in meanwhile
        // is accepted.
        phase = Phase.NOTIFY;
        if (!service.enableNotification()) fail();
    }

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        // The buffer is sized from file.length(); the loop fills it or throws, because read may
        // return fewer bytes than were asked for.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) throw new IOException("short read");
                read += n;
            }
        }
        return data;
    }

    private int blockLength(int b) {
        // Gives 240 for every block but the last: in a 1000-byte image, block 4 gets min(240, 1000
        // - 960) = 40.
        return Math.min(BLOCK_SIZE, image.length - b * BLOCK_SIZE);
    }

    @Override
    public void handleMessage(Message msg) {
        if (phase == Phase.IDLE) return;
        BluetoothLeService service = BluetoothLeManager.getInstance().getBleService();
        if (service == null) return;
        // Message 2536 fails the upgrade in any phase but IDLE.
        if (msg.what == 2536) {
            fail();
            return;
        }
        // After the end-of-patch command, message 2538 resets the brush and completes the upgrade.
        if (msg.what == 2538 && phase == Phase.END) {
            service.spotaReset();
            done();
            return;
        }
        if (msg.what != 2534) return;
        int step = msg.arg1;
        // Step 2 leads from NOTIFY to memory selection, 3 to the GPIO map, and 4 to the first
        // length; step 5 turns LENGTH into DATA and BLOCK into the next block; step 6 sends the
        // next chunk.
        if (step == 2 && phase == Phase.NOTIFY) {
            phase = Phase.MEMORY;
            service.spotaSelectMemory();
        } else if (step == 3 && phase == Phase.MEMORY) {
            phase = Phase.GPIO;
            service.spotaConfigureGpio();
        } else if (step == 4 && phase == Phase.GPIO) {
            block = 0;
            sendLength(service);
        } else if (step == 5 && phase == Phase.LENGTH) {
            phase = Phase.DATA;
            offsetInBlock = 0;
            sendChunk(service);
        } else if (step == 6 && phase == Phase.DATA) {
            // Once the block's last chunk is out, nothing more is written until step 5 confirms
            // the block.
            if (offsetInBlock < blockLength(block)) sendChunk(service);
            else phase = Phase.BLOCK;
        } else if (step == 5 && phase == Phase.BLOCK) {
            block++;
            // Progress is the percentage of bytes confirmed: after block 2 of a 1000-byte image it
            // is 2 * 240 * 100 / 1000 = 48.
            post(Math.min(100, block * BLOCK_SIZE * 100 / image.length));
            if (block * BLOCK_SIZE >= image.length) {
                phase = Phase.END;
                // -1 clears the block size set for the data writes before the end of patch is
                // sent.
                service.setPatchBlockSize(-1);
                service.spotaStartPatch();
            } else {
                sendLength(service);
            }
        }
    }

    private void sendLength(BluetoothLeService service) {
        phase = Phase.LENGTH;
        service.setPatchBlockSize(blockLength(block));
        service.sendPatchLength(blockLength(block));
    }

    private void sendChunk(BluetoothLeService service) {
        // start counts from the beginning of the image, and end stops at the block's end: the
        // 40-byte last block of a 1000-byte image goes out as bytes 960 to 980, then 980 to 1000.
        int start = block * BLOCK_SIZE + offsetInBlock;
        int end = Math.min(start + CHUNK_SIZE, block * BLOCK_SIZE + blockLength(block));
        // The offset moves before the write, so the next step 6 compares the bytes already handed
        // to the service with the block length.
        offsetInBlock += end - start;
        if (!service.sendPatchData(Arrays.copyOfRange(image, start, end))) fail();
    }

    private void post(final int progress) {
        final OtaCallback cb = callback;
        if (cb == null) return;
        MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                // A progress of 0 means start; any other value is a percentage.
                if (progress == 0) cb.start();
                else cb.onProgress(progress);
            }
        });
    }

    private void done() {
        final OtaCallback cb = callback;
        // The state is cleared before the callback is posted, so a callback that starts a new
        // upgrade begins from IDLE.
        reset();
        if (cb != null) MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                cb.onFinish();
            }
        });
    }

    private void fail() {
        final OtaCallback cb = callback;
        reset();
        if (cb != null) MainThreadExecutor.post(new Runnable() {
            @Override
            public void run() {
                cb.error();
            }
        });
    }

    private void reset() {
        phase = Phase.IDLE;
        callback = null;
        image = null;
        BluetoothLeService service = BluetoothLeManager.getInstance().getBleService();
        if (service != null) service.setPatchBlockSize(-1);
    }
}
