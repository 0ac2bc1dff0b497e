/*
 * Wraps an Android AsyncTask so that every subclass hook runs inside a SafeRunnable, which catches
 * exceptions and logs them or passes them to its handler instead of letting them propagate.
 * Subclasses override doInBackground and the optional hooks; the public methods forward to one
 * SafeTask created with each instance. Work runs on a fixed pool shared by all instances rather
 * than on AsyncTask's default executor.
 */
package com.garvevo.mobilesdk.publisher.threading;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class SafeAsyncTask<Params, Progress> {

    private static final int THREAD_POOL_SIZE = 10;
    private static Executor SAFE_THREAD_POOL_EXECUTOR;
    private static final String THREAD_NAME_PATTERN = "SafeAsyncTaskThread ";
    private static int threadCounter = 0;


    static {
        // Built once in the static initializer and shared by every SafeAsyncTask. At most 10 tasks
        // run at once and the rest queue. Threads are named with a static counter, for example
        // "SafeAsyncTaskThread 0".
        SAFE_THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, THREAD_NAME_PATTERN + threadCounter++);
            }
        });
    }

    /**
     * Each override calls the matching outer hook inside a SafeRunnable, so an exception thrown by
     * subclass code on the worker or main thread is caught there.
     */
    private class SafeTask extends AsyncTask<Params, Progress, Void> {

        @Override
        protected Void doInBackground(final Params... params) {
            SafeRunnable safeRunnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.doInBackground(params);
                }
            };
            safeRunnable.run();
            // Always null, since the result type is Void and the outer doInBackground's return
            // value is discarded.
            return null;
        }

        @Override
        protected void onCancelled() {
            SafeRunnable safeRunnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.onCancelled();
                }
            };
            safeRunnable.run();
        }

        @Override
        protected void onCancelled(final Void result) {
            SafeRunnable safeRunnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.onCancelled(result);
                }
            };
            safeRunnable.run();
        }

        @Override
        protected void onPostExecute(final Void result) {
            SafeRunnable safeRunnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.onPostExecute(result);
                }
            };
            safeRunnable.run();
        }

        @Override
        protected void onPreExecute() {
            SafeRunnable safeRunnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.onPreExecute();
                }
            };
            safeRunnable.run();
        }

        @Override
        protected void onProgressUpdate(final Progress... values) {
            SafeRunnable safeRunnable = new SafeRunnable() {
                @Override
                public void safeRun() {
                    SafeAsyncTask.this.onProgressUpdate(values);
                }
            };
            safeRunnable.run();
        }

        /**
         * AsyncTask.publishProgress is protected final, so this public bridge lets the outer class
         * reach it.
         */
        public final void publishTheProgress(Progress... values) {
            publishProgress(values);
        }

    }

    /**
     * One AsyncTask per object: because AsyncTask allows execute only once, calling execute a
     * second time on the same SafeAsyncTask fails.
     */
    private SafeAsyncTask<Params, Progress>.SafeTask delegate = new SafeTask();

    protected abstract Void doInBackground(Params... params);

    protected void onCancelled() {
        // Intentionally left blank
    }

    protected void onCancelled(Void result) {
        // Intentionally left blank
    }

    protected void onPostExecute(Void result) {
        // Intentionally left blank
    }

    protected void onPreExecute() {
        // Intentionally left blank
    }

    protected void onProgressUpdate(Progress... values) {
        // Intentionally left blank
    }

    public final AsyncTask<Params, Progress, Void> execute(Params... params) {
        // Uses the shared pool, so tasks can run in parallel up to its size.
        return delegate.executeOnExecutor(SAFE_THREAD_POOL_EXECUTOR, params);
    }

    /**
     * AsyncTask delivers these values to onProgressUpdate on the main thread and ignores them once
     * the task is cancelled.
     */
    public void publishProgress(Progress... param) {
        delegate.publishTheProgress(param);
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        return delegate.cancel(mayInterruptIfRunning);
    }

    public boolean isCancelled() {
        return delegate.isCancelled();
    }

    public AsyncTask.Status getStatus() {
        return delegate.getStatus();
    }

}
