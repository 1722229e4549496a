/*
 * Dialog that shows a question and its answer taken from its arguments. OK only closes it and
 * nothing is reported to a caller.
 */
package com.alrovik.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alrovik.R;

/** One FAQ question with its answer. */
public class FAQQuestionAnswerFragment extends DialogFragment {

    /**
     * The texts are kept in the arguments rather than in fields, so they survive the system
     * recreating the dialog.
     */
    public static FAQQuestionAnswerFragment getInstance(String question, String answer) {
        FAQQuestionAnswerFragment fragment = new FAQQuestionAnswerFragment();
        Bundle bundle = new Bundle();
        bundle.putString("question", question);
        bundle.putString("answer", answer);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getArguments is non-null only when the dialog was built by getInstance.
        View view = inflater.inflate(R.layout.dialog_faq_answer, container, false);
        ((TextView) view.findViewById(R.id.tvQuestion)).setText(getArguments().getString("question"));
        ((TextView) view.findViewById(R.id.tvAnswer)).setText(getArguments().getString("answer"));
        view.findViewById(R.id.btnOk).setOnClickListener(v -> dismiss());
        return view;
    }
}
