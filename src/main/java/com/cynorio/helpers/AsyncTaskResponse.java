/*
 * Callback that receives the result of a finished background task.
 */
package com.cynorio.helpers;

public interface AsyncTaskResponse {
    void processFinish(Object output);
}
