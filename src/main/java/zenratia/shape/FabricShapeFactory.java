/*
 * Builds physics shapes for names whose parsed type is "fab", and returns null for any other type
 * so that a factory chain can pass the name on. Every "fab" shape is made from the same shared
 * one-cell BOX array, with the given scale and mass.
 */
package zenratia.shape;

import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricShapeFactory implements ShapeFactory<MBlockShape> {
 
    static Logger log = LoggerFactory.getLogger(FabricShapeFactory.class);
    
    /**
     * Shared one-cell array built once at class load, holding mask 0x3f on the cell at 0,0,0.
     */
    private static final CellArray BOX = new CellArray(1);    
    static {
        BOX.setCell(0, 0, 0, MaskUtils.setSideMask(1, 0x3f));
    }
    
    private Function<CellArrayId, CellArray> storage;
        
    public FabricShapeFactory(Function<CellArrayId, CellArray> storage) {
        this.storage = storage;        
    } 
 
    @Override   
    public MBlockShape createShape( String name, double scale, Mass mass ) {
        if( log.isTraceEnabled() )
            log.trace("createShape(" + name + ", " + scale + ", " + mass + ")");
 
        ShapeName shape = ShapeName.parse(name);

        if( !"fab".equals(shape.getType()) ) 
            return null;
 
        
        // A null mass gives a mass of 0 instead of failing, and the unparsed name is what gets
        // passed on.
        double m = mass == null ? 0 : mass.getMass();
 
        return MBlockShape.createShape(name, BOX, scale, m);
    }
}
