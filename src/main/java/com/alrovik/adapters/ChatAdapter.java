/*
 * Renders a chat thread from one mixed list of objects and picks a row layout for each element by
 * its runtime type. The rows are text, image and audio messages, header greetings, question menus,
 * order snippets and date-group separators. getItemViewType returns the layout resource ID itself,
 * so onCreateViewHolder inflates that ID directly and onBindViewHolder tests the same IDs to
 * decide how to fill the holder. Question menus and order snippets each host a nested list whose
 * clicks go to the single listener given at construction. Date-group rows also act as sticky
 * headers through the StickyHeaderInterface methods, which walk back over the same list.
 */
package com.alrovik.adapters;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.alrovik.MyApp;
import com.alrovik.R;
import com.alrovik.common.CommonFunctions;
import com.alrovik.common.StickHeaderItemDecoration;
import com.alrovik.common.Validators;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.ChatMainQuestion;
import com.alrovik.models.ChatMiniOrderSnippet;
import com.alrovik.models.Dategroup;
import com.alrovik.models.Header;
import com.alrovik.models.Message;
import com.alrovik.models.User;

import java.io.IOException;
import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickHeaderItemDecoration.StickyHeaderInterface {

    /**
     * Rows in display order, read by position everywhere in the adapter; the adapter never edits
     * the list, so whoever does must notify the adapter afterwards.
     */
    private ArrayList<Object> objects;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;
    /**
     * Read once from stored preferences when the adapter is built; it supplies the avatar for
     * messages whose admin flag is 0.
     */
    private User loggedInUser = MyApp.getInstance().getMyPreferences().getLoggedInUser();
    private String restaurantLogo;
    /**
     * Set to true only by the two-argument constructor, and then header rows are shown without an
     * avatar.
     */
    private boolean alrovikChat = false;
    /**
     * Prefix joined to the message text to form the URL of image and audio attachments; it stays
     * empty until the owner assigns it.
     */
    public String image_path = "";

    /**
     * Used for the in-app AlroVik chat: restaurantLogo stays null, so replies with admin 1 always
     * fall back to the tiffin placeholder.
     */
    public ChatAdapter(ArrayList<Object> objects, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.objects = objects;
        this.alrovikChat = true;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    /**
     * Used for a restaurant chat: the logo appears on header rows and on every message with admin
     * 1.
     */
    public ChatAdapter(ArrayList<Object> objects, RecyclerViewItemClickListener recyclerViewItemClickListener, String restaurantLogo) {
        this.objects = objects;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
        this.restaurantLogo = restaurantLogo;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType arrives as a layout ID from getItemViewType, so it can be inflated unchanged;
        // header rows and plain text messages are both bound through MessageViewHolder.
        RecyclerView.ViewHolder viewHolder = null;
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        if (viewType == R.layout.item_default_response) {
            viewHolder = new MessageViewHolder(itemView);
        } else if (viewType == R.layout.item_chat_response_options) {
            viewHolder = new DefaultOptionsViewHolder(itemView);
        } else if (viewType == R.layout.item_chat_orders_snippet) {
            viewHolder = new ChatOrdersSnippetViewHolder(itemView);
        } else if (viewType == R.layout.item_chat_message_nonowner || viewType == R.layout.item_chat_message_owner) {
            viewHolder = new MessageViewHolder(itemView);
        } else if (viewType == R.layout.item_chat_image_message_owner || viewType == R.layout.item_chat_image_message_nonowner) {
            viewHolder = new ChatImageMessageViewHolder(itemView);
        } else if (viewType == R.layout.item_chat_audio_message_owner || viewType == R.layout.item_chat_audio_message_nonowner) {
            viewHolder = new ChatAudioViewHolder(itemView);
        } else if (viewType == R.layout.item_chat_date_group) {
            viewHolder = new ChatDateGroupViewHolder(itemView);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // For a Message, is_attach 1 means image, 2 means audio and any other value means text;
        // admin 0 picks the owner layout and any other value the non-owner one. For example,
        // is_attach 2 with admin 1 gives item_chat_audio_message_nonowner.
        if (getItemCount() > 0 && objects.get(position) instanceof Message) { //Message Obj with multiple view types
            Message message = (Message) objects.get(position);
            if (message.is_attach == 1) {
                if (message.admin == 0) {
                    return R.layout.item_chat_image_message_owner;
                } else {
                    return R.layout.item_chat_image_message_nonowner;
                }
            } else if (message.is_attach == 2) {
                if (message.admin == 0) {
                    return R.layout.item_chat_audio_message_owner;
                } else {
                    return R.layout.item_chat_audio_message_nonowner;
                }
            } else {
                if (message.admin == 0) {
                    return R.layout.item_chat_message_owner;
                } else {
                    return R.layout.item_chat_message_nonowner;
                }
            }
        } else if (objects.get(position) instanceof Header) {
            return R.layout.item_default_response;
        } else if (objects.get(position) instanceof ChatMainQuestion) {
            return R.layout.item_chat_response_options;
        } else if (objects.get(position) instanceof ChatMiniOrderSnippet) {
            return R.layout.item_chat_orders_snippet;
        } else if (objects.get(position) instanceof Dategroup) {
            return R.layout.item_chat_date_group;
        }
        // An object of any other class gets the default view type.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Each block below works out the view type again and casts both the element and the holder
        // to the matching classes; they agree because both the layout and the holder class were
        // chosen from that same view type.
        if (getItemViewType(position) == R.layout.item_chat_message_nonowner || getItemViewType(position) == R.layout.item_chat_message_owner) {
            Message message = (Message) objects.get(position);
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            messageViewHolder.tvMessage.setText(message.message);
            messageViewHolder.ivSenderImage.setVisibility(View.VISIBLE);
            // Avatar rules: admin 1 shows the restaurant logo and admin 0 shows the customer's
            // image, built from customer_image_path plus the stored file name. An empty URL skips
            // Glide and sets the placeholder at once, and Glide also shows the placeholder while
            // loading and on failure.
            String image = "";
            int placeholder = 0;
            if (message.admin == 1) {
                if (!Validators.isNullOrEmpty(restaurantLogo)) {
                    image = restaurantLogo;
                }
                placeholder = R.drawable.ic_tiffin_square;
            } else if (message.admin == 0) {
                if (!Validators.isNullOrEmpty(loggedInUser.customerDetails.image)) {
                    image = loggedInUser.customer_image_path + loggedInUser.customerDetails.image;
                }
                placeholder = R.drawable.user_profile_image_placeholder;
            }

            if (!Validators.isNullOrEmpty(image)) {
                Glide.with(messageViewHolder.itemView.getContext())
                        .load(image)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .into(messageViewHolder.ivSenderImage);
            } else {
                messageViewHolder.ivSenderImage.setImageResource(placeholder);
            }
            // Colons are removed from the created stamp before formatTimestamp renders it as
            // 12-hour time with AM or PM; a missing stamp clears the label, so a recycled row
            // shows no stale time.
            if (!Validators.isNullOrEmpty(message.created)) {
                messageViewHolder.tvMessageTime.setText(CommonFunctions.formatTimestamp(message.created.replace(":", ""), "hh:mm a"));
            } else {
                messageViewHolder.tvMessageTime.setText("");
            }
        }
        if (getItemViewType(position) == R.layout.item_default_response) {
            Header header = (Header) objects.get(position);
            MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
            messageViewHolder.tvMessage.setText(header.title);
            // In the AlroVik chat the header has no avatar. Otherwise it shows the restaurant
            // logo, falling back to the tiffin placeholder.
            if (alrovikChat) {
                messageViewHolder.ivSenderImage.setVisibility(View.GONE);
            } else {
                messageViewHolder.ivSenderImage.setVisibility(View.VISIBLE);
                if (!Validators.isNullOrEmpty(restaurantLogo)) {
                    Glide.with(messageViewHolder.itemView.getContext()).load(restaurantLogo).placeholder(R.drawable.ic_tiffin_square).error(R.drawable.ic_tiffin_square).into(messageViewHolder.ivSenderImage);
                } else {
                    messageViewHolder.ivSenderImage.setImageResource(R.drawable.ic_tiffin_square);
                }
            }
        }
        if (getItemViewType(position) == R.layout.item_chat_response_options) {
            final Context context = holder.itemView.getContext();
            DefaultOptionsViewHolder defaultOptionsViewHolder = (DefaultOptionsViewHolder) holder;
            // Raw list, because it receives either the tail of the questions or a copy of all of
            // them, depending on forOrder.
            ArrayList questions;
            ChatMainQuestion mainQuestion = (ChatMainQuestion) objects.get(position);
            // When forOrder is false, the first entry of questions is the prompt and the rest are
            // the options, so a list of four gives a title from entry 0 and three options. When
            // forOrder is true, the prompt comes from question and every entry is an option.
            if (!mainQuestion.forOrder) {
                defaultOptionsViewHolder.tvTitle.setText(mainQuestion.questions.get(0).question);
                questions = new ArrayList<>(mainQuestion.questions.subList(1, mainQuestion.questions.size()));
            } else {
                defaultOptionsViewHolder.tvTitle.setText(mainQuestion.question);
                questions = new ArrayList<>(mainQuestion.questions);
            }
            // A new nested adapter is built on every bind; its click reports this row's position
            // in the chat list, not the option's own index, together with the tapped item.
            ChatDefaultQuestionsAdapter questionsAdapter = new ChatDefaultQuestionsAdapter(questions, (position1, item) -> {
                if (recyclerViewItemClickListener != null) {
                    recyclerViewItemClickListener.onItemClick(position, item);
                }
            });
            defaultOptionsViewHolder.rvOptions.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            // Recycled holders keep their item decorations, so the divider is added only while
            // none exists; otherwise every rebind would stack one more divider.
            if (defaultOptionsViewHolder.rvOptions.getItemDecorationCount() == 0) {
                defaultOptionsViewHolder.rvOptions.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
            }
            defaultOptionsViewHolder.rvOptions.setAdapter(questionsAdapter);
        }
        if (getItemViewType(position) == R.layout.item_chat_orders_snippet) {
            Context context = holder.itemView.getContext();
            ChatMiniOrderSnippet chatOrdersSnippet = (ChatMiniOrderSnippet) objects.get(position);
            ChatOrdersSnippetViewHolder ordersSnippetViewHolder = (ChatOrdersSnippetViewHolder) holder;
            ordersSnippetViewHolder.tvTitle.setText(chatOrdersSnippet.title);
            // As with question menus, a tap on a nested order reports the snippet's outer position
            // together with the tapped order.
            ChatOrdersAdapter chatOrdersAdapter = new ChatOrdersAdapter(chatOrdersSnippet.orders, (position1, item) -> {
                if (recyclerViewItemClickListener != null) {
                    recyclerViewItemClickListener.onItemClick(position, item);
                }
            });
            ordersSnippetViewHolder.rvOrders.setAdapter(chatOrdersAdapter);
            ordersSnippetViewHolder.rvOrders.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            if (ordersSnippetViewHolder.rvOrders.getItemDecorationCount() == 0) {
                ordersSnippetViewHolder.rvOrders.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
            }

        }
        // Image rows use the same avatar and time rules as text rows; only the attachment picture
        // is added.
        if (getItemViewType(position) == R.layout.item_chat_image_message_owner || getItemViewType(position) == R.layout.item_chat_image_message_nonowner) {
            Context context = holder.itemView.getContext();
            Message message = (Message) objects.get(position);
            ChatImageMessageViewHolder chatImageMessageViewHolder = (ChatImageMessageViewHolder) holder;
            if (message.is_attach == 1) {
                chatImageMessageViewHolder.ivMessage.setVisibility(View.VISIBLE);
                // The picture URL is image_path followed by the message text, with the banner
                // placeholder shown while loading and on error.
                Glide.with(context)
                        .load(image_path + message.message)
                        .placeholder(R.drawable.banner_placeholder)
                        .error(R.drawable.banner_placeholder)
                        .into(chatImageMessageViewHolder.ivMessage);
            } else {
                chatImageMessageViewHolder.ivMessage.setVisibility(View.GONE);
            }
            String image = "";
            int placeholder = 0;
            if (message.admin == 1) {
                if (!Validators.isNullOrEmpty(restaurantLogo)) {
                    image = restaurantLogo;
                }
                placeholder = R.drawable.ic_tiffin_square;
            } else if (message.admin == 0) {
                if (!Validators.isNullOrEmpty(loggedInUser.customerDetails.image)) {
                    image = loggedInUser.customer_image_path + loggedInUser.customerDetails.image;
                }
                placeholder = R.drawable.user_profile_image_placeholder;
            }

            if (!Validators.isNullOrEmpty(image)) {
                Glide.with(chatImageMessageViewHolder.itemView.getContext())
                        .load(image)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .into(chatImageMessageViewHolder.ivSenderImage);
            } else {
                chatImageMessageViewHolder.ivSenderImage.setImageResource(placeholder);
            }
            if (!Validators.isNullOrEmpty(message.created)) {
                chatImageMessageViewHolder.tvMessageTime.setText(CommonFunctions.formatTimestamp(message.created.replace(":", ""), "hh:mm a"));
            } else {
                chatImageMessageViewHolder.tvMessageTime.setText("");
            }
        }

        // Audio rows hold a MediaPlayer on the holder, so the state left over from the previous
        // use of the view has to be cleared before the new controls are wired.
        if (getItemViewType(position) == R.layout.item_chat_audio_message_owner || getItemViewType(position) == R.layout.item_chat_audio_message_nonowner) {
            final Context context = holder.itemView.getContext();
            Message message = (Message) objects.get(position);
            final ChatAudioViewHolder audioViewHolder = (ChatAudioViewHolder) holder;
            // A recycled holder may still own a player from the message it showed before;
            // releasing it and resetting the spinner, the buttons and the seek bar stops that
            // audio and leaves this row idle.
            if (audioViewHolder.mPlayer != null) {
                audioViewHolder.mPlayer.release();
                audioViewHolder.mPlayer = null;
            }
            audioViewHolder.pbLoading.setVisibility(View.GONE);
            audioViewHolder.ivPlay.setVisibility(View.VISIBLE);
            audioViewHolder.ivStop.setVisibility(View.GONE);
            audioViewHolder.seekBar.setProgress(0);

            // The handler and runnable are created per bind and captured by the listeners below.
            // While the player runs, the runnable copies its position into the seek bar and
            // reposts itself every 50 ms, and it stops reposting once the player is paused or
            // gone. A player that has already been released makes isPlaying throw
            // IllegalStateException, which is caught here.
            final Handler mSeekbarUpdateHandler = new Handler();
            Runnable mUpdateSeekbar = new Runnable() {
                @Override
                public void run() {
                    try {

                        if ((audioViewHolder.mPlayer != null) && (audioViewHolder.mPlayer.isPlaying())) {

                            audioViewHolder.seekBar.setProgress(audioViewHolder.mPlayer.getCurrentPosition());

                            mSeekbarUpdateHandler.postDelayed(this, 50);
                        } else
                            mSeekbarUpdateHandler.removeCallbacks(this);

                    } catch (IllegalStateException ie) {
                        ie.printStackTrace();
                    }
                }
            };
            // Each tap on play builds a fresh MediaPlayer for this holder. The spinner stays
            // visible, and both play and stop stay hidden, until the prepared listener swaps in
            // the stop button, or a load error shows play again.
            audioViewHolder.ivPlay.setOnClickListener(v -> {
                audioViewHolder.mPlayer = new MediaPlayer();
                audioViewHolder.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    audioViewHolder.pbLoading.setVisibility(View.VISIBLE);
                    audioViewHolder.ivPlay.setVisibility(View.GONE);
                    audioViewHolder.ivStop.setVisibility(View.GONE);
                    // The audio is streamed from image_path plus the message text; prepareAsync
                    // returns at once, and the prepared or error listener updates the row later.
                    audioViewHolder.mPlayer.setDataSource(image_path + message.message);
                    audioViewHolder.mPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                    audioViewHolder.mPlayer.release();
                    audioViewHolder.mPlayer = null;
                    audioViewHolder.pbLoading.setVisibility(View.GONE);
                    audioViewHolder.ivPlay.setVisibility(View.VISIBLE);
                    audioViewHolder.ivStop.setVisibility(View.GONE);
                    return;
                }
                // When playback ends, the seek-bar updates stop and the row goes back to its idle
                // controls with progress reset to zero.
                audioViewHolder.mPlayer.setOnCompletionListener(mp -> {
                    mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
                    audioViewHolder.mPlayer.stop();
                    audioViewHolder.mPlayer.release();
                    audioViewHolder.ivPlay.setVisibility(View.VISIBLE);
                    audioViewHolder.seekBar.setProgress(0);
                    audioViewHolder.ivStop.setVisibility(View.GONE);
                });

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. The field is cleared only if it still points at this
                // player, so a newer player created by another tap is left alone.
                audioViewHolder.mPlayer.setOnErrorListener((mp, what, extra) -> {
                    mSeekbarUpdateHandler.removeCallbacks(mUpdateSeekbar);
                    mp.release();
                    if (audioViewHolder.mPlayer == mp) {
                        audioViewHolder.mPlayer = null;
                    }
                    audioViewHolder.pbLoading.setVisibility(View.GONE);
                    audioViewHolder.ivPlay.setVisibility(View.VISIBLE);
                    audioViewHolder.ivStop.setVisibility(View.GONE);
                    audioViewHolder.seekBar.setProgress(0);
                    return true;
                });

                // The seek bar's maximum is the duration in milliseconds, so getCurrentPosition
                // maps straight onto progress; the first update runs 500 ms after start.
                audioViewHolder.mPlayer.setOnPreparedListener(mp -> {
                    audioViewHolder.seekBar.setMax(audioViewHolder.mPlayer.getDuration());
                    mp.start();
                    mSeekbarUpdateHandler.postDelayed(mUpdateSeekbar, 500);
                    audioViewHolder.pbLoading.setVisibility(View.GONE);
                    audioViewHolder.ivPlay.setVisibility(View.GONE);
                    audioViewHolder.ivStop.setVisibility(View.VISIBLE);

                });

            });
            // The seek bar only shows progress and ignores touches
            audioViewHolder.seekBar.setOnTouchListener((v, event) -> true);

            // Stopping releases the current player and shows play again; the next tap on play
            // builds a fresh player rather than reusing this one.
            audioViewHolder.ivStop.setOnClickListener(v -> {
                if (audioViewHolder.mPlayer != null) {
                    audioViewHolder.mPlayer.stop();
                    audioViewHolder.mPlayer.release();
                }
                audioViewHolder.ivPlay.setVisibility(View.VISIBLE);
                audioViewHolder.ivStop.setVisibility(View.GONE);
            });

            // Audio rows use the same avatar and timestamp rules as text and image rows.
            String image = "";
            int placeholder = 0;
            if (message.admin == 1) {
                if (!Validators.isNullOrEmpty(restaurantLogo)) {
                    image = restaurantLogo;
                }
                placeholder = R.drawable.ic_tiffin_square;
            } else if (message.admin == 0) {
                if (!Validators.isNullOrEmpty(loggedInUser.customerDetails.image)) {
                    image = loggedInUser.customer_image_path + loggedInUser.customerDetails.image;
                }
                placeholder = R.drawable.user_profile_image_placeholder;
            }

            if (!Validators.isNullOrEmpty(image)) {
                Glide.with(audioViewHolder.itemView.getContext())
                        .load(image)
                        .placeholder(placeholder)
                        .error(placeholder)
                        .into(audioViewHolder.ivSenderImage);
            } else {
                audioViewHolder.ivSenderImage.setImageResource(placeholder);
            }
            if (!Validators.isNullOrEmpty(message.created)) {
                audioViewHolder.tvMessageTime.setText(CommonFunctions.formatTimestamp(message.created.replace(":", ""), "hh:mm a"));
            } else {
                audioViewHolder.tvMessageTime.setText("");
            }
        }

        if (getItemViewType(position) == R.layout.item_chat_date_group) {
            Dategroup dategroup = (Dategroup) objects.get(position);
            ChatDateGroupViewHolder chatDateGroupViewHolder = (ChatDateGroupViewHolder) holder;
            // Date separators show only their title; the same row layout is reused for the sticky
            // header.
            chatDateGroupViewHolder.tvChatGroupDate.setText(dategroup.title);
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public int getHeaderPositionForItem(int itemPosition) {
        int headerPosition = 0;
        do {
            if (this.isHeader(itemPosition)) {
                headerPosition = itemPosition;
                break;
            }
            itemPosition -= 1;
        } while (itemPosition >= 0);
        return headerPosition;
    }

    @Override
    public void bindHeaderData(View header, int headerPosition) {
        TextView tvDate = header.findViewById(R.id.tvChatGroupDate);
        if (objects.get(headerPosition) instanceof Dategroup) {
            tvDate.setText(((Dategroup) objects.get(headerPosition)).title);
        } else {
            tvDate.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isHeader(int itemPosition) {
        // A row counts as a header exactly when getItemViewType maps it to the date-group layout,
        // that is, when it is a Dategroup.
        return getItemViewType(itemPosition) == R.layout.item_chat_date_group;
    }

    @Override
    public int getHeaderLayout(int headerPosition) {
        return R.layout.item_chat_date_group;
    }

    /**
     * Holder shared by header greetings and plain text messages, so only views present in both
     * uses are filled during binding.
     */
    protected static class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView tvMessageTime, tvMessage;
        private LinearLayout llMessage;
        private CircularImageView ivSenderImage;
        private CardView cvMessage;

        public MessageViewHolder(View itemView) {
            super(itemView);
            tvMessageTime = itemView.findViewById(R.id.tvMessageTime);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            cvMessage = itemView.findViewById(R.id.cvMessage);
            llMessage = itemView.findViewById(R.id.llMessage);
            ivSenderImage = itemView.findViewById(R.id.ivSenderImage);
        }
    }

    protected static class ChatDateGroupViewHolder extends RecyclerView.ViewHolder {
        private TextView tvChatGroupDate;

        public ChatDateGroupViewHolder(View itemView) {
            super(itemView);
            tvChatGroupDate = itemView.findViewById(R.id.tvChatGroupDate);
        }
    }

    protected static class DefaultOptionsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private RecyclerView rvOptions;

        public DefaultOptionsViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            rvOptions = itemView.findViewById(R.id.rvQuestions);
        }
    }

    protected static class ChatOrdersSnippetViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle;
        private RecyclerView rvOrders;

        public ChatOrdersSnippetViewHolder(View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            rvOrders = itemView.findViewById(R.id.rvOrders);
        }
    }

    protected static class ChatImageMessageViewHolder extends RecyclerView.ViewHolder {
        private CircularImageView ivSenderImage;
        private ImageView ivMessage;
        private TextView tvMessageTime;

        public ChatImageMessageViewHolder(View itemView) {
            super(itemView);
            ivMessage = itemView.findViewById(R.id.ivMessage);
            ivSenderImage = itemView.findViewById(R.id.ivSenderImage);
            tvMessageTime = itemView.findViewById(R.id.tvMessageTime);
        }
    }

    /**
     * mPlayer is null while the row is idle and is created by a tap on play; binding and the
     * player listeners release it.
     */
    protected static class ChatAudioViewHolder extends RecyclerView.ViewHolder {
        private AppCompatSeekBar seekBar;
        private ImageView ivPlay, ivStop;
        private ProgressBar pbLoading;
        private TextView tvMessageTime;
        private CircularImageView ivSenderImage;
        int totalDuration = 0;
        MediaPlayer mPlayer;

        public ChatAudioViewHolder(View itemView) {
            super(itemView);
            ivPlay = itemView.findViewById(R.id.ivPlay);
            ivStop = itemView.findViewById(R.id.ivStop);
            seekBar = itemView.findViewById(R.id.seekbar);
            pbLoading = itemView.findViewById(R.id.pbLoading);
            ivSenderImage = itemView.findViewById(R.id.ivSenderImage);
            tvMessageTime = itemView.findViewById(R.id.tvMessageTime);
        }
    }
}
