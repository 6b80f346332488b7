/*
 * Shows a list of strings as radio-button rows in a RecyclerView, with at most one row checked. A
 * tap on a row's radio button passes that row's position to the click callback. The adapter never
 * moves its own selection on a tap, so the caller must call setSelectedPosition, which rebinds
 * every row with the new checked index.
 */
package com.control.controllcenteros14.ui.record.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.control.center.quick.setting.icontrol.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

public final class RecordSetupAdapter extends RecyclerView.Adapter<RecordSetupAdapter.RecordSetupViewHolder>
{
    private final ArrayList<String> items;
    private final Function1<Integer, Unit> onItemClick;

    /**
     * Index of the checked row. A value outside 0 to size minus 1, such as -1, leaves every row
     * unchecked.
     */
    private int selectedPosition;

    public RecordSetupAdapter(ArrayList<String> items, int selectedPosition, Function1<? super Integer, Unit> onItemClick)
    {
        this.items = items;
        this.onItemClick = (Function1<Integer, Unit>) onItemClick;
        this.selectedPosition = selectedPosition;
    }

    public final void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
        // The whole list is rebound because both the previously checked row and the new one must
        // redraw.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecordSetupViewHolder viewHolder, int position)
    {
        viewHolder.bind(this.items.get(position), position, selectedPosition);
    }

    @Override
    public RecordSetupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_record_setup, viewGroup, false);
        return new RecordSetupViewHolder(view, onItemClick);
    }

    @Override
    public int getItemCount()
    {
        return this.items.size();
    }

    public static final class RecordSetupViewHolder extends RecyclerView.ViewHolder
    {
        private final View rootView;
        private final Function1<Integer, Unit> itemClickListener;
        private RadioButton radioButton;
        private TextView valueText;

        public RecordSetupViewHolder(View view, Function1<? super Integer, Unit> onItemClick)
        {
            super(view);
            rootView = view;
            itemClickListener = (Function1<Integer, Unit>) onItemClick;

            valueText = this.rootView.findViewById(R.id.tv_value);
            radioButton = view.findViewById(R.id.rb_record_setup);
        }

        public final void bind(String value, int currentPosition, int selectedPosition)
        {
            valueText.setText(value);

            // With selectedPosition 2, only row 2 is checked. Every other row is explicitly
            // cleared, which matters when a recycled holder was checked before.
            radioButton.setChecked(currentPosition == selectedPosition);
            // Holders are reused, so the listener is replaced on each bind and captures the
            // position given at that bind.
            radioButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View view)
                {
                    itemClickListener.invoke(currentPosition);
                }
            });
        }
    }
}
