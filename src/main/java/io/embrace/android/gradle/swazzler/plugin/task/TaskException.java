package io.embrace.android.gradle.swazzler.plugin.task;

/**
 * Unchecked, so that task creation declares no exception. The message names the failing task.
 */
public class TaskException extends RuntimeException {
    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
