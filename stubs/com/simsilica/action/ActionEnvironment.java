// Stand-in for the action library: written from this project's calls.
package com.simsilica.action;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import com.google.common.base.MoreObjects;

/**
 *  Runs actions for one activator (a player or the world) and keeps that
 *  activator's variables and prompt provider. Each thread keeps a stack of
 *  the environments it is currently working in.
 */
public class ActionEnvironment<A, K> {

    private static final ThreadLocal<Deque<ActionEnvironment<?, ?>>> current
            = ThreadLocal.withInitial(ArrayDeque::new);

    private final ObjectTypeRegistry<A, K> registry;
    private final A activator;
    private final Map<String, Object> variables = new HashMap<>();
    private PromptProvider<A, K> promptProvider;

    ActionEnvironment( ObjectTypeRegistry<A, K> registry, A activator ) {
        this.registry = registry;
        this.activator = activator;
    }

    public static void pushCurrentEnvironment( ActionEnvironment<?, ?> env ) {
        current.get().push(env);
    }

    /**
     * Removes the thread's current environment, which must be env.
     */
    public static void popCurrentEnvironment( ActionEnvironment<?, ?> env ) {
        Deque<ActionEnvironment<?, ?>> stack = current.get();
        if( stack.peek() != env ) {
            throw new IllegalStateException("Current environment is:" + stack.peek() + " not:" + env);
        }
        stack.pop();
    }

    /**
     * Runs the action of the target's type; an unknown action is an error.
     */
    public void runAction( K target, String actionName, Object... args ) {
        registry.getContext(target).run(this, actionName, true, args);
    }

    /**
     * Runs the action of the target's type if the type has it.
     */
    public void runActionIfExists( K target, String actionName, Object... args ) {
        registry.getContext(target).run(this, actionName, false, args);
    }

    public void setPromptProvider( PromptProvider<A, K> promptProvider ) {
        this.promptProvider = promptProvider;
    }

    public PromptProvider<A, K> getPromptProvider() {
        return promptProvider;
    }

    /**
     * The live variables of this environment; actions see them as bindings.
     */
    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVar( String name, Object value ) {
        variables.put(name, value);
    }

    A getActivator() {
        return activator;
    }

    ObjectTypeRegistry<A, K> getRegistry() {
        return registry;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("activator", activator)
                .toString();
    }
}
