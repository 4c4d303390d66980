package zenratia.shape;

import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.phys.Collider;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mblock.phys.collision.SimilarShapeIndex;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  For shape names of type "fax", returns a cell array that approximates
 *  a facsimile of the numbered block type's shape, built from an index
 *  of the block types' colliders.
 *
 */
public class FaxBlocksFunction implements Function<String, CellArray> {

    static Logger log = LoggerFactory.getLogger(FaxBlocksFunction.class);
     
    private SimilarShapeIndex shapeIndex;
 
    /**
     * Builds the similarity index from every registered block type at construction, so this is
     * done once per instance, not per lookup.
     */
    public FaxBlocksFunction() {
        BlockType[] types = BlockTypeIndex.getTypes();
        
        Collider[] colliders = new ColliderFactories(true).createColliders(types);             
        shapeIndex = new SimilarShapeIndex(types, colliders);
    } 

    @Override
    public CellArray apply( String shapeName ) {
 
        ShapeName name = ShapeName.parse(shapeName);
        if( !"fax".equals(name.getType()) ) {
            return null;
        }
        
        String typeString = name.getName();
        // A "c_" prefix is stripped so that "c_12.fax" and "12.fax" name the same block type.
        if( typeString.startsWith("c_") ) {
            typeString = typeString.substring(2);
        }
        // Throws NumberFormatException if what remains is not a decimal integer.
        int type = Integer.parseInt(typeString);
        
        CellArray array = shapeIndex.createFacsimile(type);
        
        log.info("fax for:" + type + "  array:" + array);
        
        // When no facsimile can be made, a 4-size array is filled with the bad block type instead
        // of returning null.
        if( array == null ) {
            // Fill with the bad type so that the error is visible
            array = new CellArray(4);
            array.clear(BlockTypeIndex.getBadTypeIndex());
        }        
        
        return array;
    }
}
