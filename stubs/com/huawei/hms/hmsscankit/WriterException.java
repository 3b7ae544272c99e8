/* Stand-in for Huawei Scan Kit (served by no registry): the members the plug-ins call, decoding and encoding through ZXing. */
package com.huawei.hms.hmsscankit;

/** The content cannot be written as a code of that type and size. */
public class WriterException extends Exception {
    public WriterException(String message) {
        super(message);
    }
}
