/*
 * Shows a list of review entries held in a JSON array. Each row shows the tags as its title, the
 * question text, the user name, the trimmed creation time, a star score and an optional strip of
 * images. addDatas replaces the whole array and addData appends one entry, and both refresh the
 * list. getView reads the entry into the shared mItem field, reuses rows through ViewHolder, and
 * passes the comma-separated image names to initImages. Tapping any image opens ActAlbum with the
 * full URL list of that row.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.http.HttpContents;
import com.welretra.taojibijiashenqi.image.ActAlbum;
import com.welretra.taojibijiashenqi.widget.RatingBarView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperAdapter extends BaseAdapter {

    /**
     * Overwritten on every getView call, so it holds only the entry of the row being bound.
     */
    private JSONObject mItem;
    private LayoutInflater inflater;
    private JSONArray mItems;
    private Context mContext;

    public ExperAdapter(Context ctx) {
        this.mContext = ctx;
        inflater = LayoutInflater.from(ctx);
        // Starts with an empty array so getCount and addData work before addDatas is called.
        if (mItems == null) {
            mItems = new JSONArray();
        }
    }

    public void addDatas(JSONArray array) {
        // Keeps the caller's array itself, so a later addData puts entries into that same array.
        this.mItems = array;
        notifyDataSetChanged();
    }

    public JSONArray getDatas() {
        return mItems;
    }

    public void addData(JSONObject json) {
        mItems.put(json);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array, e.g. after addDatas(null), counts as empty.
        return mItems == null ? 0 : mItems.length();
    }

    @Override
    public Object getItem(int position) {
        Object o = null;
        try {
            // An index out of range throws; the failure is logged and null is returned.
            o = mItems.get(position);
        } catch (Exception e) {
            Log.e("BaseAdapter", "getItem Failure：" + e.getMessage());
        }
        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        RatingBarView mRatingBar;
        TextView mTitle;
        TextView mContent;
        TextView mUser;
        TextView mTime;
        RelativeLayout mImagesView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            mItem = (JSONObject) mItems.get(position);
            ViewHolder holder;
            if (convertView == null) {
                // Inflating against the parent without attaching it lets the row take the list's
                // layout parameters.
                convertView = inflater.inflate(R.layout.layout_exper_item, parent, false);
                holder = new ViewHolder();
                holder.mRatingBar = (RatingBarView) convertView.findViewById(R.id.rating_bar);
                holder.mTitle = (TextView) convertView.findViewById(R.id.title);
                holder.mContent = (TextView) convertView.findViewById(R.id.content);
                holder.mUser = (TextView) convertView.findViewById(R.id.user);
                holder.mTime = (TextView) convertView.findViewById(R.id.time);

                holder.mImagesView = (RelativeLayout) convertView.findViewById(R.id.images);

                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            Log.e("BaseAdapter", "======mItem：" + mItem);
            // A missing key throws here or in the getString calls below. The catch at the end
            // stops binding at that field, so later fields keep what the recycled row showed.
            String question = mItem.getString("question");
            String tags = mItem.getString("tags");

            holder.mTitle.setText("[ " + tags + " ]");
            holder.mContent.setText(question);

            // 11-digit phone numbers as user names are shown masked
            String uname = mItem.getString("userName");
            // An 11-digit all-digit name has characters 3 to 7 masked, e.g. 13812345678 becomes
            // 138*****678.
            if (uname.length() == 11 && TextUtils.isDigitsOnly(uname)) {
                holder.mUser.setText(uname.substring(0, 3) + "*****" + uname.substring(8));
            } else {
                holder.mUser.setText(uname);
            }

            // A T separating date and time becomes a space, then the last four characters are cut
            // off. A value shorter than four characters throws and is caught below.
            String date = mItem.getString("createDate").replace("T", " ");
            holder.mTime.setText(date.subSequence(0, date.length() - 4));
            int score = mItem.getInt("score");
            holder.mRatingBar.setStar(score, false);

            //images
            String images = mItem.getString("images");
            Log.e("StringTokenizer", "======images：" + images);
            // The text "null" counts as no images, so the strip is hidden.
            if (TextUtils.isEmpty(images) || TextUtils.equals(images, "null")) {
                holder.mImagesView.setVisibility(View.GONE);
            }else{
                initImages(images, holder.mImagesView);
                holder.mImagesView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Replaces the row's images with a horizontal scroll strip, one image per comma-separated
     * name. Empty and "null" tokens are skipped, and each remaining name is prefixed with
     * PIC_URL_HTTP.
     */
    private void initImages(String images, ViewGroup view) {
        LinearLayout linearlayout = null;
        LinearLayout.LayoutParams layoutParams;
        // Clears the previous strip, since a recycled row would otherwise stack a new strip on top
        // of the old one.
        view.removeAllViews();

        if (TextUtils.equals(images, ",") && TextUtils.isEmpty(images)) {
            linearlayout = new LinearLayout(mContext);
            view.addView(linearlayout);
        } else {
            HorizontalScrollView scrollview = null;
            if (scrollview == null) {
                scrollview = new HorizontalScrollView(mContext);
                scrollview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                scrollview.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (linearlayout == null) {
                linearlayout = new LinearLayout(mContext);
                linearlayout.setOrientation(LinearLayout.HORIZONTAL);
                linearlayout.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A new list is made on each call and captured by every click listener of this row.
            // Each image therefore opens the album with all of the row's URLs, including those
            // added after its own listener.
            final List<String> mItems = new ArrayList<>();
            StringTokenizer tokenizer = new StringTokenizer(images, ",");
            while (tokenizer.hasMoreTokens()) {
                final String tk = tokenizer.nextToken();
                if (TextUtils.equals(tk,"null") || TextUtils.isEmpty(tk)){
                    continue;
                }
                String IMAGE_URL = HttpContents.PIC_URL_HTTP + tk;
                mItems.add(IMAGE_URL);
                Log.e("StringTokenizer", "=====IMAGE_URL：  " + IMAGE_URL);
                ImageView image = new ImageView(mContext);
                // Sizes and margins are raw pixels, not dp, so the images appear smaller on denser
                // screens.
                layoutParams = new LinearLayout.LayoutParams(250, 250);
                layoutParams.setMargins(10, 10, 10, 10);
                image.setLayoutParams(layoutParams);
                MyApplication.getInstance().displayImage(IMAGE_URL, image);

                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, ActAlbum.class);
                        // ArrayList is Serializable, so the list can pass as an intent extra.
                        intent.putExtra("image_list", (Serializable) mItems);
                        mContext.startActivity(intent);
                    }
                });

                linearlayout.addView(image);
            }
            // The strip is rebuilt from scratch on every bind of the row.
            scrollview.addView(linearlayout);
            view.addView(scrollview);
        }
    }

}
