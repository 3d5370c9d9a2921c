/*
 * Holds one temperature reading: its database id, display time text, epoch milliseconds and
 * session start marker. It flattens itself into a Parcel so that lists of readings can travel in
 * intents. Each constructor sets only some fields and leaves the rest at null or 0.
 */
package org.belrovan.android.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Temperature implements Parcelable{


    private String date;
    private int Id;
    private float heat;
    private String timestamp_start_percorso;
    private long datelong;

    public Temperature(int id, String time, float temp)
    {
        this.Id = id;
        this.date = time;
        this.heat = temp;
    }

    /**
     * Stamps the reading with the current time as formatted text, while datelong stays 0.
     */
    public Temperature(float temperature)
    {
        this.heat = temperature;
        this.date = getDateTime();

    }

    public Temperature(float temp,String start)
    {
        this.heat = temp;
        this.timestamp_start_percorso=start;
    }

    public Temperature(float temp, long tempo,String start)
    {
        this.heat = temp;
        this.timestamp_start_percorso=start;
        this.datelong=tempo;

    }

    public Temperature()
    {

    }



    private String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Reads the fields in the order writeToParcel writes them (Id, date, heat, marker, datelong);
     * changing one method without the other misreads every field after the change.
     */
    protected Temperature(Parcel in) {
        Id = in.readInt();
        date = in.readString();
        heat = in.readFloat();
        timestamp_start_percorso = in.readString();
        datelong=in.readLong();
    }

    /**
     * Required by Parcelable, so that getParcelableArrayListExtra can rebuild Temperature objects
     * from a parcel.
     */
    public static final Creator<Temperature> CREATOR = new Creator<Temperature>() {
        @Override
        public Temperature createFromParcel(Parcel in) {
            return new Temperature(in);
        }

        @Override
        public Temperature[] newArray(int size) {
            return new Temperature[size];
        }
    };

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getdate() {
        return date;
    }

    public long getdatelong(){
        return datelong;
    }

    public void setdatelong(long l)
    {
        this.datelong=l;
    }

    public void setdate(String date) {
        this.date = date;
    }


    public float getheat() {
        return heat;
    }

    public void setheat(float temp) {
        this.heat = temp;
    }

    public String getTimestamp_start_percorso() {
        return timestamp_start_percorso;
    }

    public void setTimestamp_start_percorso(String timestamp_start_percorso) {
        this.timestamp_start_percorso = timestamp_start_percorso;
    }

    @Override
    public String toString() {
        return "id: "+getId()+"\n"+"time: "+getdate()+"\n"+"heartdata"+getheat()
                ;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(Id);
        dest.writeString(date);
        dest.writeFloat(heat);
        dest.writeString(timestamp_start_percorso);
        dest.writeLong(datelong);
    }
}
