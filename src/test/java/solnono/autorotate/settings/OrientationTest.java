/*
 * Drives the Orentation_select screen and Control_service together under Robolectric. Service
 * starts are read from the shadow application's record and fed to a service controller, as the
 * system would. Each check then reads three things: the orientation the overlay window requests,
 * the foreground notification's layout and id, and the "or" preference. The CODES table lists the
 * seven orientation codes, and most tests loop over it.
 */
package solnono.autorotate.settings;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What the app does, run through the screen and the service as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class OrientationTest {

    /** An orientation code, its radio button and notification button, and what the service makes of it. */
    private static final class Row {
        /**
         * code is the value stored under "or" and sent as the "or" extra. radio and button are
         * view ids on the screen and in the notification. orientation and layout are what the
         * service is expected to request and show.
         */
        final String code;
        final int radio, button, orientation, layout;

        Row(String code, int radio, int button, int orientation, int layout) {
            this.code = code;
            this.radio = radio;
            this.button = button;
            this.orientation = orientation;
            this.layout = layout;
        }
    }

    /**
     * The full-sensor row must stay last and "rp" must stay at index 4, because tests below pick
     * rows by position.
     */
    private static final Row[] CODES = {
        new Row("l", R.id.land_radio1, R.id.landscape_imageView1,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, R.layout.landscape_notification_selected),
        new Row("rl", R.id.r_land_radio2, R.id.r_landscape_imageView2,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, R.layout.r_landscape_notification_selected),
        new Row("sl", R.id.s_land_radio4, R.id.sensor_landscape_imageView3,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, R.layout.sensor_landscape_notification_selected),
        new Row("p", R.id.protrat_radio3, R.id.portrate_imageView4,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, R.layout.portrate_notification_selected),
        new Row("rp", R.id.r_portrat_radio4, R.id.r_portrate_imageView4,
                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, R.layout.r_portrate_notification_selected),
        new Row("sp", R.id.s_portrat_radio4, R.id.sensor_portrate_imageView4,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, R.layout.sensor_portrate_notification_selected),
        new Row("s", R.id.sensor_radio0, R.id.sensor_imageView7,
                SCREEN_ORIENTATION_FULL_SENSOR, R.layout.sensor_notification_selected),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void serviceNotRunning() {
        Control_service.service_runing = false; // a static that outlives the previous test's service
    }

    private Orentation_select openScreen() {
        return Robolectric.buildActivity(Orentation_select.class).setup().get();
    }

    /** The starts of Control_service, oldest first; the ads library also asks for another app's service. */
    private List<Intent> serviceStarts() {
        // Intents with no component are dropped before the class name is read. The rest keep their
        // recorded order, so after clearStartedServices, get(0) is the newest start.
        return shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(Control_service.class.getName()))
                .collect(Collectors.toList());
    }

    /** Creates the service and starts it with the intent, as the system does. */
    private static ServiceController<Control_service> run(Intent intent) {
        // Start id 1 marks the first start; later deliveries to the same controller use 2.
        return Robolectric.buildService(Control_service.class, intent).create().startCommand(0, 1);
    }

    private ServiceController<Control_service> startFromScreen() {
        openScreen();
        // This relies on opening the screen starting the service; get(0) is that start.
        return run(serviceStarts().get(0));
    }

    /** The service's overlay among the window manager's windows, or null. */
    private static View overlay(Service service) {
        Object windowManager = service.getSystemService(Context.WINDOW_SERVICE);
        // The overlay is matched by its context being the service. orElse(null) lets the stopping
        // test assert that the overlay is gone.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .filter(view -> view.getContext() == service).findFirst().orElse(null);
    }

    /** The orientation that the overlay's window asks of the window manager. */
    private static int requested(Service service) {
        // This reads the view root's window attributes, the ones the window manager holds, rather
        // than the view's own params; it throws if there is no overlay.
        return overlay(service).getViewRootImpl().mWindowAttributes.screenOrientation;
    }

    private static void assertHolds(Row row, Service service) {
        // The row's code is the assertion message, so a failure names the row.
        assertEquals(row.code, row.orientation, requested(service));
        assertEquals(row.code, row.layout, shadowOf(service).getLastForegroundNotification().contentView.getLayoutId());
        assertEquals(row.code, 7, shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void screenShowsTheActionBarTheSevenChoicesAndLoadsABanner() {
        Orentation_select screen = openScreen();

        assertEquals(app.getString(R.string.app_name), screen.getSupportActionBar().getTitle());
        // Seven radio buttons, one per row of CODES.
        assertEquals(7, ((RadioGroup) screen.findViewById(R.id.radioGroup1)).getChildCount());
        assertTrue(((AdView) screen.findViewById(R.id.adView)).isLoading());
    }

    @Test
    public void openingTheScreenStartsTheServiceWithAPlainIntent() {
        openScreen();

        List<Intent> starts = serviceStarts();
        assertEquals(1, starts.size());
        // With no "or" extra and nothing saved, the service below falls back to full sensor.
        assertFalse(starts.get(0).hasExtra("or"));
        Control_service service = run(starts.get(0)).get();
        assertTrue(Control_service.service_runing);
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, requested(service));
    }

    @Test
    public void eachSavedCodeIsCheckedOnTheScreenAndHeldOnAPlainStart() {
        // The rows "no" and "unknown" reuse the sensor row's ids. For example, with "unknown"
        // saved, sensor_radio0 must be checked and the overlay must ask for
        // SCREEN_ORIENTATION_FULL_SENSOR.
        Row sensor = CODES[CODES.length - 1];
        Row[] rows = Arrays.copyOf(CODES, CODES.length + 2);
        rows[CODES.length] = new Row("no", sensor.radio, sensor.button, sensor.orientation, sensor.layout);
        rows[CODES.length + 1] = new Row("unknown", sensor.radio, sensor.button, sensor.orientation, sensor.layout);
        for (Row row : rows) {
            // commit() writes at once, so the screen opened next reads the new code.
            preferences.edit().putString("or", row.code).commit();
            shadowOf(app).clearStartedServices();
            Orentation_select screen = openScreen();

            RadioGroup radios = (RadioGroup) screen.findViewById(R.id.radioGroup1);
            assertEquals(row.code, row.radio, radios.getCheckedRadioButtonId());
            // Each iteration creates a fresh service from that iteration's single start.
            assertHolds(row, run(serviceStarts().get(0)).get());
        }
    }

    @Test
    public void eachChoiceIsSavedAndSentToTheRunningService() {
        // A running service is needed here; with the service stopped, a click starts nothing, as
        // the test after this one checks.
        ServiceController<Control_service> service = startFromScreen();
        Orentation_select screen = openScreen();
        for (Row row : CODES) {
            shadowOf(app).clearStartedServices();
            screen.findViewById(row.radio).performClick();

            assertEquals(row.code, preferences.getString("or", null));
            List<Intent> starts = serviceStarts();
            assertEquals(row.code, 1, starts.size());
            assertEquals(row.code, starts.get(0).getStringExtra("or"));
            // withIntent delivers to the same service instance as a second start, id 2.
            service.withIntent(starts.get(0)).startCommand(0, 2);
            assertHolds(row, service.get());
        }
    }

    @Test
    public void aChoiceWhileTheServiceIsStoppedIsSavedButStartsNothing() {
        Orentation_select screen = openScreen();
        shadowOf(app).clearStartedServices();

        // service_runing is false from @Before and no service was created, so the click only
        // saves.
        screen.findViewById(R.id.protrat_radio3).performClick();

        assertEquals("p", preferences.getString("or", null));
        assertTrue(serviceStarts().isEmpty());
    }

    @Test
    public void backWithNoInterstitialLoadedFinishesAndAClosedOneRequestsTheNext() {
        Orentation_select screen = openScreen();
        InterstitialAd first = screen.mInterstitialAd;
        assertTrue(first.isLoading());

        // The field is replaced with an unloaded ad of the same unit id before the first ad's
        // listener reports a close. The assertion then shows that the close loads whichever ad the
        // field now holds. With no ad loaded, back finishes the screen.
        screen.mInterstitialAd = new InterstitialAd(screen);
        screen.mInterstitialAd.setAdUnitId(first.getAdUnitId());
        first.getAdListener().onAdClosed();
        assertTrue(screen.mInterstitialAd.isLoading());

        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theForegroundNotificationNamesTheAppAndOpensTheScreen() {
        Control_service service = startFromScreen().get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(7, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.active), notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(Orentation_select.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void withTheNotificationSettingOffTheServiceHoldsWithoutNotification() {
        // The setting is written before the service starts, which is when it matters.
        preferences.edit().putBoolean(app.getString(R.string.show_as_notification_pref_key), false).commit();

        Control_service service = startFromScreen().get();

        // No foreground notification was posted, yet the overlay still holds the orientation.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, requested(service));
    }

    @Test
    public void eachNotificationButtonStartsTheServiceWithItsCodeWhichIsSaved() {
        ServiceController<Control_service> service = startFromScreen();
        // The notification's remote views are inflated so their buttons can be clicked like
        // ordinary views.
        View buttons = shadowOf(service.get()).getLastForegroundNotification().contentView
                .apply(app, new FrameLayout(app));
        for (Row row : CODES) {
            shadowOf(app).clearStartedServices();
            buttons.findViewById(row.button).performClick();

            List<Intent> starts = serviceStarts();
            assertEquals(row.code, starts.get(0).getStringExtra("or"));
            assertTrue(starts.get(0).getBooleanExtra("from_notification", false));
            service.withIntent(starts.get(0)).startCommand(0, 2);
            // The preference is checked only after the service handles the start, so it is the
            // service that saves codes arriving from the notification.
            assertEquals(row.code, preferences.getString("or", null));
            assertHolds(row, service.get());
        }
    }

    @Test
    public void aStartFromTheScreenDoesNotSaveTheCodeAgain() {
        ServiceController<Control_service> service = startFromScreen();
        Orentation_select screen = openScreen();
        shadowOf(app).clearStartedServices();
        screen.findViewById(R.id.land_radio1).performClick();
        // The click saved "l"; overwriting it with "p" shows whether handling the screen's start
        // writes the preference again. It does not: the preference stays "p" while the overlay
        // asks for landscape.
        preferences.edit().putString("or", "p").commit();

        service.withIntent(serviceStarts().get(0)).startCommand(0, 2);

        assertEquals("p", preferences.getString("or", null));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, requested(service.get()));
    }

    @Test
    public void stoppingRemovesTheOverlayAndTheLastIntentIsRedelivered() {
        ServiceController<Control_service> service = startFromScreen();
        Intent last = serviceStarts().get(0);

        // The return value asks the system to resend the last intent if the service is killed.
        assertEquals(Service.START_REDELIVER_INTENT, service.get().onStartCommand(last, Service.START_FLAG_REDELIVERY, 2));
        service.destroy();

        assertFalse(Control_service.service_runing);
        assertNull(overlay(service.get()));
    }

    @Test
    public void aRestartWithNoIntentHoldsTheSavedCode() {
        preferences.edit().putString("or", "rp").commit();
        // The service is created but never started by the controller. The null intent below takes
        // the path with no intent, which must fall back to the saved "rp", the row at index 4.
        Control_service service = Robolectric.buildService(Control_service.class).create().get();

        service.onStartCommand(null, 0, 1);

        assertHolds(CODES[4], service);
    }
}
