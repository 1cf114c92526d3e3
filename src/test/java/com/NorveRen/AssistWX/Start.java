package com.NorveRen.AssistWX;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.NorveRen.AssistWX.widget.HudView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Starts the app with Robolectric as its host (README: mvn -q test -Dtest=Start). The host does
 * what the device and the user do: media info for the raw clips, the granted permissions, the
 * overlay permission, and the accessibility service enabled and connected. Then the launcher
 * activity starts, and the launcher screen and the floating HUD are saved as PNGs under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = TestHost.prepare();
        // These grants stand in for what the user does on a device: the overlay, accessibility
        // switched on, and the service listed as package/class.
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AssistWXService.class.getName());
        Robolectric.setupService(AssistWXService.class).onServiceConnected();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // The launcher is found through the manifest's MAIN/LAUNCHER entry, and the first match is
        // taken.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the posted work, including showing the HUD, before the launcher screenshot.
        TestHost.idleMain();
        save(activity.getWindow().getDecorView(), "launcher.png");

        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View hud = null;
        // If several HudViews are attached, the last one is kept.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view instanceof HudView) hud = view;
        }
        // With no HUD, only the launcher PNG is written, and the run ends without failing.
        if (hud == null) {
            System.out.println("The HUD did not show");
            return;
        }
        // Idling after the tap lets the expanded row settle before it is drawn.
        hud.findViewById(R.id.hud_toggle).performClick();  // the user taps the HUD to expand it
        TestHost.idleMain();
        save(hud, "hud.png");
    }

    private static void save(View view, String name) throws IOException {
        // Width 0 means there was no layout pass. This is the case for a view held by the shadow
        // window manager, so it is measured within 1080 × 1920 first.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Bitmap.createBitmap throws if either size is 0, so the view must have been laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory. FileOutputStream fails if target does not
        // exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
