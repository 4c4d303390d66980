package zenratia.shell;

/**
 *  A command that can be run from a CommandShell.
 */
public interface ShellCommand {

    /**
     *  Returns the one line summary shown after the command name in the
     *  command list.
     */
    public String getSummary();

    /**
     *  Returns the full help, the first line being the summary.
     */
    public String[] getHelp();

    /**
     *  Runs the command.  args is the rest of the command line after the
     *  command name, trimmed, or null if there was nothing more.
     */
    public Object execute( CommandShell shell, String args );
}
