package zenratia.shell;

import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Runs text command lines against a set of named commands, with a set
 *  of variables that the commands can use.  Everything the commands print
 *  goes, one line at a time, to the output consumer.
 */
public class CommandShell {

    static Logger log = LoggerFactory.getLogger(CommandShell.class);

    // Sorted so that help lists the commands by name
    private final Map<String, ShellCommand> commands = new TreeMap<>();
    /**
     * Not final, because setVariables replaces the map.
     */
    private Map<String, Object> variables = new HashMap<>();
    /**
     * Until setOutput is called, output goes to the log at info level.
     */
    private Consumer<String> output = (s) -> log.info(s);
    private final Writer writer = new OutputWriter();

    /**
     *  Creates a shell with the standard commands "help" and "echo".
     */
    public CommandShell() {
        commands.put("help", new Help());
        commands.put("echo", new Echo());
    }

    /**
     *  Creates a shell that shares the commands of the parent shell.
     */
    public CommandShell( CommandShell parent ) {
        // Copies the parent's commands once, here. Variables and output start out as this shell's
        // own.
        commands.putAll(parent.commands);
    }

    public void setOutput( Consumer<String> output ) {
        this.output = output;
    }

    public Consumer<String> getOutput() {
        return output;
    }

    /**
     *  Returns a writer whose text goes to the output, a line at a time.
     *  Text without a line end is sent when the writer is flushed.
     */
    public Writer getWriter() {
        return writer;
    }

    public void put( String name, Object value ) {
        variables.put(name, value);
    }

    /**
     *  Makes the given map this shell's variables.  Variables that were already
     *  put into the shell are carried over into the new map unless it has its
     *  own value of the same name.
     */
    public void setVariables( Map<String, Object> variables ) {
        // The given map is filled in and kept, not copied, so later puts land in the caller's map
        // too.
        for( Map.Entry<String, Object> e : this.variables.entrySet() ) {
            variables.putIfAbsent(e.getKey(), e.getValue());
        }
        this.variables = variables;
    }

    public Map<String, Object> getVariables() {
        return variables;
    }

    public Map<String, ShellCommand> getCommands() {
        return Collections.unmodifiableMap(commands);
    }

    public ShellCommand getCommand( String name ) {
        return commands.get(name);
    }

    /**
     *  Runs a command line: the first word names the command and the rest is
     *  passed to it as its arguments.  An unknown command prints an error line.
     *  Returns what the command returned.
     */
    public Object execute( String commandLine ) {
        // A null or blank line runs nothing and returns null.
        String line = commandLine == null ? "" : commandLine.trim();
        if( line.isEmpty() ) {
            return null;
        }

        String name = line;
        String args = null;
        // The name ends at the first whitespace. For example, "echo  hi there" gives the name
        // "echo" and the args "hi there".
        for( int i = 0; i < line.length(); i++ ) {
            if( Character.isWhitespace(line.charAt(i)) ) {
                name = line.substring(0, i);
                args = line.substring(i).trim();
                break;
            }
        }
        // Keeps the ShellCommand rule that args is null, never empty, when nothing follows the
        // name.
        if( args != null && args.isEmpty() ) {
            args = null;
        }

        ShellCommand cmd = commands.get(name);
        if( cmd == null ) {
            // An unknown name is reported on the output rather than thrown.
            output.accept("Unknown command:" + name + "  (try 'help')");
            return null;
        }
        // Flushing in finally sends a command's last unfinished line even when the command throws.
        try {
            return cmd.execute(this, args);
        } finally {
            try {
                writer.flush();
            } catch( java.io.IOException e ) {
                // A failed flush is only logged, so the command's result is still returned.
                log.error("Error flushing output", e);
            }
        }
    }

    /**
     *  Collects written text and sends each complete line to the current output.
     */
    private class OutputWriter extends Writer {
        /**
         * One buffer is shared by every command run in this shell.
         */
        private final StringBuilder line = new StringBuilder();

        @Override
        public synchronized void write( char[] cbuf, int off, int len ) {
            for( int i = off; i < off + len; i++ ) {
                char c = cbuf[i];
                // '\r' is dropped so "\r\n" ends one line. A lone '\n' sends even an empty line.
                if( c == '\n' ) {
                    sendLine();
                } else if( c != '\r' ) {
                    line.append(c);
                }
            }
        }

        @Override
        public synchronized void flush() {
            // Flushing an empty buffer sends nothing, so flushes add no blank lines.
            if( line.length() > 0 ) {
                sendLine();
            }
        }

        @Override
        public void close() {
            flush();
        }

        private void sendLine() {
            String s = line.toString();
            line.setLength(0);
            // The output is read when each line is sent, so setOutput applies from the next line
            // on.
            output.accept(s);
        }
    }
}
