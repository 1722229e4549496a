/*
 * Polls an order's chat and lets the user post text into it. The poll runnable runs as soon as the
 * fragment resumes, then reschedules itself every 10000 ms until onPause removes it. Each fetch
 * replaces the whole feed with the server's list and scrolls to the end. A successful send clears
 * the input and fetches at once instead of waiting for the next poll. The order comes from an
 * "order_history" JSON argument, or else from a numeric "order_id" string.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.ChatAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.Validators;
import com.alrovik.models.Message;
import com.alrovik.models.OrderHistory;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Destination "restaurant_chat": the chat with the restaurant about one order (argument
 * "order_history", or the order's id as "order_id" from a notification). The messages of that
 * order's chat (MyAccount RestaurantChatMessageAll / RestaurantChatMessage), reloaded every 10 s.
 */
public class RestaurantChatFragment extends BaseFragment {
    /**
     * Shared with ChatAdapter, which renders whatever this list holds. It is cleared and refilled
     * on each fetch.
     */
    private final ArrayList<Object> feed = new ArrayList<>();
    private final Handler handler = new Handler();
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            fetchMessages();
            // The next poll is timed from when this request was sent, not from its reply.
            handler.postDelayed(this, 10000);
        }
    };
    private ChatAdapter chatAdapter;
    private RecyclerView rvMessages;
    private EditText etMessage;
    /**
     * Used for the toolbar title. orderId is the value sent to the server.
     */
    private String orderNumber;
    private int orderId;

    public static RestaurantChatFragment getInstance() {
        return new RestaurantChatFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restaurant_chat, container, false);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        // A missing "order_history" gives a null string, which Gson decodes to a null order.
        OrderHistory order = new Gson().fromJson(getArguments().getString("order_history"), OrderHistory.class);
        // Without an order, "order_id" is both label and id; for example "1234" gives orderId 1234
        // and the title "Chat". With neither argument the value is "0", which gives id 0. A
        // non-numeric id makes parseInt throw.
        orderNumber = order != null ? order.order_number : getArguments().getString("order_id", "0");
        orderId = order != null ? order.id : Integer.parseInt(orderNumber);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(order != null ? "Order #" + orderNumber : "Chat");
        toolbar.setNavigationOnClickListener(v -> getActivity().onBackPressed());
        rvMessages = view.findViewById(R.id.rvMessages);
        etMessage = view.findViewById(R.id.etMessage);
        // The restaurant logo is passed only when MyApp has an opened restaurant.
        chatAdapter = new ChatAdapter(feed, null, MyApp.openedRestaurant != null ? MyApp.openedRestaurant.restaurant_logo : null);
        rvMessages.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvMessages.setAdapter(chatAdapter);
        view.findViewById(R.id.btnSend).setOnClickListener(v -> sendMessage());
    }

    @Override
    public void onResume() {
        super.onResume();
        // post, rather than postDelayed, runs the first fetch right away.
        handler.post(poll);
    }

    @Override
    public void onPause() {
        // Removing the callback stops future polls. A request already in flight still calls back
        // after the pause.
        handler.removeCallbacks(poll);
        super.onPause();
    }

    /**
     * Both requests use this base. "page" selects the server operation, and the customer id
     * requires a logged-in user.
     */
    private HashMap<String, String> orderParams(String page) {
        HashMap<String, String> params = new HashMap<>();
        params.put("customer_id", String.valueOf(myApp.getMyPreferences().getLoggedInUser().customerId));
        params.put("action", "MyAccount");
        params.put("page", page);
        params.put("order_id", String.valueOf(orderId));
        return params;
    }

    private void fetchMessages() {
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter(orderParams("RestaurantChatMessageAll"))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A non-null checkErrorMessage result marks a server error. Polling
                        // ignores it silently and leaves the current feed in place.
                        if (myApp.checkErrorMessage(response) != null) return;
                        try {
                            JSONObject result = response.getJSONObject("result");
                            List<Message> messages = new Gson().fromJson(result.getJSONArray("ChatDetails").toString(),
                                    new TypeToken<List<Message>>() {
                                    }.getType());
                            // The adapter's image path is updated before the refresh so rows built
                            // afterwards use the latest value.
                            chatAdapter.image_path = result.getString("image_path");
                            feed.clear();
                            feed.addAll(messages);
                            chatAdapter.notifyDataSetChanged();
                            // Every refresh jumps to the newest message, even if the user had
                            // scrolled up.
                            if (!feed.isEmpty()) rvMessages.scrollToPosition(feed.size() - 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                    }
                });
    }

    private void sendMessage() {
        // The text is trimmed, so whitespace-only input sends nothing.
        String text = etMessage.getText().toString().trim();
        if (Validators.isNullOrEmpty(text)) return;
        HashMap<String, String> params = orderParams("RestaurantChatMessage");
        params.put("message", text);
        params.put("is_attach", "0");
        // Sent as multipart; "is_attach" 0 marks it as text only.
        AndroidNetworking.upload(ApiEndPoints.ACCOUNT)
                .addMultipartParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage != null) {
                            ToastUtils.makeToast(getActivity(), errorMessage);
                            return;
                        }
                        // The input is cleared only on success, so failed text stays in the field
                        // for another try.
                        etMessage.setText("");
                        fetchMessages();
                    }

                    @Override
                    public void onError(ANError anError) {
                        ToastUtils.makeToast(getActivity(), "Something went wrong");
                    }
                });
    }
}
