/*
 * Reads a packed audio resource, /s, and serves its entries one at a time. The constructor parses
 * the header: a count byte, then that many length-prefixed names, each prefixed with "audio/",
 * then a byte giving the entry count. After that the stream sits at the first entry. Reads and
 * skips are capped by remaining, which the caller sets to each entry's length.
 */
import java.io.IOException;
import java.io.InputStream;

public final class AudioResourceStream extends InputStream {

    InputStream source;
    int firstByte;
    String[] names;
    public int entryCount = 0;
    int remaining;

    public AudioResourceStream() throws IOException {
        this.source = getClass().getResourceAsStream("/s");

        // Without the resource, names stays null and entryCount stays 0.
        if (this.source == null) {
            return;
        }
        this.names = new String[this.source.read()];

        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < names.length; i++) {
            int length = source.read();
            // A name of length 3 with bytes "mid" becomes "audio/mid".
            buffer.append("audio/");

            for (int j = 0; j < length; j++) {
                buffer.append((char) source.read());
            }
            names[i] = buffer.toString();
            buffer.setLength(0);
        }
        this.entryCount = source.read();
    }

    public final int read()
            throws IOException {
        if (this.remaining > 0) {
            this.remaining--;
            return this.source.read();
        }
        return -1;
    }

    public final int read(byte[] b)
            throws IOException {
        return read(b, 0, b.length);
    }

    public final int read(byte[] b, int off, int len)
            throws IOException {
        int count;

        // With remaining at 0 the request asks for 0 bytes, so the method returns -1.
        count = this.source.read(b, off, len > this.remaining ? this.remaining : len);
        if (count > 0) {
            this.remaining -= count;
        }

        if ((this.remaining < 1) && (count < 1)) {
            return -1;
        }

        return count;
    }

    public final
    long skip(long n) throws IOException {
        if (this.remaining < 1) {
            return 0L;
        }

        long count = this.source.skip(n > this.remaining ? this.remaining : n);
        if (count > 0L) {
            this.remaining = ((int) (this.remaining - count));
        }
        return count;
    }

    public final
    int available() {
        return this.remaining;
    }
}
