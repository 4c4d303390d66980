package zenratia.cmd;

import com.google.common.base.MoreObjects;

/**
 *  Holds the source that a command is run for, for example a player's
 *  session.
 */
public class Context<S> {

    private S source;

    /**
     * The source is set once here and never changed; it may be null.
     */
    public Context( S source ) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass().getSimpleName())
                .add("source", source)
                .toString();
    }
}
