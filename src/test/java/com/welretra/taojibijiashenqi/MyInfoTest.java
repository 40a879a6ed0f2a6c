/*
 * Drives the My tab and the Settings screens, signed in and signed out, through profile rows,
 * avatar picking and cropping, cache clearing, version checks and the customer-service number.
 * Avatar tests write a solid-colour PNG to external storage and register Gallery as the "media"
 * content provider so the image picker lists just that file. pickAndCrop then steps through the
 * picker and crop screens and hands each result back to the calling screen. awaitPicture checks
 * the shown bitmap's squareness and centre colour rather than whole images, because the crop
 * rescales. Version tests change the server's SetVersion stub and restore version 1 in a finally
 * block, so later tests are not offered an update.
 */
package com.welretra.taojibijiashenqi;

import static com.welretra.taojibijiashenqi.AppDriver.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The My tab and Settings: profile, avatar, clear cache, update check, customer service. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {

    /** The phone's gallery as the picker reads it: one picture. */
    public static class Gallery extends ContentProvider {
        /**
         * Path returned by every query; pickAndCrop sets it before registering the provider.
         */
        static String picture;

        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Uri, columns, selection and order are ignored: each query gets one row with the one
            // DATA column holding the picture's path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture});
            return cursor;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, delete and update report zero rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    /** Opens the My tab once the Home tab has its replies (HomeFragment fails on replies that come after it closes). */
    private static Activity myTab(final Activity main) {
        // Ends when the feed list is gone or has rows beyond its header and footer while the
        // banner has pages; && binds tighter than ||, so feed == null alone ends the wait.
        AppDriver.await("the home feed", new Callable<Boolean>() {
            public Boolean call() {
                ListView feed = (ListView) main.findViewById(R.id.mXListView);
                ViewPager banners = (ViewPager) main.findViewById(R.id.daimajia_slider_viewpager);
                return feed == null || feed.getCount() > feed.getHeaderViewsCount() + feed.getFooterViewsCount()
                        && banners.getAdapter().getCount() > 0;
            }
        });
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Lets tab 3, the My tab, attach its fragment before callers search its views.
        AppDriver.idle();
        return main;
    }

    /** In the started picker, picks the gallery's one picture (a plain colour) and crops it. */
    private static void pickAndCrop(Activity caller, int colour) throws Exception {
        // A nanoTime name gives each call its own file.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/" + System.nanoTime() + ".png");
        picture.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(picture);
        // 80 by 60 is not square, so awaitPicture's square check shows the crop step ran.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Gallery.picture = picture.getPath();
        // Registering under the "media" authority routes the picker's MediaStore queries to
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");

        Activity picker = AppDriver.next("ImageSelectActivity");
        GridView grid = (GridView) picker.findViewById(R.id.grid);
        // Taps the grid's first cell, the gallery's only picture.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // Hands the picker's result to the caller, which then starts the crop screen.
        returnResult(caller, picker);
        Activity crop = AppDriver.next("CropImageActivity");
        AppDriver.click(crop, R.id.btn_done);
        // Hands the crop's result to the caller, which shows or saves the picture.
        returnResult(caller, crop);
    }

    /** Waits until the view shows a picture of this colour (the square crop of a picked picture). */
    private static void awaitPicture(final ImageView view, final int colour) {
        AppDriver.await("the picture in " + view, new Callable<Boolean>() {
            public Boolean call() {
                // A placeholder drawable that is not a bitmap keeps the wait going.
                if (!(view.getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
                // Centre pixel within 16 of the colour in red and blue: Color.RED has red 255 and
                // blue 0, Color.BLUE the reverse, so the two test colours cannot pass for each
                // other; green is not checked.
                int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
                return shown.getWidth() == shown.getHeight()
                        && Math.abs(Color.red(pixel) - Color.red(colour)) < 16
                        && Math.abs(Color.blue(pixel) - Color.blue(colour)) < 16;
            }
        });
    }

    /** The message of one of the app's tip dialogs (null for other dialogs). */
    private static String tip(Dialog dialog) {
        // A null dialog, or one without the tip text view, gives null, which awaitDialog's equals
        // never matches.
        TextView text = dialog == null ? null : (TextView) dialog.findViewById(R.id.tv_tip_dialog_content);
        return text == null ? null : text.getText().toString();
    }

    private static Dialog awaitDialog(final String text) {
        AppDriver.await("dialog " + text, new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The dialog must be showing, so an earlier dismissed dialog with the same text
                // does not end the wait.
                return dialog != null && dialog.isShowing() && text.equals(tip(dialog));
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static Activity settings(Activity main) {
        // Settings opens from its My tab row; myTab first waits for the home feed.
        AppDriver.click(myTab(main), R.id.arrow_myinfo_settings_title);
        return AppDriver.next("SettingsActivity_");
    }

    @Test
    public void profileShowsNamePointsAndRowsOpenTheirScreens() {
        final Activity main = myTab(AppDriver.launchToMain("13800000000", "123456"));
        AppDriver.await("the account's name", new Callable<Boolean>() {
            public Boolean call() {
                // The name arrives from the server after the tab shows, so it is awaited.
                return "测试用户".equals(((TextView) main.findViewById(R.id.uname)).getText().toString());
            }
        });
        TextView points = (TextView) main.findViewById(R.id.uinfo);
        assertEquals(View.VISIBLE, points.getVisibility());
        assertEquals("积分：2000", points.getText().toString());

        // Rows and screens pair by index; both order rows open OrderActivity_.
        int[] rows = {R.id.arrow_myinfo_mybuy, R.id.waitPay, R.id.arrow_myinfo_receiving_address, R.id.arrow_myinfo_settings_title};
        String[] screens = {"OrderActivity_", "OrderActivity_", "ManageAddressActivity_", "SettingsActivity_"};
        for (int i = 0; i < rows.length; i++) {
            AppDriver.click(main, rows[i]);
            Intent intent = AppDriver.nextIntent();
            assertTrue(intent.getComponent().getClassName().endsWith(screens[i]));
        }
    }

    @Test
    public void signedOutTheRowsAndTheAvatarAskToSignIn() {
        Activity main = myTab(AppDriver.launchToMain(null, null));
        assertEquals("未登录，点击登录", ((TextView) main.findViewById(R.id.uname)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.uinfo).getVisibility());
        // Signed out, the avatar, settings and refund rows each open the login screen.
        for (int id : new int[] {R.id.uheader, R.id.arrow_myinfo_settings_title, R.id.refund}) {
            AppDriver.click(main, id);
            assertTrue(AppDriver.nextIntent().getComponent().getClassName().endsWith("LoginActivity_"));
        }
    }

    @Test
    public void avatarFromMyTabIsUploadedAndShowsAfterRestart() throws Exception {
        // A new account, so its avatar does not show up in other tests.
        String phone = AppDriver.newAccount();
        Activity main = myTab(AppDriver.launchToMain(phone, "123456"));
        AppDriver.click(main, R.id.uheader);
        // main is the caller, so the cropped picture returns to the My tab.
        pickAndCrop(main, Color.RED);
        awaitPicture((ImageView) main.findViewById(R.id.uheader), Color.RED);

        // Settings' avatar screen starts from the new avatar; saving it unchanged sends nothing.
        AppDriver.click(settings(main), R.id.arrow_myinfo_avatar);
        Activity avatar = AppDriver.next("AvatarActivity_");
        awaitPicture((ImageView) avatar.findViewById(R.id.iv_avatar), Color.RED);
        // Saving the picture unchanged still shows the success toast and closes the screen.
        AppDriver.click(avatar, R.id.btn_avatar_save);
        AppDriver.awaitToast(avatar.getString(R.string.myinfo_change_avatar_succeed));
        assertTrue(avatar.isFinishing());

        // A fresh launch and sign-in still shows red, so the avatar outlived the first session.
        main = myTab(AppDriver.launchToMain(phone, "123456"));
        awaitPicture((ImageView) main.findViewById(R.id.uheader), Color.RED);
    }

    @Test
    public void avatarFromSettingsIsSavedAndShownOnMyTab() throws Exception {
        String phone = AppDriver.newAccount();
        Activity main = AppDriver.launchToMain(phone, "123456");
        AppDriver.click(settings(main), R.id.arrow_myinfo_avatar);
        final Activity avatar = AppDriver.next("AvatarActivity_");
        // Before any picture is picked, saving reports failure.
        AppDriver.click(avatar, R.id.btn_avatar_save);
        AppDriver.awaitToast(avatar.getString(R.string.myinfo_change_avatar_failed));

        AppDriver.click(avatar, R.id.iv_avatar);
        pickAndCrop(avatar, Color.BLUE);
        awaitPicture((ImageView) avatar.findViewById(R.id.iv_avatar), Color.BLUE);
        AppDriver.click(avatar, R.id.btn_avatar_save);
        AppDriver.await("the avatar screen to close", new Callable<Boolean>() {
            public Boolean call() {
                return avatar.isFinishing();
            }
        });
        // Pausing and resuming main makes the My tab read the avatar again after the avatar screen
        // closed.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        awaitPicture((ImageView) myTab(main).findViewById(R.id.uheader), Color.BLUE);
    }

    @Test
    public void clearCacheDeletesTheCachedImages() throws Exception {
        Activity settings = settings(AppDriver.launchToMain("13800000000", "123456"));
        // The cached file sits in a nested folder under Contents.imagepath, so clearing must reach
        // nested files.
        File cached = new File(Contents.imagepath, "12/345678.0");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile());
        AppDriver.click(settings, R.id.arrow_myinfo_clear_cache);
        // Checked right after the click, so the deletion happens during the click.
        assertFalse(cached.exists());
        assertEquals(settings.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The dialog text for version 2 with the description "修复若干问题".
     */
    private static final String NEWER = "发现新版本，更新内容：\n修复若干问题";

    @Test
    public void versionCheckSaysLatestThenDownloadsANewerVersionAndAsksToInstall() throws Exception {
        AppDriver.click(settings(AppDriver.launchToMain("13800000000", "123456")), R.id.arrow_myinfo_version);
        Activity version = AppDriver.next("VersionUpdateActivity_");
        assertEquals("当前版本：1.0", ((TextView) version.findViewById(R.id.tv_version_name)).getText().toString());
        AppDriver.click(version, R.id.btn_version_check);
        // The default stub reports the current version, so the check answers "latest".
        AppDriver.click(awaitDialog("已是最新版本，当前版本：1.0"), R.id.btn_tip_dialog_positive);

        // versionCode 2 is newer than the installed version 1.0.
        AppDriver.stub("SetVersion", "versionCode", "2", "version", "2.0", "description", "修复若干问题");
        try {
            AppDriver.click(version, R.id.btn_version_check);
            AppDriver.click(awaitDialog(NEWER), R.id.btn_tip_dialog_positive);
            // Confirming the update queues a download and says so in a toast.
            assertEquals(version.getString(R.string.Set_exit_adddownloadtask), ShadowToast.getTextOfLatestToast());
            final Intent[] install = new Intent[1];
            // getNextStartedActivity removes each intent it returns, so non-matching starts are
            // skipped while polling for the install screen.
            AppDriver.await("the install screen", new Callable<Boolean>() {
                public Boolean call() {
                    install[0] = shadowOf(AppDriver.app()).getNextStartedActivity();
                    return install[0] != null && Intent.ACTION_VIEW.equals(install[0].getAction());
                }
            });
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            assertEquals("file://" + Contents.apkpath, install[0].getDataString());
            // The downloaded file is checked byte for byte, including the version name and code
            // from the stub.
            assertEquals("stand-in update package, version 2.0 (2)\n",
                    new String(Files.readAllBytes(new File(Contents.apkpath).toPath()), "UTF-8"));
            NotificationManager notices = (NotificationManager) version.getSystemService(Context.NOTIFICATION_SERVICE);
            // The first posted notification reports the finished download.
            assertEquals(version.getString(R.string.DownloadNotifier_download_finish), shadowOf(
                    shadowOf(notices).getAllNotifications().get(0)).getContentText());
        } finally {
            // Restores version 1 even when an assertion failed.
            AppDriver.stub("SetVersion", "versionCode", "1", "version", "1.0", "description", "当前版本");
        }
    }

    @Test
    public void dailyCheckOffersANewerVersionOnceADay() {
        // The daily check runs on launch even when signed out.
        AppDriver.stub("SetVersion", "versionCode", "2", "version", "2.0", "description", "修复若干问题");
        try {
            AppDriver.launchToMain(null, null);
            Dialog offer = awaitDialog(NEWER);
            AppDriver.click(offer, R.id.btn_tip_dialog_negative);
            assertFalse(offer.isShowing());
            // Declining stores the check time under "versiontime", above zero.
            assertTrue(AppDriver.prefs().getLongValue("versiontime") > 0);

            // Started again the same day, the app does not ask again.
            myTab(AppDriver.launchToMain(null, null));
            // Counts every dialog shown across both launches with the update text; exactly 1 shows
            // the second launch did not ask.
            int offers = 0;
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                offers += NEWER.equals(tip(shown)) ? 1 : 0;
            }
            assertEquals(1, offers);
        } finally {
            AppDriver.stub("SetVersion", "versionCode", "1", "version", "1.0", "description", "当前版本");
        }
    }

    @Test
    public void customerServiceDialsTheNumber() {
        AppDriver.click(settings(AppDriver.launchToMain("13800000000", "123456")), R.id.arrow_myinfo_feedback);
        Activity feedback = AppDriver.next("FeedbackActivity_");
        // The button opens the dialer with the number rather than calling.
        AppDriver.click(feedback, R.id.btn_feedback);
        Intent call = AppDriver.nextIntent();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:4001234567", call.getDataString());
    }
}
