/*
 * Binds a caller-owned list of Reservation entries to row_reservation views and routes two actions
 * to two separate listeners. For each row, the status decides which single action button is
 * visible. Both click handlers report the holder's adapter position, read at click time, together
 * with the reservation bound to that holder.
 */
package com.alrovik.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Reservation;

import java.util.ArrayList;

/**
 * Table bookings. Pending (upcoming) bookings offer Cancel, the others Book again; each action
 * reports the Reservation to its listener.
 */
public class ReservationsAdapter extends RecyclerView.Adapter<ReservationsAdapter.ReservationViewHolder> {
    private Activity activity;
    private ArrayList<Reservation> reservations;
    /**
     * Either listener may be null, in which case its button does nothing when tapped.
     */
    private RecyclerViewItemClickListener bookAgainListener, cancelListener;

    public ReservationsAdapter(Activity activity, ArrayList<Reservation> reservations, RecyclerViewItemClickListener bookAgainListener, RecyclerViewItemClickListener cancelListener) {
        this.activity = activity;
        this.reservations = reservations;
        this.bookAgainListener = bookAgainListener;
        this.cancelListener = cancelListener;
    }

    @NonNull
    @Override
    public ReservationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ReservationViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_reservation, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReservationViewHolder holder, int position) {
        Reservation reservation = reservations.get(position);
        // Falls back to store_name when no restaurant object is attached to the booking.
        holder.tvRestaurant.setText(reservation.restaurant != null ? reservation.restaurant.restaurant_name : reservation.store_name);
        holder.tvBookingId.setText("Booking #" + reservation.booking_id);
        // Date and time are shown exactly as received, joined with " at ", e.g. date D and time T
        // read "D at T".
        holder.tvDate.setText(reservation.booking_date + " at " + reservation.booking_time);
        holder.tvGuests.setText("Guests: " + reservation.guest_count);
        holder.tvStatus.setText(reservation.status);
        // The text is set even when there is no reason, but the next line hides the view for a
        // null or empty cancel_reason, so "Reason: null" is never visible.
        holder.tvCancelReason.setText("Reason: " + reservation.cancel_reason);
        holder.tvCancelReason.setVisibility(Validators.isNullOrEmpty(reservation.cancel_reason) ? View.GONE : View.VISIBLE);
        // Matched ignoring case; a null or any other status counts as not pending and shows Book
        // again.
        boolean pending = "pending".equalsIgnoreCase(reservation.status);
        // Both visibilities are set on every bind, so a recycled row never shows both buttons or
        // neither.
        holder.tvCancel.setVisibility(pending ? View.VISIBLE : View.GONE);
        holder.tvBookAgain.setVisibility(pending ? View.GONE : View.VISIBLE);
        holder.tvCancel.setOnClickListener(v -> {
            // getAdapterPosition is read when tapped, so it reflects moves since binding; it is
            // NO_POSITION (-1) while the row is being removed.
            if (cancelListener != null) cancelListener.onItemClick(holder.getAdapterPosition(), reservation);
        });
        holder.tvBookAgain.setOnClickListener(v -> {
            if (bookAgainListener != null) bookAgainListener.onItemClick(holder.getAdapterPosition(), reservation);
        });
    }

    @Override
    public int getItemCount() {
        return reservations.size();
    }

    protected static class ReservationViewHolder extends RecyclerView.ViewHolder {
        private TextView tvRestaurant, tvBookingId, tvDate, tvGuests, tvStatus, tvCancelReason, tvCancel, tvBookAgain;

        public ReservationViewHolder(View itemView) {
            super(itemView);
            tvRestaurant = itemView.findViewById(R.id.tvRestaurant);
            tvBookingId = itemView.findViewById(R.id.tvBookingId);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvGuests = itemView.findViewById(R.id.tvGuests);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvCancelReason = itemView.findViewById(R.id.tvCancelReason);
            tvCancel = itemView.findViewById(R.id.tvCancel);
            tvBookAgain = itemView.findViewById(R.id.tvBookAgain);
        }
    }
}
