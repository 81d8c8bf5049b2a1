package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An LED animation for a child's brush, cut into packets for the audio characteristic: child id,
 * packet index, packet count, then up to 16 bytes of frames. The frames are the hex text given,
 * or, when it is null, the bytes of the stream.
 */
public class LedAnimationData {
    public static final int FRAME_BYTES = 16;

    public final int frameCount;
    public final byte[][] packets;

    public LedAnimationData(int childId, String content, InputStream source) throws IOException {
        byte[] frames;
        if (content != null) {
            String hex = content.replaceAll("\\s", "");
            if (hex.isEmpty() || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*"))
                throw new IOException("LED content is not hex bytes");
            frames = ByteUtils.hexToBytes(hex);
        } else if (source != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = source.read(buf)) > 0) out.write(buf, 0, n);
            frames = out.toByteArray();
        } else {
            throw new IOException("No LED content");
        }
        frameCount = (frames.length + FRAME_BYTES - 1) / FRAME_BYTES;
        packets = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            int len = Math.min(FRAME_BYTES, frames.length - i * FRAME_BYTES);
            byte[] p = new byte[3 + len];
            p[0] = (byte) childId;
            p[1] = (byte) i;
            p[2] = (byte) frameCount;
            System.arraycopy(frames, i * FRAME_BYTES, p, 3, len);
            packets[i] = p;
        }
    }
}
