/*
 * A FileOutputStream that keeps a running total of bytes written through its two byte-array write
 * methods.
 */
package com.dorroto.phototrap;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class ByteCountingFileOutputStream extends FileOutputStream {

    /**
     * Incremented by the array overloads before each delegated write. An int is used, so it
     * overflows past about 2 GB.
     */
    int bytesWritten = 0;

    public ByteCountingFileOutputStream(String name) throws FileNotFoundException {
        super(name);
    }

    @Override
    public void write(byte[] b) throws IOException {
        bytesWritten += b.length;
        super.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        bytesWritten += len;
        super.write(b, off, len);
    }


}
