/*
 * Final screen of the partner form, shown after the application is sent; its single button
 * restarts the main screen as a fresh task.
 */
package com.alrovik.fragment.becompartner;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alrovik.R;
import com.alrovik.activity.MainActivity;

/** Destination "thankyou": the partner application was sent; the button returns to the main tabs. */
public class ThankYouFragment extends Fragment {

    public static ThankYouFragment getInstance() {
        return new ThankYouFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thank_you, container, false);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back cannot
        // reach the partner steps again.
        view.findViewById(R.id.btnHome).setOnClickListener(v -> startActivity(new Intent(getActivity(), MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)));
        return view;
    }
}
