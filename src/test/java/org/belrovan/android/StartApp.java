/*
 * Launches the app's entry screen under Robolectric beside the ServerRule stub, prints its visible
 * widgets and renders the whole window into a PNG under target. start() gets the activity from
 * LauncherTest.launch() and hands the decor view to print, which walks the tree depth first. It
 * then draws the same view into a bitmap and writes it out. JUnit applies the rule around start(),
 * so whatever the stub server sets up is in place while the launcher runs.
 */
package org.belrovan.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.belrovan.android.intro.LauncherTest;
import org.belrovan.stubs.server.ServerRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): opens the app in Robolectric from the manifest's launcher, beside
 * the replacement server, prints what the first screen shows and saves it as target/start-screen.png.
 * Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Rule
    public final ServerRule server = new ServerRule();

    @Test
    public void start() throws Exception {
        Activity activity = LauncherTest.launch();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getName());
        print(root);

        // The bitmap takes the decor view's laid-out size under the configured qualifiers; a width
        // or height of zero would make createBitmap throw before anything is drawn.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor is not visible, so returning here drops
        // the whole hidden subtree and none of its children are printed.
        if (!view.isShown()) {
            return;
        }
        // The order of checks matters: EditText and Button extend TextView, and CompoundButton
        // extends Button, so the narrower types are tested first; a plain TextView prints only
        // when it holds at least one character.
        if (view instanceof EditText) {
            System.out.println("  field:  " + ((EditText) view).getHint() + " [" + ((EditText) view).getText() + "]");
        } else if (view instanceof CompoundButton) {
            System.out.println("  switch: " + ((TextView) view).getText() + (((CompoundButton) view).isChecked() ? " (on)" : " (off)"));
        } else if (view instanceof android.widget.Button) {
            System.out.println("  button: " + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  text:   " + ((TextView) view).getText());
        }
        // Recursion covers every child of a shown group, so the output follows the layout's
        // nesting order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
