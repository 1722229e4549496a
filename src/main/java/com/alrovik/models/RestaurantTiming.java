/*
 * Holds pickup hours for each weekday as strings, five fields per day: a status, then a first and
 * a second open and close time, so one day can have two separate sessions.
 */
package com.alrovik.models;

/** Pickup opening hours. */
public class RestaurantTiming {
    /**
     * Each later day repeats this field order with its own day word, so renaming or adding a field
     * means changing all seven lines alike.
     */
    public String pick_monday_status, pick_monday_first_opentime, pick_monday_first_closetime, pick_monday_second_opentime,
            pick_monday_second_closetime;
    public String pick_tuesday_status, pick_tuesday_first_opentime, pick_tuesday_first_closetime, pick_tuesday_second_opentime,
            pick_tuesday_second_closetime;
    public String pick_wednesday_status, pick_wednesday_first_opentime, pick_wednesday_first_closetime, pick_wednesday_second_opentime,
            pick_wednesday_second_closetime;
    public String pick_thursday_status, pick_thursday_first_opentime, pick_thursday_first_closetime, pick_thursday_second_opentime,
            pick_thursday_second_closetime;
    public String pick_friday_status, pick_friday_first_opentime, pick_friday_first_closetime, pick_friday_second_opentime,
            pick_friday_second_closetime;
    public String pick_saturday_status, pick_saturday_first_opentime, pick_saturday_first_closetime, pick_saturday_second_opentime,
            pick_saturday_second_closetime;
    public String pick_sunday_status, pick_sunday_first_opentime, pick_sunday_first_closetime, pick_sunday_second_opentime,
            pick_sunday_second_closetime;
}
