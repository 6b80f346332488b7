/*
 * Tests the music player chooser and the panel's music tile with real draw traversals, so views
 * are laid out as on a device. HostSessions and HostController stand in for the host media session
 * service. createSession keeps each session's playback state, metadata and listening controllers
 * in one shared array, keyed in STATES by the session's controller binder. The controller shadow
 * reads that array and registers with it. Notification access is modelled by the
 * enabled_notification_listeners secure setting, which getActiveSessions checks before it returns
 * the controllers that playing registered.
 */
package com.control.controllcenteros14;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.control.controllcenteros14.HostPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.MediaMetadata;
import android.media.session.*;
import android.os.*;
import android.provider.Settings;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;
import android.media.session.MediaController;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.control.center.quick.setting.icontrol.R;
import com.control.controllcenteros14.home.HomeFragment;
import com.control.controllcenteros14.service.NotificationListener;
import com.control.controllcenteros14.ui.music.MusicAppFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

/** Issue 6: the music player chooser (job 9) and the panel's music tile (job 14), drawn frame by frame as a screen draws them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MusicTest.HostSessions.class, MusicTest.HostController.class})
public class MusicTest {
    // CHOICE holds the chosen player's package name. BROWSER is the media browser service action,
    // and only apps installed with it appear in the chooser.
    private static final String PLAYER = "org.example.player", CHOICE = "PREF_MUSIC_APP_DETAIL";
    private static final String BROWSER = "android.media.browse.MediaBrowserService";
    private final SharedPreferences prefs = app().getSharedPreferences("APP_PREF_NAME", 0);
    // Kept in a field so that the session, and through it its controller, stay reachable for the
    // whole test and keep their STATES entry.
    private MediaSessionCompat session;

    @Before
    public void phone() {
        settle();
        ShadowView.setUseRealDrawTraversals(true);
        install(PLAYER, "Player", 0, BROWSER);
    }

    @After
    public void stopDrawing() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    // On names this app's NotificationListener component in the setting that
    // HostSessions.getActiveSessions reads; off writes a value that names no listener.
    private static void access(boolean on) {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                on ? new ComponentName(app(), NotificationListener.class).flattenToString() : "");
    }

    // Searches only rows currently attached to the list; a missing name fails the test, with the
    // name as the message.
    private static CompoundButton check(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_app_name)).getText().toString())) return row.findViewById(R.id.rb_music_app);
        }
        throw new AssertionError(name);
    }

    private static String title(View panel) {
        return ((TextView) panel.findViewById(R.id.tv_media)).getText().toString();
    }

    @Test
    public void chooserFromHomeListsBrowserAppsAndATapSavesAndMovesTheCheck() throws Exception {
        access(true);
        install("org.example.radio", "Radio", 0, BROWSER);
        install("org.example.notes", "Notes", 0);
        // Radio is chosen in advance so the test can see the check move from it to Player.
        prefs.edit().putString(CHOICE, "org.example.radio").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.musicLayout).performClick();
        idle();
        // Access is granted, so the click opens the list directly and shows no access dialog.
        assertNull(ShadowDialog.getLatestDialog());
        RecyclerView list = main.findViewById(R.id.rv_app_music);
        // Player and Radio offer the browser action; Notes does not, so it is left out.
        assertEquals(2, list.getChildCount());
        // assertSame holds only if the row shows the very drawable that install gave the package
        // manager.
        assertSame(app().getPackageManager().getApplicationIcon(PLAYER),
                ((ImageView) ((View) check(list, "Player").getParent()).findViewById(R.id.iv_app)).getDrawable());
        assertTrue(check(list, "Radio").isChecked());
        assertFalse(check(list, "Player").isChecked());

        check(list, "Player").performClick();
        idle();
        assertEquals(PLAYER, prefs.getString(CHOICE, null));
        assertTrue(check(list, "Player").isChecked());
        assertFalse(check(list, "Radio").isChecked());
    }

    @Test
    public void tileWithoutChoiceOpensTheChooserWhichAsksForAccessAndNoLeaves() {
        access(false);
        View panel = panel();
        // With no stored choice, the tile shows a prompt, and tapping it asks MainActivity to open
        // the chooser through a dedicated action.
        assertEquals("Click setting choose player", title(panel));
        tap(panel.findViewById(R.id.iv_audio));
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("PREF_ACTION_CHOOSE_MUSIC_APP", request.getAction());

        // The activity is built from the intent the tile sent, so MainActivity's handling of that
        // action is what runs here.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, request).setup();
        idle();
        assertTrue(frame(main) instanceof MusicAppFragment);
        // Access is off, so the chooser also shows an access dialog; its positive button leads to
        // notification listener settings.
        assertEquals(1, ((RecyclerView) main.get().findViewById(R.id.rv_app_music)).getChildCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        // Returning from settings with access still off shows the dialog again, and its negative
        // button goes back to HomeFragment.
        main.pause().resume();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(frame(main) instanceof HomeFragment);
    }

    private static Fragment frame(ActivityController<MainActivity> main) {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.frm_container);
    }

    /** The player holds its session, as a player app does; the framework keeps only a weak reference to it. */
    private void playing(StringBuilder calls) {
        // The wrapper reports PLAYER as the package, so the session belongs to the chosen player
        // rather than to the test app.
        session = new MediaSessionCompat(new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return PLAYER;
            }
        }, "player");
        // Each callback logs its name and then publishes the matching state. HostSessions forwards
        // that state to every registered controller, so the panel can switch its buttons.
        session.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPause() {
                calls.append("pause ");
                session.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, 0, 0).build());
            }

            @Override
            public void onPlay() {
                calls.append("play ");
                session.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1).build());
            }
        });
        // The session starts playing at speed 1 with a title. setActive and the shadow manager's
        // addController make it one of the sessions that super.getActiveSessions returns.
        session.setPlaybackState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, 0, 1).build());
        session.setMetadata(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Night Song").build());
        session.setActive(true);
        ((ShadowMediaSessionManager) Shadow.extract(app().getSystemService(MediaSessionManager.class)))
                .addController((MediaController) session.getController().getMediaController());
    }

    @Test
    public void tileShowsTheChosenPlayersSessionAndItsButtonsPauseAndPlayIt() {
        access(true);
        prefs.edit().putString(CHOICE, PLAYER).commit();
        StringBuilder calls = new StringBuilder();
        playing(calls);
        // window is the overlay root; its full width and height shape the pull-out gesture below.
        View panel = panel(), window = panel.getRootView();
        assertEquals("Night Song", title(panel));
        // The finger goes down at the right edge at mid height and moves to x 0, pulling the panel
        // out; 400 ms lets the opening finish.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, window.getWidth() - 1}, {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
            window.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], step[1], window.getHeight() / 2f, 0));
        }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.action_pause).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.action_resume).getVisibility());
        // The pull-out attached a new controller in place of the first, which no longer listens.
        assertEquals(1, ((List<?>) HostSessions.STATES.get(((MediaController) session.getController().getMediaController()).getSessionToken().getBinder())[2]).size());
        // Each press goes through the window so the button on top receives it, and 300 ms lets the
        // state change reach the panel. Pause, play, pause leaves the player paused, so the resume
        // button is shown.
        for (int button : new int[] {R.id.action_pause, R.id.action_resume, R.id.action_pause}) {
            press(panel.findViewById(button));
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        }
        assertEquals("pause play pause ", calls.toString());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.action_resume).getVisibility());
    }

    @Test
    public void aSessionWithoutAPlaybackStateYetShowsItsTitle() {
        access(true);
        prefs.edit().putString(CHOICE, PLAYER).commit();
        playing(new StringBuilder());
        // HostSessions stores the null as state[0], so getPlaybackState returns null while the
        // metadata still carries the title.
        session.setPlaybackState(null);
        assertEquals("Night Song", title(panel()));
    }

    @Test
    public void chosenPlayerWithoutAReachableSessionOffersToOpenIt() {
        access(true);
        // A player is chosen but no session is registered, so the tile offers to open the app, and
        // clicking it starts the launcher activity that install registered.
        prefs.edit().putString(CHOICE, PLAYER).commit();
        View panel = panel();
        assertEquals("Click to open player", title(panel));
        panel.findViewById(R.id.tv_media).performClick();
        assertEquals(PLAYER + ".Main", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // A session is there, but without notification access the host refuses the list.
        access(false);
        playing(new StringBuilder());
        // getActiveSessions now throws SecurityException. The panel answers by opening
        // notification listener settings and keeps offering to open the player.
        panel = panel();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals("Click to open player", title(panel));
    }

    /** The host's media session service, which Robolectric leaves out: it routes a session's state, its changes and commands. */
    @Implements(MediaSessionManager.class)
    public static class HostSessions extends ShadowMediaSessionManager {
        /**
         * Maps each controller proxy to {playback state, metadata, list of listening
         * HostControllers}. With weak keys, an entry stays only while its controller is reachable.
         */
        static final Map<Object, Object[]> STATES = new WeakHashMap<>();

        @Implementation
        @Override
        protected List<MediaController> getActiveSessions(ComponentName listener) {
            // Access counts as granted when the flattened listener component appears anywhere in
            // the setting; otherwise a SecurityException is thrown.
            String granted = Settings.Secure.getString(app().getContentResolver(), "enabled_notification_listeners");
            if (!granted.contains(listener.flattenToString())) throw new SecurityException("Missing permission to control media.");
            return super.getActiveSessions(listener);
        }

        @Implementation
        @SuppressWarnings("unchecked")
        public ISession createSession(MediaSession.CallbackStub session, String tag, Bundle info) {
            // Both proxies share this array: the session side writes slots 0 and 1, the controller
            // side reads them, and slot 2 gathers the controllers that registered callbacks.
            Object[] state = {null, null, new ArrayList<HostController>()};
            // Transport calls from a controller are passed to the app's callback stub with the
            // caller's package in a[0]; this is how pause and play reach the MediaSessionCompat
            // callback.
            ISessionController controller = fake(ISessionController.class, (name, a) -> {
                if (name.equals("pause")) session.onPause((String) a[0], 0, 0);
                if (name.equals("play")) session.onPlay((String) a[0], 0, 0);
                if (name.equals("sendCommand")) session.onCommand((String) a[0], 0, 0, (String) a[1], (Bundle) a[2], (ResultReceiver) a[3]);
                return name.equals("getPlaybackState") ? state[0] : name.equals("getMetadata") ? state[1] : null;
            });
            STATES.put(controller, state);
            // Stores new state and pushes each playback change to every listener synchronously.
            // getController returns the controller proxy, whose binder HostController and the
            // tests use as the STATES key.
            return fake(ISession.class, (name, a) -> {
                if (name.equals("setPlaybackState")) {
                    state[0] = a[0];
                    for (HostController watcher : (List<HostController>) state[2]) watcher.executeOnPlaybackStateChanged((PlaybackState) a[0]);
                }
                if (name.equals("setMetadata")) state[1] = a[0];
                return name.equals("getController") ? controller : null;
            });
        }

        /**
         * Builds a dynamic proxy for an interface. Object methods get identity semantics, asBinder
         * always returns one Binder per fake, and every other call goes to answer by method name.
         */
        private static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
            Binder binder = new Binder();
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, a) -> {
                if (m.getDeclaringClass() == Object.class) return m.getName().equals("equals") ? self == a[0] : m.getName().equals("hashCode") ? System.identityHashCode(self) : type.getName();
                Object r = m.getName().equals("asBinder") ? binder : answer.apply(m.getName(), a);
                Class<?> t = m.getReturnType();
                // For a primitive return type, a null answer becomes that type's default, read
                // from a fresh one-element array (0 for int, false for boolean), because the proxy
                // cannot return null there.
                return r != null || !t.isPrimitive() || t == void.class ? r : Array.get(Array.newInstance(t, 1), 0);
            }));
        }
    }

    /** A controller reads its session's state from the host and hears of its changes, as on a phone. */
    @Implements(MediaController.class)
    public static class HostController extends ShadowMediaController {
        @RealObject
        private MediaController real;

        /**
         * Slot 0 is the playback state, 1 the metadata and 2 the listener list, all for this
         * controller's session.
         */
        private Object state(int i) {
            return HostSessions.STATES.get(real.getSessionToken().getBinder())[i];
        }

        @Implementation
        @Override
        @SuppressWarnings("unchecked")
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            // super keeps the shadow's own callback bookkeeping, and joining slot 2 lets
            // setPlaybackState call executeOnPlaybackStateChanged on this controller.
            super.registerCallback(callback, handler);
            ((List<HostController>) state(2)).add(this);
        }

        @Implementation
        @Override
        protected void unregisterCallback(MediaController.Callback callback) {
            // Removing on unregister is why only one listener remains after the panel replaces its
            // first controller.
            super.unregisterCallback(callback);
            ((List<?>) state(2)).remove(this);
        }

        @Implementation
        @Override
        protected PlaybackState getPlaybackState() {
            // Both state and metadata come from the host entry, so changes made through the
            // session are seen without further wiring.
            return (PlaybackState) state(0);
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return (MediaMetadata) state(1);
        }
    }
}
