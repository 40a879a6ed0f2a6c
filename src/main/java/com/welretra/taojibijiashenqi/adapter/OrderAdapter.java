/*
 * Drives the order list for an OrderActivity, keeping one JSON array of orders per integer status
 * in a map. The field status picks which array getCount, getItem and getView read, and setDatas,
 * getDatas and remove(status, position) all switch it as a side effect, so calling them changes
 * which list is shown. getView fills a cached row and shows the action buttons for the current
 * status. It tags each button with the row's JSONObject, carrying its position, so the activity,
 * registered as click listener, can tell which order and row were hit.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.squareup.picasso.Picasso;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.myinfo.OrderActivity;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class OrderAdapter extends BaseAdapter {

    private OrderActivity mContext;
    private LayoutInflater inflater;
    private int status;
    /**
     * Status code to that status's order array; a status with no stored array makes getCount,
     * remove and getView fail on a null lookup.
     */
    private Map<Integer, JSONArray> mJsonArrayMap = new HashMap<>();

    /**
     * The first array is stored under the given status, which also becomes the shown status.
     */
    public OrderAdapter(OrderActivity ctx, int status, JSONArray jsonArray) {
        mContext = ctx;
        inflater = LayoutInflater.from(mContext);
        this.status = status;
        mJsonArrayMap.put(status, jsonArray);
    }

    /**
     * Replaces, not appends, the array for this status, makes it current and redraws the list.
     */
    public void setDatas(int status, JSONArray items) {
        this.status = status;
        mJsonArrayMap.put(status, items);
        notifyDataSetChanged();
    }

    /**
     * Also makes the given status current without redrawing, so the next redraw shows this
     * status's array.
     */
    public JSONArray getDatas(int status) {
        this.status = status;
        return mJsonArrayMap.get(status);
    }

    /**
     * Deletes from the given status's array and makes that status current before redrawing.
     */
    public void remove(int status, int position) {
        this.status = status;
        mJsonArrayMap.get(status).remove(position);
        notifyDataSetChanged();
    }

    /**
     * Deletes from whichever status is current, for example one whose row index a button tag
     * carried.
     */
    public void remove(int position) {
        mJsonArrayMap.get(status).remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Needs an array stored for the current status.
        return mJsonArrayMap.get(status).size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position or missing array is swallowed and yields null.
        Object item = null;
        try {
            item = mJsonArrayMap.get(status).get(position);
        } catch (Exception e) {
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            ViewHolder holder;
            // A new row is inflated once and its views cached in the holder via the tag; recycled
            // rows reuse them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_order_item, parent, false);
                holder = new ViewHolder();
                holder.mTitle = (TextView) convertView.findViewById(R.id.title);
                holder.mContent = (TextView) convertView.findViewById(R.id.content);
                holder.mPrice = (TextView) convertView.findViewById(R.id.price);
                holder.mCount = (TextView) convertView.findViewById(R.id.count);
                holder.mImage = (ImageView) convertView.findViewById(R.id.http_image);
                holder.mCloseBtn = (TextView) convertView.findViewById(R.id.btn_close);
                holder.mPayBtn = (TextView) convertView.findViewById(R.id.btn_pay);
                holder.mUrgedBtn = (TextView) convertView.findViewById(R.id.btn_urged);
                holder.mExpresBtn = (TextView) convertView.findViewById(R.id.btn_express);
                holder.mConfirmBtn = (TextView) convertView.findViewById(R.id.btn_confirm);
                holder.mRefundBtn = (TextView) convertView.findViewById(R.id.btn_refund);
                holder.mLine = convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Read from the current status's array, the same one getCount sized.
            JSONObject mItem = (JSONObject) mJsonArrayMap.get(status).get(position);
            // Statuses 1 to 4 each have their own action buttons; any other status shows none of
            // them.
            switch (status) {
                case 1:
                    holder.mCloseBtn.setVisibility(View.VISIBLE);
                    holder.mPayBtn.setVisibility(View.VISIBLE);
                    // Writes the row index into the order object itself, so the click handler can
                    // read it back from the button's tag, for example to pass to remove(position).
                    mItem.put("position", position);
                    holder.mCloseBtn.setTag(mItem);
                    holder.mCloseBtn.setOnClickListener(mContext);
                    holder.mPayBtn.setTag(mItem);
                    holder.mPayBtn.setOnClickListener(mContext);
                    break;
                case 2:
                    holder.mUrgedBtn.setVisibility(View.VISIBLE);
                    mItem.put("position", position);
                    holder.mUrgedBtn.setTag(mItem);
                    holder.mUrgedBtn.setOnClickListener(mContext);
                    break;
                case 3:
                    holder.mExpresBtn.setVisibility(View.VISIBLE);
                    holder.mConfirmBtn.setVisibility(View.VISIBLE);
                    mItem.put("position", position);
                    holder.mExpresBtn.setTag(mItem);
                    holder.mExpresBtn.setOnClickListener(mContext);
                    holder.mConfirmBtn.setTag(mItem);
                    holder.mConfirmBtn.setOnClickListener(mContext);
                    break;
                case 4:
                    // fastjson's getBooleanValue gives false when the key is absent, so such
                    // orders get no refund button.
                    boolean isCanDrawback = mItem.getBooleanValue("isCanDrawback");
                    if (isCanDrawback) {
                        holder.mRefundBtn.setVisibility(View.VISIBLE);
                        mItem.put("position", position);
                        holder.mRefundBtn.setTag(mItem);
                        holder.mRefundBtn.setOnClickListener(mContext);
                    } else {
                        // A recycled row may still show the refund button of the order it held.
                        holder.mRefundBtn.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
            Log.e("JSONObject", mItem + "");
            holder.mTitle.setText(mItem.getString("product"));
            String specs = mItem.getString("specs");
            holder.mContent.setText(specs);
            String quantity = mItem.getString("quantity");
            String price = mItem.getString("productPrice");
            // A price of "12.5" and quantity "2" give 25.0; a non-numeric value throws here and
            // the outer catch leaves the rest of the row, including count and image, unset.
            float productAmout = Float.parseFloat(price) * Integer.parseInt(quantity);
            String orderAmount = mItem.getString("order_amount");
            // The shown total is the order's own order_amount string, not a product of price and
            // quantity.
            holder.mPrice.setText("¥ " + orderAmount);
            holder.mCount.setText("x " + quantity);
            String url = mItem.getString("productImage_300_300");
            // Picasso shows the placeholder until the image arrives, then scales it to 350 by 350
            // pixels, cropping from the center.
            Picasso.with(mContext)
                    .load(url)
                    .placeholder(R.drawable.ic_default)
                    .resize(350, 350)
                    .centerCrop()
                    .into(holder.mImage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    class ViewHolder {
        TextView mTitle;
        TextView mContent;
        TextView mPrice;
        TextView mCount;
        ImageView mImage;
        TextView mCloseBtn;
        TextView mPayBtn;
        TextView mUrgedBtn;
        TextView mExpresBtn;
        TextView mConfirmBtn;
        TextView mRefundBtn;
        View mLine;
    }

}
