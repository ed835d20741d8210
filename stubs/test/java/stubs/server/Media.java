// Stand-in for the operator's image and media hosts: solid-colour PNG logos and images, a short
// tone as the radio stream, and HLS playlists over a placeholder transport-stream segment.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {

    /** Distinct, mid-bright colours, so neighbouring items differ and white text stays readable. */
    private static final int[] PALETTE = {0x1E88E5, 0xE53935, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00897B, 0x6D4C41, 0x3949AB};

    private Media() {
    }

    /** A 64x64 PNG in one colour, chosen from the file name so the same name keeps its colour. */
    static byte[] png(String name) throws IOException {
        int rgb = PALETTE[Math.floorMod(name.hashCode(), PALETTE.length)];
        int size = 64;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                deflater.write(0); // filter type "none" for each row
                for (int x = 0; x < size; x++) {
                    deflater.write(rgb >> 16);
                    deflater.write(rgb >> 8);
                    deflater.write(rgb);
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream ihdr = new DataOutputStream(header);
        ihdr.writeInt(size);
        ihdr.writeInt(size);
        ihdr.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits per channel, RGB, no interlace
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        stream.writeInt(data.length);
        stream.write(typeBytes);
        stream.write(data);
        stream.writeInt((int) crc.getValue());
    }

    /** Two seconds of a quiet 440 Hz tone as 8 kHz, 8-bit mono WAV. */
    static byte[] wav() throws IOException {
        int rate = 8000;
        int samples = rate * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        littleEndian(out, 36 + samples, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        littleEndian(out, 16, 4);
        littleEndian(out, 1, 2); // PCM
        littleEndian(out, 1, 2); // mono
        littleEndian(out, rate, 4);
        littleEndian(out, rate, 4); // bytes per second
        littleEndian(out, 1, 2); // block align
        littleEndian(out, 8, 2); // bits per sample
        out.write("data".getBytes(StandardCharsets.US_ASCII));
        littleEndian(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (20 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return out.toByteArray();
    }

    private static void littleEndian(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** An MPEG transport-stream segment of null packets (sync byte 0x47, PID 0x1FFF). */
    static byte[] segment() {
        byte[] ts = new byte[188 * 16];
        for (int p = 0; p < 16; p++) {
            int at = p * 188;
            java.util.Arrays.fill(ts, at, at + 188, (byte) 0xFF);
            ts[at] = 0x47;
            ts[at + 1] = 0x1F;
            ts[at + 2] = (byte) 0xFF;
            ts[at + 3] = (byte) (0x10 | (p & 0x0F));
        }
        return ts;
    }

    /** A live playlist (sliding window) or, with ended, a complete one that a player can seek in. */
    static String playlist(String segmentUrl, boolean ended, long sequence) {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n");
        text.append("#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
        if (ended) {
            text.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        }
        for (int i = 0; i < 3; i++) {
            text.append("#EXTINF:10.0,\n").append(segmentUrl).append('\n');
        }
        if (ended) {
            text.append("#EXT-X-ENDLIST\n");
        }
        return text.toString();
    }
}
