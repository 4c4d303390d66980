/*
 * Assembles the MBlockShape factory registry for both the server and the client, which differ only
 * in where subassemblies and cell arrays come from. serverRegistry takes those lookups from
 * WorldManager storage, and clientRegistry wraps DataSession fetches in functions. Both pass them
 * to createRegistry, which registers a sphere factory and sets a chain of assembly, rig, fab and
 * block factories as the default.
 */
package zenratia.shape;

import com.simsilica.es.EntityData;
import com.simsilica.ext.mblock.BlockShapeFactory;
import com.simsilica.ext.mblock.CellArrayFunctions;
import com.simsilica.ext.mblock.SphereFactory;
import com.simsilica.ext.mphys.CompositeShapeFactory;
import com.simsilica.ext.mphys.ShapeFactory;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.phys.MBlockShape;

import java.util.function.Function;

import zenratia.assembly.AssemblyShapeFactory;
import zenratia.assembly.Subassembly;
import zenratia.assembly.db.SubassemblyId;
import zenratia.net.DataSession;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Builds the shape registry with everything it needs.
 *
 */
public class ShapeRegistryBuilder {

    static Logger log = LoggerFactory.getLogger(ShapeRegistryBuilder.class);
    
    public static ShapeFactoryRegistry<MBlockShape> serverRegistry( WorldManager worldManager ) {
        return createRegistry(worldManager.getEntityData(),
                              worldManager.getSubassemblyStorage(),
                              worldManager.getCellArrayStorage());                                      
    }

    public static ShapeFactoryRegistry<MBlockShape> clientRegistry( EntityData ed, DataSession dataSession ) { 
        // These wrappers call the data session each time a lookup is made, with no caching at this
        // level.
        return createRegistry(ed, new Function<SubassemblyId, Subassembly>() {
                                      public Subassembly apply( SubassemblyId id ) {                                      
                                          return dataSession.getSubassembly(id);
                                      }
                                  }, new Function<CellArrayId, CellArray>() {
                                         public CellArray apply( CellArrayId id ) {
                                             return dataSession.getCellArray(id);
                                         }                                      
                                  });
    }

    public static ShapeFactoryRegistry<MBlockShape> createRegistry( EntityData ed,
                                                                    Function<SubassemblyId, Subassembly> subStorage,
                                                                    Function<CellArrayId, CellArray> cellStorage ) {
                                                                        
        ShapeFactoryRegistry<MBlockShape> shapeFactory = new ShapeFactoryRegistry();
        // Sphere shapes are registered under the key "sphere", apart from the default chain.
        shapeFactory.registerFactory("sphere", (ShapeFactory)new SphereFactory());
        CompositeShapeFactory<MBlockShape> chain = new CompositeShapeFactory();
        shapeFactory.setDefaultFactory(chain);
        // Delegates are added in the order assembly, rig, fab and then block; the rig and fab
        // factories return null for names of other types.
        chain.addDelegate(new AssemblyShapeFactory(subStorage, cellStorage));
        chain.addDelegate(new RigShapeFactory());
        chain.addDelegate(new FabricShapeFactory(cellStorage));
        BlockShapeFactory blockFactory = new BlockShapeFactory();
        chain.addDelegate((ShapeFactory)blockFactory);       
        // Cell arrays for block shapes are tried from three loaders in this order: "fax"
        // facsimiles, block resources, then cell array storage. FaxBlocksFunction returns null for
        // names of other types, and building it creates a similar-shape index over the registered
        // block types on every createRegistry call.
        Function<String, CellArray> loaders = CellArrayFunctions.chain(new FaxBlocksFunction(),
                                                                       CellArrayFunctions.blocksResource(),
                                                                       CellArrayFunctions.cellArrayStorage(cellStorage));
        // blockFactory was already added to the chain above, and this configures that same
        // instance.
        blockFactory.addDelegate(CellArrayFunctions.singletonCache(loaders));
        
        return shapeFactory;
    }    
}
