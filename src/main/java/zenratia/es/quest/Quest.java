/*
 * Describes a quest as a persistent entity component linking a giver, an optional parent quest and
 * a quester, with a creation time, a status code and the time of its last status change. Times are
 * kept as raw game-time doubles and rebuilt as WorldTime on each getter call. Instances are not
 * modified after construction; createChild and updateStatus return new copies to be set on the
 * entity, and the static filters let callers query quests by giver, quester or parent.
 */
package zenratia.es.quest;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

import zenratia.world.WorldTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A quest given by a quest giver, optionally part of a parent quest.
 */
public class Quest implements EntityComponent, PersistentComponent {
    static Logger log = LoggerFactory.getLogger(Quest.class);
 
    private EntityId questGiver;
    private EntityId parentQuest; // may be null    
    private EntityId quester;
    private double createdTime;
    private double statusTime;
    private int status;
  
    private Quest() {}
 
    public Quest( EntityId questGiver, WorldTime createdTime ) {
        this( questGiver, createdTime.getGameTime() );
    }

    /**
     * Leaves parentQuest and quester null and status 0, and starts statusTime equal to
     * createdTime.
     */
    public Quest( EntityId questGiver, double createdTime ) {
        this.questGiver = questGiver;
        this.createdTime = createdTime;
        this.statusTime = createdTime;
    }
 
    public Quest( EntityId questGiver, EntityId parentQuest, EntityId quester, 
                   WorldTime createdTime, WorldTime statusTime, int status ) {
        this( questGiver, parentQuest, quester, createdTime.getGameTime(), statusTime.getGameTime(), status );
    }

    public Quest( EntityId questGiver, EntityId parentQuest, EntityId quester, 
                   double createdTime, double statusTime, int status ) {
        this.questGiver = questGiver;
        this.parentQuest = parentQuest;
        this.quester = quester;
        this.createdTime = createdTime;
        this.statusTime = statusTime;
        this.status = status;
    }

    /**
     * Matches by the field name string, so renaming the questGiver field would break this filter;
     * the same holds for the other field filters.
     */
    public static ComponentFilter<Quest> questGiverFilter( EntityId questGiver ) {
        return Filters.fieldEquals(Quest.class, "questGiver", questGiver);
    }

    public static ComponentFilter<Quest> questerFilter( EntityId quester ) {
        return Filters.fieldEquals(Quest.class, "quester", quester);
    }

    public static ComponentFilter<Quest> childFilter( EntityId parentQuest ) {
        return Filters.fieldEquals(Quest.class, "parentQuest", parentQuest);
    }
 
    /**
     * Matches only quests that have both this parent and this quester.
     */
    public static ComponentFilter<Quest> childFilter( EntityId parentQuest, EntityId quester ) {
        return Filters.and(Quest.class, childFilter(parentQuest), questerFilter(quester));
    }
 
    public static ComponentFilter<Quest> specificQuestFilter( EntityId questGiver, EntityId quester ) {
        return Filters.and(Quest.class, questGiverFilter(questGiver), questerFilter(quester));
    }
 
    /**
     * Copies this quest's giver and current status into a new quest whose creation and status
     * times are both createdTime.
     */
    public Quest createChild( EntityId parentQuest, EntityId quester, WorldTime createdTime ) {
        return new Quest(questGiver, parentQuest, quester, createdTime, createdTime, status);
    }
        
    /**
     * Returns a changed copy rather than mutating this one, keeping createdTime and all three ids.
     */
    public Quest updateStatus( int status, WorldTime statusTime ) {
        return new Quest( questGiver, parentQuest, quester, createdTime, statusTime.getGameTime(), status );
    }
    
    public EntityId getQuestGiver() {
        return questGiver;
    }
    
    public EntityId getParentQuest() {
        return parentQuest;
    }
    
    public EntityId getQuester() {
        return quester;
    }
 
    /**
     * Wraps the stored double in a fresh WorldTime on every call.
     */
    public WorldTime getCreatedTime() {
        return new WorldTime(createdTime);
    }
    
    public WorldTime getStatusTime() {
        return new WorldTime(statusTime);
    }
    
    public int getStatus() {
        return status;
    }
 
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .add("questGiver", questGiver)
            .add("parentQuest", parentQuest)
            .add("quester", quester)
            .add("createdTime", createdTime)
            .add("statusTime", statusTime)
            .add("status", status)
            .toString();
    }    
}
