package com.lordevex.blood.pressure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the app in its host (Robolectric) as the Android launcher does and
 * saves a picture of the start screen to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        // Clears statics so the run starts like a new app process.
        TestHost.newProcess();
        // launch also idles, so background loading has ended before the picture is taken.
        MainActivity activity = TestHost.launch();
        System.out.println("Started " + TestHost.screen(activity).getClass().getSimpleName()
                + "; picture: " + TestHost.saveScreen(activity, "start").getAbsolutePath());
    }
}
