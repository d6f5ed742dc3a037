package com.jalsalin.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IO操作工具类
 */
public class IoUtils {
    /**
     * Chunk size shared by copy and readFully. It bounds each read, not the total.
     */
    private static final int BUFFER_SIZE = 1500;

    /**
     * 关闭流
     * 
     * @param closeables
     *            需要关闭的流，可以传多个参数
     */
    public static void closeSilently(Closeable... closeables) {
        // Null entries are skipped, and an IOException from one close does not stop the rest from
        // closing.
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }

            try {
                closeable.close();
            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    /**
     * 拷贝流
     * 
     * @param in
     * @param out
     * @return 拷贝的字节数
     * @throws IOException
     */
    public static long copy(InputStream in, OutputStream out)
            throws IOException {
        // Neither stream is closed here; the caller owns both. The total is a long so it can
        // exceed 2 GB.
        long res = 0;

        byte[] buffer = new byte[BUFFER_SIZE];
        while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                break;
            }

            out.write(buffer, 0, read);
            // Flushes after every chunk, so written data reaches the output as it is copied.
            out.flush();
            res += read;
        }

        return res;
    }

    /**
     * 读入流
     * 
     * @param in
     * @return
     * @throws IOException
     */
    public static String readFully(InputStream in) throws IOException {
        // The bytes are decoded once at the end, so a character split across two reads stays whole.
        ByteArrayOutputStream builder = new ByteArrayOutputStream();

        byte[] buffer = new byte[BUFFER_SIZE];
        while (true) {
            int read = in.read(buffer);
            if (read == -1) {
                break;
            }

            builder.write(buffer, 0, read);
        }

        return builder.toString("utf-8");
    }
}
