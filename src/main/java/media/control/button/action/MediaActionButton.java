package media.control.button.action;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;

import com.control.center.quick.setting.icontrol.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A media button of the panel's music tile: the view it sits on and what a tap sends to the
 * player.
 */
public final class MediaActionButton
{
    /**
     * Sends one command to the player through the controller's transport controls.
     */
    public interface Action
    {
        void perform(MediaControllerCompat controller, String id, Bundle extras);
    }

    private final int viewId;

    private final Action action;

    private MediaActionButton(int viewId, Action action)
    {
        this.viewId = viewId;
        this.action = action;
    }

    /**
     * The pause and play buttons, in that order.
     */
    public static List<MediaActionButton> createAll(Context context)
    {
        List<MediaActionButton> buttons = new ArrayList<>();
        buttons.add(new MediaActionButton(R.id.action_pause, (controller, id, extras) -> controller.getTransportControls().pause()));
        buttons.add(new MediaActionButton(R.id.action_resume, (controller, id, extras) -> controller.getTransportControls().play()));
        return buttons;
    }

    public int getViewId()
    {
        return viewId;
    }

    public Action getAction()
    {
        return action;
    }
}
