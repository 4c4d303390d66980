/*
 * Drives timed Morph mix changes for entities that have both Morph and MorphAnimation components,
 * which an entity container tracks. Each update writes a new Morph whose mix is eased from the
 * animation's start mix to its end mix across its start and end times. Once the time passes the
 * end, the exact end mix is written and the MorphAnimation component is removed, which drops the
 * entity from the container. The container is created in initialize and must be started in start()
 * before update() reads it.
 */
package zenratia.sim;

import com.simsilica.es.Entity;
import com.simsilica.es.EntityContainer;
import com.simsilica.es.EntityData;
import com.simsilica.sim.AbstractGameSystem;
import com.simsilica.sim.SimTime;

import zenratia.es.Morph;
import zenratia.es.MorphAnimation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MorphAnimationSystem extends AbstractGameSystem {

    static Logger log = LoggerFactory.getLogger(MorphAnimationSystem.class);

    private EntityData ed;

    private AnimatorContainer animators;    
    private long timeStep;
    private long nextRunTime;

    public MorphAnimationSystem() {
    }

   @Override
    protected void initialize() {
        log.info("initialize()");
        ed = getSystem(EntityData.class, true);
        animators = new AnimatorContainer(ed);            

        timeStep = getManager().getStepTime().toSimTime(0.05);
    }

    @Override
    protected void terminate() {
        log.info("terminate()");    
    }

    @Override
    public void start() {
        log.info("start()");        
        animators.start();
    }

    @Override
    public void update(SimTime time) {
        long frameTime = time.getTime();
 
        // Refreshing the container first applies added and removed entities, so the array looped
        // over below matches the current component set.
        animators.update();
        for( Animator anim : animators.getArray() ) {
            // frameTime is sim time, compared directly with the animation's start and end times.
            anim.updateMorph(frameTime);
        }
    }

    @Override
    public void stop() {
        animators.stop();
    }

    /**
     * Clamps t to the range 0 to 1 and returns the cubic ease 3t² − 2t³: 0.5 gives 0.5 and 0.25
     * gives 0.15625, with zero slope at both ends.
     */
    protected final double smoothStep( double t ) {
        if( t < 0 )
            return 0;
        if( t > 1 )
            return 1;
        return t * t * (3 - 2*t);
    } 
 
    private class Animator {
        private Entity entity;

        public Animator( Entity entity ) {
            this.entity = entity;
        }

        public void updateMorph( long time ) {
            Morph morph = entity.get(Morph.class);
            MorphAnimation ma = entity.get(MorphAnimation.class);

            // Get the position of our time through the animation
            double part = (double)(time - ma.getStartTime()) / (ma.getEndTime()-ma.getStartTime());
            if( part < 0 )
                part = 0;
            // Past the end, clamping to 1 writes the exact end mix on this last pass while
            // release() removes the animation component.
            if( part > 1 ) {
                part = 1;
                release();
            }
            // The time fraction is eased and the mix interpolated with it, so the mix runs from
            // the start mix to the end mix. Start 0, end 1 and part 0.25 give 0.15625.
            double mix = ma.getStartMix() + (ma.getEndMix() - ma.getStartMix()) * smoothStep(part);

            // changeMix yields a Morph that is set back on the entity, so the component is
            // replaced through the entity rather than edited in place.
            morph = morph.changeMix(mix);

            entity.set(morph);
        }
     
        public void release() {
            log.info("release():" + entity);
            ed.removeComponent(entity.getId(), MorphAnimation.class);
        }
    } 
 
    private class AnimatorContainer extends EntityContainer<Animator> {
        public AnimatorContainer( EntityData ed ) {
            // Only entities that have both components are tracked.
            super (ed, Morph.class, MorphAnimation.class);
        }
        public Animator[] getArray() {
            return super.getArray();
        }
        protected Animator addObject( Entity entity ) {
            log.info("addObject(" + entity + ")");
            Animator anim = new Animator(entity);
            updateObject(anim, entity);
            return anim;
        }
        protected void updateObject( Animator anim, Entity entity ) {
            // Nothing to do here; the animation is applied every frame in update()
        }
        protected void removeObject( Animator anim, Entity entity ) {
            // Releasing here removes the MorphAnimation whenever the entity leaves the set, for
            // example when it loses its Morph.
            anim.release();
        }    
    }   
}
