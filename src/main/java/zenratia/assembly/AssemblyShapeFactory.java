package zenratia.assembly;

import com.simsilica.ext.mblock.CellArrayFunctions;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.phys.CellArrayPart;
import com.simsilica.mblock.phys.Group;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mblock.phys.Part;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import zenratia.assembly.db.SubassemblyId;
import zenratia.assembly.io.SubassemblyJson;
import zenratia.shape.ShapeName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Creates shapes by representing assemblies as nested
 *  groups rather than flattening them.  This allows us to create a better
 *  shape and accessing that shape later for animation.
 * 
 */
public class AssemblyShapeFactory implements ShapeFactory<MBlockShape> {
    static Logger log = LoggerFactory.getLogger(AssemblyShapeFactory.class);
   
    private Function<SubassemblyId, Subassembly> subassemblyStorage;
    private Function<CellArrayId, CellArray> cellStorage;
 
    /**
     * Names are resolved from block resources first, then cell array storage, and each loaded
     * array is cached.
     */
    private Function<String, CellArray> cellLoaders;
 
    public AssemblyShapeFactory( Function<SubassemblyId, Subassembly> subassemblyStorage, 
                                    Function<CellArrayId, CellArray> cellStorage ) {
        this.subassemblyStorage = subassemblyStorage;
        this.cellStorage = cellStorage;
       
        Function<String, CellArray> loaders = CellArrayFunctions.chain(CellArrayFunctions.blocksResource(),
                                                                       CellArrayFunctions.cellArrayStorage(cellStorage));
        this.cellLoaders = CellArrayFunctions.singletonCache(loaders);
    }    
 
    /**
     * "asm" names are looked up by id in storage; "assembly" names are loaded as JSON resources by
     * full name.
     */
    protected Subassembly load( ShapeName name ) {
        if( "asm".equals(name.getType()) ) {
            SubassemblyId id = SubassemblyId.fromString(name.getName());  
            return subassemblyStorage.apply(id);   
        } else if( "assembly".equals(name.getType()) ) {
            return SubassemblyJson.loadResource(name.getFullName());
        }
        throw new IllegalArgumentException("Unsupported subassembly type:" + name.getType());
    }

    @Override
    public MBlockShape createShape( String name, double scale, Mass mass ) {

        if( log.isDebugEnabled() ) {
            log.debug("createShape(" + name + ", " + scale + ", " + mass + ")");
        }
       
        ShapeName shapeName = ShapeName.parse(name);
       
        // Returns null for other shape types so another factory can handle the name.
        if( !("assembly".equals(shapeName.getType()) || "asm".equals(shapeName.getType())) ) {
            return null;
        }
       
        Subassembly assembly = load(shapeName);
 
        double m = ( mass == null ) ? 0 : mass.getMass();
         
        // Scale each part's mass so that the assembly's total mass
        // matches the requested mass.
        double massScale = 0;
        // Zero or missing mass leaves massScale at 0, so every part gets zero mass; e.g. m=10 with
        // assembly mass 4 gives massScale 2.5.
        if( m > 0.0 ) {
            double assemblyMass = assembly.getTotalMass();
            if( assemblyMass == 0.0 ) {
                massScale = 0.0;
            } else {
                massScale = m / assemblyMass;
            }
        }
         
        Map<String, PartJointController> joints = new HashMap<>();
        Part root = createPart(assembly, scale, massScale, joints);
               
        // If the root part has its own offset then wrap it in a group
        // so that the offset is kept relative to the shape's origin.
        if( root.getLocalPosition().lengthSq() > 0 ) {
            Group newRoot = new Group(root.getName());
            newRoot.addChild(root);
            root = newRoot;
        }
        
        // Any shape that has joints supports mixing, even though
        // you could set a joint mix and leave the shape unable to receive them.
        if( !joints.isEmpty() ) {
            return new AssemblyShape(root, joints);
        }
         
        return new MBlockShape(root); 
    }
    
    /**
     * Builds the part tree recursively, registering joint controllers in joints as it goes.
     */
    protected Part createPart( Subassembly sub, double scale, double massScale, Map<String, PartJointController> joints ) {
        Part part = null;
        
        String name = (sub.getShapeName() == null) ? null : sub.getShapeName().getFullName(); 
        double localScale = scale * sub.getScale();       
        
        if( name != null ) {                        
            // Note: the requested scale times the subassembly scale is used by the part
            // creation below rather than being applied as a group transform.
            CellArray cells = cellLoaders.apply(name);            
            // Part mass is the subassembly's own mass times massScale.
            part = CellArrayPart.createShape(name, cells, localScale, sub.getMass() * massScale);
        }
        
        if( sub instanceof Joint ) {
            // Replace the name such that we can find the joint again     
            name = "Joint:" + sub.getName();
        }
        
        if( sub.hasChildren() ) {
            Group group = new Group(name);
            if( part != null ) {
                group.addChild(part);
            }
            part = group;                
            for( Subassembly child : sub ) {                
                // Children receive the scale passed in times this node's own scale.
                Part childPart = createPart(child, localScale, massScale, joints);
                if( childPart != null ) {
                    group.addChild(childPart);
                }
            }
        }
        // A subassembly with no shape name and no children has no part.
        if( part == null ) {
            return null;
        }
        part.setLocalPosition(sub.getLocation());
        part.setLocalOrientation(sub.getOrientation());
        
        if( sub instanceof Joint ) {
            PartJointController controller = new PartJointController((Joint)sub, part);
            // Joint names must be unique within one shape; a duplicate throws.
            if( joints.put(controller.getJointName(), controller) != null ) {
                throw new RuntimeException( "Duplicate joint name at:" + sub );
            }
        }
        
        return part; 
    }
    
}
