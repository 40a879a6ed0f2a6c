/*
 * Share panel view that inflates its layout into itself and shows a grid backed by ShareAdapter.
 * It keeps a fixed list of four platforms in the order Wechat, QQ, QZone, WechatMoments. A tap on
 * grid position N takes the Nth platform and hands it to the parent MyPlatformListPage as a
 * one-item list, so setParent has to be called before the user can tap.
 */
package com.welretra.taojibijiashenqi.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.adapter.ShareAdapter;

import java.util.ArrayList;
import java.util.List;

public class MySharePlatformView extends LinearLayout implements  Handler.Callback , AdapterView.OnItemClickListener{
    static String TAG="MySharePlatformView";
    private Button btn_pre,btn_delete;
    private Button btn_copy_info;
    private Button btn_edit;
    private Context mContext;
    /**
     * Receives the tapped platform in onItemClick; set through setParent.
     */
    private MyPlatformListPage mParent;


    GridView gv_shares;
    ShareAdapter mAdapter;
    /**
     * The grid position is used directly as an index here, so the icons the adapter draws have to
     * follow this same order.
     */
    List<Platform> mPlatforms = new ArrayList<Platform>();
    View v = null;
    TextView desView;
    TextView spinner_view;
    boolean isBtnEditHidden;// 是否隐藏编辑按钮,默认不隐藏编辑按钮
    boolean isBtnDelHidden;// 是否隐藏删除按钮,默认不隐藏删除按钮
    boolean isBtnPreHidden;// 是否隐藏预览按钮,默认不隐藏预览按钮
    boolean isBtnCopyInfoHidden;// 是否隐藏"复制到剪切板"按钮,默认不隐藏"复制到剪切板"按钮
    boolean isBtnCancelHidden;// 是否隐藏取消按钮,默认不隐藏取消按钮

    /**
     * These two flags are only stored by their setters; setVisible reads them when it is called.
     */
    boolean isWechatMovmentHidden;
    boolean isQzoneHidden;
    boolean isShareOrder;



    /**
     * Returning false leaves the message unconsumed, so a Handler using this callback still runs
     * its own handleMessage.
     */
    @Override
    public boolean handleMessage(Message message) {


        return false;
    }
    public interface ShareDialogOnClickListener {
        void onClick(int position);
    }

    public void setParent(MyPlatformListPage p) {
        this.mParent = p;
    }

    public void setCopyInfoGONE(){
        btn_copy_info.setVisibility(View.GONE);
    }
    public void setEditGONE(){
        btn_edit.setVisibility(View.GONE);
    }
    public void setPreGONE(){
        btn_pre.setVisibility(View.GONE);
    }
    public void setDeleteGONE(){
        btn_delete.setVisibility(View.GONE);
    }
    public void setVisible() {
        if (isWechatMovmentHidden) {
            ll_share_wx_q.setVisibility(View.GONE);
        }
        if (isQzoneHidden)
            ll_share_qqkj.setVisibility(View.GONE);
    }

    /**
     * initView must run first so the grid and title exist before any setter touches them; initData
     * then fills the platform list.
     */
    public MySharePlatformView(Context context) {
        super(context);
        mContext = context;
        initView(context);
        initData();
    }
    public void setShareOrder(boolean isShareOrder){
        this.isShareOrder=isShareOrder;
    }
    /**
     * Defaults to true until setShowShareCredit changes it.
     */
    boolean showShareCredit = true;

    public void setShowShareCredit(boolean showShareCredit) {
        this.showShareCredit = showShareCredit;
    }

    public void setTvShareTitle(String value) {
        tvShareTitle.setText(value);
    }

    public void setWechatMovmentHidden(boolean isWechatMovmentHidden) {
        this.isWechatMovmentHidden = isWechatMovmentHidden;
    }

    public void setQzoneHidden(boolean isQzoneHidden) {
        this.isQzoneHidden = isQzoneHidden;
    }

    ImageView ll_share_wx_f;
    ImageView ll_share_wx_q;
    ImageView ll_share_xl;
    ImageView ll_share_qweibo;
    ImageView ll_share_renren;
    ImageView ll_share_qq;
    ImageView ll_share_yixin;
    ImageView ll_share_sms;
    ImageView ll_share_tx;
    ImageView ll_share_qqkj;
    TextView tvShareTitle;
    public void initView(Context context) {
        // Inflating with this as root and attachToRoot true adds the layout as this view's child,
        // so the return value is the view itself.
        View v = LayoutInflater.from(context).inflate(R.layout.dialog_share_new, this,true);
        gv_shares= (GridView) v.findViewById(R.id.gv_shares);
        tvShareTitle = (TextView) v.findViewById(R.id.tv_share_window_title);



        mAdapter=new ShareAdapter(context);
        gv_shares.setAdapter(mAdapter);
        gv_shares.setOnItemClickListener(this);
    }

    /**
     * Clearing first means a repeated call rebuilds the same four entries instead of appending
     * duplicates.
     */
    private void initData(){
        mPlatforms.clear();
        mPlatforms.add(ShareSDK.getPlatform(mContext, Wechat.NAME));
        mPlatforms.add(ShareSDK.getPlatform(mContext, QQ.NAME));
        mPlatforms.add(ShareSDK.getPlatform(mContext, QZone.NAME));
        mPlatforms.add(ShareSDK.getPlatform(mContext, WechatMoments.NAME));
    }



    /**
     * Passing true hides the button; passing false only records the flag and does not show it
     * again. The other button setters below follow the same rule.
     */
    public void setBtnCopyInfoHidden(boolean isBtnCopyInfoHidden) {
        this.isBtnCopyInfoHidden = isBtnCopyInfoHidden;
        if (isBtnCopyInfoHidden)
            setCopyInfoGONE();
    }

    public void setBtnPreHidden(boolean isBtnPreHidden) {
        this.isBtnPreHidden = isBtnPreHidden;
        if (isBtnPreHidden)
            setPreGONE();
    }

    public void setBtnEditHidden(boolean isBtnEditHidden) {
        this.isBtnEditHidden = isBtnEditHidden;
        if (isBtnEditHidden)
            setEditGONE();
    }

    public void setBtnDelHidden(boolean isBtnDelHidden) {
        this.isBtnDelHidden = isBtnDelHidden;
        if (isBtnDelHidden)
            setDeleteGONE();


    }
    /**
     * Holds the most recently tapped platform.
     */
    Platform plat=null;


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With the list order above, position 2 gives QZone; a position of four or more throws
        // IndexOutOfBoundsException.
        plat = mPlatforms.get(position);

        // Capacity 1 because exactly one platform is passed on per tap.
        ArrayList<Object> platforms = new ArrayList<Object>(1);
        platforms.add(plat);
        mParent.onPlatformIconClick(view, platforms);
    }
}
