/*
 * Shows the signed-in customer's dine-in order history as a pull-to-refresh list, with actions to
 * reorder a past order into the local dine-in cart and to rate an order. Loading starts on a
 * worker thread: the server's order list is parsed into orders, and filterOrders copies the
 * matching entries into feed, which is the same list object the adapter renders. UI changes such
 * as the refresh spinner, the empty-state panel and adapter notifications are posted to the UI
 * thread and skipped once the fragment has no activity. Reordering and rating each open a
 * non-cancelable dialog and then do their database or network work off the dialog.
 */
package com.alrovik.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.alrovik.R;
import com.alrovik.activity.DineinScanActivity;
import com.alrovik.activity.MainActivity;
import com.alrovik.adapters.DineinOrderHistoryAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.models.DineInOrderHistory;
import com.alrovik.models.DineinCartItem;
import com.alrovik.models.HistoryCart;
import com.alrovik.models.OrderHistory;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.network.ApiUtils;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DineinOrderHistoryFragment extends BaseFragment {

  /**
   * Optional filter from the "status" argument: null shows every order, "previous" and "upcoming"
   * select by order status, and any other value leaves the list empty.
   */
  private String status;
  private LinearLayout llNoData;
  private TextView tvMessage;
  private SwipeRefreshLayout swipeRefreshLayout;
  private RecyclerView rvOrders;
  private DineinOrderHistoryAdapter orderHistoryAdapter;
  /**
   * Rows handed to the adapter. It is cleared and refilled in place, never replaced, so the
   * adapter keeps seeing the current contents.
   */
  private ArrayList<Object> feed = new ArrayList<>();
  /**
   * Full parsed server list before filtering; filterOrders reads from it and never changes it.
   */
  private ArrayList<DineInOrderHistory> orders = new ArrayList<>();
  private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();

  /**
   * Instances made here carry no arguments, so status stays null and every order is listed.
   */
  public static DineinOrderHistoryFragment getInstance() {
    DineinOrderHistoryFragment fragment = new DineinOrderHistoryFragment();
    return fragment;
  }

  @Override public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    if (getArguments() != null) {
      status = getArguments().getString("status");
    }
    return layoutInflater.inflate(R.layout.fragment_order_history, viewGroup, false);
  }

  /**
   * fetchData touches swipeRefreshLayout, llNoData and the adapter, so those views must already be
   * bound by initViews when this runs.
   */
  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    fetchData();
    setListener();
  }

  @Override protected void initViews(View v) {
    super.initViews(v);
    llNoData = v.findViewById(R.id.llNoData);
    tvMessage = v.findViewById(R.id.tvMessage);
    swipeRefreshLayout = v.findViewById(R.id.swipeRefreshLayout);
    rvOrders = v.findViewById(R.id.rvOrders);

    // The three callbacks are the receipt, reorder and rating actions. They receive the tapped
    // position and its feed entry.
    orderHistoryAdapter = new DineinOrderHistoryAdapter(getActivity(),
        feed,
        (position, item) -> viewReceipt(position, item),
        (position, item) -> reOrder(position, item),
        (position, item) -> openRatingDialog(position, item));

    rvOrders.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    rvOrders.setAdapter(orderHistoryAdapter);
  }

  private void setListener() {
    // Each pull starts another fetch on a new thread, which restarts the spinner and then replaces
    // orders and feed when the response arrives.
    swipeRefreshLayout.setOnRefreshListener(() -> fetchData());
  }

  private void viewReceipt(int pos, Object item) {
  }

  /**
   * Only OrderHistory items are handled; any other item type is ignored. The cart lookup runs on a
   * new thread so the database is not read on the UI thread.
   */
  private void reOrder(int pos, Object item) {
    if (item instanceof OrderHistory) {
      OrderHistory history = (OrderHistory) item;
      new Thread(() -> {
        // A positive restaurant id means the dine-in cart already holds items. The user must then
        // confirm clearing it, and otherwise the lines are added straight away on this same worker
        // thread.
        if (myApp.getAppDatabase().dineinCartItemDao().getRestaurantId() > 0) {
          if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
              showOtherRestaurantCartWarning(history);
            });
          }
        } else {
          addItemsInCart(history);
        }
      }).start();
    }
  }

  /**
   * Gives two outcomes. Cancel closes the dialog and leaves the cart as it is. Confirm empties the
   * cart and copies in the chosen order.
   */
  private void showOtherRestaurantCartWarning(OrderHistory history) {
    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.dialog_remove_card, null);
    TextView tvTitle = v.findViewById(R.id.tvTitle);
    TextView tvMessage = v.findViewById(R.id.tvMessage);
    TextView tvCancel = v.findViewById(R.id.tvCancel);
    TextView tvConfirm = v.findViewById(R.id.tvConfirm);
    tvTitle.setVisibility(View.VISIBLE);
    tvTitle.setText("Start new basket?");
    tvMessage.setText(
        "Your basket already contains some items. Do you wish to clear the basket and add this order instead?");
    tvConfirm.setOnClickListener(view -> {
      // Clearing and inserting share one thread, so the copied lines are inserted only after the
      // table is empty.
      new Thread(() -> {
        myApp.getAppDatabase().dineinCartItemDao().nukeTable();
        addItemsInCart(history);
      }).start();
      // The badge is reset on the UI thread right away, without waiting for the worker thread to
      // finish.
      MainActivity.tvCartItemsCountBadge.setText("0");
      MainActivity.tvCartItemsCountBadge.setVisibility(View.GONE);
      alertDialog.dismiss();
    });
    tvCancel.setOnClickListener(view -> {
      alertDialog.dismiss();
    });
    alertDialog.setView(v);
    // Not cancelable, so only the two buttons can close the dialog.
    alertDialog.setCancelable(false);
    alertDialog.show();
  }

  /**
   * Each copied line is inserted on the calling worker thread, before the scan screen opens. It
   * opens only if at least one line was copied. An order made only of free offer lines adds
   * nothing and opens nothing.
   */
  private void addItemsInCart(OrderHistory history) {
    // Only its size is used, to decide whether any line was copied.
    ArrayList<DineinCartItem> carts = new ArrayList<>();
    for (HistoryCart cart : history.carts) {
      // free offer lines are not copied into the new cart
      if (cart.total_price == 0 && cart.subaddons_name.equalsIgnoreCase("offer")) {
        continue;
      }
      DineinCartItem item = new DineinCartItem();
      item.menu_id = cart.menu_id;
      item.Addon_name = cart.subaddons_name;
      item.menu_name = cart.menu_name;
      item.res_id = cart.restaurant_id;
      item.Menu_price = cart.menu_price;
      item.quantity = cart.quantity;
      item.Total = cart.total_price;
      if (cart.restaurant_menu != null) {
        item.menu_type = cart.restaurant_menu.menu_type;
      }
      carts.add(item);
      // Lines are inserted one at a time as they are built, so lines copied before a failure stay
      // in the cart.
      myApp.getAppDatabase().dineinCartItemDao().insertAll(item);
    }
    if (carts.size() > 0) {
      // The "reorder" extra set to true, together with Constants.CODE_REFRESH as the request code,
      // tells the result handler which flow launched the scan screen.
      Intent cartIntent = new Intent(getActivity(), DineinScanActivity.class).putExtra("reorder", true);
      startActivityForResult(cartIntent, Constants.CODE_REFRESH);
    }
  }

  private void fetchData() {
    new Thread(() -> {
      fetchOrders();
    }).start();
  }

  /**
   * Runs on the thread created by fetchData. The spinner and panel changes are posted to the UI
   * thread before the request is sent.
   */
  private void fetchOrders() {
    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> {
        swipeRefreshLayout.setRefreshing(true);
        llNoData.setVisibility(View.GONE);
      });
    }
    ApiUtils.getHistory("MyAccount", "DineinOrderList",
        String.valueOf(loggedInUser.customerId)).getAsJSONObject(new JSONObjectRequestListener() {
          @Override
          public void onResponse(JSONObject response) {
            // The spinner is stopped before the response is checked, so it also stops when the
            // server reports an error.
            if (getActivity() != null) {
              getActivity().runOnUiThread(() -> swipeRefreshLayout.setRefreshing(false));
            }
            String msg = myApp.checkErrorMessage(response);
            // A non-null message means the server reported an error. In that case orders and feed
            // keep their previous contents.
            if (null == msg) {
              Type type = new TypeToken<List<DineInOrderHistory>>() {}.getType();
              // If the "result" or "orderLists" key is missing, the JSONException leaves orders
              // empty, and filterOrders then clears feed as well.
              orders.clear();
              try {
                orders.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("orderLists").toString(), type));
              } catch (JSONException e) {
                e.printStackTrace();
                LogUtils.e(e.getLocalizedMessage());
              }
              filterOrders();
            }
            if (getActivity() != null) {
              getActivity().runOnUiThread(() -> {
                // Runs after filterOrders has posted its own update. It repeats the visibility
                // check and adds the empty-list wording.
                if (feed.size() == 0) {
                  llNoData.setVisibility(View.VISIBLE);
                  tvMessage.setText("Seems like you don't have any dine in orders.");
                } else {
                  llNoData.setVisibility(View.GONE);
                }
              });
            }
          }
          @Override
          public void onError(ANError error) {
            error.printStackTrace();
            if (getActivity() != null) {
              getActivity().runOnUiThread(() -> {
                swipeRefreshLayout.setRefreshing(false);
                llNoData.setVisibility(View.VISIBLE);
                tvMessage.setText("Seems like you don't have any dine in orders yet.");
              });
            }
            LogUtils.e("ORDER HISTORY ERROR");
            if(!CommonFunctions.isConnected(getActivity()))myApp.noInternet(getActivity());
          }
        });
  }

  /**
   * Matching ignores case. Example: with status "upcoming" and orders whose statuses are
   * "pending", "Delivered" and "COLLECTED", feed receives the first and third. With "previous", it
   * would receive only the second.
   */
  private void filterOrders() {
    feed.clear();
    if (status == null) {
      feed.addAll(orders);
    } else {
      for (DineInOrderHistory order : orders) {
        if (status.equalsIgnoreCase("previous")) {
          if (order.status.equalsIgnoreCase("delivered") || order.status.equalsIgnoreCase(
              "failed")) {
            feed.add(order);
          }
        } else if (status.equalsIgnoreCase("upcoming")) {
          if (order.status.equalsIgnoreCase("accepted") || order.status.equalsIgnoreCase(
              "pending") || order.status.equalsIgnoreCase("waiting")
              || order.status.equalsIgnoreCase("driver accepted") || order.status.equalsIgnoreCase(
              "collected")) {
            feed.add(order);
          }
        }
      }
    }
    // The adapter is notified on the UI thread after feed is rebuilt, so it sees a consistent
    // list.
    if (getActivity() != null) {
      getActivity().runOnUiThread(() -> {
        orderHistoryAdapter.notifyDataSetChanged();
        if (feed.size() == 0) {
          llNoData.setVisibility(View.VISIBLE);
        } else {
          llNoData.setVisibility(View.GONE);
        }
      });
    }
  }

  /********** Rating [START] ************/
  private void openRatingDialog(int position, Object item) {
    // The tapped item is cast to DineInOrderHistory, and its restaurant name is placed in the
    // prompt.
    DineInOrderHistory history = (DineInOrderHistory) item;
    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.dialog_write_review, null);
    SimpleRatingBar ratingBar = v.findViewById(R.id.rating);
    EditText chckComment = v.findViewById(R.id.et_Reviewtext);
    TextView tvCancel = v.findViewById(R.id.tvCancel);
    TextView tvConfirm = v.findViewById(R.id.tvConfirm);
    TextView tvInfo = v.findViewById(R.id.tvInfo);
    tvInfo.setText(new StringBuilder().append("How was your meal from ").append(history.restaurant.restaurant_name).append("? \nLeave a review here.").toString());
    // The dialog closes before the request is sent. The comment may be an empty string, and the
    // rating is sent as whatever value the bar holds.
    tvConfirm.setOnClickListener(view -> {
      alertDialog.dismiss();
      String comment = chckComment.getText().toString();
      float rating = ratingBar.getRating();
      sendrating(item, rating, comment);
    });
    tvCancel.setOnClickListener(view -> {
      alertDialog.dismiss();
    });
    alertDialog.setView(v);
    alertDialog.setCancelable(false);
    alertDialog.show();
  }

  /**
   * Posts the review as form fields to the MY_ACCOUNT endpoint. The float rating is sent in Java's
   * text form, so a rating of 4 becomes "4.0".
   */
  private void sendrating(Object order, float rating, String comment) {
    progressDialog.show();
    AndroidNetworking.post(ApiEndPoints.MY_ACCOUNT)
            .addBodyParameter("order_id", "" + ((DineInOrderHistory) order).id)
            .addBodyParameter("customer_id", String.valueOf(loggedInUser.customerId))
            .addBodyParameter("action", "MyAccount")
            .addBodyParameter("page", "DineinOrderReview")
            .addBodyParameter("rating", "" + rating)
            .addBodyParameter("message", comment)
            .build()
            .getAsJSONObject(new JSONObjectRequestListener() {
              @Override
              public void onResponse(JSONObject response) {
                if (getActivity() != null) {
                  getActivity().runOnUiThread(() -> {
                    progressDialog.hide();
                  });
                }
                String msg = myApp.checkErrorMessage(response);
                // A null message means success, which shows the animated confirmation. Any other
                // message is shown as a toast.
                if (null == msg) {
                  showReviewDone();
                } else {
                  ToastUtils.makeToast(getActivity(), msg);
                }
              }

              @Override
              public void onError(ANError error) {
                error.printStackTrace();
                if (getActivity() != null) {
                  // The progress dialog is hidden only while an activity is still attached. A
                  // generic toast follows in every case.
                  progressDialog.hide();
                }
                ToastUtils.makeToast(getActivity(), "Something went wrong");
                if(!CommonFunctions.isConnected(getActivity()))myApp.noInternet(getActivity());
              }
            });
  }

  /**
   * Plays the star animation once. When it ends, the dialog is closed and the history is reloaded
   * so the list reflects the new review.
   */
  private void showReviewDone() {
    final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.dialog_order_placed, null);
    LottieAnimationView animationView = v.findViewById(R.id.animation_view);
    TextView tvMessage = v.findViewById(R.id.tvMessage);
    animationView.setAnimation(R.raw.review_star);
    tvMessage.setText("Review submitted successfully");
    animationView.addAnimatorListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {}
      @Override
      public void onAnimationEnd(Animator animator) {
        // Posts to the looper of the thread that delivers the animation-end callback. The short
        // delay lets the dialog dismiss in a later message.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            alertDialog.dismiss();
            // fetchData starts its own thread as well, so this wrapping thread only launches it.
            new Thread(() -> {
              fetchData();
            }).start();
          }
        }, 10);
      }
      @Override
      public void onAnimationCancel(Animator animator) {}
      @Override
      public void onAnimationRepeat(Animator animator) {}
    });
    alertDialog.setView(v);
    alertDialog.setCancelable(false);
    alertDialog.show();
  }
  /********** Rating [END] ************/
}
