/*
 * Drives one Activity under Robolectric as a JUnit rule. open() fixes every media duration and
 * makes AsyncTasks run at once, creates the AudioService, and registers that service's binder, so
 * the screen's bindService reaches this same instance; then it builds the screen. Each user action
 * (click, menu choice, row tap) ends in run(), which hands the service intents the screen started
 * to onStartCommand and then advances the main looper clock. after() ends the screen, then the
 * service. ManagedDialogs and DialogMethods send showDialog and removeDialog to Activity's real
 * code.
 */
package com.brilaRia.aghani.hazina.music;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.concurrent.Executor;

/**
 * Runs a player screen in Robolectric the way the system runs it: the screen binds a real
 * AudioService and the intents it starts that service with reach it; every media source plays for
 * TRACK_MS; background tasks run as soon as they are started. A screen's test holds one as a
 * {@code @Rule}, which ends the screen and its service after each test, and needs
 * {@code @Config(shadows = ScreenDriver.ManagedDialogs.class)}.
 */
class ScreenDriver extends ExternalResource {
    /**
     * Duration in ms that the provider in open() reports for every data source, with a preparation
     * delay of 0.
     */
    static final int TRACK_MS = 2000;
    /** The screens bind the service with this action; it is no command. */
    private static final String BIND = "com.brilaRia.aghani.hazina.music.audio.action.START";

    /**
     * Its shadow queues the services the screen starts; run() drains that queue.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one service instance the screen binds and that receives its commands; null until open().
     * Tests reach into it directly.
     */
    AudioService service;
    private final Class<? extends Activity> screen;
    private ServiceController<AudioService> serviceController;
    /**
     * Null until open(); after() relies on this to skip teardown for a rule whose test never
     * opened it.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * Raised once for each forwarded command, so the commands get ids 1, 2, 3 in order; it is
     * never reset, since a driver serves one test.
     */
    private int startId;

    ScreenDriver(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    /** Opens the screen as the launcher does. */
    ScreenDriver open() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Opens the screen with the intent that starts it. */
    ScreenDriver open(Intent intent) {
        // Static and global: every player of the run, track or stream, prepares with TRACK_MS,
        // whatever its source.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0);
            }
        });
        // Background work runs on the thread that calls execute, before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
        // The service is created before the screen, so its binder exists when the screen binds
        // while coming up.
        serviceController = Robolectric.buildService(AudioService.class).create();
        service = serviceController.get();
        // onBind runs once here, with no intent; every later bind to this component gets that same
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        // setup() takes the screen through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(screen, intent).setup();
        // Forwards the commands the screen started while coming up and runs the looper tasks
        // already due, without moving the clock.
        run(0);
        return this;
    }

    /** The user leaves the screen for good: it and the service end (their views stop animating). */
    @Override
    protected void after() {
        if (controller != null) {
            // The screen goes first and the service last, so the screen unbinds while the service
            // still exists.
            controller.pause().stop().destroy();
            serviceController.destroy();
        }
    }

    Activity activity() {
        return controller.get();
    }

    /** Hands the screen's commands to the AudioService, then lets ms of time pass. */
    void run(long ms) {
        // getNextStartedService removes each intent it returns, so a later run() never forwards it
        // twice.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Each started intent must name its component, or getComponent() is null here. Intents
            // for other services are dropped.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())
                    && !BIND.equals(intent.getAction())) {
                // Flags 0: a plain start, never a redelivery or retry.
                serviceController.withIntent(intent).startCommand(0, ++startId);
            }
        }
        // Commands the screen starts during this idle wait for the next run(). For example,
        // run(2000) lets a TRACK_MS track play to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The screen is destroyed and made again from its saved state, as on a rotation. */
    void recreate() {
        // The service is not touched, so the new screen binds the same instance.
        controller.recreate();
        run(0);
    }

    void click(int viewId) {
        activity().findViewById(viewId).performClick();
        // 100 ms lets short delayed UI work posted by the click run before the test looks.
        run(100);
    }

    /** Picks an item of the options menu (or of one of its submenus). */
    void chooseOption(int itemId) {
        shadowOf(activity()).clickMenuItem(itemId);
        run(100);
    }

    String text(int viewId) {
        return ((TextView) activity().findViewById(viewId)).getText().toString();
    }

    private View rowView(int position) {
        RecyclerView list = (RecyclerView) activity().findViewById(R.id.recycler);
        // Null, and so a NullPointerException, for a position the list has not laid out; only rows
        // on screen can be reached.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The title view of a track row, as AudioListAdapter binds it. */
    TextView row(int position) {
        return (TextView) rowView(position).findViewById(R.id.title);
    }

    void tapRow(int position) {
        rowView(position).performClick();
        run(100);
    }

    int rowCount() {
        // Counts the adapter's items, laid out or not, so it can exceed the rows that rowView
        // reaches.
        return ((RecyclerView) activity().findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** Long-presses a row and picks the context menu item with that title. */
    void chooseFromContextMenu(int position, String item) {
        // The long press must show an AlertDialog with a list; the latest one is taken as the
        // menu.
        rowView(position).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        ListAdapter items = (ListAdapter) menu.getAdapter();
        // Clicks every item whose text matches. If none matches, nothing is clicked and no error
        // is raised.
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItem(i).toString())) {
                menu.clickOnItem(i);
            }
        }
        run(0);
    }

    /**
     * Robolectric's ShadowActivity keeps a screen's managed dialogs to itself, so Android cannot
     * save and restore them with the screen; this leaves them to Android's own code.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(DialogMethods.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DialogMethods.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DialogMethods {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
