/*
 * Holds one race/subtype entry: identifiers and an enabled flag, plus display text that stays null
 * until populateText resolves the three text ids through a caller-supplied lookup.
 */
package zenratia.character;

import com.google.common.base.MoreObjects;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaceType {

    static Logger log = LoggerFactory.getLogger(RaceType.class);

    private String baseId;
    private String name;
    private String subtype;

    private String descriptionId;
    private String description;
    private String imageId;

    private String subtypeDescriptionId;
    private String subtypeDescription;

    private String summaryId;
    private String summary;
 
    /**
     * Defaults to false, so an entry whose flag is never set is treated as disabled.
     */
    private boolean enabled;

    public String getBaseId() {
        return baseId;
    }

    public String getName() {
        return name;
    }

    public String getSubtype() {
        return subtype;
    }

    /**
     * Joins the two parts with one space, e.g. name "Elf" and subtype "High" give "Elf High".
     */
    public String getFullName() {
        return name + " " + subtype;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public String getDescription() {
        return description;
    }

    public String getImageId() {
        return imageId;
    }

    public String getSubtypeDescriptionId() {
        return subtypeDescriptionId;
    }

    public String getSubtypeDescription() {
        return subtypeDescription;
    }

    public String getSummaryId() {
        return summaryId;
    }

    public String getSummary() {
        return summary;
    }
    /**
     * Only the exact string "TRUE" enables the entry; "true", "yes" or null all leave it false.
     */
    protected void setEnabled(String s) {
        this.enabled = "TRUE".equals(s);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Each id is passed to textFunc and its result replaces the matching text field, so a second
     * call with another function re-resolves all three; imageId stays an id.
     */
    public void populateText( Function<String, String> textFunc ) {
        description = textFunc.apply(descriptionId);
        subtypeDescription = textFunc.apply(subtypeDescriptionId);
        summary = textFunc.apply(summaryId); 
    } 
    
    @Override    
    public String toString() {
        // Lists only the ids, not the resolved text, and omitNullValues drops unset fields from
        // the output.
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .omitNullValues()
                .add("baseId", baseId)
                .add("name", name)
                .add("subtype", subtype)
                .add("descriptionId", descriptionId)
                .add("imageId", imageId)
                .add("subtypeDescriptionId", subtypeDescriptionId)
                .add("summaryId", summaryId)
                .toString();
    }
}
