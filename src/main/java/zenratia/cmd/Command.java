package zenratia.cmd;

/**
 *  A named command that runs against a subject on behalf of some source.
 *  The same command may be registered under several names; the name it was
 *  invoked by is passed in as cmd.
 */
public interface Command<S, T> {

    /**
     * parms holds any extra arguments; it is an empty array when none are passed.
     */
    public void execute( Context<S> context, String cmd, T subject, Object... parms );
}
