/*
 * Runs an HttpRequest on a separate worker thread and blocks the caller until the request
 * finishes, the timeout passes or cancel is called. All state is guarded by lock. execute records
 * the worker and caller threads and the running flag, the worker stores its outcome only while it
 * is still the registered worker, and cancel sets a permanent flag and interrupts both threads.
 * After the wait, cancellation wins over timeout, and timeout wins over the stored exceptions.
 */
package io.repro.android.network;

import io.repro.android.Logger;
import io.repro.android.network.response.HttpResponse;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ResponsiveRequest {
    public static class ResponseTimeoutException extends IOException {
        public ResponseTimeoutException(String message) {
            super(message);
        }
    }

    private final Object lock = new Object();
    private boolean cancelled = false;
    private boolean running = false;
    private Thread callerThread;
    private Thread workerThread;
    private IOException ioException = null;
    private IllegalStateException illegalStateException = null;
    private Exception exception = null;
    private HttpResponse response = null;

    /**
     * Does nothing outside a running execute, so a cancel before or between calls only sets the
     * flag.
     */
    private void interruptThreads() {
        synchronized (lock) {
            if (running) {
                try {
                    if (callerThread != null) {
                        callerThread.interrupt();
                    }
                    if (workerThread != null) {
                        workerThread.interrupt();
                    }
                } catch (SecurityException e) {
                    Logger.log("security exception caught during interrupt", e);
                }
            }
        }
    }

    /**
     * For example, with a 5000 ms timeout and a request taking 7000 ms, await returns false, the
     * thread fields are cleared and ResponseTimeoutException is thrown. The worker finishing later
     * no longer matches workerThread and drops its result.
     */
    public HttpResponse execute(final HttpRequest request, long timeoutInMillis) throws IOException {
        final CountDownLatch latch = new CountDownLatch(1);

        synchronized (lock) {
            if (isCancelled()) {
                return null;
            }

            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpResponse result = null;
                    IOException ioError = null;
                    IllegalStateException stateError = null;
                    Exception error = null;
                    try {
                        result = request.execute();
                    } catch (IOException e) {
                        ioError = e;
                    } catch (IllegalStateException e) {
                        stateError = e;
                    } catch (Exception e) {
                        error = e;
                    } finally {
                        synchronized (lock) {
                            // Only the worker of the call still waiting sets the outcome, so neither
                            // an earlier call's outcome nor its late worker reaches a later call.
                            if (workerThread == Thread.currentThread()) {
                                response = result;
                                ioException = ioError;
                                illegalStateException = stateError;
                                exception = error;
                            }
                        }
                        // Counted down in finally, so an exception from the request still releases
                        // the waiting caller.
                        latch.countDown();
                    }
                }
            }, "io.repro.android.message.data.ResponsiveURLRequest");
            workerThread.start();
            callerThread = Thread.currentThread();
            running = true;
        }

        boolean success;
        try {
            success = latch.await(timeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Logger.log("Latch waiting for performRequestSynced has been interrupted", e);
            success = false;
        } finally {
            synchronized (lock) {
                // Clears any interrupt that cancel set on the caller, so it does not reach the
                // caller's later blocking calls.
                Thread.interrupted();
                running = false;
                callerThread = null;
                workerThread = null;
            }
        }

        // A cancel during the wait interrupts await and leaves cancelled true, so the caller gets
        // null rather than a timeout exception.
        if (isCancelled()) {
            return null;
        } else if (!success) {
            throw new ResponseTimeoutException("performRequestSynced has exceeded the timeout");
        } else if (ioException != null) {
            throw ioException;
        } else if (illegalStateException != null) {
            throw illegalStateException;
        } else if (exception != null) {
            // Other exceptions are converted, so callers only handle IOException and
            // IllegalStateException.
            throw new IOException("converted unexpected exception to IOException: " + exception.getMessage());
        }

        return response;
    }

    public void cancel() {
        synchronized (lock) {
            // The flag is never reset, so every later execute on this instance returns null at
            // once.
            cancelled = true;
            interruptThreads();
        }
    }

    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }
}
