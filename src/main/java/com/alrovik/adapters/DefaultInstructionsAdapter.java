/*
 * Shows DefaultInstructions as chips inflated from row_chip and styled through
 * CuisionitemAdapter.styleChip from each item's isSelected flag. The adapter keeps the caller's
 * list by reference, so a tap changes the caller's own objects. Only the tapped row is redrawn,
 * and the listener gets that same list to read every current choice from.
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
import com.alrovik.models.DefaultInstructions;

import java.util.ArrayList;

/**
 * Preset delivery instructions as chips. A tap flips isSelected and reports the whole list.
 */
public class DefaultInstructionsAdapter extends RecyclerView.Adapter<DefaultInstructionsAdapter.InstructionViewHolder> {
    /**
     * Assigned from the constructor argument as is, so the isSelected flags on these objects are
     * the only selection state there is.
     */
    private ArrayList<DefaultInstructions> instructions;
    private RecyclerViewItemClickListener recyclerViewItemClickListener;

    public DefaultInstructionsAdapter(ArrayList<DefaultInstructions> instructions, RecyclerViewItemClickListener recyclerViewItemClickListener) {
        this.instructions = instructions;
        this.recyclerViewItemClickListener = recyclerViewItemClickListener;
    }

    @NonNull
    @Override
    public InstructionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new InstructionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_chip, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull InstructionViewHolder holder, int position) {
        DefaultInstructions instruction = instructions.get(position);
        holder.tvInstruction.setText(instruction.message);
        CuisionitemAdapter.styleChip(holder.tvInstruction, instruction.isSelected);
        // notifyItemChanged rebinds just this row, so styleChip sees the flipped flag. The
        // listener gets the whole list rather than the tapped item, because any number of
        // instructions can be on at once.
        holder.itemView.setOnClickListener(v -> {
            instruction.isSelected = !instruction.isSelected;
            notifyItemChanged(position);
            if (recyclerViewItemClickListener != null)
                recyclerViewItemClickListener.onItemClick(position, instructions);
        });
    }

    @Override
    public int getItemCount() {
        return instructions.size();
    }

    protected static class InstructionViewHolder extends RecyclerView.ViewHolder {
        private TextView tvInstruction;

        public InstructionViewHolder(View itemView) {
            super(itemView);
            tvInstruction = itemView.findViewById(R.id.tvChip);
        }
    }
}
