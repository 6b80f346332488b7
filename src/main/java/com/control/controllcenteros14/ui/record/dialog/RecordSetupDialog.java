package com.control.controllcenteros14.ui.record.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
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
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

/**
 * A dialog that lists options and reports the tapped index through onItemSelected. It does not
 * dismiss itself on selection.
 */
public final class RecordSetupDialog extends Dialog
{
    private RecordSetupAdapter itemAdapter;
    private final String title;
    private final Function1<Integer, Unit> onItemSelected;
    private final ArrayList<String> data;
    private final int selectedPosition;
    private final int height;

    public RecordSetupDialog(Context context, String title, ArrayList<String> data, int selectedPosition,
                             int height, Function1<? super Integer, Unit> onItemSelected)
    {
        super(context);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(title, "title");
        Intrinsics.checkParameterIsNotNull(data, "data");
        Intrinsics.checkParameterIsNotNull(onItemSelected, "onItemSelected");
        this.title = title;
        this.data = data;
        this.selectedPosition = selectedPosition;
        this.height = height;
        this.onItemSelected = (Function1<Integer, Unit>) onItemSelected;
    }

    /**
     * Valid only after onCreate has run, which happens on the first show. Before that, it throws.
     */
    public final void updateSelection(int position)
    {
        RecordSetupAdapter adapter = this.itemAdapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemAdapter");
            throw null;
        } else {
            adapter.setSelectedPosition(position);
        }
    }

    /**
     * Repeated calls are harmless, and the content is built only once.
     */
    public final void showIfHidden()
    {
        if (!this.isShowing()) {
            this.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView, or the
        // call throws.
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_setup_dialog);
        Window window = getWindow();
        if (window != null) {
            Context context = getContext();
            Intrinsics.checkExpressionValueIsNotNull(context, "context");
            Resources resources = context.getResources();
            Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
            // The width is 90% of the screen, so 1080 px gives 972. The height is used as given,
            // in pixels.
            window.setLayout((int) (resources.getDisplayMetrics().widthPixels * 0.9), height);
        }

        // Built in onCreate, so updateSelection cannot work until the dialog has been shown.
        this.itemAdapter = new RecordSetupAdapter(data, selectedPosition, new Function1()
        {
            public final void notifySelected(int item)
            {
                // The tapped index is forwarded unchanged, and the checked row is not updated
                // here.
                onItemSelected.invoke(item);
            }

            @Override
            public Object invoke(Object object)
            {
                notifySelected(((Number) object).intValue());
                return Unit.INSTANCE;
            }
        });
        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.rv_setup_record);
        Intrinsics.checkExpressionValueIsNotNull(recyclerView, "rv_setup_record");
        RecordSetupAdapter adapter = this.itemAdapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("itemAdapter");
            throw null;
        } else {
            recyclerView.setAdapter(adapter);
            ((AppCompatButton) this.findViewById(R.id.bt_cancel_selected_record_setup)).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View it)
                {
                    // Cancel just closes the dialog without invoking the callback.
                    dismiss();
                }
            });
            TextView tv_record_setup_option = (TextView) this.findViewById(R.id.tv_record_setup_option);
            Intrinsics.checkExpressionValueIsNotNull(tv_record_setup_option, "tv_record_setup_option");
            tv_record_setup_option.setText(this.title);
        }
    }
}
