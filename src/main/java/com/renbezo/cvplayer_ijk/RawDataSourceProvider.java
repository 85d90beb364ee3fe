package com.renbezo.cvplayer_ijk;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

/**
 * Reads a raw resource for IjkMediaPlayer through its AssetFileDescriptor, which covers a range
 * of the package file.
 */
public class RawDataSourceProvider implements IMediaDataSource {

    private final AssetFileDescriptor descriptor;
    private final FileInputStream input;

    public RawDataSourceProvider(AssetFileDescriptor descriptor) throws IOException {
        this.descriptor = descriptor;
        this.input = descriptor.createInputStream();
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (position >= getSize()) {
            return -1;
        }
        int length = (int) Math.min(size, getSize() - position);
        return input.getChannel().read(ByteBuffer.wrap(buffer, offset, length), descriptor.getStartOffset() + position);
    }

    @Override
    public long getSize() {
        return descriptor.getLength();
    }

    @Override
    public void close() throws IOException {
        // Closing the stream closes the descriptor too.
        input.close();
    }
}
