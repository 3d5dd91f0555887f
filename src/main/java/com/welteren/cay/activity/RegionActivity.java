/*
 * Lets the user pick a region and then a country code from fixed per-region code lists shown in a
 * dialog, and passes the chosen code on to RegisterActivity. initData builds five region items
 * and, for each region, an item list from its code array, starting with europe and "IT" selected.
 * Tapping the region label opens a dialog holding a region adapter and a country adapter, with
 * this activity as listener. onItemClick tells the two lists apart by the content description
 * "main". It shares selectedRegionIndex and selectedCode with onClick, whose Next button sends
 * selectedCode as the extra "region".
 */
package com.welteren.cay.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.welteren.cay.adapter.RegionItemAdapter;
import com.welteren.cay.entity.ItemVO;
import com.welteren.cay.util.DialogUtils;
import com.velleno.vstream.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RegionActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Each code array ends with a catch-all label; buildItems uses every entry as both the item's
     * name and its value.
     */
    String[] africaCodes = new String[]{
            "DZ",
            "AS",
            "EG",
            "ET",
            "AG",
            "BE",
            "BW",
            "BF",
            "BD",
            "TG",
            "ER",
            "CP",
            "GM",
            "CO",
            "CO",
            "DJ",
            "GI",
            "GN",
            "GH",
            "GA",
            "ZW",
            "CM",
            "CO",
            "CI",
            "KE",
            "LS",
            "LB",
            "LB",
            "RW",
            "MD",
            "MW",
            "ML",
            "MY",
            "MU",
            "MR",
            "MA",
            "MO",
            "NA",
            "ZA",
            "NE",
            "NG",
            "SL",
            "SE",
            "SY",
            "ST",
            "SH",
            "SW",
            "SD",
            "SO",
            "TZ",
            "TU",
            "UG",
            "IO",
            "ZM",
            "TC",
            "GI",
            "CA",
            "Africa Other"
    };
    /**
     * Codes listed for the "america" key.
     */
    String[] americaCodes = new String[]{
            "AR",
            "AB",
            "AI",
            "AT",
            "BR",
            "BH",
            "PR",
            "PA",
            "BR",
            "BM",
            "MN",
            "PR",
            "BO",
            "BL",
            "DM",
            "DO",
            "EC",
            "GU",
            "CO",
            "CR",
            "GR",
            "GR",
            "CU",
            "GL",
            "GU",
            "HT",
            "AN",
            "HN",
            "CA",
            "CY",
            "MT",
            "US",
            "UM",
            "MS",
            "PE",
            "ME",
            "NI",
            "NF",
            "SL",
            "KN",
            "LC",
            "SP",
            "VC",
            "SU",
            "TC",
            "TA",
            "TT",
            "GT",
            "VI",
            "VG",
            "VE",
            "UR",
            "JA",
            "CH",
            "America Other"
    };
    /**
     * Codes listed for the "asia" key.
     */
    String[] asiaCodes = new String[]{
            "CN",
            "AF",
            "AR",
            "OM",
            "AZ",
            "PA",
            "PS",
            "BH",
            "BT",
            "PR",
            "TL",
            "PH",
            "KA",
            "KO",
            "KG",
            "KH",
            "QA",
            "KW",
            "LA",
            "LB",
            "MD",
            "MY",
            "MN",
            "BG",
            "MM",
            "NP",
            "JP",
            "CY",
            "SA",
            "LK",
            "TJ",
            "TH",
            "TU",
            "TK",
            "BR",
            "UZ",
            "SG",
            "SY",
            "AR",
            "YE",
            "IR",
            "IR",
            "IS",
            "IN",
            "ID",
            "JO",
            "VN",
            "Asia Other"
    };
    /**
     * Codes listed for the "europe" key, which holds the default "IT".
     */
    String[] europeCodes = new String[]{
            "AL",
            "IR",
            "ES",
            "AN",
            "AU",
            "AL",
            "BL",
            "BG",
            "BE",
            "IS",
            "PO",
            "BI",
            "BV",
            "DN",
            "DE",
            "RU",
            "FR",
            "FR",
            "AT",
            "VA",
            "FI",
            "FL",
            "GG",
            "NL",
            "CZ",
            "HR",
            "LV",
            "LT",
            "LI",
            "RE",
            "LU",
            "RO",
            "ML",
            "MK",
            "IM",
            "MD",
            "MC",
            "NO",
            "PR",
            "SW",
            "CH",
            "SC",
            "SM",
            "SV",
            "SV",
            "SJ",
            "UK",
            "ES",
            "GR",
            "HU",
            "IT",
            "GB",
            "JE",
            "Europe Other"
    };
    /**
     * Codes listed for the "oceania" key.
     */
    String[] oceaniaCodes = new String[]{
            "AU",
            "PN",
            "PY",
            "FJ",
            "GU",
            "HM",
            "KI",
            "CC",
            "CO",
            "MH",
            "AS",
            "FS",
            "NR",
            "NI",
            "PL",
            "PC",
            "WS",
            "CX",
            "SL",
            "TO",
            "TU",
            "TK",
            "WL",
            "VU",
            "NC",
            "NZ",
            "Oceania Other"
    };
    private Context context;
    private TextView regionText;
    private Button nextButton;
    /**
     * Region items in the fixed order africa, america, asia, europe, oceania; selectedRegionIndex
     * indexes this list.
     */
    private List<ItemVO> regions = new ArrayList();
    private RegionItemAdapter regionAdapter;
    /**
     * Keyed by region key, which matches each region item's name. These lists are the ones passed
     * to the country adapter, so flags changed in them show after setData.
     */
    private Map<String, List<ItemVO>> countriesByRegion = new TreeMap();
    private RegionItemAdapter countryAdapter;
    private AlertDialog dialog = null;
    /**
     * Stays -1 until initData sets the default.
     */
    private int selectedRegionIndex = -1;
    /**
     * The code that the Next button forwards.
     */
    private String selectedCode;

    /**
     * Each code becomes an item, flagged when its upper-cased form equals s1, and selectedCode
     * takes the entry as written. With a null s1 nothing is flagged. Because all five arrays are
     * scanned with the same s1, a code found in several arrays is flagged in each, and
     * selectedCode ends at the last match in call order.
     */
    private List<ItemVO> buildItems(String[] ss, String s1) {
        boolean selected;
        List<ItemVO> list = new ArrayList<>();
        for (String s2: ss) {
            if (s1 != null && s1.equals(s2.toUpperCase())) {
                selected = true;
                this.selectedCode = s2;
            } else {
                selected = false;
            }
            list.add(new ItemVO(s2, s2, Boolean.valueOf(selected)));
        }
        return list;
    }

    @SuppressLint("NewApi")
    private void initData() {
        // Index 3 is europe in the order built below, matching the region flagged true.
        this.selectedRegionIndex = 3;
        getString(R.string.europe);
        // Must be set before the buildItems calls, since they compare against it.
        this.selectedCode = "IT";
        List<ItemVO> list = this.regions;
        ItemVO itemVO = new ItemVO("africa", getString(R.string.africa), Boolean.FALSE);
        Boolean fal = false;
        list.add(itemVO);
        this.regions.add(new ItemVO("america", getString(R.string.america), fal));
        this.regions.add(new ItemVO("asia", getString(R.string.asia), fal));
        this.regions.add(new ItemVO("europe", getString(R.string.europe), true));
        this.regions.add(new ItemVO("oceania", getString(R.string.oceania), fal));
        this.regionAdapter = new RegionItemAdapter(this.context, this.regions);
        this.countriesByRegion.put("africa", buildItems(this.africaCodes, this.selectedCode));
        this.countriesByRegion.put("america", buildItems(this.americaCodes, this.selectedCode));
        this.countriesByRegion.put("asia", buildItems(this.asiaCodes, this.selectedCode));
        this.countriesByRegion.put("europe", buildItems(this.europeCodes, this.selectedCode));
        this.countriesByRegion.put("oceania", buildItems(this.oceaniaCodes, this.selectedCode));

        // Finds the region flagged selected (europe here) so the dialog first lists that region's
        // codes; get() relies on one region being flagged.
        String name = this.regions.stream().filter(s -> s.getSelected()).findFirst().get().getName();
        this.countryAdapter = new RegionItemAdapter(this.context, this.countriesByRegion.get(name));
    }

    private void initViews() {
        this.regionText = (TextView) findViewById(R.id.tv_region);
        this.regionText.setOnClickListener(this);
        this.nextButton = (Button) findViewById(R.id.btn_next);
        this.nextButton.setOnClickListener(this);
    }

    public void onClick(View view) {
        if (DialogUtils.isFastClick()) {
            return;
        }
        int id = view.getId();
        // The dialog's OK button closes it if it is still open.
        if (id == R.id.btn_dialog_ok) {
            AlertDialog alertDialog2 = this.dialog;
            if (alertDialog2 == null) {
                return;
            }
            alertDialog2.dismiss();
            this.dialog = null;
        } else if (id == R.id.btn_next) {
            // The chosen code is forwarded and this screen finishes.
            Intent intent  = new Intent(this, RegisterActivity.class);
            intent.putExtra("region", this.selectedCode);
            startActivity(intent);
            finish();
        } else if (id == R.id.tv_region) {
            // The activity is passed as listener, so the dialog's clicks and item taps come back
            // to onClick and onItemClick.
            this.dialog = DialogUtils.showRegionDialog(this.context, false, this.regionAdapter, this.countryAdapter, this);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_region);
        this.context = this;
        initTitleView();
        initViews();
        initData();
    }

    @SuppressLint("NewApi")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List<ItemVO> list;

        // "main" marks the region list; any other list is treated as the country list.
        String contentDescription = parent.getContentDescription().toString();
        Log.i("RegionActivity", "test");
        if ("main".equals(contentDescription)) {
            // Switching region moves the region flag and clears the new region's country flags. It
            // marks that region's first entry, e.g. "AL" for europe, makes it the code and shows it
            // in the label. The dialog is left as it is.
            this.regions.forEach(v -> v.setSelected(false));
            ItemVO itemVO = this.regions.get(position);
            itemVO.setSelected(true);

            this.selectedRegionIndex = position;
            itemVO.getName();
            list = this.countriesByRegion.get(this.regions.get(this.selectedRegionIndex).getName());
            list.forEach(v -> v.setSelected(false));
            this.selectedCode = list.get(0).getName();
            list.get(0).setSelected(true);
            this.regionText.setText(itemVO.getValue() + " " + this.selectedCode);
            this.regionAdapter.setData(this.regions);
            this.countryAdapter.setData(list);
            return;
        }
        // A country tap works within the current region: it clears that list's flags and flags the
        // tapped one. With europe selected, position 2 gives "ES", and the label becomes the
        // europe string plus " ES".
        list = this.countriesByRegion.get(this.regions.get(this.selectedRegionIndex).getName());
        list.forEach(v -> v.setSelected(false));
        ItemVO itemVO = list.get(position);

        itemVO.setSelected(true);
        this.selectedCode = itemVO.getName();
        this.countryAdapter.setData(list);
        this.regionText.setText(this.regions.get(this.selectedRegionIndex).getValue() + " " + this.selectedCode);
        // Unlike a region tap, picking a country also closes the dialog.
        AlertDialog alertDialog = this.dialog;
        if (alertDialog != null) {
            alertDialog.dismiss();
            this.dialog = null;
        }
    }
}
