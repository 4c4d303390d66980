package zenratia.world;

import com.google.common.base.MoreObjects;

/**
 *  The living conditions at a place in the world, each on a 0..1 scale:
 *  how much grows there, how warm and how wet it is.  Filled by
 *  WorldFractal.getBioInfo().
 */
public class BioInfo {

    /**
     * All three are on a 0..1 scale; a new instance holds zeros until WorldFractal.getBioInfo()
     * fills it.
     */
    public double vegetationLevel;
    public double temperature;
    public double precipitation;

    public BioInfo() {
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("vegetationLevel", vegetationLevel)
                .add("temperature", temperature)
                .add("precipitation", precipitation)
                .toString();
    }
}
