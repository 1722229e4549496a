/*
 * Lists the logged-in user's favourite restaurants near the current postcode, lets the user remove
 * one, and opens a restaurant's details when it is tapped. fetchData runs
 * fetchFavouriteRestaurants on a worker thread, which clears and refills the favouriteRestaurants
 * list the adapter was built with and toggles the empty-state view. onResume loads the cart's
 * restaurant id into res_id, and tapping a different restaurant while it is set asks before the
 * cart is emptied. Coming back from the details screen with RESULT_OK triggers a fresh fetch.
 */
package com.alrovik.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.R;
import com.alrovik.activity.RestaurantDetailsActivity;
import com.alrovik.adapters.FavouriteRestaurantAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.FavouriteRestaurant;
import com.alrovik.models.Postcode;
import com.alrovik.models.User;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteRestaurantsFragment extends BaseFragment {
    private RecyclerView rvRestaurants;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout llNoData;
    private FavouriteRestaurantAdapter favouriteRestaurantAdapter;
    private ArrayList<FavouriteRestaurant> favouriteRestaurants = new ArrayList<>();
    /**
     * The user and the postcode are read once, when the fragment is constructed, and every request
     * in this class uses these copies.
     */
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    private Postcode currentPostcode = myApp.getMyPreferences().getCurrentPostcode();
    /**
     * Restaurant id of the items in the local cart, loaded in onResume. A value of 0 means there
     * is no cart restriction, so any restaurant opens directly.
     */
    int res_id = 0;

    public static FavouriteRestaurantsFragment getInstance() {
        FavouriteRestaurantsFragment favouriteRestaurantsFragment = new FavouriteRestaurantsFragment();
        Bundle bundle = new Bundle();
        favouriteRestaurantsFragment.setArguments(bundle);
        return favouriteRestaurantsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favourite_restaurants, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setListeners();
        fetchData();
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
        rvRestaurants = v.findViewById(R.id.rvRestaurants);
        swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
        llNoData = v.findViewById(R.id.llNoData);

        // The first callback removes the item from favourites and the second opens the restaurant;
        // both receive the adapter position and the item.
        favouriteRestaurantAdapter = new FavouriteRestaurantAdapter(
                getActivity(), favouriteRestaurants,
                (pos, item) -> favouriteClick(pos, item),
                (pos, item) -> restaurantItemClick(pos, item));

        rvRestaurants.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvRestaurants.setAdapter(favouriteRestaurantAdapter);
    }

    private void setListeners() {
        swipeRefreshLayout.setOnRefreshListener(this::fetchData);
    }

    /**
     * Sends the favourite action with flag "0" for the item's restaurant. On success it removes
     * the entry at the clicked position and shows a snackbar naming the restaurant. On either
     * outcome the adapter is notified and the empty view is set from the list size.
     */
    private void favouriteClick(int position, Object item) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> progressDialog.show());
        }
        FavouriteRestaurant favouriteRestaurant = (FavouriteRestaurant) item;
        ApiUtils.getFavouriteAction(String.valueOf(loggedInUser.customerId), String.valueOf(favouriteRestaurant.RestaurantsDetails.id), "0")
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }

                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage == null) {
                            // Removes by position; for example, removing row 2 of 3 leaves 2 rows
                            // and keeps the empty view hidden.
                            favouriteRestaurants.remove(position);
                            ToastUtils.makeSnackToast(getActivity(), favouriteRestaurant.RestaurantsDetails.restaurant_name + " removed from favourites");
                        } else {
                            ToastUtils.makeSnackToast(getActivity(), "Something went wrong!!");
                        }
                        favouriteRestaurantAdapter.notifyDataSetChanged();

                        if (getActivity() != null) {
                            if (favouriteRestaurants.size() == 0) {
                                getActivity().runOnUiThread(() -> llNoData.setVisibility(View.VISIBLE));
                            } else {
                                getActivity().runOnUiThread(() -> llNoData.setVisibility(View.GONE));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        LogUtils.e("ERROR WHILE FAVORITE :: ", anError.getErrorBody());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> progressDialog.dismiss());
                        }

                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    /**
     * Opens details directly when the cart is empty (res_id 0) or holds items from this same
     * restaurant. For example, with res_id 12, a tap on restaurant 7 shows the warning instead.
     * The screen is started with CODE_REFRESH so that onActivityResult can refetch.
     */
    private void restaurantItemClick(int position, Object item) {
        FavouriteRestaurant favouriteRestaurant = (FavouriteRestaurant) item;

        if (res_id != 0 && favouriteRestaurant.RestaurantsDetails.id != res_id) {
            showOtherRestaurantCartWarning(favouriteRestaurant);
        } else {
            Intent intent = new Intent(getActivity(), RestaurantDetailsActivity.class);
            intent.putExtra("resId", favouriteRestaurant.RestaurantsDetails.id);
            intent.putExtra("res_name", favouriteRestaurant.RestaurantsDetails.restaurant_name);
            startActivityForResult(intent, Constants.CODE_REFRESH);
        }
    }

    /**
     * YES clears the stored order restaurant and empties the cart table on a worker thread before
     * starting the details screen, so the cart is empty by then. res_id itself is not reset here;
     * onResume reloads it. NO only cancels.
     */
    private void showOtherRestaurantCartWarning(FavouriteRestaurant favouriteRestaurant) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity(), R.style.MyDialog);
        adb.setTitle("Note");
        adb.setMessage("You have added some items in cart from other restaurant, Do you want to go back and choose different Restaurant?");
        adb.setPositiveButton("YES", (dialog, which) -> {
            new Thread(() -> {
                myApp.getMyPreferences().deleteOrderRestaurant();
                myApp.getAppDatabase().cartDao().nukeTable();

                Intent intent = new Intent(getActivity(), RestaurantDetailsActivity.class);
                intent.putExtra("resId", favouriteRestaurant.RestaurantsDetails.id);
                intent.putExtra("res_name", favouriteRestaurant.RestaurantsDetails.restaurant_name);
                startActivityForResult(intent, Constants.CODE_REFRESH);
            }).start();
        });
        adb.setNegativeButton("NO", (dialog, which) -> dialog.cancel());
        adb.show();
    }

    /**
     * Serves both the first load and the swipe-refresh handler; the request starts from a worker
     * thread and UI changes are posted back.
     */
    private void fetchData() {
        new Thread(this::fetchFavouriteRestaurants).start();
    }

    /**
     * Shows the refresh spinner and hides the empty view, then requests favourites for the user's
     * customer id at the current postcode's coordinates.
     */
    private void fetchFavouriteRestaurants() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                swipeRefreshLayout.setRefreshing(true);
                llNoData.setVisibility(View.GONE);
            });
        }
        ApiUtils.getFavouritesList(String.valueOf(loggedInUser.customerId), currentPostcode.latitude, currentPostcode.longitude)
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errMsg = myApp.checkErrorMessage(response);
                        // The list is cleared before the error check, so an error response leaves
                        // it empty and the no-data view is shown below.
                        favouriteRestaurants.clear();
                        if (errMsg == null) {
                            try {
                                Type typeList = new TypeToken<List<FavouriteRestaurant>>() {
                                }.getType();
                                List<FavouriteRestaurant> favRestarantsList = new
                                        Gson().fromJson(response.getJSONObject("result").getJSONArray("FavouriteRestaurants").toString(), typeList);
                                favouriteRestaurants.addAll(favRestarantsList);
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(() -> favouriteRestaurantAdapter.notifyDataSetChanged());
                                }
                            } catch (JSONException e) {
                                // A missing result or array ends here with the list still empty,
                                // so the no-data view appears below.
                                e.printStackTrace();
                            }
                        } else {
                            LogUtils.e("ERROR MESSG IN FAVOURITE LIST:::", new Gson().toJson(response));
                        }

                        // The empty view follows the final list size on every response; zero
                        // parsed entries shows it.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> favouriteRestaurantAdapter.notifyDataSetChanged());
                            if (favouriteRestaurants.size() == 0) {
                                getActivity().runOnUiThread(() -> llNoData.setVisibility(View.VISIBLE));
                            } else {
                                getActivity().runOnUiThread(() -> llNoData.setVisibility(View.GONE));
                            }
                        }

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        LogUtils.e("ERROR WHILE FETCHING FAVOURITE LIST:::", anError.getErrorBody());
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                swipeRefreshLayout.setRefreshing(false);
                                // After a request error the empty view stays hidden and the list
                                // keeps its previous entries, so a failed load does not look like
                                // having no favourites.
                                llNoData.setVisibility(View.GONE);
                            });
                        }

                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The restaurant's page may have changed its favourite, so the list is fetched again.
        if (requestCode == Constants.CODE_REFRESH && resultCode == Activity.RESULT_OK) {
            fetchData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume on a worker thread, so a cart changed elsewhere is picked up.
        // Until the query finishes, res_id keeps its previous value.
        new Thread(() -> res_id = myApp.getAppDatabase().cartDao().getRestaurantId()).start();
    }
}
