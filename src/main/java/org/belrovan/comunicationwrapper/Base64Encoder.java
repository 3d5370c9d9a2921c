/*
 * Contract for turning bytes into Base64 text and back.
 */
package org.belrovan.comunicationwrapper;

public interface Base64Encoder {
	public String base64Encode(byte[] mBuf);
	public byte[] base64Decode(String sHmacData);
}
