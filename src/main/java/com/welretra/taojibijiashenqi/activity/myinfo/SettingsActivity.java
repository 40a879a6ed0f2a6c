/*
 * Settings screen: the avatar, feedback, password and version rows each start another activity.
 * The cache row deletes files under Contents.imagepath, and the logout and exit rows ask for
 * confirmation in a CommonTipDialog before calling into MyApplication. onAfterView runs once the
 * layout is bound and sets mContext, which both dialog builders read, so it must run before any
 * row is tapped.
 */
package com.welretra.taojibijiashenqi.activity.myinfo;

import android.view.View;

import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.Contents;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.dialog.CommonTipDialog;

import java.io.File;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_settings)
public class SettingsActivity extends BaseActivity {

    @App
    MyApplication application;

    @AfterViews
    @Override
    protected void onAfterView() {
        // Both confirmation dialogs are built with mContext, so it has to be assigned here before
        // any click handler runs.
        mContext = this;
        setTopViewTitleBack(getString(R.string.myinfo_settings_title));
    }

    @Click
    void arrow_myinfo_avatar() {
        turnToActivity(AvatarActivity_.class, false);
    }

    @Click
    void arrow_myinfo_feedback() {
        turnToActivity(FeedbackActivity_.class, false);
    }

    @Click
    void arrow_myinfo_modify_pwd() {
        turnToActivity(ModifyPwdActivity_.class, false);
    }

    @Click
    void arrow_myinfo_clear_cache() {
        // The success toast is shown as soon as clearImageFile returns. The result of each single
        // delete is not checked.
        clearImageFile();
        showToast(R.string.clear_cache_success);
    }

    @Click
    void arrow_myinfo_version() {
        turnToActivity(VersionUpdateActivity_.class, false);
    }

    @Click
    void arrow_myinfo_logout() {
        showLogoutDialog();
    }

    @Click
    void arrow_myinfo_exit() {
        showExitAppDialog();
    }

    /**
     * Builds a new dialog on every tap, with the header hidden and one text line. The negative
     * button only dismisses, while the positive button calls logout2Main and then dismisses.
     */
    private void showLogoutDialog() {
        final CommonTipDialog mLogoutDialog = new CommonTipDialog(mContext);
        mLogoutDialog.setContainHeadVisi(View.GONE);
        mLogoutDialog.setOneContentViewVisi(View.VISIBLE);
        mLogoutDialog.setOneContentViewText(mContext
                .getString(R.string.settings_logout_tip));
        mLogoutDialog.setNegativeBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mLogoutDialog.dismiss();
            }

        });
        mLogoutDialog.setPositiveBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                application.logout2Main();
                mLogoutDialog.dismiss();
            }

        });
        mLogoutDialog.show();
    }

    /**
     * Uses the same dialog layout as the logout prompt, but the positive button calls exitApp
     * before dismissing.
     */
    private void showExitAppDialog() {
        final CommonTipDialog mExitAppDialog = new CommonTipDialog(mContext);
        mExitAppDialog.setContainHeadVisi(View.GONE);
        mExitAppDialog.setOneContentViewVisi(View.VISIBLE);
        mExitAppDialog.setOneContentViewText(mContext
                .getString(R.string.settings_exit_tip));
        mExitAppDialog.setNegativeBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mExitAppDialog.dismiss();
            }

        });
        mExitAppDialog.setPositiveBtnListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                application.exitApp();
                mExitAppDialog.dismiss();
            }

        });
        mExitAppDialog.show();
    }

    private void clearImageFile() {
        File file = new File(Contents.imagepath);
        deleteFile(file);
    }

    /**
     * Walks the tree recursively. Plain files are deleted; directories are descended into but are
     * not removed themselves, so the folder structure under the root stays. A path that does not
     * exist does nothing, and a null from listFiles, which an I/O error can produce, ends that
     * branch.
     */
    public void deleteFile(File file) {
        if (file.exists()) {
            if (file.isFile())
                file.delete();
            else if (file.isDirectory()) {
                File[] childFile = file.listFiles();
                if (childFile != null)
                    for (File f : childFile)
                        deleteFile(f);
            }
        }
    }
}
