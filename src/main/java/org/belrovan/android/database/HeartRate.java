/*
 * Holds one heart-rate sample: a pulse value plus an optional row id, formatted time string,
 * millisecond timestamp and route-start key. Each constructor fills a different subset of these
 * fields and leaves the rest at 0 or null. Instances travel through a Parcel, where writeToParcel
 * and the Parcel constructor must keep the same field order. Instances sort by pulse.
 */
package org.belrovan.android.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Classe utilizzata per il salvataggio di dati cardio misurati
 */
public class HeartRate implements Parcelable, Comparable {
    private int Id;
    private String date;
    private long datelong;
    private String timestamp_start_percorso;
    private int pulse;

    /**
     * Fills the fields of a stored row; datelong stays 0.
     */
    public HeartRate(int id, String date, int pulse,String perc) {
        super();
        this.Id = id;
        this.date = date;
        this.pulse = pulse;
        this.timestamp_start_percorso=perc;
    }

    /**
     * Sets the millisecond time instead of the string date; Id stays 0 and date stays null.
     */
    public HeartRate(int pulse, long date,String perc) {
        super();
        this.datelong = date;
        this.pulse = pulse;
        this.timestamp_start_percorso=perc;
    }

    /**
     * Stamps the current local time as the date string; the route start stays null.
     */
    public HeartRate(int pulse) {
        super();
        this.pulse = pulse;
        this.date = getDateTime();

    }
    public HeartRate(int pulse,String perc) {
        super();
        this.pulse = pulse;
        this.timestamp_start_percorso=perc;
    }
    public HeartRate() {
    }

    /**
     * Parcel uses this creator to rebuild instances, and newArray supports unmarshalling typed
     * arrays.
     */
    public static final Parcelable.Creator<HeartRate> CREATOR = new Parcelable.Creator<HeartRate>() {
        @Override
        public HeartRate createFromParcel(Parcel in) {
            return new HeartRate(in);
        }

        @Override
        public HeartRate[] newArray(int size) {
            return new HeartRate[size];
        }
    };

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        this.Id = id;
    }

    public String getdate() {
        return date;
    }

    public long getdatelong() {
        return datelong;
    }

    public void setdatelong(long date) {
        this.datelong = date;
    }

    /**
     * @return the timestamp_start_percorso
     */
    public String getTimestamp_start_percorso() {
        return timestamp_start_percorso;
    }
    /**
     * @param timestamp_start_percorso the timestamp_start_percorso to set
     */
    public void setTimestamp_start_percorso(String timestamp_start_percorso) {
        this.timestamp_start_percorso = timestamp_start_percorso;
    }


    public void setdate(String date) {
        this.date = date;
    }

    public int getpulse() {
        return this.pulse;
    }

    public void setpulse(int pulse) {
        this.pulse = pulse;
    }



    @Override
    public String toString() {

        return "id: " + this.getId() + "\ntime: " + this.getdate()+"\nheartdata"+this.getpulse();
    }

    /**
     * Formats the current time with the device's default locale, so the 19-character result
     * follows yyyy-MM-dd HH:mm:ss but may use locale-specific digits.
     */
    private String getDateTime() {
        // get date time in this format yyyy-MM-dd HH:mm:ss
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: Id, date, pulse, route
     * start, datelong. Reordering either side corrupts every field after the change.
     */
    protected HeartRate(Parcel in) {
        Id = in.readInt();
        date = in.readString();
        pulse = in.readInt();
        timestamp_start_percorso=in.readString();
        datelong=in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(date);
        dest.writeInt(pulse);
        dest.writeString(timestamp_start_percorso);
        dest.writeLong(datelong);
    }
    /**
     * Compares by pulse only, so 60 sorts before 72, and equal pulses compare as 0 whatever their
     * times. An argument that is not a HeartRate throws ClassCastException at the cast.
     */
    @Override
    public int compareTo(@NonNull Object obj) {
        int avg1=this.getpulse();
        int avg2=((HeartRate) obj).getpulse();
        return Integer.valueOf(avg1).compareTo(avg2);

    }
}
