package com.dravelor.bbq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravelor.bbq.helper.PreferenceHelper;
import com.dravelor.bbq.stub.BackCamera;
import com.dravelor.bbq.stub.Thermometer;
import com.dravelor.bbq.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start on its host here, Robolectric (README: mvn test -Dtest=AppStart [-Dstart.address=...]).
 * It launches MainActivity on a phone with Bluetooth on and Bluetooth LE present, with the thermometer
 * stand-in in range, the back camera stand-in and its storage mounted; it creates each service and launches
 * each activity that the app starts, lets a few seconds pass, prints what reached the screen and writes it to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BackCamera.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackCamera.install(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String address = System.getProperty("start.address", "").trim();
        if (address.isEmpty()) {
            Thermometer.install(app);
        } else {
            Thermometer.install(app, address);
            // The address that Settings -> Pair stored on an earlier run.
            PreferenceHelper.initialize(app);
            PreferenceHelper.getInstance().setDeviceAddress(address);
        }

        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int second = 0; second < 5; second++) {
            shown = hostStep(app, shown);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        shown = hostStep(app, shown);

        System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getActionBar().getTitle());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        File png = new File("target/start.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen written to " + png.getAbsolutePath());
    }

    /** The host's part: creates each service and launches each activity that the app asked for. */
    @SuppressWarnings("unchecked")
    private static Activity hostStep(Application app, Activity shown) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        while ((intent = shadowOf(shown).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) {
                Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                shown = Robolectric.buildActivity(activity, intent).setup().get();
            }
        }
        ShadowLooper.idleMainLooper();
        return shown;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId() == View.NO_ID ? android.R.id.text1 : view.getId())
                    + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
