package com.alrovik.models;

/** name = label shown, time = value sent, plusDay = days from today. */
public class TimeSlot {
    public String name, time;
    public int plusDay;
}
