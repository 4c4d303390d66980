package zenratia.sim;

/**
 *  A hit on a block, as sent to the client.  Only registered for
 *  serialization (ClientComponents); nothing in this project creates
 *  one yet, so it carries no data.
 */
public class BlockHit {

    /**
     * No-argument constructor for the field serializer.
     */
    public BlockHit() {
    }
}
