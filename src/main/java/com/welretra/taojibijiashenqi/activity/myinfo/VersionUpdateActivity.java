/*
 * Shows the installed version name and lets the user start an update check on demand through
 * UpdateOperation.
 */
package com.welretra.taojibijiashenqi.activity.myinfo;

import android.widget.TextView;

import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.update.DownloadSharedPreferences;
import com.welretra.taojibijiashenqi.update.UpdateOperation;
import com.welretra.taojibijiashenqi.util.ZteUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_version_update)
public class VersionUpdateActivity extends BaseActivity {

    @ViewById
    TextView tv_version_name;

    protected static final String TAG = "VersionUpdateActivity";

    @AfterViews
    @Override
    protected void onAfterView() {
        mContext = this;
        setTopViewTitleBack(getString(R.string.version_title));
        // The version string resource is a format with one argument, which ZteUtil.getVersionName
        // fills in.
        tv_version_name.setText(getString(R.string.version_name,
                ZteUtil.getVersionName(mContext)));
    }

    @Click
    void btn_version_check() {
        // The usercheck flag is written to DownloadSharedPreferences before checkUpdateNow is
        // called, so it is already stored when the check runs.
        DownloadSharedPreferences.getInstance(this).putBooleanValue(
                "usercheck", true);
        new UpdateOperation(mContext).checkUpdateNow();

    }

}
