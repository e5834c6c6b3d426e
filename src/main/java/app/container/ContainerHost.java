/*
 * Declares one entry that takes an argument plus its continuation.
 */
package app.container;

import kotlin.coroutines.Continuation;

/**
 * Holder of the suspend entry that ContainerContinuation resumes.
 */
public interface ContainerHost {
    Object start(Object arg, Continuation continuation);
}
