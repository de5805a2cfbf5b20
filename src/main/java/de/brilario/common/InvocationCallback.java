package de.brilario.common;

import de.brilario.exception.InarisException;

/**
 * Callback invoked when an asynchronous invocation completes or fails.
 */
public interface InvocationCallback<T_RESPONSE> {

    /**
     * called upon successful invocation completion
     *
     * @param response the completed response.
     */
    void completed(T_RESPONSE response);

    /**
     * called in case of invocation failure.
     *
     * @param exception the failure cause.
     */
    void failed(InarisException exception);

}
