/*
 * Sends a file through OkHttp while reporting the running byte count to a ProgressListener.
 * contentLength gives the file size up front, so the listener's total can be compared against it.
 * writeTo copies at most SEGMENT_SIZE bytes at a time into the sink's buffer and flushes after
 * each chunk, so each count reported follows bytes already pushed out.
 */
package com.talravan.widgets;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams a file as a request body and reports the bytes written so far (on the writing thread).
 */
public class FileProgressRequestBody extends RequestBody {

    private static final long SEGMENT_SIZE = 8192;

    private final File file;
    private final String contentType;
    private final ProgressListener listener;

    public FileProgressRequestBody(File file, String contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // try-with-resources closes the file source even when a read or flush throws.
        try (Source source = Okio.source(file)) {
            long total = 0;
            long read;
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                sink.flush();
                // The listener receives the cumulative total, not the size of this chunk.
                listener.transferred(total);
            }
        }
    }

    public interface ProgressListener {
        void transferred(long size);
    }
}
