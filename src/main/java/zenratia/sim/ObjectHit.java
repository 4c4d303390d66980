package zenratia.sim;

/**
 *  A hit on an object, as sent to the client.  Only registered for
 *  serialization (ClientComponents); nothing in this project creates
 *  one yet, so it carries no data.
 */
public class ObjectHit {

    /**
     * No-argument constructor for the field serializer.
     */
    public ObjectHit() {
    }
}
