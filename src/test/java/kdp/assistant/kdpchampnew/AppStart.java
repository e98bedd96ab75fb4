package kdp.assistant.kdpchampnew;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): with the stand-in running, opens the app as Android does, from the
 * manifest's launcher activity to the next screen, and prints what it shows. Not a test: surefire runs it
 * only when named with -Dtest=AppStart. -Dkdp.username and -Dkdp.password save a returning user's login.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppCase {

    @Test
    public void start() throws Exception {
        String username = System.getProperty("kdp.username");
        String password = System.getProperty("kdp.password");
        if (username != null && password != null) {
            saveLogin(username, password);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = open(launch);
        Intent next = nextStartedActivity();
        screen = open(next);
        screenshot(screen);
    }

    @SuppressWarnings("unchecked")
    Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className(intent));
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("Screen: " + type.getSimpleName());
        if (screen.findViewById(R.id.webview) != null && !screen.isFinishing()) {
            System.out.println("WebView posts the login to: " + postedUrl(screen));
        }
        return screen;
    }

    static void screenshot(Activity screen) throws IOException {
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
