/*
 * Tracks which physics bodies lie inside a query volume, polling the space at most once per
 * interval and reporting the changes. Each poll copies the previous view into exited, then takes
 * every queried body back out of exited, adding bodies not seen before to entered. entered and
 * exited keep growing across polls until clearPendingState, so a caller reads both and then clears
 * them. Bodies whose id is in the skip set are left out of every poll.
 */
package zenratia.sim.ai;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.simsilica.es.EntityId;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mphys.AbstractBody;
import com.simsilica.mphys.PhysicsSpace;
import com.simsilica.mphys.QueryFilter;
import com.simsilica.mphys.QueryVolume;
import com.simsilica.mphys.RigidBody;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Manages a periodic set query on the active bodies
 *  within a query volume.
 * 
 */
public class PerceptionSet {

    static Logger log = LoggerFactory.getLogger(PerceptionSet.class);

    private PhysicsSpace<EntityId, MBlockShape> physics;
    private QueryVolume queryVolume;
    private QueryFilter<EntityId,MBlockShape> filter;
    /**
     * Measured in the same units as the tpf passed to update.
     */
    private double interval = 0.2;
    private double time = 0;
    /**
     * Checked by the predicate inside the query filter and again in the update loop.
     */
    private Set<EntityId> skip = new HashSet<>();
    private Predicate<RigidBody<EntityId, MBlockShape>> skipPredicate 
                                    = new Predicate<RigidBody<EntityId, MBlockShape>>() {
        @Override
        public boolean apply(RigidBody<EntityId, MBlockShape> body) {
            return !skip.contains(body.id);
        }            
    };
    
    private Set<AbstractBody<EntityId,MBlockShape>> inView = new HashSet<>();
    private Set<AbstractBody<EntityId,MBlockShape>> entered = new HashSet<>();
    private Set<AbstractBody<EntityId,MBlockShape>> exited = new HashSet<>();
    
    public PerceptionSet( QueryVolume queryVolume, PhysicsSpace<EntityId, MBlockShape> physics ) {
        this.queryVolume = queryVolume;
        this.physics = physics;
        this.filter = new QueryFilter(0xff, skipPredicate, Predicates.alwaysTrue());
    }
    
    /**
     * Replaces the whole skip set; calling with no ids clears it.
     */
    public void setSkip( EntityId... skip ) {
        this.skip.clear();
        this.skip.addAll(Arrays.asList(skip));
    }
    
    public QueryVolume getQueryVolume() {
        return queryVolume;
    }
    
    public Iterable<AbstractBody<EntityId,MBlockShape>> getEntered() {
        return entered;
    }
    
    public Iterable<AbstractBody<EntityId,MBlockShape>> getExited() {
        return exited;
    }
    
    public void clearPendingState() {
        entered.clear();
        exited.clear();
    }
    
    /**
     *  Updates the set if the time between successive calls exceeds
     *  at least the interval this set was created with.
     *  TODO: also auto-update if the default query volume has moved
     *  far enough (based on its size) in a given direction.  This helps
     *  keep perception fresh.
     */
    public boolean update( double tpf ) {
    
        // time resets to zero rather than dropping by interval, so overshoot is lost: with
        // interval 0.2 and tpf 0.15, polls happen when time reaches 0.3, then 0.3 again.
        time += tpf;
        if( time < interval ) {
            return false;
        }
        
        time = 0;
    
        // Update it
        Collection<AbstractBody<EntityId,MBlockShape>> results = physics.queryBounds(queryVolume, filter);
    
        // With inView {A,B} and results {B,C}: exited becomes {A,B}, B is taken out, C joins
        // inView and entered, and removing exited {A} leaves inView {B,C}.
        exited.addAll(inView);
    
        for( AbstractBody<EntityId,MBlockShape> body : results ) {
            if( skip.contains(body.id) ) {
                continue;
            }
            if( inView.add(body) ) {
                entered.add(body);
            }
            exited.remove(body);
        }
            
        inView.removeAll(exited);
            
        return true;
    }
}
