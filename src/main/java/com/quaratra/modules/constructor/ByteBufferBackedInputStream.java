package com.quaratra.modules.constructor;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a (memory-mapped) ByteBuffer as an InputStream, from its position to its limit.
 */
public class ByteBufferBackedInputStream extends InputStream {

    private final ByteBuffer buf;

    public ByteBufferBackedInputStream(ByteBuffer buf) {
        this.buf = buf;
    }

    @Override
    public int read() {
        return buf.hasRemaining() ? buf.get() & 0xFF : -1;
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        if (!buf.hasRemaining()) return -1;
        len = Math.min(len, buf.remaining());
        buf.get(bytes, off, len);
        return len;
    }
}
