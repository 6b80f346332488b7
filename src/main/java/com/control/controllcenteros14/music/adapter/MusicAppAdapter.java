/*
 * Shows installed media apps as a single-choice list, each row with name, icon and a radio button.
 * The adapter holds the selected index and passes it to every row in bind, which checks only the
 * row whose position matches. Tapping a radio button only reports the app and its position to the
 * callback; the selection changes only when the caller passes the new index to
 * setSelectedPosition, which rebinds all rows.
 */
package com.control.controllcenteros14.music.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.data.model.MediaAppDetails;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;

public final class MusicAppAdapter extends RecyclerView.Adapter<MusicAppAdapter.AppViewHolder> {
    private final ArrayList<MediaAppDetails> dataSet;
    private final Function2<MediaAppDetails, Integer, Unit> onItemClick;
    /**
     * Index into dataSet of the checked row; a value outside the list range leaves every radio
     * unchecked.
     */
    private int selectedPosition;

    public static final class AppViewHolder extends RecyclerView.ViewHolder {
        private final Function2<MediaAppDetails, Integer, Unit> clickListener;
        private TextView appNameView;
        private RadioButton selectRadio;
        private ImageView appIcon;
        private final View rootView;

        public AppViewHolder(View view, Function2<? super MediaAppDetails, ? super Integer, Unit> onItemClick) {
            super(view);
            this.rootView = view;
            this.clickListener = (Function2<MediaAppDetails, Integer, Unit>) onItemClick;
            this.appNameView = view.findViewById(R.id.tv_app_name);
            this.selectRadio = view.findViewById(R.id.rb_music_app);
            this.appIcon = view.findViewById(R.id.iv_app);
        }

        /**
         * Called again whenever a recycled holder gets a new position, so every field, including
         * the click listener, is overwritten each time.
         */
        public final void bind(MediaAppDetails mediaAppDetails, int position, int selectedPosition) {
            this.appNameView.setText(mediaAppDetails.appName);
            // Example: with selectedPosition 2, only the row at position 2 is checked and all
            // other rows are unchecked.
            this.selectRadio.setChecked(position == selectedPosition);
            Context context = this.rootView.getContext();
            // A package uninstalled since the list was loaded shows the default icon.
            try {
                this.appIcon.setImageDrawable(context.getPackageManager().getApplicationIcon(mediaAppDetails.packageName));
            } catch (PackageManager.NameNotFoundException e) {
                this.appIcon.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
            }
            // Replacing the listener on every bind makes a recycled row report its current item
            // and position, not those from an earlier bind.
            this.selectRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Does not change the radio state itself; the callback has to call
                    // setSelectedPosition for the check to move.
                    clickListener.invoke(mediaAppDetails, position);
                }
            });
        }
    }

    public MusicAppAdapter(ArrayList<MediaAppDetails> dataSet, int selectedPosition, Function2<? super MediaAppDetails, ? super Integer, Unit> onItemClick) {
        this.dataSet = dataSet;
        this.onItemClick = (Function2<MediaAppDetails, Integer, Unit>) onItemClick;
        this.selectedPosition = selectedPosition;
    }

    public final void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // Rebinds every row, because both the old and the new selected row have to change their
        // checked state.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(AppViewHolder viewHolder, int position) {
        viewHolder.bind(this.dataSet.get(position), position, this.selectedPosition);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.app_music_item, viewGroup, false);
        return new AppViewHolder(view, this.onItemClick);
    }

    @Override
    public int getItemCount() {
        return this.dataSet.size();
    }
}
