/*
 * Loads a WAV file into a mono short array, builds a cached rendering with the effect chain, and
 * then either streams that rendering on a worker thread into an AudioTrack or writes it to a file
 * through AudioRecordWriter. Each effect setter drops the cache, so the next play or saveTo
 * renders again. The streaming thread advances the shared position, while seekTo and completion
 * reset it. Call load or prepare before getLength or seekTo; play and saveTo load on their own
 * when nothing is loaded. release stops the thread and frees the track, and a later play builds a
 * new track.
 */
package com.calvotra.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.calvotra.recorder.AudioRecordWriter;
import com.calvotra.utils.Logger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays a 16-bit PCM WAV file, mixed down to mono, through AudioTrack with the voice effects
 * applied, and writes the same rendered sound into a new WAV file. Positions count in source
 * frames: with reverse on, playback runs from getLength() down to 0.
 */
public class AudioPlayer {

    private static final String TAG = AudioPlayer.class.getSimpleName();
    /**
     * Frames sent to the track per write; the byte buffer is twice this because each sample takes
     * two bytes.
     */
    private static final int CHUNK = 4096;

    private final String path;
    /**
     * Bound to the main looper so that onCompletion reaches the listener on the UI thread, not the
     * streaming thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Next frame of the rendered sound to play. */
    private final AtomicInteger position = new AtomicInteger();
    /**
     * Mono samples from the last successful load, with channels averaged; null until then.
     */
    private short[] source;
    private int sampleRate;
    private boolean reverse, looping;
    /**
     * rate starts at 1 because render treats 1 as no speed change; the others start at 0, which
     * render treats as off.
     */
    private float pitch, rate = 1, echo, reverb, flanger, equalizer;
    /** The source with the current settings applied; null once a setting changes. */
    private short[] rendered;
    /**
     * volatile because the caller's thread clears it in stopThread while the streaming thread
     * reads it on every loop pass.
     */
    private volatile boolean playing;
    private AudioTrack track;
    private Thread thread;
    private PlaybackListener listener;

    public AudioPlayer(String path) {
        this.path = path;
    }

    /**
     * Reads the file; false when it is missing, unreadable or not 16-bit PCM WAV.
     */
    public boolean load() {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            // The whole file is read into one array sized from File.length, so all later offsets
            // index this array directly.
            byte[] bytes = new byte[(int) new File(path).length()];
            in.readFully(bytes);
            ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            // The 12-byte RIFF header holds "RIFF", a size and "WAVE"; anything else is rejected
            // before the chunk walk.
            if (bytes.length < 12 || !chunkId(bytes, 0).equals("RIFF") || !chunkId(bytes, 8).equals("WAVE")) {
                return false;
            }
            int channels = 0;
            // Each chunk is a 4-byte id, a 4-byte size and a payload padded to even length, so a
            // 17-byte chunk at offset 12 puts the next one at 12 + 8 + 17 + 1 = 38. A size that
            // reads as negative ends the walk.
            for (int at = 12, size; at + 8 <= bytes.length && (size = wav.getInt(at + 4)) >= 0; at += 8 + size + (size & 1)) {
                if (chunkId(bytes, at).equals("fmt ")) {
                    // Offset 8 in the fmt chunk is the format tag, which must be 1 (PCM), and
                    // offset 22 is bits per sample, which must be 16.
                    if (wav.getShort(at + 8) != 1 || wav.getShort(at + 22) != 16) {
                        return false;
                    }
                    channels = wav.getShort(at + 10);
                    sampleRate = wav.getInt(at + 12);
                } else if (chunkId(bytes, at).equals("data") && channels > 0) {
                    // The frame count is clamped to the bytes actually present. A declared 8000
                    // bytes with 4000 in the file, in stereo, gives 4000 / 2 / 2 = 1000 frames,
                    // and integer division drops a partial last frame.
                    short[] samples = new short[Math.min(size, bytes.length - at - 8) / 2 / channels];
                    for (int i = 0; i < samples.length; i++) {
                        int sum = 0;
                        for (int c = 0; c < channels; c++) {
                            sum += wav.getShort(at + 8 + 2 * (i * channels + c));
                        }
                        // Summing into an int avoids overflow before dividing by the channel
                        // count.
                        samples[i] = (short) (sum / channels);
                    }
                    source = samples;
                    // The new source makes any earlier rendering stale.
                    rendered = null;
                    return true;
                }
            }
        } catch (IOException e) {
            Logger.log(TAG, "Can't read " + path);
        }
        // Also reached when no data chunk follows a valid fmt chunk.
        return false;
    }

    private static String chunkId(byte[] bytes, int at) {
        return new String(bytes, at, 4, StandardCharsets.US_ASCII);
    }

    public void prepare() {
        // The result of load is dropped here, so after a failed load getLength stays 0.
        if (source == null) {
            load();
        }
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
        rendered = null;
    }

    /**
     * Moves the pitch by that many semitones; the length stays.
     */
    public void setPitch(float semitones) {
        pitch = semitones;
        rendered = null;
    }

    /**
     * Speed factor, 1 unchanged: speed and pitch move together.
     */
    public void setRate(float rate) {
        this.rate = rate;
        rendered = null;
    }

    /** 0 (off) to 1. */
    public void setEcho(float echo) {
        this.echo = echo;
        rendered = null;
    }

    /** 0 (off) to 1. */
    public void setReverb(float reverb) {
        this.reverb = reverb;
        rendered = null;
    }

    /** 0 (off) to 1. */
    public void setFlanger(float flanger) {
        this.flanger = flanger;
        rendered = null;
    }

    /**
     * Gain in dB of the band around 1 kHz, 0 flat.
     */
    public void setEqualizer(float gain) {
        equalizer = gain;
        rendered = null;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Writes the rendered sound into a mono 16-bit WAV file.
     */
    public void saveTo(String path) {
        if (source == null && !load()) {
            return;
        }
        short[] sound = render();
        // Uses the sample rate read by the last load; the output is always mono, 16-bit.
        AudioRecordWriter writer = new AudioRecordWriter(new File(path), sampleRate, 1, 16);
        try {
            writer.open();
            writer.write(sound, 0, sound.length);
            writer.close();
        } catch (IOException e) {
            Logger.log(TAG, "Can't write " + path);
        }
    }

    /**
     * Plays the rendered sound from the current position; if already playing, starts again with
     * the current settings.
     */
    public void play() {
        if (source == null && !load()) {
            return;
        }
        // The old thread is joined first so that two threads never write to the same track and
        // position at once.
        stopThread();
        final short[] sound = render();
        if (track == null) {
            // The buffer is the larger of two chunks in bytes (8192) and the platform minimum.
            int size = Math.max(CHUNK * 2, AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        }
        track.play();
        playing = true;
        // The thread keeps this rendering even if a setter clears the cache while it plays.
        thread = new Thread(() -> stream(sound));
        thread.start();
    }

    private void stream(short[] sound) {
        byte[] bytes = new byte[CHUNK * 2];
        ShortBuffer shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        while (playing) {
            int start = position.get(), count = Math.min(CHUNK, sound.length - start);
            // At the end the loop exits unless looping is on; with looping, position wraps to 0
            // only if no seek moved it in the meantime.
            if (count <= 0) {
                if (!looping) {
                    break;
                }
                position.compareAndSet(start, 0);
                continue;
            }
            shorts.clear();
            shorts.put(sound, start, count);
            // In stream mode this write blocks until the track has room, which paces the loop at
            // playback speed.
            track.write(bytes, 0, count * 2);
            // A seek made meanwhile wins.
            position.compareAndSet(start, start + count);
        }
        // playing is still true only when the loop ran out of sound rather than being stopped.
        // Only then is position reset to 0 and the listener told; a pause leaves position in
        // place, so play resumes from there.
        if (playing) {
            playing = false;
            position.set(0);
            track.stop();
            handler.post(() -> {
                if (listener != null) {
                    listener.onCompletion();
                }
            });
        }
    }

    private void stopThread() {
        playing = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the thread reference is dropped either way.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    public void pause() {
        stopThread();
        if (track != null) {
            track.pause();
            // flush discards queued audio so that a later play does not first sound the old chunk.
            track.flush();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Moves to a source frame, from 0 to getLength().
     */
    public void seekTo(int frame) {
        frame = Math.max(0, Math.min(frame, getLength()));
        // Maps a source frame to a frame of the rendered sound, counted from the end when reversed
        // and divided by rate. With length 44100 and rate 2, frame 22050 gives 11025 either way,
        // and frame 0 reversed gives 22050, the rendered end.
        position.set((int) ((reverse ? getLength() - frame : frame) / rate));
    }

    /**
     * The source's length in frames.
     */
    public int getLength() {
        return source == null ? 0 : source.length;
    }

    public void release() {
        stopThread();
        if (track != null) {
            track.release();
            track = null;
        }
    }

    /**
     * synchronized so that a play and a saveTo on different threads never build the cache
     * together. The order is reverse, pitch, rate, equalizer, flanger, echo, reverb. For pitch 12
     * the ratio is 2: 1000 frames are stretched to 2000, then resampled back to 1000 at double
     * frequency. Echo and reverb append tails, so the result can outlast the source.
     */
    private synchronized short[] render() {
        if (rendered == null) {
            float[] sound = new float[source.length];
            for (int i = 0; i < sound.length; i++) {
                sound[i] = source[reverse ? sound.length - 1 - i : i];
            }
            if (pitch != 0) {
                double ratio = Math.pow(2, pitch / 12.0);
                sound = resample(stretch(sound, ratio), ratio);
            }
            if (rate != 1) {
                sound = resample(sound, rate);
            }
            if (equalizer != 0) {
                sound = equalize(sound, equalizer);
            }
            if (flanger > 0) {
                sound = flange(sound, flanger);
            }
            if (echo > 0) {
                sound = echo(sound, echo);
            }
            if (reverb > 0) {
                sound = reverberate(sound, reverb);
            }
            short[] result = new short[sound.length];
            for (int i = 0; i < result.length; i++) {
                // Rounds and clamps instead of letting the cast wrap, so 40000.4 becomes 32767.
                result[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sound[i])));
            }
            rendered = result;
        }
        return rendered;
    }

    private static float sample(float[] sound, int i) {
        // Indexes outside the array read as silence, which lets filters look before the start or
        // past the end.
        return i >= 0 && i < sound.length ? sound[i] : 0;
    }

    /**
     * Plays the sound factor times faster: its frequencies rise and its length falls by that factor.
     */
    private static float[] resample(float[] sound, double factor) {
        // Linear interpolation: with factor 1.5, output 3 reads at 4.5, halfway between sound[4]
        // and sound[5]. The length falls to floor(length / factor).
        float[] result = new float[(int) (sound.length / factor)];
        for (int i = 0; i < result.length; i++) {
            double at = i * factor;
            int j = (int) at;
            result[i] = (float) (sound[j] * (1 - (at - j)) + sample(sound, j + 1) * (at - j));
        }
        return result;
    }

    /**
     * Makes the sound factor times longer at the same pitch: overlapping windowed frames are
     * taken at the stretched pace, each moved (within a tolerance) to where it best continues the
     * frame before it.
     */
    private static float[] stretch(float[] sound, double factor) {
        // Hann windows of 1024 frames advancing by 512 overlap so that their gains add up to 1.
        int frame = 1024, hop = frame / 2, tolerance = 256;
        float[] window = new float[frame];
        for (int i = 0; i < frame; i++) {
            window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / frame));
        }
        int length = (int) (sound.length * factor);
        // Padded by one frame so that the last window's writes stay in bounds before the copy
        // trims the array to length.
        float[] result = new float[length + frame];
        for (int out = 0, previous = 0; out < length; out += hop) {
            // nominal is the input point for this output point. For factor 2 and out 1024 it is
            // 512, so the search covers 256 to 768 in steps of 2. It scores each candidate against
            // what followed the previous frame, using every 8th sample. The first window skips the
            // search.
            int nominal = (int) (out / factor), best = nominal;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (int at = Math.max(0, nominal - tolerance); out > 0 && at <= nominal + tolerance; at += 2) {
                double score = 0;
                for (int i = 0; i < frame; i += 8) {
                    score += sample(sound, at + i) * sample(sound, previous + hop + i);
                }
                if (score > bestScore) {
                    bestScore = score;
                    best = at;
                }
            }
            for (int i = 0; i < frame; i++) {
                result[out + i] += window[i] * sample(sound, best + i);
            }
            previous = best;
        }
        return Arrays.copyOf(result, length);
    }

    /**
     * A peaking filter around 1 kHz with that gain in dB.
     */
    private float[] equalize(float[] sound, float gain) {
        // Peaking-filter coefficients: a is the amplitude from the dB gain (6 dB gives about
        // 1.41), w is 1 kHz in radians per sample, and alpha corresponds to a Q of 1. The feedback
        // a1 equals b1, so b1 serves both.
        double a = Math.pow(10, gain / 40.0), w = 2 * Math.PI * 1000 / sampleRate, alpha = Math.sin(w) / 2;
        double b0 = 1 + alpha * a, b1 = -2 * Math.cos(w), b2 = 1 - alpha * a;
        double a0 = 1 + alpha / a, a2 = 1 - alpha / a;
        float[] result = new float[sound.length];
        for (int i = 0; i < sound.length; i++) {
            result[i] = (float) ((b0 * sound[i] + b1 * sample(sound, i - 1) + b2 * sample(sound, i - 2)
                    - b1 * sample(result, i - 1) - a2 * sample(result, i - 2)) / a0);
        }
        return result;
    }

    /**
     * Mixes in a copy delayed by 1 to 5 ms, the delay sweeping twice a second.
     */
    private float[] flange(float[] sound, float amount) {
        float[] result = new float[sound.length];
        for (int i = 0; i < sound.length; i++) {
            // At 44100 Hz the delay swings between about 44 and 220 frames, one sine cycle every 2
            // seconds of sound.
            double at = i - sampleRate * (0.003 + 0.002 * Math.sin(2 * Math.PI * 0.5 * i / sampleRate));
            int j = (int) Math.floor(at);
            double delayed = sample(sound, j) * (1 - (at - j)) + sample(sound, j + 1) * (at - j);
            // Dividing by 1 + amount keeps the level near the dry signal; amount 1 averages the
            // dry and delayed samples.
            result[i] = (float) ((sound[i] + amount * delayed) / (1 + amount));
        }
        return result;
    }

    /**
     * Repeats the sound every 250 ms, each repeat quieter, until the repeats fade below 1 %.
     */
    private float[] echo(float[] sound, float amount) {
        // The delay is a quarter second (11025 frames at 44100 Hz). Feedback peaks at 0.6; at that
        // value log(0.01) / log(0.6) is about 9.01, so 10 repeats are appended, and amount 0.5
        // gives 4.
        int delay = sampleRate / 4;
        double feedback = 0.6 * Math.min(amount, 1);
        int repeats = (int) Math.ceil(Math.log(0.01) / Math.log(feedback));
        float[] result = Arrays.copyOf(sound, sound.length + repeats * delay);
        for (int i = delay; i < result.length; i++) {
            // Runs in place, so each repeat feeds the next and the n-th repeat is scaled by
            // feedback to the n.
            result[i] += feedback * result[i - delay];
        }
        return result;
    }

    /**
     * Mixes in a room's reverberation (four parallel combs, then two all-pass filters), with a
     * 1.5 s tail.
     */
    private float[] reverberate(float[] sound, float amount) {
        // The tail is sampleRate * 3 / 2 frames, 66150 at 44100 Hz.
        float[] result = Arrays.copyOf(sound, sound.length + sampleRate * 3 / 2);
        float[] wet = new float[result.length], comb = new float[result.length];
        // Four combs each read the same dry input with feedback 0.8 and add 0.05 of their output
        // into wet. The 29.7 ms comb delays 1309 frames at 44100 Hz.
        for (double ms : new double[]{29.7, 37.1, 41.1, 43.7}) {
            int delay = (int) (ms * sampleRate / 1000);
            for (int i = 0; i < result.length; i++) {
                comb[i] = result[i] + 0.8f * sample(comb, i - delay);
                wet[i] += 0.05f * comb[i];
            }
        }
        for (double ms : new double[]{5.0, 1.7}) {
            int delay = (int) (ms * sampleRate / 1000);
            // The all-pass stages run one after another, and each reads a copy because wet is
            // overwritten as it goes.
            float[] in = wet.clone();
            for (int i = 0; i < result.length; i++) {
                wet[i] = -0.7f * in[i] + sample(in, i - delay) + 0.7f * sample(wet, i - delay);
            }
        }
        for (int i = 0; i < result.length; i++) {
            result[i] += amount * wet[i];
        }
        return result;
    }
}
