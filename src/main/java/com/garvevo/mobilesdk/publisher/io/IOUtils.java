package com.garvevo.mobilesdk.publisher.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers. None of the copy and read methods closes the streams it is given.
 */
public final class IOUtils {

    private static final int BUFFER_SIZE = 4096;

    private IOUtils() {
    }

    /**
     * Closes the given stream, ignoring null and any IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // nothing to do: the stream is done with either way
        }
    }

    /**
     * Copies all bytes from input to output.
     * 
     * @return the number of bytes copied, or -1 if it is more than Integer.MAX_VALUE
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);
        return (count > Integer.MAX_VALUE) ? -1 : (int) count;
    }

    /**
     * Copies all bytes from input to output, also beyond 2 GB.
     * 
     * @return the number of bytes copied
     */
    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            count += read;
        }
        output.flush();
        return count;
    }

    /**
     * Reads the whole stream as text in the platform's default charset.
     */
    public static String toString(InputStream input) throws IOException {
        return toString(input, Charset.defaultCharset().name());
    }

    /**
     * Reads the whole stream as text in the named charset.
     * 
     * @throws java.io.UnsupportedEncodingException if the charset is not known
     */
    public static String toString(InputStream input, String charsetName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copyLarge(input, bytes);
        return bytes.toString(charsetName);
    }
}
