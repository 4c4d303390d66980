// Stand-in for the action library: written from this project's calls.
package com.simsilica.action;

import java.util.List;

/**
 *  Shows prompts and option lists to whoever runs the actions of an
 *  environment.
 */
public interface PromptProvider<A, K> {

    public void showPrompt( K target, PromptType type, String prompt );

    public void showOptions( K target, List<Option<K>> options );

    public void showOptions( K target, List<Option<K>> options, Option<K> closeOption );
}
