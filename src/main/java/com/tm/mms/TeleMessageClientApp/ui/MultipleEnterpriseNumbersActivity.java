package com.tm.mms.TeleMessageClientApp.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.ui.activityBase.ActivityBase;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.EnterpriseNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's enterprise numbers, one row per country with its numbers, opened from the settings
 * header when there is more than one.
 */
public class MultipleEnterpriseNumbersActivity extends ActivityBase {

	private static final String COUNTRY = "country";
	private static final String NUMBERS = "numbers";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiple_enterprise_numbers);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		// Sorted on a copy: "All Countries" first, then by country name.
		ArrayList<EnterpriseNumber> enterpriseNumbers = new ArrayList<EnterpriseNumber>(
				CommonUtils.getEnterpriseNumbers(this));
		Collections.sort(enterpriseNumbers);

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (EnterpriseNumber enterpriseNumber : enterpriseNumbers) {
			Map<String, String> row = new HashMap<String, String>();
			row.put(COUNTRY, enterpriseNumber.getCountryName());
			row.put(NUMBERS, TextUtils.join(", ", enterpriseNumber.getEnterpriseNumbers()));
			rows.add(row);
		}

		ListView list = (ListView) findViewById(R.id.enterprise_numbers_list);
		list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { COUNTRY, NUMBERS }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	public void handleActionBar() throws Exception {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.enterprise_numbers_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
