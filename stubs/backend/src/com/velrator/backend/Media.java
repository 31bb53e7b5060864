package com.velrator.backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend: the media files it serves, generated in code. Songs are small
 * WAV files (a simple tune, seeded by the song id) scrambled with the song's key the way the app
 * unscrambles them (MusicPlayerService.createDecodedCacheUri subtracts key byte i % key length
 * from byte i); offer audio is a plain WAV; images are small PNG placeholders.
 */
final class Media {
    static final String[] QUALITIES = {"l", "m", "h"};

    private Media() {
    }

    /** Sample rate and bits per sample of a quality: l 8 kHz 8 bit, m 12 kHz 8 bit, h 8 kHz 16 bit (16 000 bytes/s). */
    private static int[] format(String quality) {
        switch (quality) {
            case "l": return new int[]{8000, 8};
            case "m": return new int[]{12000, 8};
            case "h": return new int[]{8000, 16};
            default: return null;
        }
    }

    static boolean isQuality(String quality) {
        return format(quality) != null;
    }

    /** A mono PCM WAV of the given length: half-second notes of a pentatonic tune picked by seed. */
    static byte[] wav(long seed, int seconds, String quality) {
        int[] f = format(quality);
        int rate = f[0], bytes = f[1] / 8, samples = rate * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * bytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * bytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * bytes).putShort((short) bytes).putShort((short) f[1])
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * bytes);
        int[] scale = {0, 2, 4, 7, 9, 12, 14, 16};
        double phase = 0;
        for (int i = 0; i < samples; i++) {
            int note = scale[(int) ((seed * 7 + (i * 2L / rate) * 3) % scale.length)];
            phase += 2 * Math.PI * 220 * Math.pow(2, note / 12.0) / rate;
            double v = Math.sin(phase) * 0.3;
            if (bytes == 2) b.putShort((short) (v * 32767));
            else b.put((byte) (128 + (int) (v * 127)));
        }
        return b.array();
    }

    /** byte i + key byte (i % key length): what the app's play code undoes. */
    static byte[] scramble(byte[] plain, String key) {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) out[i] = (byte) (plain[i] + k[i % k.length]);
        return out;
    }

    /** MD5 as 32 hex digits, leading zeros kept, as the app's SongChecksumTask compares it. */
    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 96x96 PNG placeholder whose colours follow the name, so each picture differs. */
    static byte[] png(String name) {
        int h = name.hashCode();
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((h & 0xff) / 255f, 0.55f, 0.75f));
        g.fillRect(0, 0, 96, 96);
        g.setColor(Color.getHSBColor(((h >> 8) & 0xff) / 255f, 0.4f, 0.95f));
        g.fillOval(24, 24, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
