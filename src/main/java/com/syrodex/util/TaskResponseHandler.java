/*
 * Callback receiving a finished task's id, its result and an error code.
 */
package com.syrodex.util;

import android.support.annotation.NonNull;

public interface TaskResponseHandler{
    public void onTaskCompleted(@NonNull String taskId, Object item, String errorCode);

}
