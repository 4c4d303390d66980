/*
 * Serves item size requests under the itemSize request type. apply only logs its arguments and
 * returns a default InventorySize2d: one by one slots, scale 1, a unit size, and a
 * default-constructed rotation and offset.
 */
package zenratia.item;

import com.simsilica.es.EntityData;

import java.util.Arrays;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Service that allows clients to request the InventorySize2d
 *  for an item prototype.
 *
 */
public class ItemSizeHandler implements Function<Object[], Object> {

    static Logger log = LoggerFactory.getLogger(ItemSizeHandler.class);

    public static final String REQUEST_TYPE = "itemSize";

    private EntityData ed;

    public ItemSizeHandler( EntityData ed ) {
        this.ed = ed;
    }

    @Override
    public Object apply( Object[] args ) {

        log.info("apply(" + Arrays.toString(args) + ")");

        return new InventorySize2d();
    }
}
