/*
 * Converts a coordinate pair to and from a fixed 16-byte array with ByteBuffer, whose default
 * order is big-endian. Equality and hashing compare the raw bits of both doubles, so they agree
 * with each other.
 */
package org.belrovan.comunicationlibrary.serializableObject;

import java.nio.ByteBuffer;

/**
 * A point in degrees, packed as latitude then longitude: two big-endian doubles, 16 bytes, the
 * fixed block that Sensor reads.
 */
public class Location implements LBCompact {

    /**
     * Two doubles of 8 bytes each.
     */
    private static final int SIZE = 16;

    private double latitude;
    private double longitude;

    public Location() {
    }

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public byte[] pack() {
        // allocate gives a buffer backed by an array of exactly SIZE bytes, so array() returns the
        // whole packed value with nothing to trim.
        ByteBuffer bytes = ByteBuffer.allocate(SIZE);
        bytes.putDouble(latitude);
        bytes.putDouble(longitude);
        return bytes.array();
    }

    @Override
    public void unpack(byte[] compact) {
        // Reads the first 16 bytes in the order pack wrote them; an array shorter than 16 makes
        // getDouble throw BufferUnderflowException, and any bytes past 16 are ignored.
        ByteBuffer bytes = ByteBuffer.wrap(compact);
        this.latitude = bytes.getDouble();
        this.longitude = bytes.getDouble();
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Folds each 64-bit pattern into an int by XOR of its two halves, the same as
        // Double.hashCode.
        hash = 59 * hash + (int) (Double.doubleToLongBits(this.latitude) ^ (Double.doubleToLongBits(this.latitude) >>> 32));
        hash = 59 * hash + (int) (Double.doubleToLongBits(this.longitude) ^ (Double.doubleToLongBits(this.longitude) >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Location other = (Location) obj;
        // Comparing bits instead of using == makes NaN equal to itself and tells 0.0 from -0.0,
        // matching hashCode.
        if (Double.doubleToLongBits(this.latitude) != Double.doubleToLongBits(other.latitude)) {
            return false;
        }
        return Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(other.longitude);
    }

    @Override
    public String toString() {
        return "Location{" + "latitude=" + latitude + ", longitude=" + longitude + '}';
    }

}
