/*
 * Runs font-loading work on single-thread pools whose worker sets its own Android priority when it
 * starts. createExecutor builds such a pool. execute runs a callable on a pool and passes the
 * value to a listener through the handler from MainThreadHandler. awaitResult submits a callable
 * and blocks for its value until a time limit. CallbackRunnable turns any Exception from the
 * callable into a null result, so listeners must accept null.
 */
package app.fonts;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import util.ResultListener;

class FontExecutors {

    /**
     * With zero core threads, at most one thread and an unbounded deque, tasks queue instead of
     * being rejected and run one at a time in submission order. allowCoreThreadTimeOut lets the
     * worker exit after timeout milliseconds idle; the next task starts a new one. The library
     * rejects a timeout that is not positive once core timeout is allowed.
     */
    static ThreadPoolExecutor createExecutor(String tag, int priority, int timeout) {
        final PriorityThreadFactory threadFactory = new PriorityThreadFactory(tag, priority);
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(
                0 /* a core thread count */,
                1 /* a maximum thread count */,
                timeout,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(),
                threadFactory);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Executes the callable on the provided executor and posts the result to the callback
     * through the handler from MainThreadHandler.
     *
     * @param executor An executor service to execute callable instances.
     * @param callable A callable to be executed.
     * @param callback A callback to be called.
     * @param <T>      The type of callback value.
     */
    static <T> void execute(Executor executor, final Callable<T> callable,
                            final ResultListener<T> callback) {
        // The handler is fetched before submission, and the listener is always invoked through it,
        // never directly on the worker.
        final Handler handler = MainThreadHandler.get();
        executor.execute(new CallbackRunnable<>(handler, callable, callback));
    }

    /**
     * Runs the function and returns the result for given timeout.
     */
    static <T> T awaitResult(ExecutorService executor, Callable<T> callable,
                             int timeoutInMillis) throws InterruptedException {
        Future<T> task = executor.submit(callable);
        try {
            // An ExecutionException is rethrown as an unchecked RuntimeException. A timeout is
            // rethrown as InterruptedException("timeout"), so a caller catching
            // InterruptedException sees real interrupts and timeouts alike.
            return task.get(timeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (TimeoutException e) {
            throw new InterruptedException("timeout");
        }
    }

    private static class CallbackRunnable<T>
            implements Runnable {

        private Callable<T> callable;
        private ResultListener<T>
                callback;
        private Handler handler;

        CallbackRunnable(Handler handler, Callable<T> callable,
                         ResultListener<T> callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            T result;
            try {
                // Only Exception is caught here. An Error escapes to the worker thread, and the
                // listener is then never posted.
                result = callable.call();
            } catch (Exception e) {
                result = null;
            }
            // Copied into final locals so the anonymous Runnable posted to the handler can capture
            // them.
            final ResultListener<T>
                    tmp = callback;
            final T tmpResult = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tmp.onResult(tmpResult);
                }
            });
        }
    }

    /**
     * Every thread this factory makes gets the same name and priority.
     */
    private static class PriorityThreadFactory implements ThreadFactory {
        private String name;
        private int priority;

        PriorityThreadFactory(String name, int priority) {
            this.name = name;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new PriorityThread(runnable, name, priority);
            return thread;
        }

        private static class PriorityThread extends Thread {
            private final int mPriority;

            PriorityThread(Runnable runnable, String name, int priority) {
                super(runnable, name);
                mPriority = priority;
            }

            @Override
            public void run() {
                // The priority is set here, inside run, because setThreadPriority without a thread
                // id applies to the calling thread; calling it at construction would change the
                // creating thread instead.
                android.os.Process.setThreadPriority(mPriority);
                super.run();
            }
        }
    }
}
