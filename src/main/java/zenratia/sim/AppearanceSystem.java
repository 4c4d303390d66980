/*
 * Keeps each entity's composite shape name in step with its appearance components and the clothing
 * it wears. A listener puts changes to the watched component types into a concurrent queue, and
 * update drains it, recalculating each affected entity once. The shape is built from either the
 * body config's model or the current ShapeInfo with its add-ons stripped. Hair, skin, variation
 * and effect add-ons are appended, and the worn items' cell arrays are merged into one stored
 * array referenced by a "fab" add-on. The result is written back as a new ShapeInfo that keeps the
 * old scale. initialize must run before start, which registers the listener and records who
 * already wears which item.
 */
package zenratia.sim;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityChange;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityComponentListener;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import zenratia.character.BodyConfig;
import zenratia.character.BodyConfigIndex;
import zenratia.es.BodyEffect;
import zenratia.es.BodyType;
import zenratia.es.ClothingInfo;
import zenratia.es.HairColor;
import zenratia.es.Race;
import zenratia.es.SkinColor;
import zenratia.es.SkinVariation;
import zenratia.es.WornBy;
import zenratia.fabric.ClothingAccumulator;
import zenratia.shape.ShapeName;
import zenratia.world.WorldManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppearanceSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(AppearanceSystem.class);

    /**
     * These four are set in initialize and are null before it runs.
     */
    private EntityData ed;
    private EntityId worldEntity;
    private WorldManager worldManager;
    private BodyConfigIndex bodyConfigs;    
    
    private EntityChangeObserver entityListener = new EntityChangeObserver();
    /**
     * Filled by the listener and drained only in processChanges.
     */
    private ConcurrentLinkedQueue<EntityChange> changes = new ConcurrentLinkedQueue<EntityChange>();
    // The wearer of each worn item, so that the one who takes it off is recalculated too
    private Map<EntityId, EntityId> wearers = new HashMap<EntityId, EntityId>();
    
    /**
     * Only changes to these types are queued. ShapeInfo is not among them, so the ShapeInfo
     * written by recalculate does not queue another recalculation.
     */
    private Set<Class> components = new HashSet<Class>(Arrays.asList(Race.class,                                                                      
                                                                     BodyType.class,
                                                                     WornBy.class, 
                                                                     SkinColor.class, 
                                                                     HairColor.class,
                                                                     SkinVariation.class,
                                                                     BodyEffect.class ));
    
    /**
     * Default outfits keyed by design name, each loaded once on first request through
     * loadClothing. A loader exception reaches callers of getUnchecked wrapped in Guava's
     * UncheckedExecutionException.
     */
    private LoadingCache<String, ShapeName> baseClothes 
            = CacheBuilder.newBuilder().build(new CacheLoader<String, ShapeName>() {
        public ShapeName load( String key ) {
            return loadClothing(key);
        }
    }); 
    
    public AppearanceSystem() {
    }

    /**
     * Matches on the exact class, so subclasses are not found. Null entries are skipped, the first
     * match wins, and null is returned when nothing matches.
     */
    protected <T extends EntityComponent> T find( Class<T> type, EntityComponent... components ) {
        for( EntityComponent c : components ) {
            if( c == null ) continue;
            if( c.getClass() == type ) {
                return type.cast(c);
            }            
        } 
        return null;
    }
 
    /**
     * True when every argument is null or there are no arguments at all.
     */
    protected boolean isEmpty( EntityComponent... components ) {
        for( EntityComponent c : components ) {
            if( c != null ) return false; 
        }
        return true;
    }
    
    /**
     * Unlike recalculate, this adds the body config's default clothing to model-based bodies.
     */
    public ShapeName calculateBaseShape( EntityComponent... components ) {
        if( log.isDebugEnabled() ) {
            log.debug("calculateBaseShape(" + Arrays.asList(components) + ")");
        }
        
        // Includes the default clothing, unlike the shape built
        // by recalculate() during the update.
        return createBaseShape(true, components);
    }

    /**
     * With neither Race nor BodyType present, a fresh default BodyConfig is returned. With only
     * one present, the lookup runs with the other id as null.
     */
    protected BodyConfig getBodyConfig( EntityComponent... components ) {
        
        Race race = find( Race.class, components );              
        String raceId = race == null ? null : race.getTypeName(ed);
        
        BodyType body = find( BodyType.class, components);
        String bodyId = body == null ? null : body.getTypeName(ed);
        
        // Did we not find anything?
        if( raceId == null && bodyId == null ) {
            return new BodyConfig();
        }   
        
        return bodyConfigs.find(raceId, bodyId);
    }
            
    /**
     * The base name comes from the body config's model when it has one, and otherwise from the
     * ShapeInfo among the components. Returns null only when all components are null, and throws
     * IllegalArgumentException when no config or usable shape is found.
     */
    protected ShapeName createBaseShape( boolean includeDefaultClothing, EntityComponent... components ) {
        if( log.isDebugEnabled() ) {
            log.debug("createBaseShape(" + Arrays.asList(components) + ")");
        }
        // If all the components are null, then we are probably 
        // being called back as we are being deleted.
        if( isEmpty(components) ) {
            if( log.isDebugEnabled() ) {
                log.debug("no components, entity is probably being deleted");
            }
            return null;
        }
 
        ShapeName mainName;
        
        BodyConfig bodyConfig = getBodyConfig(components);
        if( log.isDebugEnabled() ) {
            log.debug("body config:" + bodyConfig);
        }
        
        if( bodyConfig == null ) {
            throw new IllegalArgumentException("No body config found for:" + Arrays.asList(components));
        }
                 
        if( bodyConfig.getModel() != null ) {     
            mainName = ShapeName.parse(bodyConfig.getModel());
            if( includeDefaultClothing ) {
                // The outfit comes from the cache, which may block on its first load and throws
                // when the design is missing.
                mainName.getAddOns().add(getClothing(bodyConfig.getClothing()));
            }
        } else {
            // Get the base shape which should have the composite name
            ShapeInfo shapeInfo = find( ShapeInfo.class, components );
            if( shapeInfo == null ) {
                throw new IllegalArgumentException("Cannot resolve base shape for:" + Arrays.asList(components));
            }
            
            // The previous add-ons, such as an old fab or hc entry, are dropped so the loop below
            // adds the current ones rather than stacking them.
            ShapeName currentName = ShapeName.parse(shapeInfo.getShapeName(ed));        
            
            // Keep only the base name and no add-ons
            mainName = currentName.clearAddOns();
        }    
        
        if( log.isDebugEnabled() ) {
            log.debug("mainName:" + mainName);
        }
         
        // Add-ons follow the argument order; recalculate passes hair, skin, variation, then
        // effect.
        for( EntityComponent comp : components ) {
            if( comp == null ) continue;
            if( comp.getClass() == HairColor.class ) {
                int color = ((HairColor)comp).getColorArgb();
                // Alpha is masked off and the value is padded to six lowercase hex digits: for
                // example, ARGB 0xFF0000FF becomes "0000ff".
                mainName.getAddOns().add(new ShapeName("hc", String.format("%06x", color & 0x00FFFFFF)));
            } else if( comp.getClass() == SkinColor.class ) {
                int color = ((SkinColor)comp).getColorArgb();
                mainName.getAddOns().add(new ShapeName("sc", String.format("%06x", color & 0x00FFFFFF)));
            } else if( comp.getClass() == SkinVariation.class ) {
                int index = ((SkinVariation)comp).getIndex();
                mainName.getAddOns().add(new ShapeName("sv", String.valueOf(index)));
            } else if( comp.getClass() == BodyEffect.class ) {
                int index = ((BodyEffect)comp).getIndex();
                mainName.getAddOns().add(new ShapeName("fx", String.valueOf(index)));
            }
        } 
        return mainName;        
    }
    
    /**
     * Finds the ClothingInfo entity whose parent and name both match. loadClothing treats a null
     * result as a missing design.
     */
    protected EntityId findClothingDesign( EntityId parent, String name ) {
        ComponentFilter filter1 = Filters.fieldEquals(ClothingInfo.class, "parent", parent); 
        ComponentFilter filter2 = Filters.fieldEquals(ClothingInfo.class, "name", name);        
        
        return ed.findEntity(Filters.and( ClothingInfo.class, filter1, filter2), ClothingInfo.class);
    }
    
    /**
     * Default designs are the ones parented to the world entity.
     */
    protected EntityId findDefaultClothingDesign( String name ) {       
        return findClothingDesign(worldEntity, name);
    }    
    
    @Override
    protected void initialize() {
        log.info("initialize()");
        
        this.ed = getSystem(EntityData.class, true);
        this.worldManager = getSystem(WorldManager.class, true);
        // worldManager must be fetched before the world entity can be read from it.
        this.worldEntity = worldManager.getWorldEntity();
        this.bodyConfigs = getSystem(BodyConfigIndex.class, true); 
    }
    
    protected ShapeName getClothing( String designName ) {
        // Careful... the cache will prevent multiple load calls but
        // it could block for quite some time while this loads... the
        // first time.
        return baseClothes.getUnchecked(designName);    
    }

    protected ShapeName loadClothing( String designName ) {
        // Find the basic clothing that everybody wears
        EntityId id = findDefaultClothingDesign(designName);
        if( id == null ) {
            throw new IllegalArgumentException("No clothing found for:" + designName);
        }
        ShapeInfo shape = ed.getComponent(id, ShapeInfo.class);
        return ShapeName.parse(shape.getShapeName(ed));
    }
    
    @Override
    protected void terminate() {
    }

    @Override
    public void start() {
        log.info("start()");
        ((ObservableEntityData)ed).addEntityComponentListener(entityListener);
        // Items already worn before the listener existed are recorded, so that a later WornBy
        // change also recalculates their previous wearer.
        for( EntityId item : ed.findEntities(null, WornBy.class) ) {
            wearers.put(item, ed.getComponent(item, WornBy.class).getTarget());
        }
    }
 
    public void update( SimTime time ) {
        processChanges();
    }

    /**
     * Entities go into a set, so several changes to one entity in a frame cause a single
     * recalculation. For example, a hair change and a skin change to the same entity lead to one
     * recalculate call.
     */
    protected void processChanges() {
    
        if( changes.isEmpty() ) {
            // Nothing to do
            return;
        }
        
        Set<EntityId> recalculate = new HashSet<EntityId>();
        EntityChange change = null;
        // The queue is polled until empty, so changes added while looping are handled in this same
        // pass.
        while( (change = changes.poll()) != null ) {
            Class type = change.getComponentType();
            // When an item moves from A to B, the map yields A, so A is recalculated along with B,
            // and B becomes the recorded wearer. On removal the component is null, so only A is
            // recalculated and the entry is dropped.
            if( type == WornBy.class ) {
                WornBy comp = (WornBy)change.getComponent();
                // The previous wearer no longer wears the item
                EntityId last = wearers.remove(change.getEntityId());
                if( last != null ) {
                    recalculate.add(last);
                }
                if( comp != null && comp.getTarget() != null ) {
                    recalculate.add(comp.getTarget());
                    wearers.put(change.getEntityId(), comp.getTarget());
                }
            } else if( type == Race.class ) {
                recalculate.add(change.getEntityId());
            } else if( type == BodyType.class ) {
                recalculate.add(change.getEntityId());
            } else if( type == HairColor.class ) {
                recalculate.add(change.getEntityId());
            } else if( type == SkinColor.class ) {
                recalculate.add(change.getEntityId());             
            } else if( type == SkinVariation.class ) {
                recalculate.add(change.getEntityId());
            } else if( type == BodyEffect.class ) {
                recalculate.add(change.getEntityId());
            }
        }
        
        if( !recalculate.isEmpty() ) {
            for( EntityId id : recalculate ) {
                recalculate(id);
            }
        }
    }
    
    /**
     * Reads the entity's current components rather than the queued change values, so several
     * queued changes are all reflected at once.
     */
    protected void recalculate( EntityId entity ) { 
    
        if( log.isDebugEnabled() ) {
            log.debug("recalculate(" + entity + ")");
        }
        
        Race race = ed.getComponent(entity, Race.class);
        BodyType bodyType = ed.getComponent(entity, BodyType.class);
        ShapeInfo shapeInfo = ed.getComponent(entity, ShapeInfo.class);
        
        // Either we started with this size or it was a player 
        // model and it starts at 1.
        double scale = shapeInfo == null ? 1 : shapeInfo.getScale();
        
        HairColor hairColor = ed.getComponent(entity, HairColor.class);
        SkinColor skinColor = ed.getComponent(entity, SkinColor.class);
        SkinVariation skinVariation = ed.getComponent(entity, SkinVariation.class);
        BodyEffect fx = ed.getComponent(entity, BodyEffect.class);
        // Create the base shape
        ShapeName main = createBaseShape( false, race, bodyType, hairColor, skinColor, skinVariation, shapeInfo, fx );

        if( main == null ) {            
            log.info("No base shape created for:" + entity);
            return;
        }
        
        // Get the clothing for the shape
        CellArrayId clothingId = buildOutfit(entity);       
        // With nothing worn there is no fab add-on, so taking off the last item removes the outfit
        // from the name.
        if( clothingId != null ) {
            main.getAddOns().add(new ShapeName("fab", clothingId.toIdString()));
        } 
        
        ShapeInfo shape = ShapeInfo.create(main.toCompositeString(), scale, ed);
        log.info("Setting entity:" + entity + " shape:" + main.toCompositeString());
        ed.setComponent(entity, shape);
    }
    
    /**
     * Each worn item's shape name is parsed, and its base name is read as a CellArrayId whose
     * cells come from world storage. Cells are added to a 32×32×32 accumulator in layer order,
     * lowest first, and the merged array is stored. Returns null when nothing is worn.
     */
    protected CellArrayId buildOutfit( EntityId entity ) {
     
        if( log.isDebugEnabled() ) {
            log.debug("buildOutfit(" + entity + ")");
        }
        List<Clothing> worn = getWornItems(entity);
        
        if( worn.isEmpty() ) {
            return null;
        }
 
        ClothingAccumulator accumulator = new ClothingAccumulator(32, 32, 32); 
 
        for( Clothing c : worn ) {           
        
            ShapeName shape = ShapeName.parse(c.shape.getShapeName(ed));
            if( log.isTraceEnabled() ) {
                log.trace("  shape:" + shape);
            }
            
            CellArrayId id = CellArrayId.fromString(shape.getName());
            if( log.isTraceEnabled() ) {
                log.trace("  id:" + id);
            }
            
            CellArray cells = worldManager.getCellArrayStorage().apply(id);
            if( log.isTraceEnabled() ) {
                log.trace("  cells:" + cells);
            }
            
            accumulator.addCells(cells);
        }
        
        CellArrayId clothingId = worldManager.getCellArrayStorage().store(accumulator.getCells());
        if( log.isDebugEnabled() ) {
            log.debug("clothingId:" + clothingId);
        }
        return clothingId;        
    }
    
    /**
     * Lists items whose WornBy targets the entity, skipping those missing WornBy or ShapeInfo and
     * those at layer -1. The list is kept sorted by layer, then entity id.
     */
    protected List<Clothing> getWornItems( EntityId entity ) {
        List<Clothing> results = new ArrayList<Clothing>();
        
        ComponentFilter filter = Filters.fieldEquals( WornBy.class, "target", entity ); 
        for( EntityId item : ed.findEntities(filter, WornBy.class) ) {
            // This is a bit redundant with the field equals filter we used.
            WornBy worn = ed.getComponent(item, WornBy.class);
            ShapeInfo shape = ed.getComponent(item, ShapeInfo.class);
            if( worn == null || shape == null ) {
                continue;
            }
            
            if( worn.getLayer() == -1 ) {
                // Not worn... just being carried
                continue;
            }
            
            // Insertion sort by layer
            Clothing c = new Clothing(item, worn, shape);            
            // A miss returns minus the insertion point minus one, which the next two lines turn
            // back into the insertion point. For example, with layers [1, 3] and a new layer-2
            // item, the search returns -2, giving index 1, so the item goes between them.
            int index = Collections.binarySearch(results, c);
            if( index < 0 ) {
                index = -index;
                index--;
            }
            results.add(index, c);            
        }
        
        return results;
    }

    @Override
    public void stop() {
        ((ObservableEntityData)ed).removeEntityComponentListener(entityListener);
    }

    /**
     * Ordering by layer and then by entity id gives items on the same layer a fixed, repeatable
     * order.
     */
    private class Clothing implements Comparable<Clothing> {
        private final EntityId entityId;
        private final WornBy wornBy;
        private final ShapeInfo shape;
        
        public Clothing( EntityId entityId, WornBy wornBy, ShapeInfo shape ) {
            this.entityId = entityId;
            this.wornBy = wornBy;
            this.shape = shape;
        }
        
        public int compareTo( Clothing other ) {
            if( this == other ) {
                return 0;
            }
            int layer1 = wornBy.getLayer();
            int layer2 = other.wornBy.getLayer();
            int result = Integer.compare(layer1, layer2);
            if( result != 0 ) {
                return result;
            }
            
            // Compare just the entity IDs
            return Long.compare(this.entityId.getId(), other.entityId.getId());
        }
    }
    
    /**
     * Only enqueues the change and does no entity work, so all recalculation happens in update.
     */
    private class EntityChangeObserver implements EntityComponentListener {
        public void componentChange( EntityChange change ) {
            if( components.contains(change.getComponentType()) ) {
                if( log.isDebugEnabled() ) {
                    log.debug("componentChange(" + change + ")");
                }
                changes.add(change);
            }
        }
    }        
}
