/*
 * Holds one experiment mapped from JSON (id, name, status, exclusive flag and variant names) plus
 * a locally chosen variant index. Unless selectVariant has set it, the index resolves on first
 * read to the position of the "none" variant.
 */
package garteto.experiments.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExperimentItem {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("status")
    private String status;

    /**
     * 1 adds the exclusive label in getDisplayName; any other value adds nothing.
     */
    @SerializedName("exclusive")
    private int exclusive;

    @SerializedName("variants")
    private List<String> variants;

    /**
     * Has no SerializedName; null means no choice has been made yet.
     */
    private Integer selectedIndex;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        // Name "Checkout", status "running" and exclusive 1 give "Checkout (running) (exclusive)".
        String displayName = name + " (" + status + ")";

        if(exclusive == 1) {
            displayName += " (exclusive)";
        }

        return displayName;
    }

    public List<String> getVariants() {
        return variants;
    }

    public int getSelectedIndex() {
        if(selectedIndex == null) {
            // indexOf gives -1 when there is no "none" entry; the result is kept after the first
            // call.
            selectedIndex = variants.indexOf("none");
        }

        return selectedIndex;
    }

    public void selectVariant(String variant) {

        // An unknown variant resets the choice to "none" rather than keeping the previous
        // selection.
        if(variants.contains(variant)) {
            selectedIndex = variants.indexOf(variant);
        } else {
            selectedIndex = variants.indexOf("none");
        }
    }
}
