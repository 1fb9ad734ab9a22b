/*
 * Wraps a JSON reply holding a status and a list of experiment items; success means the status is
 * exactly "OK".
 */
package garteto.experiments.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ExperimentsResponse {

    @SerializedName("status")
    private String status;

    @SerializedName("data")
    private List<ExperimentItem> data;

    public List<ExperimentItem> getData() {
        // A missing "data" yields a fresh empty list, so callers can iterate without a null check.
        return data == null ? new ArrayList<ExperimentItem>() : data;
    }

    public boolean isSuccessful() {
        return "OK".equals(status);
    }
}
