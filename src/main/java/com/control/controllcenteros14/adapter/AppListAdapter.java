/*
 * Backs a RecyclerView of app rows from its own list of MediaAppDetails2, edited through setData,
 * insertApp, removeItem and swapItems. Each row shows the app name and icon, an action button and
 * a drag handle. editMode 0 gives a minus button with the handle shown; any other value gives a
 * plus button with the handle gone. Pressing the handle asks the AppItemFragment to start a drag
 * on that holder, and tapping the action button passes the item and its current position to the
 * click callback. swapItems only reorders the list and sends no change notification, leaving that
 * to the caller.
 */
package com.control.controllcenteros14.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.data.model.MediaAppDetails2;
import com.control.controllcenteros14.control_app.AppItemFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import java.util.ArrayList;
import java.util.List;

public final class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    /**
     * Owned by the adapter. setData copies entries in, so later changes to the caller's list do
     * not show up here.
     */
    private final ArrayList<MediaAppDetails2> dataSet;
    private final AppItemFragment fragment;
    private final Function2<MediaAppDetails2, Integer, Unit> clickListener;
    private final int editMode;

    // Constructor
    public AppListAdapter(AppItemFragment fragment, int editMode, Function2<? super MediaAppDetails2, ? super Integer, Unit> onItemClick) {
        this.fragment = fragment;
        this.editMode = editMode;
        // Unchecked cast that narrows the wildcard type so holders can invoke the callback with
        // concrete arguments.
        this.clickListener = (Function2<MediaAppDetails2, Integer, Unit>) onItemClick;
        this.dataSet = new ArrayList<>();
    }

    public final void setData(List<MediaAppDetails2> data) {
        this.dataSet.clear();
        this.dataSet.addAll(data);
        notifyDataSetChanged();
    }

    public final int indexOfApp(MediaAppDetails2 appInfo) {
        // Matches with MediaAppDetails2.equals and returns -1 when the app is not in the list.
        return this.dataSet.indexOf(appInfo);
    }

    public final void insertApp(int position, MediaAppDetails2 appInfo) {
        // position may range from 0 to the current size inclusive; anything else throws
        // IndexOutOfBoundsException before any notification is sent.
        this.dataSet.add(position, appInfo);
        this.notifyItemInserted(position);
    }

    public final void swapItems(int oldPos, int newPos) {
        // Example: on [A, B, C], swapItems(0, 2) gives [C, B, A]. Both positions must be in range.
        MediaAppDetails2 temp = this.dataSet.get(oldPos);
        this.dataSet.set(oldPos, this.dataSet.get(newPos));
        this.dataSet.set(newPos, temp);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public AppViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.app_info_item, viewGroup, false);
        AppViewHolder holder = new AppViewHolder(view, this.clickListener);
        AppCompatImageView moveView = holder.itemView.findViewById(R.id.iv_icon_move);
        moveView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                // Only the initial press starts the drag. Returning true for every event consumes
                // it, so the handle's own touch handling never runs.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    fragment.startDrag(holder);
                }

                return true;
            }
        });
        return holder;
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void onBindViewHolder(AppViewHolder viewHolder, int position) {
        MediaAppDetails2 item = this.dataSet.get(position);
        // The click callback reports the holder's position at the time of the click, which
        // follows later inserts and removals without a rebind.
        viewHolder.bind(item, position, this.editMode);
    }

    @Override
    public int getItemCount() {
        return this.dataSet.size();
    }

    public final void removeItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the list; the rows after it
        // shift up by one.
        this.dataSet.remove(position);
        this.notifyItemRemoved(position);
    }

    public static final class AppViewHolder extends RecyclerView.ViewHolder {
        private final Function2<MediaAppDetails2, Integer, Unit> clickListener;
        private final TextView appNameText;
        private final ImageView iconApp;
        private final ImageView action;
        private final View view;
        private final ImageView moveIcon;

        public AppViewHolder(View view, Function2<? super MediaAppDetails2, ? super Integer, Unit> onItemClick) {
            super(view);
            this.view = view;
            this.clickListener = (Function2<MediaAppDetails2, Integer, Unit>) onItemClick;
            this.appNameText = view.findViewById(R.id.tv_app_name_info);
            this.iconApp = view.findViewById(R.id.iv_icon_app);
            this.action = view.findViewById(R.id.iv_action);
            this.moveIcon = view.findViewById(R.id.iv_icon_move);
        }

        @SuppressLint({"ClickableViewAccessibility"})
        public final void bind(MediaAppDetails2 value, int position, int editMode) {
            // getApplicationIcon declares NameNotFoundException, which is thrown if the package
            // disappears between the launch-intent check and the icon lookup.
            try {
                Context context = this.view.getContext();
                PackageManager packageManager = context.getPackageManager();
                this.appNameText.setText(value.getAppName());
                // Only the two pseudo names get built-in drawables.
                switch (value.getPackageName()) {
                    case "PREF_FLASH_PACKAGE_NAME":
                        this.iconApp.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_flash_app));
                        break;
                    case "PREF_RECORD_PACKAGE_NAME":
                        this.iconApp.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_record_app));
                        break;
                    default:
                        // An app uninstalled since the list was loaded has no launch intent
                        // and shows the default icon.
                        Drawable icon = packageManager.getLaunchIntentForPackage(value.getPackageName()) == null
                                ? packageManager.getDefaultActivityIcon()
                                : packageManager.getApplicationIcon(value.getPackageName());
                        this.iconApp.setImageDrawable(icon);
                }

                // Example: editMode 1 gives ic_plus, and the handle is set to View.GONE.
                this.action.setImageDrawable(ContextCompat.getDrawable(this.view.getContext(), editMode == 0 ? R.drawable.ic_minus : R.drawable.ic_plus));
                this.moveIcon.setVisibility(editMode == 0 ? View.VISIBLE : View.GONE);
                this.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View it) {
                        // If the row was removed but not yet laid out, the position is
                        // RecyclerView.NO_POSITION (-1), and that value reaches the callback.
                        clickListener.invoke(value, getBindingAdapterPosition());
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package propagates unchecked
                throw rethrowUnchecked(e);
            }
        }

        /**
         * At the call site T is inferred as RuntimeException, and the cast is erased at runtime.
         * The checked exception is therefore thrown as is, with no throws clause. The
         * RuntimeException return type only lets callers write throw.
         */
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
