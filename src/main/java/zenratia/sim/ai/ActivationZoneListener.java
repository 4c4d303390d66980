/*
 * Receives column ids as zones gain first or lose last users.
 */
package zenratia.sim.ai;

public interface ActivationZoneListener {

    public void activateZone( long columnId );
    public void deactivateZone( long columnId );
}
