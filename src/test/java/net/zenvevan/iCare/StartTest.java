package net.zenvevan.iCare;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the app launched as Android launches it, logging in with saved credentials
 * of a user of the data file (-Dicare.data, -Dicare.user, -Dicare.password); prints the screen
 * reached and its texts and writes it to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends BackendTest {
    @Test
    public void savedCredentialsReachHome() throws Exception {
        Intent home = logIn(System.getProperty("icare.user", DOCTOR), System.getProperty("icare.password", PASSWORD));
        Class<?> type = Class.forName(home.getComponent().getClassName());
        Activity screen = start(type.asSubclass(Activity.class), home);
        View root = screen.getWindow().getDecorView();
        // The screen is shown once its texts stop changing: its first calls have come back.
        final String[] shown = {""};
        waitFor(() -> {
            String now = texts(root);
            boolean same = now.equals(shown[0]);
            shown[0] = now;
            Thread.sleep(300);
            return same;
        });
        System.out.println("Reached " + type.getSimpleName() + "\n" + texts(root));
        Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (System.getProperty("icare.user") == null) {
            assertEquals(MainActivity.class, type);
        }
    }
}
