/* Part of the HTTP client stand-in: a file to upload. */
package com.yanzhenjie.nohttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileBinary extends BasicBinary {
    private final File mFile;

    public FileBinary(File file) {
        mFile = file;
    }

    @Override
    public String getFileName() {
        return mFile.getName();
    }

    @Override
    protected long getLength() {
        return mFile.length();
    }

    @Override
    protected InputStream open() throws IOException {
        return new FileInputStream(mFile);
    }
}
