/*
 * Packs a sensor reading into a compact byte array and unpacks it again. The output starts with an
 * int of HAS_ flags, then the 8-byte timestamp, then only the fields that are set, in a fixed
 * order. A field counts as set when the location is non-null, the booleans are not all false, or
 * any other field differs from its DEF_ value; the three booleans are folded into one short.
 * unpack reads the flags and timestamp, then takes each flagged field in the same order, so pack
 * and unpack must change together.
 */
package org.belrovan.comunicationlibrary.serializableObject;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Objects;

public class Sensor implements LBCompact {

    /**
     * Capacity of the working buffer for the body. With every field present the body takes
     * 8+16+4+8+2+4+4+8 = 54 bytes, provided the location packs to the 16 bytes that unpack reads.
     */
    public static int SIZE = 58;
    
    // bit bucket
    public static final int HAS_LOCATION = 1;
    /**
     * Each flag is one bit.
     */
    public static final int HAS_INTERTEMPI = 2;
    public static final int HAS_TEMPERATURE = 4;
    public static final int HAS_BOOL = 8;
    public static final int HAS_PULSE = 16;
    public static final int HAS_STEPS = 32;
    public static final int HAS_ACCAVG = 64;
      
    /**
     * Each DEF_ value doubles as an absence marker: a field equal to it is not packed and its flag
     * stays clear, so a real temperature of exactly -257 or a step count of -1 cannot be sent.
     */
    public static final int DEF_INTERTEMPO = -1;
    public static final double DEF_TEMPERATURE = -257;           
    public static final int DEF_PULSE = -1;
        
    public static final int DEF_STEPS = -1;  
    public static final double DEF_ACCAVG = -1;            
    
    private Location location = null;
    private int intertempo = DEF_INTERTEMPO;
    private double temperature = DEF_TEMPERATURE;
    private boolean speakerphone = false;
    private boolean panic = false;
    private boolean pull = false;
    private int pulse = DEF_PULSE;
    private int steps = DEF_STEPS;
    private long timestamp;
    private double accAvg = DEF_ACCAVG;

    /**
     * The timestamp is always packed, so a new Sensor starts with the current time in epoch
     * milliseconds rather than a marker.
     */
    public Sensor(){
        timestamp = new Date().getTime();
    }
    
    public int getIntertempo() {
        return intertempo;
    }

    public void setIntertempo(int intertempo) {
        this.intertempo = intertempo;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public boolean isSpeakerphone() {
        return speakerphone;
    }

    public void setSpeakerphone(boolean speakerphone) {
        this.speakerphone = speakerphone;
    }

    public boolean isPanic() {
        return panic;
    }

    public void setPanic(boolean panic) {
        this.panic = panic;
    }

    public boolean isPull() {
        return pull;
    }

    public void setPull(boolean pull) {
        this.pull = pull;
    }

    public int getPulse() {
        return pulse;
    }

    public void setPulse(int pulse) {
        this.pulse = pulse;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(double latitude, double longitude) {
        this.location = new Location(latitude, longitude);
    }
    
    public void setLocation(Location loc) {
        this.location = loc;
    }
    
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getAccAvg() {
        return accAvg;
    }

    public void setAccAvg(double accAvg) {
        this.accAvg = accAvg;
    }

    @Override
    public byte[] pack() {
        
        // Bit 1 is panic, 2 is pull and 4 is speakerphone; for example, panic plus speakerphone
        // gives 5. When all three are false the short is left out and HAS_BOOL stays clear.
        short pack = 0;
        int bitBucket = 0;
        pack += panic ? 0x0001 : 0;
        pack += pull ? 0x0002 : 0;
        pack += speakerphone ? 0x0004 : 0;
        short final_pack = pack;
                        
        ByteBuffer bytes = ByteBuffer.allocate(Sensor.SIZE);
        // The body buffer holds no flags yet, because they are only known after every optional
        // field has been checked.
        bytes.putLong(timestamp);               
        
        if(location != null){
            // The location bytes are appended as location.pack returns them, and unpack later
            // reads exactly 16 bytes back.
            bytes.put(location.pack());
            bitBucket += HAS_LOCATION;
        }
        if(intertempo != DEF_INTERTEMPO){
            bytes.putInt(intertempo);
            bitBucket += HAS_INTERTEMPI;
        }
        if(temperature != DEF_TEMPERATURE){
            bytes.putDouble(temperature);
            bitBucket += HAS_TEMPERATURE;
        }
        if(final_pack != 0){
            bytes.putShort(final_pack);
            bitBucket += HAS_BOOL;
        }
        if(pulse != DEF_PULSE){
            bytes.putInt(pulse);
            bitBucket += HAS_PULSE;
        }
        if(steps != DEF_STEPS){
            bytes.putInt(steps);
            bitBucket += HAS_STEPS;
        }
        if(accAvg != DEF_ACCAVG){
            bytes.putDouble(accAvg);
            bitBucket += HAS_ACCAVG;
        }
        
        // packsize equals the buffer position, that is, the number of bytes written; the loop
        // copies just that prefix of the backing array.
        int packsize = Sensor.SIZE - bytes.remaining();
        byte[] toSend = new byte[packsize];
        byte[] body = bytes.array();
        for(int i = 0; i < packsize; ++i)
            toSend[i] = body[i];
          
        // Four extra bytes hold the flags in front of the body, big-endian as ByteBuffer defaults.
        // For example, a location plus steps gives flags 1+32 = 33 and, with a 16-byte location,
        // 4+8+16+4 = 32 bytes in all.
        bytes = ByteBuffer.allocate(toSend.length + 4);
        bytes.putInt(bitBucket);
        bytes.put(toSend);
        return bytes.array();
                
    }

    @Override
    public void unpack(byte[] compact) {
        
        // The array must hold at least the 4-byte flags and the 8-byte timestamp, plus each
        // flagged field, or ByteBuffer throws BufferUnderflowException.
        ByteBuffer bytes = ByteBuffer.wrap(compact);               
        int bitBucket = bytes.getInt();       
        this.timestamp = bytes.getLong();     
        
        // Fields whose flag is clear, booleans included, are not reset and keep whatever this
        // object held. Unpacking into a fresh Sensor therefore gives the DEF_ values and false,
        // while reusing an instance keeps its old readings.
        if((bitBucket & HAS_LOCATION) == HAS_LOCATION){
            location = new Location();
            byte[] tmp = new byte[16];
            bytes.get(tmp);
            location.unpack(tmp);
        }
        if((bitBucket & HAS_INTERTEMPI) == HAS_INTERTEMPI)
            this.intertempo = bytes.getInt();
        if((bitBucket & HAS_TEMPERATURE) == HAS_TEMPERATURE)
            this.temperature = bytes.getDouble();
        if((bitBucket & HAS_BOOL) == HAS_BOOL){
            short handsfree = bytes.getShort();
            this.panic = (handsfree & 0x0001) == 0x0001 ? true : false;
            this.pull = (handsfree & 0x0002) == 0x0002 ? true : false;
            this.speakerphone = (handsfree & 0x0004) == 0x0004 ? true : false;
        }
        if((bitBucket & HAS_PULSE) == HAS_PULSE)
            this.pulse = bytes.getInt();
        if((bitBucket & HAS_STEPS) == HAS_STEPS)
            this.steps = bytes.getInt();
        if((bitBucket & HAS_ACCAVG) == HAS_ACCAVG)
            this.accAvg = bytes.getDouble();
        
    }

    @Override
    public int hashCode() {
        // Hashes doubles through doubleToLongBits and longs by folding the high half into the low,
        // matching equals, which compares doubles bit for bit.
        int hash = 7;
        hash = 67 * hash + this.intertempo;
        hash = 67 * hash + (int) (Double.doubleToLongBits(this.temperature) ^ (Double.doubleToLongBits(this.temperature) >>> 32));
        hash = 67 * hash + (this.speakerphone ? 1 : 0);
        hash = 67 * hash + (this.panic ? 1 : 0);
        hash = 67 * hash + (this.pull ? 1 : 0);
        hash = 67 * hash + this.pulse;
        hash = 67 * hash + this.steps;
        hash = 67 * hash + Objects.hashCode(this.location);
        hash = 67 * hash + (int) (this.timestamp ^ (this.timestamp >>> 32));
        hash = 67 * hash + (int) (Double.doubleToLongBits(this.accAvg) ^ (Double.doubleToLongBits(this.accAvg) >>> 32));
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
        final Sensor other = (Sensor) obj;
        if (this.intertempo != other.intertempo) {
            return false;
        }
        // Bitwise comparison makes NaN equal to NaN and 0.0 differ from -0.0, unlike ==.
        if (Double.doubleToLongBits(this.temperature) != Double.doubleToLongBits(other.temperature)) {
            return false;
        }
        if (this.speakerphone != other.speakerphone) {
            return false;
        }
        if (this.panic != other.panic) {
            return false;
        }
        if (this.pull != other.pull) {
            return false;
        }
        if (this.pulse != other.pulse) {
            return false;
        }
        if (this.steps != other.steps) {
            return false;
        }
        // timestamp takes part, so two readings with identical values made in different
        // milliseconds are unequal.
        if (this.timestamp != other.timestamp) {
            return false;
        }
        if (!Objects.equals(this.location, other.location)) {
            return false;
        }
        if (Double.doubleToLongBits(this.accAvg) != Double.doubleToLongBits(other.accAvg)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Sensor{" + "intertempo=" + intertempo + ", temperature=" + temperature + ", speakerphone=" + speakerphone + ", panic=" + panic + ", pull=" + pull + ", pulse=" + pulse + ", steps=" + steps + ", location=" + location + ", timestamp=" + timestamp + ", accAvg=" + accAvg + '}';
    }
    
}
