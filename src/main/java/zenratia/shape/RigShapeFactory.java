/*
 * Turns "rig" shape names into shapes by loading a RigType and letting it build the shape, and
 * returns null for other types. Rig types are looked up through a Guava LoadingCache bounded at
 * 100 entries. On a miss its loader calls loadRigType, which maps the name to a resource path with
 * rigNameToType and reads it with RigProtocol.
 */
package zenratia.shape;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.simsilica.crig.RigProtocol;
import com.simsilica.crig.RigType;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.mblock.phys.MBlockShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RigShapeFactory implements ShapeFactory<MBlockShape> {

    static Logger log = LoggerFactory.getLogger(RigShapeFactory.class);
    
    private LoadingCache<String, RigType> rigTypes
            = CacheBuilder.newBuilder().maximumSize(100)
                                       .build(new CacheLoader<String,RigType>() {
                                                   @Override
                                                   public RigType load( String key ) {
                                                       return loadRigType(key);
                                                   }
                                              });
    
    @Override
    public MBlockShape createShape( String shapeName, double scale, Mass mass ) {
        if( log.isTraceEnabled() )
            log.trace("createShape(" + shapeName + ", " + scale + ", " + mass + ")"); 
        
        ShapeName name = ShapeName.parse(shapeName);
        if( !"rig".equals(name.getType()) ) 
            return null;
        
        // The cache key is the full name only, e.g. "0x2_robot.rig" keys as "robot.rig", so names
        // differing only in flags or add-ons share one RigType; a failed load comes back from
        // getUnchecked as a wrapped unchecked exception.
        RigType rigType = rigTypes.getUnchecked(name.getFullName());
        if( rigType == null ) {
            throw new RuntimeException("Rig not found:" + name);
        }
            
        // The original unparsed name goes to the rig type, so flags and add-ons still reach shape
        // building.
        return rigType.createShape(shapeName, scale, mass);        
    }

    protected String rigNameToType( String name ) {
        // For example, the key "robot.rig" maps to "/rigs/robot.rig.rt".
        return "/rigs/" + name + ".rt";
    }

    protected RigType loadRigType( String name ) {
        String rtName = rigNameToType(name);  
        try {
            log.info("Loading rig type:" + rtName);
                    
            return RigProtocol.loadRigType(rtName);
        } catch( Exception e ) {
            // Any load failure becomes a RuntimeException naming the resource path, so the caller
            // sees which file failed.
            throw new RuntimeException("Error loading rig type:" + rtName, e);
        }
    }
}
