/*
 * Click listener that holds one audio row's holder, message, handler and runnable and, on each
 * click, passes them with the clicked view to the ChatAdapter method
 * _lambda$onBindViewHolder$4$ChatAdapter, which decides what the click does.
 */
package com.alrovik.adapters;

import android.os.Handler;
import android.view.View;

import com.alrovik.models.Message;

public final class ChatAudioClickListener implements View.OnClickListener {
    public final ChatAdapter adapter;

    public final ChatAdapter.ChatAudioViewHolder holder;

    public final Message message;

    public final Handler handler;

    public final Runnable runnable;

    public ChatAudioClickListener(ChatAdapter adapter, ChatAdapter.ChatAudioViewHolder holder, Message message, Handler handler, Runnable runnable) {
        super();
        this.adapter = adapter;
        this.holder = holder;
        this.message = message;
        this.handler = handler;
        this.runnable = runnable;
    }

    @Override
    public final void onClick(View view) {
        // The fields are final, so every click on this listener reuses the same objects given at
        // construction.
        this.adapter._lambda$onBindViewHolder$4$ChatAdapter(this.holder, this.message, this.handler, this.runnable, view);
    }
}
