/*
 * Dialog with three cascading spinners for province, city and county, filled from the raw arealist
 * JSON file and preset by name from the constructor's arguments. Each spinner lists a hint entry
 * at position 0 followed by the names in its JSON array, so spinner position p refers to array
 * element p-1, and 0 means nothing is chosen. Picking a province rebuilds the city and county
 * lists, and picking a city rebuilds the county list; each rebuild resets the lower selections to
 * the hint. The getters read name or code for the current positions, and the caller decides
 * through isFullArea and its own button listeners what happens on confirm.
 */
package com.welretra.taojibijiashenqi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.welretra.taojibijiashenqi.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择省市区dialog. 数据来自 res/raw/arealist:
 * [{"name":省,"code":..,"city":[{"name":市,"code":..,"area":[{"name":区,"code":..}]}]}]
 */
public class ChoiseAreaDialog extends Dialog {

    private Spinner spProvince;
    private Spinner spCity;
    private Spinner spCounty;
    private Button btnCancel;
    private Button btnOk;

    private View mDialogView;
    private Context mContext;

    /**
     * These start empty so that a failed read of the area file still leaves valid hint-only
     * spinners.
     */
    private JSONArray provinceArray = new JSONArray();
    private JSONArray cityArray = new JSONArray();
    private JSONArray countyArray = new JSONArray();

    /** 已选中的下标, 0 为"请选择" */
    private int provinceIndex = 0;
    private int cityIndex = 0;
    private int countyIndex = 0;

    public ChoiseAreaDialog(Context context, String province, String city, String county) {
        super(context, R.style.Dialog_common);
        mDialogView = LayoutInflater.from(context).inflate(R.layout.activity_choise_area, null);
        setContentView(mDialogView);
        mContext = context;

        spProvince = (Spinner) mDialogView.findViewById(R.id.sp_province);
        spCity = (Spinner) mDialogView.findViewById(R.id.sp_city);
        spCounty = (Spinner) mDialogView.findViewById(R.id.sp_county);
        btnCancel = (Button) mDialogView.findViewById(R.id.btn_cancel);
        btnOk = (Button) mDialogView.findViewById(R.id.btn_confirm);

        // On any read or parse error the province list stays empty and all three spinners show
        // only their hints.
        try {
            provinceArray = new JSONArray(readAreaList());
        } catch (Exception e) {
            e.printStackTrace();
        }

        spProvince.setAdapter(buildAdapter(R.string.choise_province, provinceArray));
        // Province must be set before fillCity, which reads provinceIndex; fillCity resets
        // cityIndex to 0, so the preset city is looked up only after it, and likewise for the
        // county. Example: a province at JSON index 2 gets spinner position 3.
        provinceIndex = findIndex(provinceArray, province);
        spProvince.setSelection(provinceIndex);
        fillCity();
        cityIndex = findIndex(cityArray, city);
        spCity.setSelection(cityIndex);
        fillCounty();
        countyIndex = findIndex(countyArray, county);
        spCounty.setSelection(countyIndex);

        // Listeners are added after the presets, and each compares against the stored index, so
        // the callback a Spinner sends for its current selection does not wipe the preset lower
        // levels.
        spProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != provinceIndex) {
                    provinceIndex = position;
                    // fillCity leaves cityIndex at 0, so fillCounty then shrinks the county list
                    // to its hint alone.
                    fillCity();
                    fillCounty();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != cityIndex) {
                    cityIndex = position;
                    fillCounty();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spCounty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                countyIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Reads the whole raw resource into memory and decodes it as UTF-8.
     */
    private String readAreaList() throws Exception {
        InputStream in = mContext.getResources().openRawResource(R.raw.arealist);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /** 当前省份的城市重新填入, 城市回到"请选择" */
    private void fillCity() {
        cityArray = getChildren(provinceArray, provinceIndex, "city");
        cityIndex = 0;
        spCity.setAdapter(buildAdapter(R.string.choise_city, cityArray));
    }

    /** 当前城市的区县重新填入, 区县回到"请选择" */
    private void fillCounty() {
        countyArray = getChildren(cityArray, cityIndex, "area");
        countyIndex = 0;
        spCounty.setAdapter(buildAdapter(R.string.choise_county, countyArray));
    }

    /**
     * Example: index 3 reads the child array of element 2; index 0, or an element without the key,
     * gives an empty array.
     */
    private JSONArray getChildren(JSONArray parent, int index, String key) {
        if (index > 0) {
            JSONArray children = parent.optJSONObject(index - 1).optJSONArray(key);
            if (children != null) {
                return children;
            }
        }
        return new JSONArray();
    }

    private ArrayAdapter<String> buildAdapter(int hintRes, JSONArray array) {
        List<String> names = new ArrayList<String>();
        // The hint string goes first, which is why every index elsewhere is shifted by one.
        names.add(mContext.getString(hintRes));
        for (int i = 0; i < array.length(); i++) {
            names.add(array.optJSONObject(i).optString("name"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** 按名称查找下标(含"请选择"项), 找不到为 0 */
    private int findIndex(JSONArray array, String name) {
        if (name == null || name.length() == 0) {
            return 0;
        }
        for (int i = 0; i < array.length(); i++) {
            if (name.equals(array.optJSONObject(i).optString("name"))) {
                // Adds one to skip the hint entry; the first exact name match wins.
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Returns an empty string for the hint position or when the element lacks the key.
     */
    private String getValue(JSONArray array, int index, String key) {
        if (index == 0) {
            return "";
        }
        try {
            return array.getJSONObject(index - 1).getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    public void setCancelBtnListener(View.OnClickListener listener) {
        btnCancel.setOnClickListener(listener);
    }

    public void setOkBtnListener(View.OnClickListener listener) {
        btnOk.setOnClickListener(listener);
    }

    /** 省市区是否都已选择 */
    public boolean isFullArea() {
        // A city whose JSON has no area array offers only the hint, so such a selection can never
        // count as full.
        return provinceIndex > 0 && cityIndex > 0 && countyIndex > 0;
    }

    public String getProvince() {
        return getValue(provinceArray, provinceIndex, "name");
    }

    public String getCity() {
        return getValue(cityArray, cityIndex, "name");
    }

    public String getCounty() {
        return getValue(countyArray, countyIndex, "name");
    }

    public String getProvinceCode() {
        return getValue(provinceArray, provinceIndex, "code");
    }

    public String getCityCode() {
        return getValue(cityArray, cityIndex, "code");
    }

    public String getCountyCode() {
        return getValue(countyArray, countyIndex, "code");
    }
}
