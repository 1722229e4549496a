/*
 * Shows a bottom sheet where the user picks cuisines from a server list, starting from a selection
 * passed in as JSON arguments. onCreateView decodes that earlier selection, and onViewCreated
 * binds the views, builds both adapters and then posts the list request, so the adapters exist
 * before the response refreshes them. Two lists are shared: the full fetched catalogue shown in a
 * three-column grid, and the chosen cuisines shown in a horizontal strip. Taps in either list keep
 * the two in step, and Confirm hands the chosen list to the dismiss listener.
 */
package com.alrovik.fragment;

import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.SimpleLottieValueCallback;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.CuisionitemAdapter;
import com.alrovik.adapters.SelectedCuisionAdapter;
import com.alrovik.interfaces.DialogDismissListener;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.Cuisine;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CuisineBottomSheetFragment extends BottomSheetDialogFragment {

    private RecyclerView rvCuisions, rvRemoveCuision;
    private TextView tvCountSelectedCuision;
    private Button btnConfirm;
    private ProgressBar progressBar;
    /**
     * Cuisines currently chosen: seeded from the arguments, edited by taps in either list, and the
     * exact list object handed back on confirm.
     */
    private ArrayList<Cuisine> selectedCusionList;
    /**
     * Full catalogue from the server. The grid adapter holds this same list object, so it is
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<Cuisine> cuisineArrayList;
    private CuisionitemAdapter cuisionitemAdapter;
    private SelectedCuisionAdapter selectedCuisionAdapter;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;
    private DialogDismissListener dialogDismissListener;
    private MyApp myApp = new MyApp();
    /**
     * Static, so all instances share it. It is reset to zero in onCreateView and incremented once
     * for each fetched cuisine that ends up selected.
     */
    public static int selectedCuisineCount;
    private LinearLayout ll_standardBottomSheet;
    private LottieAnimationView lodingView;

    /**
     * Passes the current selection as a JSON string under the same key that onCreateView decodes
     * with a List<Cuisine> type token.
     */
    public static CuisineBottomSheetFragment getInstance(ArrayList<Cuisine> cuisineArrayList) {

        CuisineBottomSheetFragment cuisineBottomSheetFragment = new CuisineBottomSheetFragment();
        Bundle bundle = new Bundle();
        bundle.putString("selected_cusines", new Gson().toJson(cuisineArrayList));

        cuisineBottomSheetFragment.setArguments(bundle);

        return cuisineBottomSheetFragment;
    }


    public void setDialogDismissListener(DialogDismissListener listener) {
        this.dialogDismissListener = listener;
    }


    @Override
    public int getTheme() {
        // Uses the custom bottom sheet theme only above API 21 (Lollipop). On 21 and lower the
        // default dialog theme applies.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return R.style.BottomSheetDialogTheme;
        }
        return super.getTheme();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // State is rebuilt on every view creation, so the count and both lists start empty before
        // the saved selection is decoded.
        selectedCuisineCount = 0;
        selectedCusionList = new ArrayList<>();
        cuisineArrayList = new ArrayList<>();

        if (getArguments() != null) {
            // The anonymous TypeToken subclass keeps the generic List<Cuisine> type, so Gson
            // builds Cuisine objects rather than maps.
            Type type = new TypeToken<List<Cuisine>>() {
            }.getType();

            if (getArguments().getString("selected_cusines") != null) {
                selectedCusionList.addAll(new Gson().fromJson(getArguments().getString("selected_cusines"), type));
            }
        }
        return inflater.inflate(R.layout.fragment_cuisine_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        setListners();
        // Runs after setListners, so the adapters that the response notifies already exist.
        fetchCuisines();
    }


    private void fetchCuisines() {
        // The loader is shown before the request. Every UI change in this method goes through
        // runOnUiThread and is skipped when the fragment has no activity.
        if (getActivity() != null)
            getActivity().runOnUiThread(() -> lodingView.setVisibility(View.VISIBLE));

        AndroidNetworking.post(ApiEndPoints.CUISINELIST)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String error = myApp.checkErrorMessage(response);
                        // Cleared before the error check, so an error response also empties the
                        // catalogue list.
                        cuisineArrayList.clear();
                        if (error == null) {
                            LogUtils.e("Cusinelist::", new Gson().toJson(response));
                            try {
                                Type type = new TypeToken<List<Cuisine>>() {
                                }.getType();

                                cuisineArrayList.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("cuisinesList").toString(), type));

                                // Copies the isSelected flag from the passed-in selection (matched
                                // by Cuisine.equals through indexOf) and counts the cuisines that
                                // end up selected. For example, a prior selection of two cuisines
                                // that both appear in the response gives a count of 2, plus any
                                // unmatched cuisine whose own flag is already true.
                                for (Cuisine cuisine : cuisineArrayList) {
                                    int index = selectedCusionList.indexOf(cuisine);
                                    if (index != -1) {
                                        cuisine.isSelected = selectedCusionList.get(index).isSelected;
                                    }

                                    if (cuisine.isSelected) {
                                        selectedCuisineCount++;
                                    }
                                }

                                if (getActivity() != null)
                                    getActivity().runOnUiThread(() -> cuisionitemAdapter.notifyDataSetChanged());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.makeToast(getActivity(), error);
                        }

                        // Runs after success, after an error message and after a JSON failure
                        // alike: it hides the loader and reveals the sheet content.
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> {
                                lodingView.setVisibility(View.GONE);
                                ll_standardBottomSheet.setVisibility(View.VISIBLE);
                            });
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        LogUtils.e("::CUISINELIST ERROR::");
                        if (getActivity() != null)
                            getActivity().runOnUiThread(() -> lodingView.setVisibility(View.GONE));
                    }
                });
    }

    private void setListners() {

        // Branches on the tapped item's isSelected flag as it stands when the callback runs. True
        // appends the item to the chosen list; false removes the first equal entry, if there is
        // one.
        cuisionitemAdapter = new CuisionitemAdapter(getActivity(), cuisineArrayList, (position, item) -> {
            Cuisine cuisine = (Cuisine) item;

            if (cuisine.isSelected) {
                selectedCusionList.add(cuisine);
                selectedCuisionAdapter.notifyDataSetChanged();
            } else {
                int index = selectedCusionList.indexOf(cuisine);
                if (index != -1) {
                    selectedCusionList.remove(index);
                    selectedCuisionAdapter.notifyDataSetChanged();
                }
            }
        });

        // Acts only on an item flagged as selected. It drops the item from the chosen list, clears
        // the flag on the matching catalogue entry, and refreshes both views so the grid unticks
        // it.
        selectedCuisionAdapter = new SelectedCuisionAdapter(getActivity(), selectedCusionList, (position, item) -> {
            Cuisine cuisine = (Cuisine) item;
            if (cuisine.isSelected) {
                selectedCusionList.remove(cuisine);
                int index = cuisineArrayList.indexOf(cuisine);
                if (index != -1) {
                    cuisineArrayList.get(index).isSelected = false;
                }
                selectedCuisionAdapter.notifyDataSetChanged();
                cuisionitemAdapter.notifyDataSetChanged();
            }
        });
        rvCuisions.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        rvCuisions.setAdapter(cuisionitemAdapter);

        rvRemoveCuision.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rvRemoveCuision.setAdapter(selectedCuisionAdapter);

        btnConfirm.setOnClickListener(v -> {
            // Confirm needs at least one chosen cuisine. The sheet closes only when a dismiss
            // listener is set, after that listener has received the list.
            if (selectedCusionList.size() > 0) {
                if (dialogDismissListener != null) {
                    dialogDismissListener.onDialogDismiss(selectedCusionList);
                    dismiss();
                }
            } else {
                ToastUtils.makeToast(getActivity(), "Please Select cuisines ");
            }
        });

    }

    private void initView(View view) {
        rvCuisions = view.findViewById(R.id.rvCuisine);
        rvRemoveCuision = view.findViewById(R.id.rvRemoveCusion);
        tvCountSelectedCuision = view.findViewById(R.id.tvSelectedCuisine);
        btnConfirm = view.findViewById(R.id.btnConfirm);
        progressBar = view.findViewById(R.id.pbLoading);
        ll_standardBottomSheet = view.findViewById(R.id.standardBottomSheet);
        lodingView = view.findViewById(R.id.lodingView);
        // KeyPath "**" matches every layer of the animation, so all of it is tinted with
        // restaurant_primary using SRC_ATOP. The colour is resolved through getActivity() each
        // time the callback is asked for a value.
        lodingView.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER, new SimpleLottieValueCallback<ColorFilter>() {
            @Override
            public ColorFilter getValue(LottieFrameInfo<ColorFilter> frameInfo) {
                return new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.restaurant_primary), PorterDuff.Mode.SRC_ATOP);
            }
        });
    }
}
