/*
 * Holds one table row of pronouns for a race: the race id plus two personal and two possessive
 * forms, each exposed through a getter.
 */
package zenratia.character;

import com.google.common.base.MoreObjects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Holds the pronouns used for a particular race.
 *
 */
public class Pronouns {

    static Logger log = LoggerFactory.getLogger(Pronouns.class);

    private String raceId;
    private String personal;
    private String personal2;
    private String possessive;
    private String possessive2;

    public Pronouns() {
    }

    public String getRaceId() {
        return raceId;
    }

    public String getPersonal() {
        return personal;
    }

    public String getPersonal2() {
        return personal2;
    }

    public String getPossessive() {
        return possessive;
    }

    public String getPossessive2() {
        return possessive2;
    }

    /**
     * Null forms are left out of the output.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .omitNullValues()
            .add("raceId", raceId)
            .add("personal", personal)
            .add("personal2", personal2)
            .add("possessive", possessive)
            .add("possessive2", possessive2)
            .toString();
    }
}
