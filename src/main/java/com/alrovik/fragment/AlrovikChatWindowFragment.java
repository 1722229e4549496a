/*
 * Runs a support-chat screen whose RecyclerView shows a mixed feed of date headers, messages,
 * question cards and order snippets. On view creation it wires the input and recording listeners
 * and requests the full history; that response requests the main question list, and that response
 * starts a repeating poll. setupAdapter rebuilds feed from allMessages, so items added only to
 * feed (question cards, order snippets, the first typed message) are dropped by the next rebuild.
 * Typed text, camera or gallery images and recorded audio all go through sendMessage. A successful
 * send can chain to the order list or the after-order questions. onStop halts the poll and any
 * recording, and onResume restarts the poll once the first fetch has answered.
 */
package com.alrovik.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.devlomi.record_view.OnBasketAnimationEnd;
import com.devlomi.record_view.OnRecordListener;
import com.devlomi.record_view.RecordButton;
import com.devlomi.record_view.RecordView;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.adapters.ChatAdapter;
import com.alrovik.base.BaseFragment;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.FileUtil;
import com.alrovik.common.StickHeaderItemDecoration;
import com.alrovik.common.Validators;
import com.alrovik.models.ChatMainQuestion;
import com.alrovik.models.ChatMiniOrderSnippet;
import com.alrovik.models.ChatOrder;
import com.alrovik.models.ChatSubQuestion;
import com.alrovik.models.Dategroup;
import com.alrovik.models.Message;
import com.alrovik.models.RequestCreator;
import com.alrovik.models.User;
import com.alrovik.network.ApiEndPoints;
import com.alrovik.utils.Constants;
import com.alrovik.utils.LogUtils;
import com.alrovik.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat screen. It loads the full message history, then the main question list, and after that
 * polls every 10 s for newer messages. Text, images and audio are all posted to the same account
 * endpoint with the page "AlrovikChatMessage".
 */
public class AlrovikChatWindowFragment extends BaseFragment {
    RecyclerView rvMessages;
    private EditText etMessage;
    private ImageView ivSend;
    private ImageView ivBackArrow, ivCamera;
    private LinearLayout llBackArrow;
    private TextView tvScreenTitle;
    private User loggedInUser = myApp.getMyPreferences().getLoggedInUser();
    /**
     * Backing list handed to ChatAdapter; it holds Dategroup, Message, ChatMainQuestion,
     * ChatSubQuestion and ChatMiniOrderSnippet objects, and every change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Object> feed = new ArrayList<>();
    /**
     * Source for setupAdapter's rebuild; only Messages stored here survive a poll, since the
     * rebuild clears feed first.
     */
    private ArrayList<Message> allMessages = new ArrayList<>();
    /**
     * Scratch list for the latest fetch response; it is cleared and refilled each time, then
     * appended to allMessages.
     */
    private ArrayList<Message> oldMessages = new ArrayList<>();
    private ArrayList<ChatOrder> miniOrders = new ArrayList<>();
    /**
     * Main questions from the "AlrovikChatList" page; index 0 is shown as the opening message and
     * reused as the card after the first typed message.
     */
    private ArrayList<ChatMainQuestion> chatMainQuestions = new ArrayList<>();
    private ArrayList<ChatMainQuestion> chatOrdersQuestions = new ArrayList<>();

    /**
     * False until the first send tap; that tap shows the text locally instead of posting it, and
     * later taps post to the server.
     */
    private boolean messageSent = false;
    private LinearLayout llInput;
    private RecordView recordView;
    private RecordButton recordButton;
    private ImageView ivRecord;
    private ChatAdapter chatAdapter;
    private LinearLayout llInputMain, llRecordingView;
    private TextView tvRecordingTime;
    private ImageView ivRecordingStatus;
    private Chronometer chronometer;

    MediaRecorder mediaRecorder;
    Random random;
    String AudioSavePathInDevice = null;
    /**
     * Request code for the storage-plus-microphone request made when recording starts without
     * permission.
     */
    public static final int RequestPermissionCode = 1;
    File audioFile;

    File userImageFile;
    String currentPhotoPath;
    Uri fileUri;
    /**
     * Permissions checked before the photo picker opens; all three must be granted for
     * checkGallaryPermission to return true.
     */
    private String[] requiredPermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Set on the first fetch response, even one carrying an error message; onResume uses it so it
     * does not start polling before the initial load has answered.
     */
    boolean messagesFetched = false;

    /**
     * Takes no arguments; the chat reads the logged-in user from preferences instead of from
     * fragment arguments.
     */
    public static AlrovikChatWindowFragment getInstance() {
        return new AlrovikChatWindowFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alrovik_chat_window, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setListeners uses the views found in initViews, so those must be bound before it runs;
        // the history fetch then starts the load chain.
        setListeners();
        getAllMessages(null, false);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        rvMessages = view.findViewById(R.id.rvMessages);
        etMessage = view.findViewById(R.id.etMessage);
        ivSend = view.findViewById(R.id.ivSend);
        llInput = view.findViewById(R.id.llInput);
        ivBackArrow = view.findViewById(R.id.ivBackArrow);
        llBackArrow = view.findViewById(R.id.llBackArrow);
        tvScreenTitle = view.findViewById(R.id.tvScreenTitle);
        tvUserName = view.findViewById(R.id.tvUserName);
        tvScreenTitle.setVisibility(View.VISIBLE);
        tvScreenTitle.setText("Chat");
        recordButton = view.findViewById(R.id.record_button);
        recordView = view.findViewById(R.id.record_view);
        ((ImageView) recordView.findViewById(R.id.basket_img)).setColorFilter(Color.WHITE);
        ivCamera = view.findViewById(R.id.ivCamera);
        ivRecord = view.findViewById(R.id.ivRecord);
        llInputMain = view.findViewById(R.id.llInputMain);
        llRecordingView = view.findViewById(R.id.llRecordingView);
        tvRecordingTime = view.findViewById(R.id.tvRecordingTime);
        ivRecordingStatus = view.findViewById(R.id.ivRecordingStatus);
        chronometer = view.findViewById(R.id.chronometer);
        // The send button starts dimmed and disabled; the TextWatcher in setListeners enables it
        // once the trimmed text is non-empty.
        ivSend.setAlpha(0.4f);
        ivSend.setEnabled(false);

        // Tap handler for cards in the feed: the tapped card is removed from feed first, so it
        // cannot be tapped twice, and then the choice is posted as the user's message.
        chatAdapter = new ChatAdapter(feed, (position, item) -> {
            if (item instanceof ChatSubQuestion) {
                ChatSubQuestion chatSubQuestion = (ChatSubQuestion) item;
                feed.remove(position);
                chatAdapter.notifyDataSetChanged();

                //Pull sub questions
                if (chatSubQuestion.type.equalsIgnoreCase("sub")) {
                    // Posts the tapped question's text, then queues a local follow-up built from
                    // the first sub question with flag 1, the same flag as the opening question.
                    // sendMessage shows it only after the post succeeds. This reads index 0, so
                    // sub_question needs at least one entry.
                    sendMessage(null, chatSubQuestion.question, new Message(chatSubQuestion.sub_question.get(0).question, loggedInUser.customerId, 1, CommonFunctions.formatMili(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ssZ")), null, null, "0");
                    toggleInputLayout(true);
                } else if (chatSubQuestion.type.equalsIgnoreCase("order_help")) {
                    // For order help, the follow-up Message is built with true; on success,
                    // sendMessage calls getMiniOrders when msg.order_help is set instead of adding
                    // the follow-up to the feed.
                    sendMessage(null, chatSubQuestion.question, new Message(true, chatSubQuestion.question, loggedInUser.customerId, 0, CommonFunctions.formatMili(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ssZ")), null, null, "0");
                    toggleInputLayout(true);
                }
            } else if (item instanceof ChatOrder) {
                ChatOrder miniOrder = (ChatOrder) item;
                // An order tap posts a readable label such as "Order #17 from" plus the restaurant
                // name, and sends the order number separately as order_id.
                feed.remove(position);
                chatAdapter.notifyDataSetChanged();
                // Passing "AlrovikChatAfterOrderList" makes sendMessage load the after-order
                // questions once this post succeeds.
                sendMessage(miniOrder.order_number, "Order #" + miniOrder.order_number + " from " + miniOrder.restaurant.restaurant_name, null, "AlrovikChatAfterOrderList", null, "0");
            }
        });
        rvMessages.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The header decoration takes the adapter, so the date headers in feed can stay pinned
        // while scrolling.
        rvMessages.addItemDecoration(new StickHeaderItemDecoration(chatAdapter));
        rvMessages.setAdapter(chatAdapter);
    }

    private void setListeners() {
        // Starts the infinite blink on the recording indicator once; it keeps running while the
        // recording row is hidden.
        blinkRecording();
        ivSend.setOnClickListener(v -> {
            // Blank or whitespace-only text is ignored, even though the TextWatcher normally keeps
            // the button disabled for it.
            if (Validators.isNullOrEmpty(etMessage.getText().toString()) || etMessage.getText().toString().trim().length() <= 0) {
                return;
            }
            // First send: the typed text is shown as a local Message with flag 0 and is not
            // posted. The first main question card follows it and the input row is hidden, so the
            // user has to pick from the card, which shows the input again. This local message has
            // no server id and lives only in feed.
            if (!messageSent) {
                toggleInputLayout(false);
                feed.add(new Message(etMessage.getText().toString(), loggedInUser.customerId, 0, CommonFunctions.formatMili(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ssZ")));
                // chatMainQuestions stays empty until the "AlrovikChatList" response arrives, so a
                // send before then shows the text without a card.
                if (chatMainQuestions.size() > 0) {
                    feed.add(chatMainQuestions.get(0));
                }
                chatAdapter.notifyDataSetChanged();
                messageSent = true;
                CommonFunctions.hideKeyboard(getActivity(), etMessage);
                rvMessages.scrollToPosition(feed.size() - 1);
            } else {
                // Later sends post the trimmed text as a plain message with is_attach "0"; the
                // server's copy is appended only when the response succeeds.
                sendMessage(null, etMessage.getText().toString().trim(), null, null, null, "0");
            }
            etMessage.setText("");
        });

        ivCamera.setOnClickListener(v -> {
            // The picker opens only when every permission is already granted. Otherwise the
            // permission result callback reopens it once the user grants them.
            if (checkGallaryPermission()) {
                pickImage();
            }
        });

        // Links the swipe-to-cancel RecordView to its button; the listener below then receives
        // start, cancel, finish and too-short events.
        recordButton.setRecordView(recordView);
        recordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                //Start Recording..
                startRecording();
                // Hides the text row while the RecordView shows its own recording UI; the finish,
                // too-short and basket-animation callbacks make it visible again.
                llInputMain.setVisibility(View.INVISIBLE);
                LogUtils.e("RecordView:::", "onStart");
            }

            // On a swipe to cancel, the recording is discarded and the partial file deleted; the
            // row comes back when the basket animation ends.
            @Override
            public void onCancel() {
                //On Swipe To Cancel
                cancelRecording();
                LogUtils.e("RecordView:::", "onCancel");
            }

            @Override
            public void onFinish(long recordTime) {
                //Stop Recording..
                stopRecording();
                // On finish, stopRecording posts the audio file with is_attach "2" before the row
                // reappears.
                llInputMain.setVisibility(View.VISIBLE);
                LogUtils.e("RecordView:::", "onFinish");
                LogUtils.e("RecordTime:::", String.valueOf(recordTime));
            }

            @Override
            public void onLessThanSecond() {
                //When the record time is less than One Second
                llInputMain.setVisibility(View.VISIBLE);
                // Recordings shorter than one second are discarded instead of sent.
                cancelRecording();
                LogUtils.e("RecordView:::", "onLessThanSecond");
            }
        });

        // After a cancel, the basket animation ends here, which is where the input row is
        // restored.
        recordView.setOnBasketAnimationEndListener(new OnBasketAnimationEnd() {
            @Override
            public void onAnimationEnd() {
                LogUtils.e("RecordView", "Basket Animation Finished");
                llInputMain.setVisibility(View.VISIBLE);
            }
        });

        ivRecord.setOnClickListener(v -> {
        });
        // Press-and-hold recording on ivRecord: ACTION_DOWN starts the recorder and the on-screen
        // timer, and ACTION_UP stops both and sends the audio.
        ivRecord.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startRecording();
                    startRecordingTimer();
                    break;

                // The recorder is stopped and sent only if it exists; startRecording leaves it
                // null when permission is missing or prepare or start fails.
                case MotionEvent.ACTION_UP:
                    stopRecordingTimer();
                    if (mediaRecorder != null) {
                        stopRecording();
                    }
                    return false;
            }

            // Returning true for ACTION_DOWN keeps this view receiving the rest of the gesture,
            // including ACTION_UP; without it the release would never arrive here.
            return true;
        });

        llBackArrow.setOnClickListener(v -> {
            getActivity().onBackPressed();
        });
        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every edit, so the send button's state always follows whether the
                // trimmed text is empty; with only spaces typed it stays disabled.
                if (etMessage.getText().toString().trim().length() == 0) {
                    ivSend.setAlpha(0.4f);
                    ivSend.setEnabled(false);
                } else {
                    ivSend.setAlpha(1f);
                    ivSend.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        rvMessages.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // A smaller bottom means the list got shorter, for example when the keyboard opens.
            // After 100 ms the list scrolls to the last item so the newest message stays visible.
            if (bottom < oldBottom) {
                rvMessages.postDelayed(() -> {
                    if (rvMessages.getAdapter() != null && feed != null) {
                        rvMessages.smoothScrollToPosition(feed.size() - 1);
                    }
                }, 100);
            }
        });

    }

    /**
     * Returns true only when all requiredPermissions are already granted. If any permission needs
     * a rationale, a dialog explains and asks again on ALLOW. Otherwise every denied one is
     * requested at once. Both request paths answer through onRequestPermissionsResult with
     * PERMISSION_CODE_STORAGE.
     */
    private boolean checkGallaryPermission() {
        ArrayList<String> neededPermissions = new ArrayList<>();
        ArrayList<String> permissionsShowRationale = new ArrayList<>();

        // Every denied permission is collected, and it is also added to the rationale list when
        // the system says an explanation should be shown.
        for (String permission : requiredPermissions) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                neededPermissions.add(permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                    permissionsShowRationale.add(permission);
                }
            }
        }

        if (permissionsShowRationale.size() > 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Storage permission required")
                    .setMessage("To access your photo we required storage permission, Please allow to continue.")
                    .setPositiveButton("ALLOW", (dialog, which) -> {
                        requestPermissions(neededPermissions.toArray(new String[neededPermissions.size()]), Constants.PERMISSION_CODE_STORAGE);
                    }).setNegativeButton("DENY", (dialog, which) -> {
                dialog.dismiss();
            }).create().show();
            return false;
        } else if (neededPermissions.size() > 0) {
            // No rationale is needed, for example on the first ask, so the denied permissions are
            // requested directly and false is returned until the user answers.
            requestPermissions(neededPermissions.toArray(new String[neededPermissions.size()]), Constants.PERMISSION_CODE_STORAGE);
            return false;
        }
        return true;
    }

    /**
     * GONE, not INVISIBLE, so the hidden input row frees its space for the message list.
     */
    private void toggleInputLayout(boolean toggle) {
        if (toggle) {
            llInput.setVisibility(View.VISIBLE);
        } else {
            llInput.setVisibility(View.GONE);
        }
    }


    /**
     * Does nothing when no recorder is active. Any exception from stopping is logged and the
     * recorder is still released.
     */
    private void cancelRecording() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            // A cancelled recording leaves nothing behind: the partial audio file is removed after
            // the recorder is released.
            if (audioFile != null && audioFile.exists()) {
                audioFile.delete();
            }
            LogUtils.e("Recoding Cancelled");
        }
    }

    private void startRecordingTimer() {
        llInputMain.setVisibility(View.GONE);
        llRecordingView.setVisibility(View.VISIBLE);
        tvRecordingTime.setText("Recording ");
        // Resetting the base to the current elapsed time makes the chronometer count from zero for
        // each press.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    private void stopRecordingTimer() {
        llInputMain.setVisibility(View.VISIBLE);
        llRecordingView.setVisibility(View.GONE);
        chronometer.stop();
    }

    private void blinkRecording() {
        // Alpha runs from 1 to 0 over 500 ms and then reverses, so one full blink takes 1 s and
        // repeats without end.
        Animation leftInAnimation = new AlphaAnimation(1.0f, 0.0f);
        leftInAnimation.setDuration(500);
        leftInAnimation.setInterpolator(new LinearInterpolator());
        leftInAnimation.setRepeatCount(Animation.INFINITE);
        leftInAnimation.setRepeatMode(Animation.REVERSE);
        ivRecordingStatus.startAnimation(leftInAnimation);
    }


    /**
     * Requires both storage and microphone permission. Without them it only requests them and
     * returns, so nothing is recorded on that press and the user must press again after granting.
     */
    private void startRecording() {
        random = new Random();
        if (checkPermission()) {
            // The file goes under the external storage root in AlroVik/Chat/Audio, and the
            // directory is created on first use.
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            File myDir = new File(root + "/AlroVik/Chat/Audio/");
            // The name comes from the current time to the second, plus " Recording.mp3".
            String fname = CommonFunctions.formatMili(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss") + " Recording.mp3";
            if (!myDir.exists()) {
                myDir.mkdirs();
            }
            audioFile = new File(myDir, fname);

            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // The File overload of setOutputFile exists only from API 26 (O); older versions take
            // the absolute path string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mediaRecorder.setOutputFile(audioFile);
            } else {
                mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
            }
            // prepare() must come before start(). If either fails, the error is logged and the
            // recorder is released and cleared.
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                mediaRecorder.release();
                mediaRecorder = null;
            } catch (IOException e) {
                e.printStackTrace();
                mediaRecorder.release();
                mediaRecorder = null;
            }

        } else {
            requestPermission();
        }
    }

    /**
     * If stop throws, the send is skipped and the finally block still releases the recorder. On
     * success the recorder is already cleared, so finally does nothing.
     */
    private void stopRecording() {
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            // The recorder is released before the upload starts, so the file is complete.
            // sendMessage deletes it after a successful post.
            sendMessage(null, null, null, null, audioFile, "2");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
        }
    }

    /**
     * Groups allMessages by calendar day. Dates are collected in order of first appearance, then
     * each date header is followed by every message with that date in list order. For example,
     * messages on days A, B, A give A header, msg1, msg3, B header, msg2.
     */
    private void setupAdapter() {
        ArrayList<String> dates = new ArrayList<>();
        feed.clear();
        for (Message message : allMessages) {
            // Every colon in created is removed before it is parsed with MyApp.TIMEFORMAT, and
            // then formatted like "EEE dd MMM, yyyy".
            String date = CommonFunctions.formatDate(message.created.replace(":", ""), MyApp.TIMEFORMAT, "EEE dd MMM, yyyy");
            if (!dates.contains(date)) {
                dates.add(date);
                LogUtils.e(date);
            }
        }
        // Each message is formatted once per date, so the work grows with dates × messages.
        for (String date : dates) {
            feed.add(new Dategroup(date));
            for (Message message : allMessages) {
                if (CommonFunctions.formatDate(message.created.replace(":", ""), MyApp.TIMEFORMAT, "EEE dd MMM, yyyy").equals(date)) {
                    feed.add(message);
                }
            }
        }

        chatAdapter.notifyDataSetChanged();
        if (feed.size() > 0) {
            rvMessages.scrollToPosition(feed.size() - 1);
        }
    }

    /**
     * With id null it fetches the whole history. The poll passes the last known server id with
     * fromHandler true, which keeps the call from chaining to the question list again and from
     * showing the offline notice.
     */
    private void getAllMessages(String id, boolean fromHandler) {
        HashMap<String, String> params = new HashMap<>();
        params.put("customer_id", String.valueOf(loggedInUser.customerId));
        params.put("action", "MyAccount");
        params.put("page", "AlrovikChatMessageAll");
        if (id != null) //Pass last message id in order to get newer messages
            params.put("message_id", id);
        LogUtils.e("FETCHING>>>>");

        // The body is sent as form parameters to the account endpoint, and the reply comes back
        // through the listener as a JSONObject.
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.e("FETCHED::", response.toString());
                        // A non-null errorMessage means the server rejected the request; then no
                        // messages are added, though the question fetch below still runs on the
                        // first call.
                        String errorMessage = myApp.checkErrorMessage(response);
                        messagesFetched = true;
                        if (errorMessage == null) {
                            Type listType = new TypeToken<List<Message>>() {
                            }.getType();
                            try {
                                // Only messages from this response are appended to allMessages,
                                // which keeps growing over polls, and setupAdapter then rebuilds
                                // the whole feed.
                                oldMessages.clear();
                                oldMessages.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("AlrovikChatDetails").toString(), listType));
                                // The adapter keeps the image_path from the server, which it uses
                                // for attachments.
                                chatAdapter.image_path = response.getJSONObject("result").getString("image_path");
                                allMessages.addAll(oldMessages);
                                setupAdapter();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only the first load chains to the question list, whose response starts
                        // the poll. If this request fails in onError, neither happens.
                        if (!fromHandler) getQuestionMessages("AlrovikChatList");
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        // A failed poll stays silent, and the poll keeps going because the
                        // runnable reschedules itself before the reply arrives.
                        if (!fromHandler && !CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }

    /**
     * Appends one snippet card that holds every returned order. It only touches feed, so the card
     * disappears at the next poll rebuild.
     */
    private void getMiniOrders() {
        HashMap<String, String> params = new HashMap<>();
        params.put("customer_id", String.valueOf(loggedInUser.customerId));
        params.put("action", "MyAccount");
        params.put("page", "AlrovikChatOrderList");

        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage == null) {
                            Type listType = new TypeToken<List<ChatOrder>>() {
                            }.getType();
                            try {
                                miniOrders.clear();
                                miniOrders.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("orderLists").toString(), listType));
                                // Tapping an order in this card reaches the ChatOrder branch of
                                // the adapter handler set up in initViews.
                                feed.add(new ChatMiniOrderSnippet("Hello, Please select your order for which you seek support", miniOrders));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            chatAdapter.notifyDataSetChanged();
                            if (feed.size() > 0) {
                                rvMessages.scrollToPosition(feed.size() - 1);
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                        if (!CommonFunctions.isConnected(getActivity())) {
                            myApp.noInternet(getActivity());
                        }
                    }
                });
    }


    /**
     * page picks which question list to load. "AlrovikChatList" shows the first main question as
     * an incoming message and starts polling. "AlrovikChatAfterOrderList" appends the first
     * after-order question card. Both read index 0, so each list must be non-empty.
     */
    private void getQuestionMessages(String page) {
        AndroidNetworking.post(ApiEndPoints.ACCOUNT)
                .addBodyParameter(new RequestCreator(String.valueOf(loggedInUser.customerId), page, "MyAccount"))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String errorMessage = myApp.checkErrorMessage(response);
                        if (errorMessage == null) {
                            Type listType = new TypeToken<List<ChatMainQuestion>>() {
                            }.getType();
                            if (page.equals("AlrovikChatList")) {
                                chatMainQuestions.clear();
                                try {
                                    chatMainQuestions.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("AlrovikChatListDetails").toString(), listType));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The opening question is a local Message with flag 1, stamped
                                // with the current time in the same pattern used for sent
                                // messages, so it is grouped under today's date.
                                Message message = new Message(chatMainQuestions.get(0).question, loggedInUser.customerId, 1, (CommonFunctions.formatMili(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ssZ")));
                                // It goes into allMessages, not just feed, so every later rebuild
                                // keeps it.
                                allMessages.add(message);
                                setupAdapter();
                                // The first poll is scheduled only after the question list loads,
                                // which means after the history request has answered.
                                setAutoFetch();
                            } else if (page.equals("AlrovikChatAfterOrderList")) {
                                chatOrdersQuestions.clear();
                                try {
                                    chatOrdersQuestions.addAll(new Gson().fromJson(response.getJSONObject("result").getJSONArray("AlrovikChatAfterOrderList").toString(), listType));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Only the first after-order question is shown, marked forOrder so
                                // the adapter can treat it as belonging to an order; it lives only
                                // in feed.
                                ChatMainQuestion chatMainQuestion = chatOrdersQuestions.get(0);
                                chatMainQuestion.forOrder = true;
                                feed.add(chatMainQuestion);
                                chatAdapter.notifyDataSetChanged();
                                if (feed.size() > 0) {
                                    rvMessages.scrollToPosition(feed.size() - 1);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                    }
                });
    }

    /**
     * isAttach picks the kind of post: "0" sends msg_text, and "1" (image) or "2" (audio) sends an
     * empty message with file attached as "attach". On success the server's copy of the message is
     * appended; then msg is either added or turns into an order-list fetch, the file is deleted,
     * and nextPageQuestions, if set, loads that question page.
     */
    private void sendMessage(String order_id, String msg_text, Message msg, String nextPageQuestions, File file, String isAttach) {
        // The progress dialog is shown only for uploads, but it is dismissed on every response,
        // text posts included.
        if (!isAttach.equals("0"))
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    progressDialog.show();
                });
            }
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "MyAccount");
        params.put("page", "AlrovikChatMessage");
        // For text the message comes from msg_text; for attachments it is empty and the file
        // carries the content.
        if (isAttach.equalsIgnoreCase("0"))
            params.put("message", msg_text);
        else params.put("message", "");
        params.put("is_attach", isAttach);
        params.put("customer_id", String.valueOf(loggedInUser.customerId));

        // order_id is sent only when there is one, which happens only for order taps.
        if (!Validators.isNullOrEmpty(order_id)) params.put("order_id", order_id);

        // A multipart upload is used for text as well, so every kind of post goes through the same
        // request shape.
        ANRequest.MultiPartBuilder mpb = AndroidNetworking.upload(ApiEndPoints.ACCOUNT).addMultipartParameter(params);
        if (!isAttach.equalsIgnoreCase("0")) {
            mpb.addMultipartFile("attach", file);
        }
        mpb.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String errorMessage = myApp.checkErrorMessage(response);
                if (errorMessage == null) {
                    try {
                        // The server returns the stored message under MessageDetail; adding it to
                        // both feed and allMessages shows it now and keeps it through later
                        // rebuilds.
                        Message myMessage = new Gson().fromJson(response.getJSONObject("result").getJSONObject("MessageDetail").toString(), Message.class);
                        feed.add(myMessage);
                        allMessages.add(myMessage);
                        if (msg != null) {
                            // An order-help follow-up is never shown; it fetches the user's orders
                            // so one can be picked.
                            if (msg.order_help) getMiniOrders();
                            else {
                                // Kept in allMessages too, so the poll's rebuild keeps it.
                                feed.add(msg);
                                allMessages.add(msg);
                            }
                        }
                        // After a successful upload the local file is deleted, whether it is the
                        // audio file, the scaled camera photo or the gallery copy.
                        if(file != null){
                            if(file.exists()){
                                file.delete();
                            }
                        }
                        chatAdapter.notifyDataSetChanged();

                        if (feed.size() > 0) {
                            rvMessages.scrollToPosition(feed.size() - 1);
                        }

                        // Question loading is chained only after this post succeeds, so the order
                        // tap's "AlrovikChatAfterOrderList" card appears after the order label.
                        if (!Validators.isNullOrEmpty(nextPageQuestions))
                            getQuestionMessages(nextPageQuestions);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Dismissal runs whatever the server returned, so an error response does not leave
                // the upload dialog stuck.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }

            }

            @Override
            public void onError(ANError anError) {
                anError.printStackTrace();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        progressDialog.dismiss();
                    });
                }
                // After a failed request, the no-internet screen is shown only when the device is
                // actually offline.
                if (!CommonFunctions.isConnected(getActivity())) {
                    myApp.noInternet(getActivity());
                }
            }
        });
    }

    /**
     * Options are matched by their label text, so changing a label also means changing the
     * comparison below.
     */
    private void pickImage() {
        final CharSequence[] options = {"Take Photo", "Choose from Gallery", "Cancel"};
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setItems(options, (dialog, item) -> {
            // Gallery picks return with CODE_IMAGE_PICKER and camera shots with
            // CODE_CAMERA_PICKER; onActivityResult handles both.
            if (options[item].equals("Take Photo")) {
                dispatchTakePictureIntent();
            } else if (options[item].equals("Choose from Gallery")) {
                Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, Constants.CODE_IMAGE_PICKER);
            } else if (options[item].equals("Cancel")) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void dispatchTakePictureIntent() {
        // Does nothing if no camera app can handle the intent or the target file cannot be
        // created.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                // If the file cannot be created, photoFile stays null and the camera is not
                // launched.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider turns the private file into a content URI under the given
                // authority, so the camera app can write to it.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.alrovik.mygrill.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT set, the camera writes the full image to that file instead of
                // returning data, which is why the result is read from currentPhotoPath.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, Constants.CODE_CAMERA_PICKER);
            }
        }
    }

    /**
     * The file sits in the app's external Pictures directory. Its path is saved in
     * currentPhotoPath because the camera result does not include it.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile adds random characters between prefix and suffix, so two shots in the
        // same second still get different files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }


    /**
     * Asks for storage and microphone together; the order here sets the order of grantResults
     * checked under RequestPermissionCode.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, RequestPermissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The recording request only shows a toast on denial; recording does not restart on
            // its own after a grant.
            case RequestPermissionCode:
                if (grantResults.length > 0) {
                    // Index 0 is storage and index 1 is microphone, in the order requestPermission
                    // asked for them.
                    boolean StoragePermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean RecordPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (!StoragePermission || !RecordPermission) {
                        ToastUtils.makeToast(getActivity(), "Permissions denied");
                    }
                }
                break;
            // Each permission asked for the picker is checked again. Still-denied ones that
            // warrant a rationale are separated from those denied with no rationale, which usually
            // means "don't ask again".
            case Constants.PERMISSION_CODE_STORAGE:
                ArrayList<String> permissionsShowRationale = new ArrayList<>();
                ArrayList<String> permissionsNotAllowed = new ArrayList<>();
                for (String permission : permissions) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_DENIED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission)) {
                            permissionsShowRationale.add(permission);
                        } else {
                            permissionsNotAllowed.add(permission);
                        }
                    }
                }
                // Everything granted reopens the chooser, finishing the tap that first triggered
                // the request.
                if (permissionsNotAllowed.size() == 0 && permissionsShowRationale.size() == 0) {
                    pickImage();
                } else if (permissionsNotAllowed.size() > 0) {
                    // Once a permission is blocked, it can only be granted in system settings, so
                    // ALLOW opens this app's details page.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Some permissions required")
                            .setMessage("To access your photo we require storage and camera permission, Please allow to continue.")
                            .setPositiveButton("ALLOW", (dialog, which) -> {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(intent);
                            }).setNegativeButton("DENY", (dialog, which) -> {
                        dialog.dismiss();
                    }).create().show();
                } else {
                    // Still denied but askable again: the user gets only a toast and can tap the
                    // camera again to get the rationale dialog.
                    ToastUtils.makeToast(getActivity(), "Permission denied");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Checks both permissions recording needs, using the application context from FacebookSdk;
     * permission state is app-wide, so any context gives the same answer.
     */
    public boolean checkPermission() {
        int result = ContextCompat.checkSelfPermission(FacebookSdk.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(FacebookSdk.getApplicationContext(), Manifest.permission.RECORD_AUDIO);

        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Created with the no-argument constructor when the fragment is built, so it posts to that
     * thread's looper.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        // Each run finds the newest server id in feed, fetches what is newer and schedules itself
        // again 10 s later, so the chain keeps going until removeCallbacks cancels it.
        public void run() {

            String id = null;
            // The whole feed is scanned and the last Message with a non-zero id wins; for ids 41,
            // 0, 42, 0 the request sends "42". Local messages without a server id are skipped.
            for (Object message : feed) {
                if (message instanceof Message) {
                    Message msgObj = (Message) message;
                    if (msgObj.id != 0) id = String.valueOf(msgObj.id);
                }
            }

            getAllMessages(id, true);
            // The next run is scheduled right away, without waiting for the fetch, so slow or
            // failing replies do not stop the 10 s rhythm.
            handler.postDelayed(runnable, 10000);
        }
    };

    /**
     * Each call replaces any pending post with a new 10 s chain, so only a single chain runs.
     */
    private void setAutoFetch() {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 10000);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery pick arrives as a content URI; FileUtil.from turns it into a File, which is
        // posted as an image attachment with is_attach "1".
        if ((requestCode == Constants.CODE_IMAGE_PICKER) && (resultCode == Activity.RESULT_OK)) {
            if (data == null) {
                return;
            }
            try {
                Uri imageUri = data.getData();
                userImageFile = FileUtil.from(getActivity(), imageUri);
                if (userImageFile != null) {
                    if (userImageFile.exists()) {
                        sendMessage(null, null, null, null, userImageFile, "1");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The camera wrote to currentPhotoPath. That file is added to the gallery, decoded, and
        // saved again through saveScaledPhotoToFile, and the resulting file is posted as an image.
        if (requestCode == Constants.CODE_CAMERA_PICKER) {
            FileUtil.refreshGallery(getActivity(), currentPhotoPath);
            Bitmap bitmap = BitmapFactory.decodeFile(currentPhotoPath);
            userImageFile = FileUtil.saveScaledPhotoToFile(getActivity(), bitmap, currentPhotoPath);
            if (userImageFile != null) {
                if (userImageFile.exists()) {
                    sendMessage(null, null, null, null, userImageFile, "1");
                }
            }
        }

        // Results under PERMISSION_CODE_STORAGE carry a "SELECTED_PHOTOS" list; only the first URI
        // is used.
        if (requestCode == Constants.PERMISSION_CODE_STORAGE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList photos = data.getParcelableArrayListExtra("SELECTED_PHOTOS");
                if (photos != null && photos.size() > 0) {
                    ArrayList<Uri> imagesUri = new ArrayList<>(photos);
                    fileUri = imagesUri.get(0);
                    // The URI is resolved to a file path through the media DATA column, then
                    // copied with createAndSaveFile before it is sent.
                    File file = myApp.createAndSaveFile(new File(getPath(fileUri)));
                    userImageFile = file;
                    if (userImageFile != null) {
                        if (userImageFile.exists()) {
                            sendMessage(null, null, null, null, userImageFile, "1");
                        }
                    }
                }
            }
        }
    }


    /**
     * Reads the DATA column of the first row for the given URI and returns null when the resolver
     * gives no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Only one row is expected, so the cursor is moved to the first row before the column is
        // read, and it is closed before returning.
        cursor.moveToFirst();
        String s = cursor.getString(column_index);
        cursor.close();
        return s;
    }


    @Override
    public void onResume() {
        // Before the first fetch answers, nothing is scheduled here, because the question response
        // starts the poll. On later resumes this restarts the chain that onStop cancelled, and
        // setAutoFetch keeps it to a single chain.
        if(messagesFetched) {
            setAutoFetch();
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        // Polling stops while the screen is not visible, so no fetch or rebuild runs in the
        // background.
        handler.removeCallbacks(runnable);
        // A recording still in progress is stopped without being sent; the stop may throw, for
        // example if recording never really started, and the error is logged.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The recorder stopped in onStop is released with the screen.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        super.onDestroy();
    }


}
