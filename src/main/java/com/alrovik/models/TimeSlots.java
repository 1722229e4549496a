package com.alrovik.models;

/** Comma-separated "hh:mm a" times per day. */
public class TimeSlots {
    public String today, tomorrow, dayaftertomorrow;
}
