/*
 * Presents a bottom sheet where the user picks one sort order for the home list, and hands the
 * chosen integer code back through a DialogDismissListener when Confirm is pressed. The starting
 * code arrives through the fragment arguments set by getInstance, is read in onCreateView, and
 * then drives the first call of setFilterUI in onViewCreated. Each row click rewrites
 * currentFilter and calls setFilterUI, which shows the indicator image of the matching row and
 * then relabels that row through updateFilterText. initViews must run before either UI method,
 * because both write to the view fields directly.
 */
package com.alrovik.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.models.User;
import com.alrovik.utils.Constants;

public class HomeSortBottomDialogFragment extends BottomSheetDialogFragment {

    private MyApp myApp = MyApp.getInstance();

    private User loggedInUser;

    private LinearLayout llDistance, llMostPopular, llOrderValue, llRating;

    private ImageView ivDistance, ivMostPopular, ivOrderValue, ivRating;

    private Button btnConfirm;

    private TextView tvOrderValue, tvDistance, tvRating, tvPopular;

    /**
     * The selected sort code. It starts as FILTER_NONE, is replaced by the argument in
     * onCreateView, is changed by row clicks, and is the value reported on Confirm.
     */
    private int currentFilter = Constants.FILTER_NONE;
    private DialogDismissListener dialogDismissListener;

    /**
     * Stores the starting filter under "currentFilter" in the arguments Bundle, so onCreateView
     * reads it back even when the framework recreates the fragment from its arguments.
     */
    public static HomeSortBottomDialogFragment getInstance(int currentFilter) {
        HomeSortBottomDialogFragment homeSortBottomDialogFragment = new HomeSortBottomDialogFragment();
        Bundle args = new Bundle();
        args.putInt("currentFilter", currentFilter);
        homeSortBottomDialogFragment.setArguments(args);
        return homeSortBottomDialogFragment;
    }

    public void setDialogDismissListener(DialogDismissListener dialogDismissListener) {
        this.dialogDismissListener = dialogDismissListener;
    }

    @Override
    public int getTheme() {
        // The custom bottom sheet theme applies only from API 22 up, because the check is strictly
        // greater than LOLLIPOP (API 21).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return R.style.BottomSheetDialogTheme;
        } else {
            return super.getTheme();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            // Falls back to FILTER_NONE when the key is absent.
            currentFilter = getArguments().getInt("currentFilter", Constants.FILTER_NONE);
        }
        return inflater.inflate(R.layout.fragment_sort_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loggedInUser = myApp.getMyPreferences().getLoggedInUser();
        initViews(view);
        updateFilterText();
        setFilterUI(currentFilter);
        setListeners();
    }

    protected void initViews(@NonNull View view) {
        llDistance = view.findViewById(R.id.llDistance);
        llMostPopular = view.findViewById(R.id.llMostPopular);
        llOrderValue = view.findViewById(R.id.llOrderValue);
        llRating = view.findViewById(R.id.llRating);

        ivDistance = view.findViewById(R.id.ivDistance);
        ivMostPopular = view.findViewById(R.id.ivMostPopular);
        ivOrderValue = view.findViewById(R.id.ivOrderValue);
        ivRating = view.findViewById(R.id.ivRating);

        btnConfirm = view.findViewById(R.id.btnConfirm);

        tvOrderValue = view.findViewById(R.id.tvOrderValue);
        tvDistance = view.findViewById(R.id.tvDistance);
        tvRating = view.findViewById(R.id.tvRating);
        tvPopular = view.findViewById(R.id.tvPopular);
    }

    private void setListeners() {
        // Row clicks only change the local selection and the indicators; nothing is reported until
        // Confirm is pressed.
        llMostPopular.setOnClickListener(view -> {
            currentFilter = Constants.FILTER_POPULAR;
            setFilterUI(currentFilter);
        });

        llDistance.setOnClickListener(view -> {
            currentFilter = Constants.FILTER_DISTANCE_LOW_HIGH;
            setFilterUI(currentFilter);
        });

        llRating.setOnClickListener(view -> {
            currentFilter = Constants.FILTER_RATING_HIGH_LOW;
            setFilterUI(currentFilter);
        });

        // The order value row toggles direction. From any other filter the first click gives
        // LOW_HIGH, a second click gives HIGH_LOW, and a third returns to LOW_HIGH.
        llOrderValue.setOnClickListener(view -> {
            if (currentFilter == Constants.FILTER_MIN_ORDER_LOW_HIGH) {
                currentFilter = Constants.FILTER_MIN_ORDER_HIGH_LOW;
            } else {
                currentFilter = Constants.FILTER_MIN_ORDER_LOW_HIGH;
            }
            setFilterUI(currentFilter);
        });

        // The current code is reported only if a listener was set, but the sheet is dismissed
        // either way.
        btnConfirm.setOnClickListener(view -> {
            if (dialogDismissListener != null) {
                dialogDismissListener.onDialogDismiss(currentFilter);
            }
            dismiss();
        });
    }

    /**
     * Each matching branch hides the other three indicators and shows its own, and both directions
     * of distance, order value and rating share one indicator. FILTER_CLEAR hides all four, and a
     * code that matches no branch leaves the indicators as they were.
     */
    private void setFilterUI(int filter) {
        if (filter == Constants.FILTER_POPULAR) {
            ivRating.setVisibility(View.INVISIBLE);
            ivDistance.setVisibility(View.INVISIBLE);
            ivOrderValue.setVisibility(View.INVISIBLE);
            ivMostPopular.setVisibility(View.VISIBLE);
        }

        if (filter == Constants.FILTER_DISTANCE_HIGH_LOW || filter == Constants.FILTER_DISTANCE_LOW_HIGH) {
            ivRating.setVisibility(View.INVISIBLE);
            ivOrderValue.setVisibility(View.INVISIBLE);
            ivMostPopular.setVisibility(View.INVISIBLE);
            ivDistance.setVisibility(View.VISIBLE);
        }

        if (filter == Constants.FILTER_MIN_ORDER_HIGH_LOW || filter == Constants.FILTER_MIN_ORDER_LOW_HIGH) {
            ivRating.setVisibility(View.INVISIBLE);
            ivMostPopular.setVisibility(View.INVISIBLE);
            ivDistance.setVisibility(View.INVISIBLE);
            ivOrderValue.setVisibility(View.VISIBLE);
        }

        if (filter == Constants.FILTER_RATING_HIGH_LOW || filter == Constants.FILTER_RATING_LOW_HIGH) {
            ivMostPopular.setVisibility(View.INVISIBLE);
            ivDistance.setVisibility(View.INVISIBLE);
            ivOrderValue.setVisibility(View.INVISIBLE);
            ivRating.setVisibility(View.VISIBLE);
        }

        if (filter == Constants.FILTER_CLEAR) {
            ivMostPopular.setVisibility(View.INVISIBLE);
            ivDistance.setVisibility(View.INVISIBLE);
            ivOrderValue.setVisibility(View.INVISIBLE);
            ivRating.setVisibility(View.INVISIBLE);
        }

        // Relabeling happens after the indicators change, so the text of the selected row follows
        // its direction.
        updateFilterText();
    }

    /**
     * Reads the currentFilter field rather than a parameter and sets the label of only the row
     * that matches it. Labels of other rows keep whatever text they last had.
     */
    private void updateFilterText() {
        if (currentFilter == Constants.FILTER_MIN_ORDER_HIGH_LOW) {
            tvOrderValue.setText(Constants.FILTER_MIN_ORDER_HIGH_LOW_STRING);
        }
        if (currentFilter == Constants.FILTER_MIN_ORDER_LOW_HIGH) {
            tvOrderValue.setText(Constants.FILTER_MIN_ORDER_LOW_HIGH_STRING);
        }
        if (currentFilter == Constants.FILTER_RATING_LOW_HIGH) {
            tvRating.setText(Constants.FILTER_RATING_LOW_HIGH_STRING);
        }
        if (currentFilter == Constants.FILTER_RATING_HIGH_LOW) {
            tvRating.setText(Constants.FILTER_RATING_HIGH_LOW_STRING);
        }
        if (currentFilter == Constants.FILTER_DISTANCE_LOW_HIGH) {
            tvDistance.setText(Constants.FILTER_DISTANCE_LOW_HIGH_STRING);
        }
        if (currentFilter == Constants.FILTER_DISTANCE_HIGH_LOW) {
            tvDistance.setText(Constants.FILTER_DISTANCE_HIGH_LOW_STRING);
        }
        if (currentFilter == Constants.FILTER_POPULAR) {
            tvPopular.setText(Constants.FILTER_POPULAR_STRING);
        }
    }
}
