/*
 * Wraps a PrintStream and sends each write as one HTTP/1.1 chunk: the byte count in hex, CRLF, the
 * bytes, then CRLF. close() writes the terminating zero-size chunk and then closes the target.
 */
package app.cast.launch;

import androidx.annotation.NonNull;

import java.io.PrintStream;

public class ChunkedPrintStream extends PrintStream {
    private PrintStream target;
    private byte[] newlineBytes = "\r\n".getBytes();

    ChunkedPrintStream(PrintStream printStream) {
        super(printStream);
        target = printStream;
    }

    private void writeChunkSize(int length) {
        // The size is in hex with no leading zeros; for example, 26 bytes gives "1a".
        byte[] lengthBytes = Integer.toHexString(length).getBytes();
        target.write(lengthBytes, 0, lengthBytes.length);
    }

    @Override
    public boolean checkError() {
        return target.checkError();
    }

    @Override
    public void close() {
        writeChunkSize(0);
        target.write(newlineBytes, 0, newlineBytes.length);
        target.write(newlineBytes, 0, newlineBytes.length);
        target.close();
    }

    @Override
    public void flush() {
        target.flush();
    }

    @Override
    public void println() {
        // Lines end in a bare LF inside the chunk; the CRLF pairs are used only for chunk framing.
        byte[] newlineBytes = "\n".getBytes();
        write(newlineBytes, 0, newlineBytes.length);
    }

    @Override
    public void write(int i) {
        byte[] bytes = new byte[1];
        bytes[0] = (byte) i;
        write(bytes, 0, 1);
    }

    @Override
    public void write(@NonNull byte[] buffer, int offset, int count) {
        writeChunkSize(count);
        target.write(newlineBytes, 0, newlineBytes.length);
        target.write(buffer, offset, count);
        target.write(newlineBytes, 0, newlineBytes.length);
    }

    @Override
    public void println(String s) {
        byte[] lineBytes = (s + "\n").getBytes();
        write(lineBytes, 0, lineBytes.length);
    }
}
