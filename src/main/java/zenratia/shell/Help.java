/*
 * Prints command help to the shell output. With no argument it prints one line per registered
 * command: its name and summary, in the map's iteration order. With a command name it prints that
 * command's help lines, putting the name in front of the first line only.
 */
package zenratia.shell;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Help extends AbstractShellCommand {
 
    static Logger log = LoggerFactory.getLogger( Help.class );

    public Help() {
        super( "[command] - shows the help for all commands or a specific command.",
               "If 'command' is not specified then the summary of all commands is",
               "displayed.  Otherwise the full help for the specific command is shown." );
    } 
 
    @Override 
    public Object execute( CommandShell shell, String command ) {
        if( command == null ) {
            for( Map.Entry<String,ShellCommand> e : shell.getCommands().entrySet() ) {
                shell.getOutput().accept(e.getKey() + " " + e.getValue().getSummary());        
            }       
        } else {
            String[] help = shell.getCommand( command ).getHelp();
             
            for( int i = 0; i < help.length; i++ ) {
                // For example, `help echo` prints "echo <args> - Prints…" followed by the
                // remaining lines unchanged.
                if( i == 0 ) {
                    shell.getOutput().accept(command + " " + help[0]);
                } else {
                    shell.getOutput().accept(help[i]);    
                }
            }
        }
        return null;
    }
}
