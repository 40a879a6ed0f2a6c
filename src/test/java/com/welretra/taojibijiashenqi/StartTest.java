/*
 * Drives the app from launch through AppDriver and checks each stage a user meets: the network
 * notice, the three-page guide, the four main tabs, automatic sign-in with a saved account, and
 * the exit prompt. Each test launches its own app, either at the splash or straight through to the
 * main activity, and asserts on views, dialogs and the "show_netRemind" preference. A default of
 * true is passed when reading that preference, so a missing key reads as true.
 */
package com.welretra.taojibijiashenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.activity.home.HomeFragment;
import com.welretra.taojibijiashenqi.activity.myinfo.MyInfoFragment;
import com.welretra.taojibijiashenqi.activity.search.SearchFragment;
import com.welretra.taojibijiashenqi.activity.shoppingcart.ShoppingCartFragment;
import com.welretra.taojibijiashenqi.http.HttpConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Tapping the app's icon: notice, guide, automatic sign-in, the main tabs, exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsNoticeThenGuideThenMainTabs() {
        Activity splash = AppDriver.launch();
        Dialog notice = AppDriver.latestDialog();
        assertTrue(notice.isShowing());
        assertEquals(splash.getString(R.string.common_remind_info),
                ((TextView) notice.findViewById(R.id.tv_common_tip)).getText().toString());
        ((CheckBox) notice.findViewById(R.id.cb_checkbox_remind)).setChecked(true);
        AppDriver.click(notice, R.id.btn_tip_dialog_positive);
        assertFalse(AppDriver.prefs().getBooleanValue("show_netRemind", true));

        ViewPager guide = (ViewPager) splash.findViewById(R.id.viewpager);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The guide pager holds exactly three pages.
        assertEquals(3, guide.getAdapter().getCount());
        AppDriver.finishGuide(splash);

        // The main activity is reached only after the guide is finished, and it opens signed out
        // because no account was saved.
        FragmentActivity main = (FragmentActivity) AppDriver.next("MainActivity_");
        assertFalse(MyApplication.getInstance().isLogin(main));
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // Robolectric's TabHost keeps the tab specs itself, without indicator views.
        int[] titles = {R.string.tab_home, R.string.tab_search, R.string.tab_shoppingcart, R.string.tab_myinfo};
        Class<?>[] fragments = {HomeFragment.class, SearchFragment.class, ShoppingCartFragment.class, MyInfoFragment.class};
        for (int i = 0; i < fragments.length; i++) {
            tabs.setCurrentTab(i);
            // The settle call lets the tab switch finish before the test looks up the fragment
            // shown in realtabcontent.
            AppDriver.settle();
            assertEquals(main.getString(titles[i]), tabs.getCurrentTabTag());
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            assertTrue(fragments[i].isInstance(shown));
        }
    }

    @Test
    public void leavingATabBeforeItsRepliesRunCrashesNothing() {
        FragmentActivity main = (FragmentActivity) AppDriver.launchToMain("13800000000", "123456");
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        for (int tab : new int[] {1, 2, 3, 0}) {
            // Open the tab, let its requests answer, and leave it before their replies run.
            showTab(main, tabs, tab);
            AppDriver.answered();
            showTab(main, tabs, (tab + 2) % 4);
            AppDriver.settle();
        }
        assertEquals(main.getString(R.string.tab_shoppingcart), tabs.getCurrentTabTag());
    }

    private static void showTab(FragmentActivity main, FragmentTabHost tabs, int tab) {
        tabs.setCurrentTab(tab);
        // Running pending transactions at once swaps the fragments before any queued reply is
        // delivered, so the replies arrive after their fragment is gone.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void cancellingTheNoticeEndsTheApp() {
        Activity splash = AppDriver.launch();
        AppDriver.click(AppDriver.latestDialog(), R.id.btn_tip_dialog_negative);
        assertTrue(splash.isFinishing());
        // Cancelling leaves the preference unset, so it still reads true.
        assertTrue(AppDriver.prefs().getBooleanValue("show_netRemind", true));
    }

    @Test
    public void savedAccountSignsInByItselfAndMyTabShowsIt() {
        final Activity main = AppDriver.launchToMain("13800000000", "123456");
        assertTrue(MyApplication.getInstance().isLogin(main));
        assertFalse(HttpConfigs.getToken(main).isEmpty());
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // The account name is only shown after the user-info reply arrives, so the test waits for
        // it instead of checking once.
        AppDriver.await("the account's name", new Callable<Boolean>() {
            public Boolean call() {
                return "测试用户".equals(((TextView) main.findViewById(R.id.uname)).getText().toString());
            }
        });
    }

    @Test
    public void wrongSavedPasswordGoesOnSignedOut() {
        Activity main = AppDriver.launchToMain("13800000000", "wrong-password");
        // The sign-in fails, but the app still reaches the main screen.
        assertFalse(MyApplication.getInstance().isLogin(main));
    }

    @Test
    public void backAsksBeforeLeaving() {
        Activity main = AppDriver.launchToMain(null, null);
        // Back on the main screen opens a tip dialog rather than leaving. The negative button
        // keeps the activity open, and a second Back followed by the positive button finishes it.
        main.onBackPressed();
        Dialog exit = AppDriver.latestDialog();
        assertEquals(main.getString(R.string.settings_exit_tip),
                ((TextView) exit.findViewById(R.id.tv_tip_dialog_content)).getText().toString());
        AppDriver.click(exit, R.id.btn_tip_dialog_negative);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        AppDriver.click(AppDriver.latestDialog(), R.id.btn_tip_dialog_positive);
        assertTrue(main.isFinishing());
    }
}
