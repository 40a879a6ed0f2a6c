package com.welretra.taojibijiashenqi;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentTabHost;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches the app from its launcher against the replacement server,
 * goes through the notice and the guide to the main screen and its tabs, and writes a PNG of each
 * screen to target/screens/ while printing the texts on it. Not a test of anything.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    private int shot;

    @Test
    public void start() throws Exception {
        Activity splash = AppDriver.launch();
        Dialog notice = AppDriver.latestDialog();
        screen("notice", notice.getWindow().getDecorView());
        AppDriver.click(notice, R.id.btn_tip_dialog_positive);
        screen("guide", splash.getWindow().getDecorView());
        AppDriver.finishGuide(splash);
        Activity main = AppDriver.next("MainActivity_");
        AppDriver.settle();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        String[] names = {"home", "search", "cart", "my"};
        for (int i = 0; i < names.length; i++) {
            tabs.setCurrentTab(i);
            AppDriver.settle();
            screen("main-" + names[i], main.getWindow().getDecorView());
        }
    }

    private void screen(String name, View root) throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++shot, name));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + file + ": " + AppDriver.texts(root));
    }
}
