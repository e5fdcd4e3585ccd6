package talnerex.cbw.android.MJPEGView;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads a multipart MJPEG stream (multipart/x-mixed-replace) one JPEG frame at a time. Everything
 * before a frame's start-of-image marker is that part's header; when it has a Content-Length the
 * frame is read by that length, otherwise up to the end-of-image marker.
 */
public class MjpegInputStream extends DataInputStream {
    private static final int SOI = 0xD8;
    private static final int EOI = 0xD9;
    private static final String CONTENT_LENGTH = "content-length:";

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, 64 * 1024));
    }

    /** Reads up to and including the two bytes 0xFF marker; returns everything read. */
    private ByteArrayOutputStream readThrough(int marker) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int previous = -1;
        while (true) {
            int b = read();
            if (b == -1) throw new EOFException("End of MJPEG stream");
            out.write(b);
            if (previous == 0xFF && b == marker) return out;
            previous = b;
        }
    }

    private static int contentLength(String header) {
        int at = header.toLowerCase(Locale.US).lastIndexOf(CONTENT_LENGTH);
        if (at < 0) return -1;
        int start = at + CONTENT_LENGTH.length();
        int end = start;
        while (end < header.length() && header.charAt(end) != '\r' && header.charAt(end) != '\n') end++;
        try {
            return Integer.parseInt(header.substring(start, end).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Blocks until the next frame has been read and returns it decoded, or null when its bytes
     * are not a picture BitmapFactory can decode. Throws EOFException at the end of the stream.
     */
    public Bitmap readMjpegFrame() throws IOException {
        ByteArrayOutputStream header = readThrough(SOI);
        int length = contentLength(new String(header.toByteArray(), 0, header.size() - 2, "ISO-8859-1"));
        byte[] frame;
        if (length >= 2) {
            frame = new byte[length];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) SOI;
            readFully(frame, 2, length - 2);
        } else {
            ByteArrayOutputStream body = readThrough(EOI);
            frame = new byte[body.size() + 2];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) SOI;
            System.arraycopy(body.toByteArray(), 0, frame, 2, body.size());
        }
        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }
}
