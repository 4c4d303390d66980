/*
 * Prints text to the shell after evaluating it as a Groovy string, so `$ref` and `${ref}`
 * placeholders are filled from the shell's variables. The constructor looks up a Groovy script
 * engine once. Each `execute` call copies the shell variables into fresh engine bindings, wraps
 * the arguments in double quotes and evaluates them. It then sends the result's string form to the
 * shell output. Failures are reported both to the output and to the log.
 */
package zenratia.shell;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Echo extends AbstractShellCommand {
 
    static Logger log = LoggerFactory.getLogger( Echo.class );

    private ScriptEngine engine;
    
    public Echo() {
        // Help.execute prints the first line of getHelp() after the command name, so that line
        // reads as a usage summary.
        super( "<args> - Prints the specified arguments to the console.",
               "Where <args> is any text and can include variable substituion",
               "using the $ref or ${ref} syntax.",
               "",
               "Example:",
               "echo Test:$System.properties['user.home']"
               );
        
        ScriptEngineManager factory = new ScriptEngineManager();
        // The engine may be null when no Groovy engine is available; execute checks for that and
        // reports it instead of failing.
        engine = factory.getEngineByName("groovy");
        
        if( engine == null ) {        
            log.error("No groovy script engine found");
        }
    } 
 
    @Override 
    public Object execute( zenratia.shell.CommandShell shell, String args ) {        
        // A bare `echo` with no arguments prints an empty line.
        if( args == null ) {
            shell.getOutput().accept("");
            return null;
        }
        if( engine == null ) {
            shell.getOutput().accept("No groovy script engine found");
            return null;
        }
        
        // Seed our bindings with the existing shell variables
        Bindings bindings = engine.createBindings();
        // The bindings are rebuilt on every call, so variables set on the shell since the last
        // echo are visible.
        bindings.putAll(shell.getVariables());
        
        SimpleScriptContext context = new SimpleScriptContext(); 
        context.setBindings(bindings, SimpleScriptContext.ENGINE_SCOPE);      
        // Anything the evaluated expression prints goes to the shell's own writer rather than to
        // standard output.
        context.setWriter(shell.getWriter());        
        
        try {
            // Set the args string up to be a groovy string
            args = "\"" + args + "\"";
            
            // And interpret it
            Object result = engine.eval(args, context);            
            // String.valueOf turns a null result into the text "null" instead of throwing.
            shell.getOutput().accept(String.valueOf(result));
            
        } catch( Exception e ) {
            // The user sees only the message, while the log keeps the full stack trace and the
            // quoted input.
            shell.getOutput().accept("Eval error:" + e.getMessage());
            log.error("Eval failture:" + args, e);
        }        
        return null;
    }
}
