/*
 * Builds the time-slot choices for checkout or reservation from three comma-separated time strings
 * (today, tomorrow, the day after), carried in the arguments as Gson JSON. In checkout mode it
 * registers a tab listener first and then adds one tab per non-empty day. The first tab added is
 * selected automatically, which fires the listener and fills the list. Each tab switch rebuilds
 * the parent's option list through showSlots and addSlot. In reservation mode only the first day's
 * string is listed, with no tabs.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.Validators;
import com.alrovik.models.TimeSlot;
import com.alrovik.models.TimeSlots;

import java.util.Calendar;
import java.util.Date;

/**
 * Slot picker. Checkout: a tab per day that has slots (today starts with "ASAP" while open now, past times are
 * left out), labels "Today: HH:mm", "Tomorrow: HH:mm", "d/M/yyyy: HH:mm". Reservation: one list
 * of the day's booking times. The listener gets the TimeSlot.
 */
public class ShowTimeSlotBottomSheetFragment extends OptionsBottomSheetFragment {
    /**
     * Slot chosen earlier, rebuilt from the arguments in onViewCreated; its name is compared with
     * each new option to pre-check it.
     */
    private TimeSlot selected;

    /**
     * Serialises all three days of timeSlots; checkout mode, so tabs are shown.
     */
    public static ShowTimeSlotBottomSheetFragment getInstance(TimeSlots timeSlots, TimeSlot selected) {
        return newInstance(new Gson().toJson(timeSlots), false, selected);
    }

    /**
     * Wraps a single comma-separated times string as the "today" day, so only days[0] can have
     * slots.
     */
    public static ShowTimeSlotBottomSheetFragment getInstance(String slots, boolean isReservation, TimeSlot selected) {
        TimeSlots timeSlots = new TimeSlots();
        timeSlots.today = slots;
        return newInstance(new Gson().toJson(timeSlots), isReservation, selected);
    }

    /**
     * Everything is stored as strings so onViewCreated can rebuild the objects with Gson; a null
     * selected becomes the JSON "null" and comes back as null.
     */
    private static ShowTimeSlotBottomSheetFragment newInstance(String timeSlots, boolean isReservation, TimeSlot selected) {
        ShowTimeSlotBottomSheetFragment fragment = new ShowTimeSlotBottomSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putString("time_slots", timeSlots);
        bundle.putBoolean("reservation", isReservation);
        bundle.putString("selected", new Gson().toJson(selected));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tvTitle)).setText("Select time");
        // Gson turns the stored "null" back into null, which addSlot checks for.
        selected = new Gson().fromJson(getArguments().getString("selected"), TimeSlot.class);
        TimeSlots timeSlots = new Gson().fromJson(getArguments().getString("time_slots"), TimeSlots.class);
        // The array index is the day offset (0 = today), so it doubles as the tab tag and the
        // plusDay of each slot.
        String[] days = {timeSlots.today, timeSlots.tomorrow, timeSlots.dayaftertomorrow};
        // Reservation mode skips the tabs entirely and lists only days[0], with raw labels and no
        // past-time filter.
        if (getArguments().getBoolean("reservation")) {
            showSlots(days[0], 0, true);
            return;
        }
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);
        tabLayout.setVisibility(View.VISIBLE);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tag set when the tab was added maps the tab back to its day offset.
                int day = (int) tab.getTag();
                showSlots(days[day], day, false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        for (int day = 0; day < days.length; day++) {
            // Days with a null or empty string get no tab, so tab positions need not match day
            // offsets, which is why the tag carries the offset.
            if (!Validators.isNullOrEmpty(days[day])) tabLayout.addTab(tabLayout.newTab().setText(dayLabel(day)).setTag(day));
        }
        // With no day having slots, a single "Closed" option with a null value is shown instead of
        // tabs.
        if (tabLayout.getTabCount() == 0) addOption("Closed", null, false);
    }

    /**
     * Offsets 0 and 1 get words; any larger offset gets today's date moved forward by that many
     * days, so a month or year boundary rolls over correctly.
     */
    private String dayLabel(int plusDay) {
        if (plusDay == 0) return "Today";
        if (plusDay == 1) return "Tomorrow";
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, plusDay);
        // Calendar months are zero-based, hence the +1; nothing is zero-padded, so day 5 of March
        // gives "5/3/" followed by the year.
        return String.format("%d/%d/%d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
    }

    /**
     * Times are expected as 12-hour "hh:mm a" strings separated by commas, for example "09:30
     * AM,02:30 PM".
     */
    private void showSlots(String times, int plusDay, boolean reservation) {
        // Clearing first makes a tab switch replace the list instead of appending to it; a null or
        // empty string leaves the list empty.
        llOptions.removeAllViews();
        if (Validators.isNullOrEmpty(times)) return;
        // Only checkout's first day gets the "ASAP" entry and the past-time filter.
        boolean today = !reservation && plusDay == 0;
        // "ASAP" is offered only when CartCheckoutFragment.isOpenNow reports true for today's
        // times.
        if (today && CartCheckoutFragment.isOpenNow(times)) addSlot("ASAP", "ASAP", 0);
        String date = CommonFunctions.formatMili(System.currentTimeMillis(), "dd-MM-yyyy");
        for (String time : times.split(",")) {
            // Each time is joined to today's date and parsed; for example, "09:30 AM" is skipped
            // once the clock passes 09:30.
            if (today && CommonFunctions.convertStringDateToDate(date + " " + time, "dd-MM-yyyy hh:mm a").before(new Date())) continue;
            // Checkout labels are converted to 24-hour time, so "02:30 PM" on offset 1 reads
            // "Tomorrow: 14:30"; slot.time keeps the raw "02:30 PM".
            addSlot(reservation ? time : dayLabel(plusDay) + ": " + CommonFunctions.formatDate(time, "hh:mm a", "HH:mm"), time, plusDay);
        }
    }

    private void addSlot(String name, String time, int plusDay) {
        TimeSlot slot = new TimeSlot();
        slot.name = name;
        slot.time = time;
        slot.plusDay = plusDay;
        // Pre-checks by label, so a saved "Tomorrow: 14:30" matches only that label; the same time
        // on another day, or in a different label form, is not checked.
        addOption(name, slot, selected != null && name.equals(selected.name));
    }
}
