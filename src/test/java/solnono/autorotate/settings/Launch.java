/*
 * Runs the app under Robolectric with native graphics the way a phone would launch it. It resolves
 * the package's launcher intent and builds the activity that intent names. It then takes the
 * service intent recorded during that activity's setup and creates and starts the service it
 * names. Finally it draws the activity's window and the foreground notification's inflated view
 * into PNG files and prints the saved "or" preference, the overlay's requested orientation and the
 * notification's title and text.
 */
package solnono.autorotate.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Runs the app in Robolectric as a phone would: opens the launcher's activity, creates the service
 * that it starts, writes PNGs of the screen and of the notification into target/ and prints what
 * they hold. The README's start command: mvn -B test -Dtest=Launch. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package manager returns the activity declared for the launcher, or null if there is
        // none, in which case the next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screenClass =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and visible. That lays out its
        // views and records the service start that is read next.
        Activity screen = Robolectric.buildActivity(screenClass, launcher).setup().get();

        // The ads library also asks for a service of another app; the screen's own intent names its class.
        Intent started = shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent() != null).findFirst().get();
        Class<? extends Service> serviceClass =
                (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        // Flags 0 and start id 1 make this the service's first start.
        Service service = Robolectric.buildService(serviceClass, started).create().startCommand(0, 1).get();

        write(screen.getWindow().getDecorView(), "target/screen.png");
        WindowManager windowManager = (WindowManager) service.getSystemService(Service.WINDOW_SERVICE);
        // The window manager also holds the activity's windows, so the overlay is picked as the
        // view whose context is the service; get() throws if the service added none.
        View overlay = ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews().stream()
                .filter(view -> view.getContext() == service).findFirst().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's remote views are inflated against a FrameLayout parent so they get
        // layout params.
        View content = notification.contentView.apply(app, new FrameLayout(app));
        // The width is fixed at 480 pixels and the height is left unspecified, so the content
        // takes its own height; without measure and layout the view is 0 by 0 and write cannot
        // make a bitmap.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        write(content, "target/notification.png");

        // "no" is printed when nothing was saved under "or".
        System.out.println("saved orientation: "
                + PreferenceManager.getDefaultSharedPreferences(app).getString("or", "no"));
        System.out.println("overlay screenOrientation: "
                + ((WindowManager.LayoutParams) overlay.getLayoutParams()).screenOrientation);
        System.out.println("notification title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("notification text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println("wrote target/screen.png and target/notification.png");
    }

    /**
     * Bitmap.createBitmap throws if the width or height is 0, so the view must already be laid
     * out. PNG is lossless, so the quality of 100 is ignored. The path is relative to the working
     * directory, and FileOutputStream fails if target/ does not exist.
     */
    private static void write(View view, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
