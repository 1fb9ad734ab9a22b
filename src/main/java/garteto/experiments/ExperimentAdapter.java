/*
 * Backs a list view with experiment items and turns the chosen variants into Experiment objects.
 * getView inflates or reuses an experiment_item row and fills its name, id and selected-variant
 * text views from the item at that position. getActiveExperiments walks the same list and keeps
 * each experiment whose selected variant is anything but "none". The list is held by reference, so
 * items changed through getExperiments, or a list passed to setExperiments, are what both methods
 * read next.
 */
package garteto.experiments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renlenex.analytics.Experiment;
import com.renlenex.analytics.R;

import java.util.ArrayList;
import java.util.List;

import garteto.experiments.data.ExperimentItem;

public class ExperimentAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount is 0 before setExperiments is called.
     */
    private List<ExperimentItem> experiments = new ArrayList<>();
    private LayoutInflater inflater;

    /**
     * Only the inflater is kept from the context.
     */
    public ExperimentAdapter(Context context){
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public List<ExperimentItem> getExperiments() {
        return experiments;
    }

    public void setExperiments(List<ExperimentItem> experiments) {
        // Stores the caller's list itself, not a copy.
        this.experiments = experiments;
    }

    @Override
    public int getCount() {
        return experiments.size();
    }

    @Override
    public Object getItem(int i) {
        return experiments.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids, so an id names the same item only while the list order is
        // unchanged.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused as is; only a missing one is inflated, with attachToRoot false
        // so the list view attaches it.
        if (view == null) {
            view = inflater.inflate(R.layout.experiment_item, viewGroup, false);
        }

        // The holder is rebuilt on every call and only gathers the three text views for the
        // lookups below.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.setNameView((TextView) view.findViewById(R.id.experiment_name));
        viewHolder.setVariantView((TextView) view.findViewById(R.id.experiment_variant));
        viewHolder.setIdView((TextView) view.findViewById(R.id.experiment_id));

        ExperimentItem experiment = experiments.get(i);
        viewHolder.getNameView().setText(experiment.getDisplayName());
        viewHolder.getIdView().setText(experiment.getId());
        // Shows the variant at the item's selected index, which defaults to the "none" entry.
        viewHolder.getVariantView().setText(experiment.getVariants().get(experiment.getSelectedIndex()));

        return view;
    }

    /**
     * For variants ["none", "A", "B"], an item at selected index 2 yields Experiment(id, "B"),
     * while one left at index 0 is skipped.
     */
    public List<Experiment> getActiveExperiments() {
        List<Experiment> activeExperiments = new ArrayList<>();
        for (int i = 0; i < experiments.size(); i++) {
            ExperimentItem experiment = experiments.get(i);
            String variant = experiment.getVariants().get(experiment.getSelectedIndex());

            if(!"none".equals(variant)) {
                activeExperiments.add(new Experiment(experiment.getId(), experiment.getVariants().get(experiment.getSelectedIndex())));
            }
        }

        return activeExperiments;
    }

    /**
     * Groups the three text views of one row.
     */
    private class ViewHolder {
        private TextView nameView;
        private TextView idView;
        private TextView variantView;

        public TextView getNameView() {
            return nameView;
        }

        public void setNameView(TextView nameView) {
            this.nameView = nameView;
        }

        public TextView getIdView() {
            return idView;
        }

        public void setIdView(TextView idView) {
            this.idView = idView;
        }

        public TextView getVariantView() {
            return variantView;
        }

        public void setVariantView(TextView variantView) {
            this.variantView = variantView;
        }
    }
}
