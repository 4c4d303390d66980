// Stand-in for the action library: written from this project's calls.
package com.simsilica.action;

import java.util.HashMap;
import java.util.Map;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.slf4j.LoggerFactory;

import com.google.common.base.MoreObjects;

/**
 *  An object together with its type, on which that type's actions run.
 *
 *  A script sees the mods' global bindings, then the environment's
 *  variables, then: env (the environment), activator, target, type,
 *  action (the action name), args (the arguments, an Object[]) and log
 *  (a logger named "action." + the type name). Assignments to unbound
 *  names last only for that run; scripts keep state with env.setVar(...).
 */
public class ActionContext<A, K> {

    private final K target;
    private final ObjectType<A, K> type;

    ActionContext( K target, ObjectType<A, K> type ) {
        this.target = target;
        this.type = type;
    }

    /**
     * Runs the action, which must exist for the target's type.
     */
    public void run( ActionEnvironment<A, K> env, String actionName, Object... args ) {
        run(env, actionName, true, args);
    }

    void run( ActionEnvironment<A, K> env, String actionName, boolean required, Object... args ) {
        CompiledScript script = type == null ? null : type.findAction(actionName);
        if( script == null ) {
            if( required ) {
                throw new IllegalArgumentException("No action:" + actionName + " for:" + target + " of type:" + type);
            }
            return;
        }
        Map<String, Object> values = new HashMap<>(env.getRegistry().getGlobals());
        values.putAll(env.getVariables());
        values.put("env", env);
        values.put("activator", env.getActivator());
        values.put("target", target);
        values.put("type", type);
        values.put("action", actionName);
        values.put("args", args == null ? new Object[0] : args);
        values.put("log", LoggerFactory.getLogger("action." + type.getName()));
        Bindings bindings = new SimpleBindings(values);
        try {
            script.eval(bindings);
        } catch( ScriptException e ) {
            throw new RuntimeException("Error running action:" + actionName + " on:" + target + " of type:" + type.getName(), e);
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("target", target)
                .add("type", type == null ? null : type.getName())
                .toString();
    }
}
