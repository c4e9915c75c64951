package com.garmeren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garmeren.view.MainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app in its host, Robolectric, against the web-service
 * replacement, the way a user starts it from the launcher. It prints what the home screen shows
 * and writes a picture of it to target/screen.png. Not part of the test run (its name is no test's).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost extends AppTestBase {
    @Test
    public void run() throws Exception {
        MainActivity main = start();
        settle(1000);
        View screen = main.getWindow().getDecorView();
        System.out.println("---- the screen shows ----\n" + texts(screen) + "-------------------------");
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("picture of the screen: " + png.getAbsolutePath());
    }
}
