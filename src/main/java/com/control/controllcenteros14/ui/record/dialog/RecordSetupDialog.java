/*
 * Shows a titled dialog with a list of options drawn by a RecordSetupAdapter and a cancel button.
 * The constructor only stores the title, options, initial checked index, window height and
 * selection callback. The adapter, views and window size are set up in onCreate. A caller reacts
 * to taps through the callback and moves the check with updateSelection. showIfHidden calls show
 * only when the dialog is not already on screen.
 */
package com.control.controllcenteros14.ui.record.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.ui.record.adapter.RecordSetupAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

public final class RecordSetupDialog extends Dialog
{
    private RecordSetupAdapter itemAdapter;
    private final String title;
    private final Function1<Integer, Unit> onItemSelected;
    private final ArrayList<String> data;
    private final int selectedPosition;
    /**
     * Passed unchanged as the window height in pixels to setLayout.
     */
    private final int height;

    public RecordSetupDialog(Context context, String title, ArrayList<String> data, int selectedPosition,
                             int height, Function1<? super Integer, Unit> onItemSelected)
    {
        super(context);
        this.title = title;
        this.data = data;
        this.selectedPosition = selectedPosition;
        this.height = height;
        this.onItemSelected = (Function1<Integer, Unit>) onItemSelected;
    }

    public final void updateSelection(int position)
    {
        this.itemAdapter.setSelectedPosition(position);
    }

    public final void showIfHidden()
    {
        if (!this.isShowing()) {
            this.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // It must be requested before setContentView, or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_setup_dialog);
        Window window = getWindow();
        if (window != null) {
            // Width is 90% of the display width, truncated to an int: a 1080-pixel display gives
            // 972.
            window.setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9), height);
        }

        // Built in onCreate, so updateSelection cannot work until the dialog has been shown. The
        // tapped index is forwarded unchanged, and the checked row is not updated here.
        this.itemAdapter = new RecordSetupAdapter(data, selectedPosition, onItemSelected);
        RecyclerView recyclerView = this.findViewById(R.id.rv_setup_record);
        recyclerView.setAdapter(this.itemAdapter);
        ((AppCompatButton) this.findViewById(R.id.bt_cancel_selected_record_setup)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View it)
            {
                // Cancel only dismisses. The callback is not invoked, so the caller's selection is
                // left as it was.
                dismiss();
            }
        });
        TextView titleView = this.findViewById(R.id.tv_record_setup_option);
        titleView.setText(this.title);
    }
}
