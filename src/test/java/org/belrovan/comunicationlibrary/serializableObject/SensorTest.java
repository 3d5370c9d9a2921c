/*
 * Packs a Sensor holding a timestamp, location, panic flag and pulse, and checks the byte layout.
 * It then unpacks the bytes into a new Sensor and expects equal values.
 */
package org.belrovan.comunicationlibrary.serializableObject;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The binary sample that the uploads carry. */
public class SensorTest {

    @Test
    public void packedSensorWithLocationUnpacksToTheSameValues() {
        Sensor sensor = new Sensor();
        sensor.setTimestamp(1000L);
        sensor.setLocation(45.5, -9.25);
        sensor.setPanic(true);
        sensor.setPulse(72);

        byte[] packed = sensor.pack();
        // flags, time, latitude and longitude, booleans, pulse
        assertEquals(4 + 8 + 16 + 2 + 4, packed.length);
        ByteBuffer bytes = ByteBuffer.wrap(packed);
        assertEquals(Sensor.HAS_LOCATION | Sensor.HAS_BOOL | Sensor.HAS_PULSE, bytes.getInt(0));
        // The flags take bytes 0 to 3 and the timestamp bytes 4 to 11, so latitude starts at 12
        // and longitude at 20.
        assertEquals(45.5, bytes.getDouble(12), 0);
        assertEquals(-9.25, bytes.getDouble(20), 0);

        Sensor back = new Sensor();
        back.unpack(packed);
        assertEquals(sensor, back);
        assertEquals(new Location(45.5, -9.25), back.getLocation());
    }
}
