/*
 * Screen listing experiments and their selected variants, filterable by id or display name, with
 * variant picking done in SelectVariantActivity. On create it shows the list cached in preferences
 * under all_experiments, then fetches a fresh list, prepends a none variant to each item and
 * applies the selections PAanalytics already holds. A chosen variant returns through
 * onActivityResult, is applied to the adapter's item, reported to PAanalytics and cached.
 * showProgress stays true only when no cached list was shown, and only then are the spinner and
 * retry dialog used.
 */
package com.renlenex.analytics.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.PAanalytics;
import com.renlenex.analytics.R;
import garteto.analytics.AnalyticsUtils;
import garteto.analytics.GsonHelper;
import garteto.experiments.data.ExperimentItem;
import garteto.experiments.data.ExperimentsResponse;
import garteto.experiments.ExperimentAdapter;
import garteto.network.NetworkClient;
import garteto.network.NetworkRequest;
import garteto.network.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

public class ExperimentsActivity extends Activity {

    /**
     * Ties the picker's result back to this screen in onActivityResult.
     */
    private final int variantRequestCode = 69;

    private Gson gson = GsonHelper.getGson();

    /**
     * Full unfiltered list; the adapter may hold a filtered subset of the same item objects.
     */
    private List<ExperimentItem> experiments = new ArrayList<>();

    private ListView listView;
    private ExperimentAdapter adapter;

    private ProgressBar progressBar;
    private EditText searchInput;

    private SharedPreferences preferences;

    /**
     * Set to false once a cached list is on screen, after which load failures stay silent and the
     * spinner is left alone.
     */
    private boolean showProgress = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_experiments);

        if (getActionBar() != null) {
            getActionBar().setTitle("Experiments");
        }

        preferences = getSharedPreferences("com.renlenex.analytics", Context.MODE_PRIVATE);

        listView = (ListView) findViewById(R.id.experiments_list);

        searchInput = (EditText) findViewById(R.id.search);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        adapter = new ExperimentAdapter(getApplicationContext());
        listView.setAdapter(adapter);

        // Position indexes the adapter's current list, filtered or not; the picker returns that
        // same index.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), SelectVariantActivity.class);

                // Variants travel as a JSON string that SelectVariantActivity decodes back into a
                // list.
                intent.putExtra("variants",
                        GsonHelper.getGson().toJson(adapter.getExperiments().get(position).getVariants()));

                intent.putExtra("selected",
                        adapter.getExperiments().get(position).getSelectedIndex());

                intent.putExtra("index", position);

                startActivityForResult(intent, variantRequestCode);
            }
        });

        // show the cached list right away; the fresh list replaces it once loaded
        if (preferences.contains("all_experiments") && !preferences.getString("all_experiments", "").isEmpty()) {
            showProgress = false;
            experiments = gson.fromJson(preferences.getString("all_experiments", ""), new TypeToken<List<ExperimentItem>>() {
            }.getType());
            adapter.setExperiments(experiments);
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // The fetch is asynchronous; its list replaces the adapter's only if the search field is
        // empty when it arrives.
        loadExperiments();

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterExperiments(s.toString());
            }
        });

        // setText also fires afterTextChanged, so the restored query is filtered there as well as
        // here.
        if (savedInstanceState != null && savedInstanceState.containsKey("search_state_text")) {
            String text = savedInstanceState.getString("search_state_text");
            searchInput.setText(text);
            filterExperiments(text);
        }
    }

    /**
     * Case-insensitive substring match on id or display name; for example, the query Btn matches
     * an id new_btn_color. An empty query shows the full list again.
     */
    private void filterExperiments(String text) {
        if (!text.isEmpty()) {
            List<ExperimentItem> temp = new ArrayList<>();
            for (ExperimentItem experimentItem : experiments) {
                if (experimentItem.getId().toLowerCase().contains(text.toLowerCase()) ||
                        experimentItem.getDisplayName().toLowerCase().contains(text.toLowerCase())) {
                    temp.add(experimentItem);
                }
            }
            adapter.setExperiments(temp);
            adapter.notifyDataSetChanged();
        } else {
            adapter.setExperiments(experiments);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("search_state_text", searchInput.getText().toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == variantRequestCode && resultCode == Activity.RESULT_OK) {

            // Index falls back to 0 when the extra is missing.
            final int index = data.getIntExtra("index", 0);
            final String value = data.getStringExtra("variant");

            // selectVariant changes the shared item object, so the choice also shows in the full
            // list when a filtered list was tapped.
            adapter.getExperiments().get(index).selectVariant(value);
            adapter.notifyDataSetChanged();

            // After reporting the active experiments, the adapter's list is cached so the choice
            // appears on the next launch before the fetch completes.
            PAanalytics.INSTANCE.setInvolvedExperiments(adapter.getActiveExperiments(), true);
            preferences.edit().putString("all_experiments", gson.toJson(adapter.getExperiments())).apply();
        }
    }

    public void loadExperiments() {
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        // The retry dialog appears without a network, but the request below is still sent.
        if (!AnalyticsUtils.isNetworkAvailable(getApplicationContext())) {
            showRetryDialog();
        }

        NetworkRequest request = new NetworkRequest("https://analytics.example/api/v1/experiments?platform=android&app=" + getApplicationContext().getPackageName());

        NetworkClient.getInstance(getApplicationContext()).get(request, new ResponseCallback() {
            @Override
            public void onSuccess(String result, NetworkRequest request) {
                ExperimentsResponse data = gson.fromJson(result, ExperimentsResponse.class);
                // An unsuccessful response shows the retry dialog and leaves both the list and the
                // cache unchanged.
                if (!data.isSuccessful()) {
                    showRetryDialog();
                } else {
                    experiments = data.getData();
                    for (ExperimentItem item : experiments) {
                        // Every variant list gains none at index 0, so the picker's first row is
                        // always the none option.
                        item.getVariants().add(0, "none");
                        // Restores any variant PAanalytics already holds for the item's id.
                        if (PAanalytics.INSTANCE.getExperimentVariant(item.getId()) != null) {
                            item.selectVariant(PAanalytics.INSTANCE.getExperimentVariant(item.getId()));
                        }
                    }
                    // Parsing runs in the network callback; only the view updates move to the UI
                    // thread, and they are skipped when the activity is finishing.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With a query in the field the filtered view stays; the new list
                                // shows once the query is cleared, since filterExperiments then
                                // reads the updated experiments field.
                                if (searchInput.getText().toString().isEmpty()) {
                                    adapter.setExperiments(experiments);
                                    adapter.notifyDataSetChanged();
                                }
                                if (showProgress) {
                                    listView.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);
                                }
                            }
                        });

                    }
                    // The fresh list, including none entries and restored selections, replaces the
                    // cache even when the activity is finishing.
                    preferences.edit().putString("all_experiments", gson.toJson(experiments)).apply();
                }
            }

            @Override
            public void onError(Exception e, NetworkRequest request) {
                showRetryDialog();
            }
        });
    }

    /**
     * Retry reruns loadExperiments and Cancel closes the screen; nothing is shown once a cached
     * list is displayed.
     */
    private void showRetryDialog() {
        if (showProgress && !isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ExperimentsActivity.this);
                    builder.setMessage("Please check your internet connection")
                            .setPositiveButton("Retry?", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadExperiments();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
    }

}
