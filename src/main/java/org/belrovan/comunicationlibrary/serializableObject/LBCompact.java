/*
 * Contract for types that turn themselves into a compact byte array and back.
 */
package org.belrovan.comunicationlibrary.serializableObject;

public interface LBCompact {
    
    public byte[] pack();
    public void unpack(byte[] compact);
    
}
