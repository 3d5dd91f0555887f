/*
 * Lets the user pick a continent and then a region code from two lists shown together in a dialog,
 * and passes the chosen code to RegisterActivity as the "region" extra. initData builds one sorted
 * ItemVO list per continent into regionMap, preselects Europe and "IT", and creates one adapter
 * for continents and one for the selected continent's regions. onItemClick keeps the selected
 * flags, currentContinentPosition, currentRegion and the tv_region label in step. Picking a region
 * closes the dialog, while picking a continent leaves it open.
 */
package com.velleno.vstream.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.velleno.vstream.R;
import com.velleno.vstream.adapter.ItemListAdapter;
import com.velleno.vstream.entity.ItemVO;
import com.velleno.vstream.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RegionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private final static String TAG = "RegionActivity";

    private Context context;
    private TextView tv_region;
    private Button btn_next;
    private ItemListAdapter itemListAdapter;
    private ItemListAdapter subItemListAdapter;

    // 各大洲的区域列表
    String[] africaArray = {"DZ", "AS", "EG", "ET", "AG", "BE", "BW", "BF", "BD", "TG", "ER", "CP", "GM",
            "CO", "DJ", "GI", "GN", "GH", "GA", "ZW", "CM", "CI", "KE", "LS", "LB", "RW", "MD",
            "MW", "ML", "MY", "MU", "MR", "MA", "MO", "NA", "ZA", "NE", "NG", "SL", "SE", "SY",
            "ST", "SH", "SW", "SD", "SO", "TZ", "TU", "UG", "IO", "ZM", "TC", "CA", "Africa Other"};

    String[] americaArray = {"AR", "AB", "AI", "AT", "BR", "BH", "PR", "PA", "BM", "MN", "BO",
            "BL", "DM", "DO", "EC", "CO", "CR", "GR", "CU", "GL", "GU", "HT", "AN", "HN", "CA",
            "CY", "MT", "US", "UM", "MS", "PE", "ME", "NI", "NF", "SL", "KN", "LC", "SP", "VC", "SU",
            "TC", "TA", "TT", "GT", "VI", "VG", "VE", "UR", "JA", "CH", "America Other"};

    String[] asiaArray = {"CN", "AF", "AR", "OM", "AZ", "PA", "PS", "BH", "BT", "PR", "TL",
            "PH", "KA", "KO", "KG", "KH", "QA", "KW", "LA", "LB", "MD", "MY", "MN", "BG", "MM", "NP",
            "JP", "CY", "SA", "LK", "TJ", "TH", "TU", "TK", "BR", "UZ", "SG", "SY", "YE", "IR", "IS",
            "IN", "ID", "JO", "VN", "Asia Other"};

    String[] europeArray = {"AL", "IR", "ES", "AN", "AU", "BL", "BG", "BE", "IS", "PO", "BI", "BV",
            "DN", "DE", "RU", "FR", "AT", "VA", "FI", "FL", "GG", "NL", "CZ", "HR", "LV", "LT", "LI",
            "RE", "LU", "RO", "ML", "MK", "IM", "MD", "MC", "NO", "PR", "SW", "CH", "SC", "SM", "SV",
            "SJ", "UK", "GR", "HU", "IT", "GB", "JE", "Europe Other"};

    String[] oceaniaArray = {"AU", "PN", "PY", "FJ", "GU", "HM", "KI", "CC", "CO", "MH", "AS",
            "FS", "NR", "NI", "PL", "PC", "WS", "CX", "SL", "TO", "TU", "TK", "WL", "VU", "NC",
            "NZ", "Oceania Other"};

    /**
     * Continent entries in display order; currentContinentPosition indexes into it, so index 3 has
     * to stay the europe entry for the defaults set in initData.
     */
    private List<ItemVO> continentList = new ArrayList<>();
    /**
     * Region lists keyed by the lower-case continent keys; all lookups go by key, so the map's
     * ordering does not affect the dialog.
     */
    private Map<String, List<ItemVO>> regionMap = new TreeMap<>();

    private String currentContinent;
    /**
     * The region code handed to RegisterActivity; it starts as "IT" and is overwritten on each
     * continent or region pick.
     */
    private String currentRegion;
    private AlertDialog alertDialog = null;
    /**
     * Stays -1 until initData runs; the region branch of onItemClick looks up the current
     * continent by this index.
     */
    private int currentContinentPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region);
        context = RegionActivity.this;

        initTitleView();
        initView();
        initData();
    }

    private void initView() {
        tv_region = (TextView) findViewById(R.id.tv_region);
        tv_region.setOnClickListener(this);
        btn_next = (Button) findViewById(R.id.btn_next);
        btn_next.setOnClickListener(this);
    }

    private void initData() {
        // These defaults must agree: position 3 is the europe entry added below with selected
        // true, and "IT" appears only in europeArray, so only that row is preselected.
        currentContinentPosition = 3;
        currentContinent = getString(R.string.europe);
        currentRegion = "IT";

        continentList.add(new ItemVO("africa", getString(R.string.africa), false));
        continentList.add(new ItemVO("america", getString(R.string.america), false));
        continentList.add(new ItemVO("asia", getString(R.string.asia), false));
        continentList.add(new ItemVO("europe", getString(R.string.europe), true));
        continentList.add(new ItemVO("oceania", getString(R.string.oceania), false));
        itemListAdapter = new ItemListAdapter(context, continentList);

        // Every call gets the same currentRegion, so a code present in several arrays would be
        // marked selected in each of those lists.
        regionMap.put("africa", getItem(africaArray, currentRegion));
        regionMap.put("america", getItem(americaArray, currentRegion));
        regionMap.put("asia", getItem(asiaArray, currentRegion));
        regionMap.put("europe", getItem(europeArray, currentRegion));
        regionMap.put("oceania", getItem(oceaniaArray, currentRegion));

        // Exactly one continent is marked selected above, so findFirst always has a value here,
        // and its getName() is used as the regionMap key.
        String continentName = continentList.stream().filter(continent -> continent.getSelected()).findFirst().get().getName();
        subItemListAdapter = new ItemListAdapter(context, regionMap.get(continentName));
    }

    /**
     * Builds one ItemVO per code, marks the entry whose upper-cased text equals currentRegion, and
     * stores that entry's own spelling in the field of the same name. The check uses the
     * parameter, while the assignment goes to the field.
     */
    private List<ItemVO> getItem(String[] strArray, String currentRegion) {
        List<ItemVO> list = new ArrayList<>();
        for (String str : strArray) {
            boolean isSelect = false;
            if (currentRegion != null && currentRegion.equals(str.toUpperCase())) {
                isSelect = true;
                this.currentRegion = str;
            }
            list.add(new ItemVO(str, str, isSelect));
        }

        // compareTo is case-sensitive, so upper-case letters sort before lower-case: in the africa
        // list "AS" comes before "Africa Other" because 'S' is below 'f'.
        Collections.sort(list, new Comparator<ItemVO>() {
            @Override
            public int compare(ItemVO lhs, ItemVO rhs) {
                return lhs.getName().compareTo(rhs.getName());
            }
        });
        return list;
    }


    @Override
    public void onClick(View view) {
        if (Utils.isFastDoubleClick()) return;

        switch (view.getId()) {
            case R.id.tv_region:
                // The dialog gets both adapters; this activity is also passed in, and
                // btn_dialog_ok is one of the ids handled in this switch.
                alertDialog = Utils.dialog(context, false, itemListAdapter, subItemListAdapter, this);
                break;

            // finish() closes this screen after RegisterActivity is started, so going back does
            // not return here.
            case R.id.btn_next:
                Intent intent = new Intent(context, RegisterActivity.class);
                intent.putExtra("region", currentRegion);
                startActivity(intent);
                finish();
                break;
            case R.id.btn_dialog_ok:
                if (alertDialog != null) {
                    alertDialog.dismiss();
                    alertDialog = null;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The lists are told apart by content description: "main" is the continent list, and any
        // other value is treated as the region list.
        String contentDescription = parent.getContentDescription().toString();
        Log.i("RegionActivity", "test");
        if ("main".equals(contentDescription)) {
            continentList.forEach(continent -> {
                continent.setSelected(false);
            });
            // position indexes continentList directly, with no offset.
            ItemVO continentVO = continentList.get(position);
            continentVO.setSelected(true);

            // Switching continent clears the new list's selections, then marks its first sorted
            // entry and makes it `currentRegion`. The dialog stays open.
            currentContinentPosition = position;
            currentContinent = continentVO.getName();
            List<ItemVO> regionList = regionMap.get(continentList.get(currentContinentPosition).getName());
            regionList.forEach(regionVO -> {
                regionVO.setSelected(false);
            });
            currentRegion = regionList.get(0).getName();
            regionList.get(0).setSelected(true);
            tv_region.setText(continentVO.getValue() + " " + currentRegion);

            itemListAdapter.updateListData(continentList);
            subItemListAdapter.updateListData(regionList);
        } else {
            // Region taps resolve against currentContinentPosition, which initData sets to 3, so a
            // region tap before any continent tap picks from the europe list.
            List<ItemVO> regionList = regionMap.get(continentList.get(currentContinentPosition).getName());
            regionList.forEach(regionVO -> {
                regionVO.setSelected(false);
            });
            ItemVO regionVO = regionList.get(position);
            regionVO.setSelected(true);

            currentRegion = regionVO.getName();
            subItemListAdapter.updateListData(regionList);

            tv_region.setText(continentList.get(currentContinentPosition).getValue() + " " + currentRegion);

            // Only a region pick closes the dialog; alertDialog is set to null so a later
            // btn_dialog_ok press does nothing.
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
        }
    }

}
