/*
 * Stores one named string variable for a parent entity as a persistent component, with the name
 * held as an id in the EntityData string table and resolved to text only when an EntityData is
 * supplied.
 */
package zenratia.es.vars;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Stores persistent local variables attached to an
 *  entity.  The parent is expected to be the entity that
 *  created/owns it.
 */
public class StringVariable implements EntityComponent, PersistentComponent {
    static Logger log = LoggerFactory.getLogger(StringVariable.class);
 
    private EntityId parent;
    private int nameId;
    private String value;
  
    protected StringVariable() {}
 
    public StringVariable( EntityId parent, int nameId, String value ) {
        this.parent = parent;
        this.nameId = nameId;
        this.value = value;
    }

    /**
     * Selects by both parent and name id; the strings given must equal the field names parent and
     * nameId.
     */
    public static ComponentFilter<StringVariable> filter( EntityId parent, int nameId ) {
        ComponentFilter<StringVariable> parentFilter = Filters.fieldEquals(StringVariable.class, "parent", parent);
        ComponentFilter<StringVariable> nameFilter = Filters.fieldEquals(StringVariable.class, "nameId", nameId);
        return Filters.and(StringVariable.class, parentFilter, nameFilter);
    }
    
    public EntityId getParent() {
        return parent;
    }
    
    public int getNameId() {
        return nameId;
    }
    
    /**
     * Returns null for the -1 no-name id; any other id is resolved through ed, which must then be
     * non-null.
     */
    public String getName( EntityData ed ) {
        if( nameId == -1 ) {
            return null;
        }
        return ed.getStrings().getString(nameId);
    }
    
    public String getValue() {
        return value;
    }
 
    @Override
    public String toString() {
        return toString(null);
    }

    /**
     * Shows the resolved name when ed is given and the numeric nameId otherwise, which is what the
     * no-argument toString prints.
     */
    public String toString( EntityData ed ) {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper(getClass().getSimpleName())
            .add("parent", parent);
        if( ed == null ) {
            helper.add("nameId", nameId);
        } else {
            helper.add("name", getName(ed));
        }            
        helper.add("value", value);
        return helper.toString();
    }    
}
