package com.velleno.vstream.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.velleno.vstream.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * 选择国家/地区
 * Searchable list of countries with their calling codes. The choice is broadcast as
 * ACTION_COUNTRY_CHOOSE with "info" = {country name, calling code without "+"}, which the
 * receivers of PhoneFragment and ForgetPasswordActivity read, and the screen closes.
 */
public class SearchListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String ACTION_COUNTRY_CHOOSE = "com.welteren.gcd10000.ACTION_COUNTRY_CHOOSE";

    /**
     * ISO 3166 region and calling code. Regions sharing a code (US/CA, RU/KZ) are looked up by the
     * first one listed.
     */
    private static final Object[][] COUNTRIES = {
            {"CN", 86}, {"HK", 852}, {"MO", 853}, {"TW", 886}, {"US", 1}, {"CA", 1},
            {"GB", 44}, {"DE", 49}, {"FR", 33}, {"IT", 39}, {"ES", 34}, {"PT", 351},
            {"NL", 31}, {"BE", 32}, {"CH", 41}, {"AT", 43}, {"SE", 46}, {"NO", 47},
            {"DK", 45}, {"FI", 358}, {"IE", 353}, {"PL", 48}, {"GR", 30}, {"RU", 7},
            {"TR", 90}, {"IL", 972}, {"AE", 971}, {"SA", 966}, {"EG", 20}, {"ZA", 27},
            {"IN", 91}, {"JP", 81}, {"KR", 82}, {"SG", 65}, {"MY", 60}, {"TH", 66},
            {"VN", 84}, {"ID", 62}, {"PH", 63}, {"AU", 61}, {"NZ", 64}, {"BR", 55},
            {"MX", 52}, {"AR", 54}
    };

    private EditText et_search;
    private ListView lv_country;
    private ArrayAdapter<String> adapter;
    /** All countries, sorted by name in the current language. */
    private final List<String[]> allList = new ArrayList<>();
    /** The entries shown, in the same order as the adapter's rows. */
    private final List<String[]> showList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        initTitleView();
        tv_page_title.setText(getString(R.string.search_list_title));

        et_search = findViewById(R.id.et_search_country);
        lv_country = findViewById(R.id.lv_search_country);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        lv_country.setAdapter(adapter);
        lv_country.setOnItemClickListener(this);

        final Locale locale = getLocale(this);
        for (Object[] country : COUNTRIES) {
            allList.add(new String[]{countryName((String) country[0], locale), String.valueOf(country[1])});
        }
        final Collator collator = Collator.getInstance(locale);
        Collections.sort(allList, new Comparator<String[]>() {
            @Override
            public int compare(String[] lhs, String[] rhs) {
                return collator.compare(lhs[0], rhs[0]);
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        filter("");
    }

    /**
     * Keeps the countries whose name contains the text (ignoring case) or whose code starts with
     * it; a leading "+" is ignored.
     */
    private void filter(String text) {
        String key = text.trim().toLowerCase(Locale.ROOT);
        if (key.startsWith("+")) {
            key = key.substring(1);
        }
        showList.clear();
        List<String> rows = new ArrayList<>();
        for (String[] country : allList) {
            if (key.isEmpty() || country[0].toLowerCase(Locale.ROOT).contains(key) || country[1].startsWith(key)) {
                showList.add(country);
                rows.add(country[0] + "  +" + country[1]);
            }
        }
        adapter.clear();
        adapter.addAll(rows);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] country = showList.get(position);
        Intent intent = new Intent(ACTION_COUNTRY_CHOOSE);
        intent.setPackage(getPackageName());
        intent.putExtra("info", new String[]{country[0], country[1]});
        sendBroadcast(intent);
        finish();
    }

    /**
     * The name, in the app's current language, of the first country with this calling code, or
     * "" if the code is not in the list.
     */
    public static String getNameByCode(Context context, int code) {
        for (Object[] country : COUNTRIES) {
            if ((Integer) country[1] == code) {
                return countryName((String) country[0], getLocale(context));
            }
        }
        return "";
    }

    private static String countryName(String iso, Locale locale) {
        return new Locale("", iso).getDisplayCountry(locale);
    }

    private static Locale getLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
