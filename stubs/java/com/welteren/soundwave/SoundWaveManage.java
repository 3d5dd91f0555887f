// Stand-in for the sound-wave Wi-Fi pairing library: plays the phone's id, SSID and password as a
// sequence of tones (16-bit PCM made here) through an android.media.AudioTrack.
package com.welteren.soundwave;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SoundWaveManage {

    private static final int RATE = 44100;
    private static final int TONE_MS = 40;        // one symbol
    private static final int GAP_MS = 10;         // silence after each symbol, so repeats stay apart
    private static final int RAMP_MS = 4;         // fade in/out against clicks
    private static final double START_HZ = 2000;  // start marker, sent twice
    private static final double BASE_HZ = 2500;   // nibble n plays at BASE_HZ + n * STEP_HZ
    private static final double STEP_HZ = 150;
    private static final double AMPLITUDE = 0.8 * Short.MAX_VALUE;

    private static SoundWaveManage instance;

    private AudioTrack track;
    private volatile Thread worker;

    public static synchronized SoundWaveManage getInstance() {
        if (instance == null) {
            instance = new SoundWaveManage();
        }
        return instance;
    }

    public synchronized void initPlayer() {
        if (track != null) {
            return;
        }
        int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(Math.max(min, RATE / 5 * 2))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
    }

    /**
     * Plays the frame [randomId (2 bytes), SSID length, SSID, password length, password, CRC-8],
     * UTF-8, high nibble first, after a start marker; times repetitions with intervalMs of
     * silence between them, on a worker thread, until done or stop().
     */
    public synchronized void player(int randomId, String ssid, String password, int times, int intervalMs) {
        stop();
        initPlayer();
        byte[] pcm = render(frame(randomId, ssid, password));
        AudioTrack t = track;
        Thread th = new Thread(() -> play(t, pcm, times, intervalMs), "sound-wave");
        th.setDaemon(true);
        worker = th;
        th.start();
    }

    public synchronized void stop() {
        Thread th = worker;
        worker = null;
        if (th != null) {
            th.interrupt();
        }
        if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
            track.pause();
            track.flush();
        }
    }

    private void play(AudioTrack t, byte[] pcm, int times, int intervalMs) {
        Thread self = Thread.currentThread();
        try {
            t.play();
            for (int i = 0; i < times && worker == self; i++) {
                if (i > 0) {
                    Thread.sleep(intervalMs);
                }
                for (int off = 0; off < pcm.length && worker == self; ) {
                    int n = t.write(pcm, off, Math.min(4096, pcm.length - off));
                    if (n <= 0) {
                        break;
                    }
                    off += n;
                }
            }
        } catch (InterruptedException | IllegalStateException ignored) {
            // stopped, or the track is unusable
        } finally {
            synchronized (this) {
                if (worker == self) {
                    worker = null;
                    t.stop();
                }
            }
        }
    }

    private static byte[] frame(int randomId, String ssid, String password) {
        byte[] s = utf8(ssid);
        byte[] p = utf8(password);
        byte[] f = new byte[2 + 1 + s.length + 1 + p.length + 1];
        int i = 0;
        f[i++] = (byte) (randomId >> 8);
        f[i++] = (byte) randomId;
        f[i++] = (byte) s.length;
        System.arraycopy(s, 0, f, i, s.length);
        i += s.length;
        f[i++] = (byte) p.length;
        System.arraycopy(p, 0, f, i, p.length);
        i += p.length;
        int crc = 0;  // CRC-8, polynomial 0x07
        for (int k = 0; k < i; k++) {
            crc ^= f[k] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xFF;
            }
        }
        f[i] = (byte) crc;
        return f;
    }

    private static byte[] utf8(String s) {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(b, Math.min(b.length, 255));
    }

    /** 16-bit little-endian mono PCM: two start tones, then one tone per nibble. */
    private static byte[] render(byte[] frame) {
        int[] symbols = new int[2 + frame.length * 2];
        symbols[0] = symbols[1] = -1;
        for (int i = 0; i < frame.length; i++) {
            symbols[2 + 2 * i] = (frame[i] >> 4) & 0xF;
            symbols[3 + 2 * i] = frame[i] & 0xF;
        }
        int tone = RATE * TONE_MS / 1000;
        int slot = tone + RATE * GAP_MS / 1000;
        int ramp = RATE * RAMP_MS / 1000;
        byte[] pcm = new byte[symbols.length * slot * 2];
        for (int s = 0; s < symbols.length; s++) {
            double hz = symbols[s] < 0 ? START_HZ : BASE_HZ + symbols[s] * STEP_HZ;
            for (int i = 0; i < tone; i++) {
                double env = Math.min(1.0, Math.min(i, tone - 1 - i) / (double) ramp);
                short v = (short) (AMPLITUDE * env * Math.sin(2 * Math.PI * hz * i / RATE));
                int p = (s * slot + i) * 2;
                pcm[p] = (byte) v;
                pcm[p + 1] = (byte) (v >> 8);
            }
        }
        return pcm;
    }
}
