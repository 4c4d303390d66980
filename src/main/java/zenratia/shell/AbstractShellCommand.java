package zenratia.shell;

/**
 *  Base class for shell commands that keeps their help lines.  The first
 *  help line is the summary.
 */
public abstract class AbstractShellCommand implements ShellCommand {

    private String[] help;

    /**
     * The help array is kept and returned as given. With no help lines the summary is the empty
     * string.
     */
    protected AbstractShellCommand( String... help ) {
        this.help = help;
    }

    @Override
    public String getSummary() {
        return help.length == 0 ? "" : help[0];
    }

    @Override
    public String[] getHelp() {
        return help;
    }
}
