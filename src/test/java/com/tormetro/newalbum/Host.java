/*
 * service() creates and caches one instance per service class and registers its binder for the
 * bind intents. deliver() drains Robolectric's started-service list into onStartCommand. await()
 * alternates delivery with main-looper time until a condition holds. application() resets all of
 * this whenever Robolectric hands out a new Application, so no service carries over between tests.
 * The screen helpers build the activity and drive its rows' context menus on top of these.
 */
package com.tormetro.newalbum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The test's part of Android, which Robolectric leaves to its host: it creates each service that
 * the app starts or binds, hands it the recorded start intents, registers its binder for
 * bindService, runs an IntentService's queued work, and destroys an IntentService that stopped
 * itself, as the system would.
 */
final class Host {

    private static Application application;
    /**
     * Holds one service per class for the current application and is emptied when the application
     * changes.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Start ids rise across all services. deliver compares the stopSelf ids against the id just
     * used to tell whether that start stopped the service.
     */
    private static int startId;
    /**
     * Robolectric records a bindService intent among the started ones; these actions (and none)
     * are the ones the app binds with and never starts a plain service with.
     */
    private static final String[] BIND_ACTIONS = { "com.tormetro.newalbum.audio.action.START",
            "com.tormetro.newalbum.AudioCache.action.START", null };

    private Host() {
    }

    /**
     * The one running instance of the service in this test, created on first use, with its binder
     * registered for the intents the app binds it with.
     */
    static <T extends Service> T service(Class<T> type) {
        Application app = application();
        Service service = services.get(type);
        if (service == null) {
            // The service is created before its binder is registered, so binds made afterwards
            // find it.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
            Intent bind = new Intent(app, type);
            IBinder binder = service.onBind(bind);
            ComponentName component = new ComponentName(app, type);
            // The binder is registered for the bare component intent here and, below, for each
            // action intent the app may bind with.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
            // PLAY is registered too but is not in BIND_ACTIONS, so a bind with it gets the binder
            // while a start with it is still delivered.
            for (String action : new String[] { BIND_ACTIONS[0], BIND_ACTIONS[1], "com.tormetro.newalbum.audio.action.PLAY" }) {
                Intent intent = new Intent(action, null, app, type);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
            }
        }
        return type.cast(service);
    }

    /**
     * Hands every recorded start intent to its service until none is left. An IntentService's
     * work is run to its end before the next intent.
     */
    static void deliver() {
        Application app = application();
        Intent intent;
        // The main looper is idled first, so starts posted by pending main-thread work are
        // recorded before the loop reads them.
        idleMain();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = serviceClass(intent);
            Service service = service(type);
            // Bind intents recorded as starts are skipped for plain services only, while an
            // IntentService still receives them.
            if (!(service instanceof IntentService) && Arrays.asList(BIND_ACTIONS).contains(intent.getAction())) {
                continue;
            }
            // The id is incremented before the call, so the id checked below is the one this
            // intent got.
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // Idling the IntentService's own looper runs its queued work here, on the test
                // thread, before the next intent.
                shadowOf(serviceLooper((IntentService) service)).idle();
                ShadowService shadow = shadowOf(service);
                // Any of the three stopSelf records counts: a plain stopSelf, or a stopSelf or
                // stopSelfResult naming this start. The service is then dropped and destroyed.
                if (shadow.isStoppedBySelf() || shadow.getStopSelfId() == startId
                        || shadow.getStopSelfResultId() == startId) {
                    // Because it is removed first, a later intent for the same class creates a
                    // fresh instance.
                    services.remove(type);
                    service.onDestroy();
                }
            }
            idleMain();
        }
    }

    /**
     * Delivers started services and runs the main looper, 16 ms of its clock at a time, until the
     * condition holds, for at most ten seconds of real time (work on other threads goes on
     * meanwhile).
     */
    static boolean await(BooleanSupplier condition) {
        // The limit is measured in wall-clock time, since other threads run in real time while the
        // looper's clock is moved by hand.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            // 16 ms of looper time per round lets delayed main-thread tasks come due without
            // jumping far ahead.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short sleep gives other threads time to post their results before the next
                // round.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /**
     * Starts the album screen as the launcher would, with its player and cache services bound,
     * and waits until its playlist rows are shown.
     */
    static Audio609036 startScreen() {
        return launchScreen().get();
    }

    /**
     * startScreen, giving the screen's controller for the lifecycle steps a test takes.
     */
    static ActivityController<Audio609036> launchScreen() {
        // The services exist before the activity, so the binds it makes during setup find
        // registered binders.
        service(AudioService.class);
        service(AudioCacheService.class);
        ActivityController<Audio609036> controller = Robolectric.buildActivity(Audio609036.class).setup();
        final Audio609036 activity = controller.get();
        // The wait ends once the adapter has items and at least one row view exists.
        await(() -> {
            RecyclerView recycler = activity.findViewById(R.id.recycler);
            return recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0
                    && recycler.getChildCount() > 0;
        });
        return controller;
    }

    /**
     * Long-presses the row, scrolled into view, and gives the context menu that Android shows.
     */
    static AlertDialog openRowMenu(Audio609036 screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The row is scrolled to first because findViewHolderForAdapterPosition gives null for a
        // row with no laid-out view.
        recycler.scrollToPosition(row);
        assertTrue(await(() -> recycler.findViewHolderForAdapterPosition(row) != null));
        assertTrue(recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // The context menu is shown as an AlertDialog, so the latest dialog is taken as the menu.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The position of the titled item in the menu, or -1.
     */
    static int indexOf(AlertDialog menu, String title) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Long-presses the row and chooses the titled item of its context menu.
     */
    static void chooseFromRowMenu(Audio609036 screen, int row, int title) {
        AlertDialog menu = openRowMenu(screen, row);
        shadowOf(menu).clickOnItem(indexOf(menu, screen.getString(title)));
    }

    /**
     * The app's LocalBroadcastManager; tests register their receivers with it.
     */
    static LocalBroadcastManager broadcasts() {
        return LocalBroadcastManager.getInstance(application());
    }

    /**
     * Each test has a new application, as a new process would. Robolectric resets none of the
     * app's statics nor the support library's LocalBroadcastManager, so the previous test's
     * services are destroyed, the playlist manager's playlist is cleared and the broadcast
     * manager, with the receivers of those services, is dropped here.
     */
    private static Application application() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a new Application, so a different instance marks the start
        // of a new test.
        if (app != application) {
            for (Service service : services.values()) {
                service.onDestroy();
            }
            services.clear();
            Audio609036_PlaylistManager.setCurrentPlaylist(null);
            application = app;
            try {
                Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
                instance.setAccessible(true);
                // Setting the private static mInstance to null makes the next getInstance build a
                // manager for the new application.
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return app;
    }

    private static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Started intents are explicit, so the component's class name resolves the service
            // class.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Looper serviceLooper(IntentService service) {
        try {
            // IntentService keeps its worker looper in the private mServiceLooper field, which is
            // read by reflection.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
