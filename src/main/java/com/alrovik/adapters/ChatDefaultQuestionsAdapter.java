/*
 * Shows the options of one chat question block as a RecyclerView list. Each row shows a
 * ChatSubQuestion's text, and a tap passes its bind-time position and the object to the listener.
 */
package com.alrovik.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alrovik.R;
import com.alrovik.interfaces.RecyclerViewItemClickListener;
import com.alrovik.models.ChatSubQuestion;

import java.util.ArrayList;

/**
 * Options of a chat question block. Tapping one reports its ChatSubQuestion.
 */
public class ChatDefaultQuestionsAdapter extends RecyclerView.Adapter<ChatDefaultQuestionsAdapter.QuestionViewHolder> {
    /**
     * Raw list type: every element must be a ChatSubQuestion, or the cast in onBindViewHolder
     * fails.
     */
    private ArrayList questions;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public ChatDefaultQuestionsAdapter(ArrayList questions, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.questions = questions;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new QuestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chat_question, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionViewHolder holder, int position) {
        ChatSubQuestion question = (ChatSubQuestion) questions.get(position);
        holder.tvQuestion.setText(question.question);
        // Set on every bind, so a recycled holder always reports its current row.
        holder.itemView.setOnClickListener(v -> {
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, question);
        });
    }

    @Override
    public int getItemCount() {
        // The list must not be null.
        return questions.size();
    }

    protected static class QuestionViewHolder extends RecyclerView.ViewHolder {
        private TextView tvQuestion;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            tvQuestion = itemView.findViewById(R.id.tvQuestion);
        }
    }
}
