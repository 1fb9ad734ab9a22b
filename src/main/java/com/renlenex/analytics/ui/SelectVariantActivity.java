/*
 * Single-choice list of variant names for one experiment, opened by ExperimentsActivity with the
 * variants as a JSON string, the row to pre-check and the experiment's position. Tapping a row
 * returns RESULT_OK with that variant name and the unchanged position, then closes. Leaving with
 * back sets no result, so the caller changes nothing.
 */
package com.renlenex.analytics.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.R;
import garteto.analytics.GsonHelper;

import java.util.List;

public class SelectVariantActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_variant);

        if (getActionBar() != null) {
            getActionBar().setTitle("Variants");
        }

        final List<String> variants = GsonHelper.getGson()
                .fromJson(getIntent().getStringExtra("variants"), new TypeToken<List<String>>() {
                }.getType());

        // Defaults to 0, the first row, when the extra is missing.
        final int selected = getIntent().getIntExtra("selected", 0);

        final ListView lv = (ListView) findViewById(R.id.variants_list);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, variants));
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setItemChecked(selected, true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("variant", variants.get(position));
                // Echoes the caller's index so ExperimentsActivity knows which item to update.
                intent.putExtra("index", getIntent().getIntExtra("index", 0));
                SelectVariantActivity.this.setResult(Activity.RESULT_OK, intent);
                SelectVariantActivity.this.finish();
            }
        });
        lv.setItemsCanFocus(true);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setContentView(lv);
    }
}
