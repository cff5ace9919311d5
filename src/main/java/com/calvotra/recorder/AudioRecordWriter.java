/*
 * Streams 16-bit samples into a WAV file. open truncates the file and writes a 44-byte header with
 * zero data size, write appends little-endian samples and counts their bytes, and close rewinds to
 * rewrite the header with the final sizes. The three methods are synchronized on the writer, so a
 * recording thread and a stopping thread don't interleave. A write before open or after close
 * throws IOException.
 */
package com.calvotra.recorder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 16-bit PCM samples into a RIFF/WAVE file. open() writes the header with empty sizes;
 * close() fills them in. Calls may come from different threads: a write after close fails.
 */
public class AudioRecordWriter {

    private static final int HEADER_SIZE = 44;

    private final File file;
    private final int sampleRate, channels, bitsPerSample;
    private RandomAccessFile out;
    /**
     * Bytes of sample data written since open, used for both size fields of the header.
     */
    private int dataSize;

    public AudioRecordWriter(File file, int sampleRate, int channels, int bitsPerSample) {
        this.file = file;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public synchronized void open() throws IOException {
        out = new RandomAccessFile(file, "rw");
        out.setLength(0);
        dataSize = 0;
        out.write(header());
    }

    public synchronized void write(short[] data, int offset, int count) throws IOException {
        if (out == null) {
            throw new IOException("The writer is not open");
        }
        // Each short takes two bytes, in the little-endian order WAV uses.
        ByteBuffer bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(data, offset, count);
        out.write(bytes.array());
        dataSize += count * 2;
    }

    public synchronized void close() throws IOException {
        if (out != null) {
            out.seek(0);
            out.write(header());
            out.close();
            out = null;
        }
    }

    private byte[] header() {
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8: 1000 samples give dataSize 2000 and a RIFF
        // field of 2036.
        header.put("RIFF".getBytes()).putInt(HEADER_SIZE - 8 + dataSize).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate is sampleRate times blockAlign, so 44100 Hz mono 16-bit gives 88200.
        header.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign);
        header.putShort((short) bitsPerSample);
        header.put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
