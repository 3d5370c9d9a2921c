package org.belrovan.android.utils;

/**
 * Values shared across the app: the BLE log tag, the notification channel ids (the channels are
 * created by HomeActivity), the server connection settings and the activity types.
 */
public class Constants {

    public static final String TAG = "LBBle";

    public static final String CHANNEL_NORMAL = "channel_normal";
    public static final String CHANNEL_DISCONNECTION = "channel_disconnection";
    public static final String CHANNEL_HOURLY_NOT = "channel_hourly_notification";
    public static final String CHANNEL_SILENT = "channel_silent";

    /**
     * The ambient of the last server URL that MyServerInterface built.
     */
    public static String PIN = "";

    /**
     * Connect timeout of the server calls, in milliseconds.
     */
    public static final int TIMEOUT = 20000;

    /**
     * The activity types, in the order of R.array.activities_array: the spinner position is the
     * index, and the name is what the server stores. The value is the MET, in kcal per kg of body
     * weight per hour.
     */
    public enum activity_type {
        WALKING(0, 3.5),
        RUNNING(1, 9.8),
        CYCLING(2, 7.5),
        SWIMMING(3, 8.0),
        HIKING(4, 6.0),
        FITNESS(5, 5.5);

        private final int index;
        private final double value;

        activity_type(int index, double value) {
            this.index = index;
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        public double getValue() {
            return value;
        }
    }
}
