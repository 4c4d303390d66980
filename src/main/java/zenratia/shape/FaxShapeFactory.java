/*
 * Claims shape names of type "fax" in a factory chain: names of other types give null, while a
 * "fax" name throws UnsupportedOperationException. The no-argument constructor builds a
 * SimilarShapeIndex from the registered block types and the colliders made for them. The second
 * constructor takes an index built elsewhere, so one index can be shared.
 */
package zenratia.shape;

import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.mblock.BlockType;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.phys.Collider;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.collision.ColliderFactories;
import com.simsilica.mblock.phys.collision.SimilarShapeIndex;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Shape factory for shape names of type "fax".  Shape creation for
 *  that type is not supported; other types are passed over.
 *
 */
public class FaxShapeFactory implements ShapeFactory<MBlockShape> {

    static Logger log = LoggerFactory.getLogger(FaxShapeFactory.class);
     
    private SimilarShapeIndex shapeIndex;
 
    public FaxShapeFactory() {
        BlockType[] types = BlockTypeIndex.getTypes();
        
        Collider[] colliders = new ColliderFactories(true).createColliders(types);             
        shapeIndex = new SimilarShapeIndex(types, colliders);
    } 

    public FaxShapeFactory( SimilarShapeIndex shapeIndex ) {
        this.shapeIndex = shapeIndex; 
    }

    @Override   
    public MBlockShape createShape( String shapeName, double scale, Mass mass ) {
        if( log.isTraceEnabled() )
            log.trace("createShape(" + shapeName + ", " + scale + ", " + mass + ")");
 
        ShapeName name = ShapeName.parse(shapeName);

        if( !"fax".equals(name.getType()) ) 
            return null;
         
        // Because this throws, a "fax" name stops here and never reaches factories later in a
        // chain.
        throw new UnsupportedOperationException("Not used");
    }
}
