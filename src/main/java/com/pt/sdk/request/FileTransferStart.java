package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Announces a file (firmware image) that follows on the binary stream.
 */
public class FileTransferStart extends BaseRequest {
    public FileTransferStart(String type, String fileName, int size) {
        super(Type.FT_START);
        setValue(Key.FILE_TYPE, type);
        setValue(Key.FILE_NAME, fileName);
        setValue(Key.FILE_SIZE, Integer.toString(size));
    }
}
