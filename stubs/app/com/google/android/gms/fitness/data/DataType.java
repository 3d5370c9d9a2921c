// Stand-in for Google Fit's DataType (play-services-fitness, a Google service not served here): the
// kinds of fitness data that HomeActivity asks access to, each with the group of permission scopes
// (activity, body or location) that covers it.
package com.google.android.gms.fitness.data;

import com.google.android.gms.common.api.Scope;

public final class DataType {

    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", "activity");
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", "activity");
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", "activity");
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", "body");
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY = new DataType("com.google.heart_rate.summary", "body");
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", "location");
    public static final DataType TYPE_SPEED = new DataType("com.google.speed", "location");
    public static final DataType TYPE_LOCATION_SAMPLE = new DataType("com.google.location.sample", "location");

    private final String name;
    private final String scopeGroup;

    private DataType(String name, String scopeGroup) {
        this.name = name;
        this.scopeGroup = scopeGroup;
    }

    public String getName() {
        return name;
    }

    /** The permission scope that covers reading this type, or writing it when write is true. */
    public Scope getScope(boolean write) {
        return new Scope("https://www.googleapis.com/auth/fitness." + scopeGroup + (write ? ".write" : ".read"));
    }
}
