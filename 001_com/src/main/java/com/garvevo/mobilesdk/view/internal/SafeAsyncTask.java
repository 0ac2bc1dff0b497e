package com.garvevo.mobilesdk.view.internal;

import android.os.AsyncTask;

/**
 * This SafeAsyncTask class is using SafeRunnable runnables to catch any exceptions and provides
 * the option of having custom exception handler logic. It is using an SafeTask an inner class
 * for handling the AsyncTask methods and delegating the call to the present SafeAsyncTask methods.
 * The present methods make sure that the call to the deligate responds to a SafeRunnable call. 
 */
public abstract class SafeAsyncTask<Params, Progress> {
    /**
     * Delegate.
     */
    private SafeTask delegate = new SafeTask();

    /**
     * Cancel the task.
     * 
     * @see AsyncTask#cancel(boolean)
     * @param mayInterruptIfRunning
     *            <tt>true</tt> if the thread executing this task should be
     *            interrupted; otherwise, in-progress tasks are allowed to
     *            complete
     * @return false if the task could not be cancelled, typically because it
     *         has already completed normally; true otherwise
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    /**
     * Abstract doInBackground.
     * 
     * @see AsyncTask#doInBackground(Object...)
     * @param params
     *            The parameters.
     * @return The result.
     */
    protected abstract Void doInBackground(Params... params);

    /**
     * Execute the task.
     * 
     * @see AsyncTask#execute(Object...)
     * @param params
     *            The parameters.
     * @return The task.
     */
    public final AsyncTask<Params, Progress, Void> execute(Params... params) {
        // Returns the inner AsyncTask, not this wrapper. Each instance owns one delegate, and an
        // AsyncTask runs at most once, so a second execute fails. As with AsyncTask, call it from
        // the UI thread.
        return delegate.execute(params);
    }

    /**
     * Get the status of the task.
     * 
     * @see AsyncTask#getStatus()
     * @return The status.
     */
    public AsyncTask.Status getStatus() {
        return delegate.getStatus();
    }

    /**
     * Check to see if the task was cancelled.
     * 
     * @see AsyncTask#isCancelled()
     * @return true if the task was cancelled.
     */
    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    /**
     * On cancelled.
     * 
     * @see AsyncTask#onCancelled()
     */
    protected void onCancelled() {
    }

    /**
     * On cancelled.
     * 
     * @see AsyncTask#onCancelled(Object)
     * @param result
     *            The result.
     */
    protected void onCancelled(Void result) {
    }

    /**
     * On post execute.
     * 
     * @see AsyncTask#onPostExecute(Object)
     * @param result
     *            The result.
     */
    protected void onPostExecute(Void result) {
    }

    /**
     * On pre execute.
     * 
     * @see AsyncTask#onPreExecute()
     */
    protected void onPreExecute() {
    }

    /**
     * On progress update.
     * 
     * @see AsyncTask#onProgressUpdate(Object...)
     * @param values
     *            The values.
     */
    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * Run on the UI thread the progress information.
     * 
     * @see AsyncTask#publishProgress(Object...)
     * @param values
     *            The values.
     */
    public void publishProgress(Progress... values) {
        // Goes through the delegate because AsyncTask.publishProgress is protected final. Call it
        // from doInBackground so updates reach onProgressUpdate on the UI thread.
        delegate.publishTheProgress(values);
    }

    /**
     * Inner class SafeTask handles the delegation to the SafeAsyncTask. 
     * It is responsible for delegating the call to the sub class. 
     */
    private class SafeTask extends AsyncTask<Params, Progress, Void> {
        /**
         * Every callback is forwarded inside a SafeRunnable, so an exception thrown by the
         * subclass is logged and does not propagate out of the AsyncTask machinery.
         */
        @Override
        protected Void doInBackground(final Params... params) {
            new SafeRunnable() {
                @Override
                public void safeRun() {
                    // A failure here is swallowed, so the task still ends normally and
                    // onPostExecute receives null. onCancelled is not called for it.
                    SafeAsyncTask.this.doInBackground(params);
                }
            }.run();
            // The result type is fixed to Void, so null is the only possible value.
            return null;
        }

        @Override
        protected void onCancelled() {
            new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.onCancelled();
                }
            }.run();
        }

        @Override
        protected void onCancelled(final Void result) {
            new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.onCancelled(result);
                }
            }.run();
        }

        @Override
        protected void onPostExecute(final Void result) {
            new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.onPostExecute(result);
                }
            }.run();
        }

        @Override
        protected void onPreExecute() {
            new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.onPreExecute();
                }
            }.run();
        }

        @Override
        protected void onProgressUpdate(final Progress... values) {
            new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.onProgressUpdate(values);
                }
            }.run();
        }

        /**
         * Makes the protected final publishProgress callable from the outer task.
         * 
         * @param values
         *            Values.
         */
        final public void publishTheProgress(Progress... values) {
            publishProgress(values);
        }
    }
}
