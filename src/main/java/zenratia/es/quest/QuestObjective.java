/*
 * Links one quest entity to one objective entity as a persistent component, so either side can be
 * found from the other through the two field filters.
 */
package zenratia.es.quest;

import com.google.common.base.MoreObjects;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.PersistentComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Tracks an association between a quest and an objective.
 */
public class QuestObjective implements EntityComponent, PersistentComponent {
    static Logger log = LoggerFactory.getLogger(QuestObjective.class);
 
    private EntityId quest;
    private EntityId objective;
  
    private QuestObjective() {}
 
    /**
     * Both ids are stored as given; no null check is made.
     */
    public QuestObjective( EntityId quest, EntityId objective ) {
        this.quest = quest;
        this.objective = objective;
    }

    /**
     * Filters on the field named quest, and objectiveFilter on objective; each string must match
     * its field name exactly.
     */
    public static ComponentFilter<QuestObjective> questFilter( EntityId quest ) {
        return Filters.fieldEquals(QuestObjective.class, "quest", quest);
    }
    
    public static ComponentFilter<QuestObjective> objectiveFilter( EntityId objective ) {
        return Filters.fieldEquals(QuestObjective.class, "objective", objective);
    }
  
    public EntityId getQuest() {
        return quest;
    }
    
    public EntityId getObjective() {
        return objective;
    }
 
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
            .add("quest", quest)
            .add("objective", objective)
            .toString();
    }    
}
