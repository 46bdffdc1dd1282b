/*
 * Lists this app's launcher activities through the package manager and drives each one with a
 * ScreenDriver. For each it prints the toolbar title and the row titles, draws the window's decor
 * view into a bitmap and writes it as a PNG. The drivers are not rules, so after() never runs, and
 * every screen stays open until the run ends.
 */
package com.brilaRia.aghani.hazina.music;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * README's start command (not a test: surefire runs it only by name). Opens every launcher screen
 * of the manifest as a user would, prints its title and track rows and saves its screenshot to
 * target/screens/[screen].png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreenDriver.ManagedDialogs.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // activityInfo.name is the fully qualified class name, as Class.forName needs.
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // Each screen gets a copy of the launcher intent, never the shared one.
            ScreenDriver driver = new ScreenDriver(screen).open(new Intent(launcher));
            Activity activity = driver.activity();
            System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            for (int i = 0; i < driver.rowCount(); i++) {
                System.out.println("  " + driver.row(i).getText());
            }

            // NATIVE graphics mode makes draw produce real pixels. The qualifiers fix the window
            // size: 360dp at xhdpi's factor of 2 gives 720 by 1280 px.
            View window = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            File file = new File("target/screens/" + screen.getSimpleName() + ".png");
            // Creates target/screens for the first screen; later calls find it already there.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("  " + file);
        }
    }
}
