package org.belrovan.comunicationlibrary;

/**
 * Base64 conversion used for the binary sensor packets; decoding returns the bytes that were
 * encoded.
 */
public interface LBBase64Encoder {

    public String base64encode(byte[] mBuf);
    public byte[] base64Decode(String sHmacData);

}
