/*
 * Keeps the screen in a chosen orientation by holding a 1x1 overlay window whose layout parameters
 * request that orientation, and by showing an ongoing notification with one button per
 * orientation. onCreate adds the overlay once; each onStartCommand takes an orientation code from
 * the intent's "or" extra or, when that is absent, from the "or" preference, writes it into the
 * shared params and pushes them with updateViewLayout. Notification buttons send this same service
 * an intent carrying the code plus a from_notification flag, which also makes it save the code.
 * The static service_runing flag tells the settings activity whether to forward choices, and
 * onDestroy removes the overlay.
 */
package solnono.autorotate.settings;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RemoteViews;
import android.widget.TextView;

public class Control_service extends Service {

    /**
     * Set true in onCreate and false in onDestroy; Orentation_select reads it from another
     * component to decide whether to send a new choice, so it is volatile.
     */
    static volatile boolean service_runing = false;
    /**
     * Holds the live instance between onCreate and onDestroy, and null otherwise.
     */
    static Service app_service = null;
    /**
     * Obtained in onCreate and nulled in onDestroy, so it is only usable between those calls.
     */
    WindowManager windowManager;

    TextView textView;
    /**
     * One params object is reused for the whole service life; onStartCommand only changes its
     * screenOrientation and then re-applies it with updateViewLayout.
     */
    LayoutParams params;

    /**
     * Started only, never bound; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Raised before the overlay exists, so a choice forwarded early still reaches
        // onStartCommand, which runs after onCreate.
        service_runing = true;

        windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

        // A 1x1 invisible overlay whose requested orientation forces the screen orientation
        textView = new TextView(this);
        // TYPE_PHONE lets the view sit above other apps, and FLAG_NOT_FOCUSABLE keeps key input
        // going to the app underneath while the overlay is shown.
        params = new LayoutParams(1, 1, LayoutParams.TYPE_PHONE, LayoutParams.FLAG_HARDWARE_ACCELERATED | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.x = 0;
        params.y = 0;

        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Added once here; every later orientation change reuses this view through
        // updateViewLayout, and onDestroy must remove it.
        windowManager.addView(textView, params);

        app_service = this;
    }

    /**
     * Maps an orientation code to an ActivityInfo constant: "l" landscape, "rl" reverse landscape,
     * "sl" sensor landscape, "p" portrait, "rp" reverse portrait, "sp" sensor portrait, and any
     * other value full sensor. For example an intent with "or" = "rp" sets
     * SCREEN_ORIENTATION_REVERSE_PORTRAIT and, if notifications are on, posts the r_portrate
     * layout.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String orent = null;
        // If intent is null the call throws, the exception is swallowed and orent stays null, so
        // the saved preference is used instead.
        try {
            orent = intent.getStringExtra("or");
        } catch (Exception e) {
        }

        Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setSmallIcon(getnotification_icon());
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so the orientation buttons stay in the shade until
        // stopForeground or service stop.
        builder.setOngoing(true);

        builder.setContentTitle(this.getResources().getString(R.string.app_name));
        builder.setContentText(this.getResources().getString(R.string.active));

        Intent notificationIntent = new Intent(this, Orentation_select.class);
        // Request code 100 keeps this activity PendingIntent apart from the service PendingIntents
        // with codes 1 to 7 built in populate_remote_view.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Defaults to true when the setting has never been saved; when false, no notification is
        // built and startForeground is not called, though the orientation is still applied.
        final boolean show_as_notification = sharedPreferences.getBoolean(this.getResources().getString(R.string.show_as_notification_pref_key), true);


        // Plain start (from the settings screen or a restart): the saved code is re-applied and
        // nothing is written back.
        if (orent == null) {
            // An unsaved preference gives "no", which matches no branch and lands in the full
            // sensor case below.
            String saved_screen_orientationString = sharedPreferences.getString("or","no");
            if (saved_screen_orientationString.equals("l")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.landscape_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    // Every branch uses notification id 7, so each call replaces the one
                    // notification instead of stacking a new one.
                    this.startForeground(7, note);
                }
            } else if (saved_screen_orientationString.equals("rl")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.r_landscape_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }
            } else if (saved_screen_orientationString.equals("sl")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.sensor_landscape_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }
            } else if (saved_screen_orientationString.equals("p")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.portrate_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }

            } else if (saved_screen_orientationString.equals("rp")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.r_portrate_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }

            } else if (saved_screen_orientationString.equals("sp")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.sensor_portrate_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }

            } else {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.sensor_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }
            }
            // Changing params alone does not affect the window; this call pushes the new
            // screenOrientation to the overlay.
            windowManager.updateViewLayout(textView, params);


        } else {
            // Explicit code from the activity or a notification button.
            if (orent.equals("l")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.landscape_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }
                // Only notification taps save the code here; the settings activity saves its own
                // choice before sending, so saving again is left to this flag.
                boolean from_notifi = intent.getBooleanExtra("from_notification", false);
                if (from_notifi) {
                    Editor editor = sharedPreferences.edit();
                    editor.putString("or", "l");
                    editor.commit();
                }
            } else if (orent.equals("rl")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.r_landscape_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }
                boolean from_notifi = intent.getBooleanExtra("from_notification", false);
                if (from_notifi) {
                    Editor editor = sharedPreferences.edit();
                    editor.putString("or", "rl");
                    editor.commit();
                }
            } else if (orent.equals("sl")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.sensor_landscape_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }
                boolean from_notifi = intent.getBooleanExtra("from_notification", false);
                if (from_notifi) {
                    Editor editor = sharedPreferences.edit();
                    editor.putString("or", "sl");
                    editor.commit();
                }
            } else if (orent.equals("p")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.portrate_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }
                boolean from_notifi = intent.getBooleanExtra("from_notification", false);
                if (from_notifi) {
                    Editor editor = sharedPreferences.edit();
                    editor.putString("or", "p");
                    editor.commit();
                }

            } else if (orent.equals("rp")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.r_portrate_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }
                boolean from_notifi = intent.getBooleanExtra("from_notification", false);
                if (from_notifi) {
                    Editor editor = sharedPreferences.edit();
                    editor.putString("or", "rp");
                    editor.commit();
                }

            } else if (orent.equals("sp")) {

                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.sensor_portrate_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }
                boolean from_notifi = intent.getBooleanExtra("from_notification", false);
                if (from_notifi) {
                    Editor editor = sharedPreferences.edit();
                    editor.putString("or", "sp");
                    editor.commit();
                }

            } else {
                // Covers "s" and any unknown code; the stored value is normalised to "s", which
                // both this service and the activity treat as full sensor.
                this.params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

                if (show_as_notification) {
                    RemoteViews notifi_view = new RemoteViews(getPackageName(), R.layout.sensor_notification_selected);
                    populate_remote_view(notifi_view);
                    builder.setContent(notifi_view);

                    Notification note = builder.build();
                    this.startForeground(7, note);
                }
                boolean from_notifi = intent.getBooleanExtra("from_notification", false);
                if (from_notifi) {
                    Editor editor = sharedPreferences.edit();
                    editor.putString("or", "s");
                    editor.commit();
                }

            }
            windowManager.updateViewLayout(textView, params);
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the last explicit choice is applied again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Clears the running flag first so the activity stops forwarding choices, then removes the
     * overlay, which releases the forced orientation.
     */
    @Override
    public void onDestroy() {
        service_runing = false;
        windowManager.removeView(textView);
        windowManager = null;
        app_service = null;

        super.onDestroy();
    }

    /**
     * Wires each of the seven notification buttons to a service intent with its code and
     * from_notification set. Extras do not make two PendingIntents distinct, so the separate
     * request codes 1 to 7 keep FLAG_UPDATE_CURRENT from merging them into one whose extras the
     * last call would overwrite.
     */
    private void populate_remote_view(RemoteViews notif) {

        Intent landscap_intent = new Intent(this, Control_service.class);
        landscap_intent.putExtra("or", "l");
        landscap_intent.putExtra("from_notification", true);
        PendingIntent landscap_pendingIntent = PendingIntent.getService(this, 1, landscap_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.setOnClickPendingIntent(R.id.landscape_imageView1, landscap_pendingIntent);

        Intent r_landscap_intent = new Intent(this, Control_service.class);
        r_landscap_intent.putExtra("or", "rl");
        r_landscap_intent.putExtra("from_notification", true);
        PendingIntent r_landscap_pendingIntent = PendingIntent.getService(this, 2, r_landscap_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.setOnClickPendingIntent(R.id.r_landscape_imageView2, r_landscap_pendingIntent);

        Intent sensor_landscap_intent = new Intent(this, Control_service.class);
        sensor_landscap_intent.putExtra("or", "sl");
        sensor_landscap_intent.putExtra("from_notification", true);
        PendingIntent sensor_landscap_pendingIntent = PendingIntent.getService(this, 3, sensor_landscap_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.setOnClickPendingIntent(R.id.sensor_landscape_imageView3, sensor_landscap_pendingIntent);

        Intent portrate_intent = new Intent(this, Control_service.class);
        portrate_intent.putExtra("or", "p");
        portrate_intent.putExtra("from_notification", true);
        PendingIntent portrate_pendingIntent = PendingIntent.getService(this, 4, portrate_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.setOnClickPendingIntent(R.id.portrate_imageView4, portrate_pendingIntent);

        Intent r_portrate_intent = new Intent(this, Control_service.class);
        r_portrate_intent.putExtra("or", "rp");
        r_portrate_intent.putExtra("from_notification", true);
        PendingIntent r_portrate_pendingIntent = PendingIntent.getService(this, 5, r_portrate_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.setOnClickPendingIntent(R.id.r_portrate_imageView4, r_portrate_pendingIntent);

        Intent s_portrate_intent = new Intent(this, Control_service.class);
        s_portrate_intent.putExtra("or", "sp");
        s_portrate_intent.putExtra("from_notification", true);
        PendingIntent s_portrate_pendingIntent = PendingIntent.getService(this, 6, s_portrate_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.setOnClickPendingIntent(R.id.sensor_portrate_imageView4, s_portrate_pendingIntent);

        Intent sensor_intent = new Intent(this, Control_service.class);
        sensor_intent.putExtra("or", "s");
        sensor_intent.putExtra("from_notification", true);
        PendingIntent sensorpendingIntent = PendingIntent.getService(this, 7, sensor_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notif.setOnClickPendingIntent(R.id.sensor_imageView7, sensorpendingIntent);
    }

    /**
     * From Lollipop on, uses the note drawable as the small icon; older versions use the launcher
     * icon.
     */
    private int getnotification_icon(){

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            return R.drawable.note;
        }else{
            return  R.drawable.ic_launcher;
        }

    }

}
