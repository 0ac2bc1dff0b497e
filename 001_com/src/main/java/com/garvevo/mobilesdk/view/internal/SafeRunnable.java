package com.garvevo.mobilesdk.view.internal;

import com.garvevo.mobilesdk.log.LogUtil;

/**
 * This runnable will catch any exceptions and provides the option of having custom exception handler logic.
 * 
 * How do we use it: When you want a safe Runnable in which case the developer class than has to declare a safe run 
 * method 'safeRun' that the runtime environment in safe mode can execute. If there should be an exception the developer 
 * of this class can override onException and define it on his own choosing. If the method is NOT overridden by the developer
 * then the exception is logged using the preferred system.
 * 
 */
public abstract class SafeRunnable implements Runnable {
    /**
     * Logger.
     */
    private static final LogUtil LOGGER = LogUtil.getInstance(SafeRunnable.class);

    /**
     * On exception.
     * 
     * @param exception
     *            Exception.
     */
    public void onException(Exception exception) {
        // default.
    }

    /**
     * Main run.
     */
    final public void run() {
        try {
            // Only Exception is caught; Errors still propagate to the caller.
            safeRun();
        } catch (Exception exception) {
            throwException(exception);
        }
    }

    /**
     * Safe run.
     */
    abstract public void safeRun();

    /**
     * Hands the exception to onException if it is overridden, otherwise logs it.
     * 
     * @param exception
     *            Exception.
     */
    protected final void throwException(Exception exception) {
        try {
            // Reflection decides whether a subclass overrides onException. If onException itself
            // throws, both that exception and the original are logged.
            if (!getClass().getMethod("onException", Exception.class).getDeclaringClass().equals(SafeRunnable.class)) {
                onException(exception);
                return;
            }
        } catch (Exception e) {
            LOGGER.e("Runnable encountered an exception.", e);
        }
        LOGGER.e("Runnable encountered an exception.", exception);
    }
}
