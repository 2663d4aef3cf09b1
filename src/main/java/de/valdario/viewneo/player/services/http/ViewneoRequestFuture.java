package de.valdario.viewneo.player.services.http;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import de.valdario.viewneo.player.models.exception.ViewneoException;
import de.valdario.viewneo.player.services.volley.requests.ViewneoRequest;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A Future that represents the outcome of a {@link ViewneoRequest}.
 * <p>
 * It works like Volley's RequestFuture (which has a private constructor and cannot be
 * extended), but it listens for the ViewneoErrorListener callback, so it keeps the parsed
 * {@link ViewneoException} next to the original {@link VolleyError}. Pass the future as both the
 * listener and the error listener of the request, then block on {@link #get(long, TimeUnit)} and
 * read {@link #getResult()}, {@link #getViewneoException()} and {@link #getVolleyError()}:
 *
 * <pre>
 * ViewneoRequestFuture&lt;Device&gt; future = ViewneoRequestFuture.newFuture();
 * SyncRequest request = new SyncRequest(url, device, future, future);
 * HttpService.getInstance().makeRequest(context, request);
 * try {
 *     future.get(30, TimeUnit.SECONDS);
 * } catch (Exception e) {
 *     // error, timeout or interruption; the getters still tell what happened
 * }
 * return new RequestResult&lt;&gt;(future.getResult(), future.getViewneoException(), future.getVolleyError());
 * </pre>
 *
 * The first outcome wins: a response, an error, a cancel, or a timed-out wait. When a wait times
 * out before anything arrived, the future completes itself with a Volley {@link TimeoutError}
 * (so {@link #getVolleyError()} reports the timeout just as a Volley timeout would, and never
 * returns null after a failed get), and a response or error delivered later is ignored.
 * <p>
 * Volley delivers its callbacks on the main thread, so get must not be called on the main
 * thread: it would block the delivery and always run into the timeout.
 */
public class ViewneoRequestFuture<T> implements Future<T>, Response.Listener<T>, ViewneoRequest.ViewneoErrorListener {

    private boolean mResultReceived;
    private boolean mErrorReceived;
    private boolean mCancelled;
    private boolean mTimedOut;

    private T mResult;
    private ViewneoException mViewneoException;
    private VolleyError mVolleyError;

    public static <E> ViewneoRequestFuture<E> newFuture() {
        return new ViewneoRequestFuture<>();
    }

    private ViewneoRequestFuture() {
    }

    // ---------------------------------------------------------------------------------------
    // Request callbacks

    @Override
    public synchronized void onResponse(T response) {
        if (isDone()) {
            // Late delivery after a timeout or cancel: the caller has already moved on.
            return;
        }

        mResult = response;
        mResultReceived = true;
        notifyAll();
    }

    @Override
    public synchronized void onError(ViewneoException error, VolleyError originalException) {
        if (isDone()) {
            return;
        }

        mViewneoException = error;
        mVolleyError = originalException;
        mErrorReceived = true;
        notifyAll();
    }

    // ---------------------------------------------------------------------------------------
    // Future

    /**
     * Waits without a time limit. Prefer {@link #get(long, TimeUnit)}.
     */
    @Override
    public T get() throws InterruptedException, ExecutionException {
        try {
            return doGet(null);
        } catch (TimeoutException e) {
            // Cannot happen without a time limit.
            throw new AssertionError(e);
        }
    }

    /**
     * Waits at most the given time for the request to finish.
     *
     * @return the response
     * @throws ExecutionException    if an error arrived; its cause is the VolleyError
     * @throws TimeoutException      if nothing arrived in time; the future then holds a
     *                               {@link TimeoutError} as its Volley error
     * @throws CancellationException if the future was cancelled
     * @throws InterruptedException  if the waiting thread was interrupted; the future stays open
     */
    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return doGet(unit.toNanos(timeout));
    }

    private synchronized T doGet(Long timeoutNanos) throws InterruptedException, ExecutionException, TimeoutException {
        if (timeoutNanos == null) {
            while (!isDone()) {
                wait();
            }
        } else {
            final long deadline = System.nanoTime() + timeoutNanos;
            long remaining = timeoutNanos;

            while (!isDone() && remaining > 0) {
                TimeUnit.NANOSECONDS.timedWait(this, remaining);
                remaining = deadline - System.nanoTime();
            }

            if (!isDone()) {
                mTimedOut = true;
                mVolleyError = new TimeoutError();
                notifyAll();
            }
        }

        if (mCancelled) {
            throw new CancellationException();
        }

        if (mTimedOut) {
            throw new TimeoutException();
        }

        if (mErrorReceived) {
            if (mVolleyError != null) {
                throw new ExecutionException(mVolleyError);
            }
            throw new ExecutionException(String.valueOf(mViewneoException), null);
        }

        return mResult;
    }

    /**
     * Marks the future as cancelled and wakes up waiting threads. The request itself is not
     * cancelled (the future does not know it); its outcome is ignored.
     *
     * @return false if the future was already done
     */
    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (isDone()) {
            return false;
        }

        mCancelled = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return mResultReceived || mErrorReceived || mCancelled || mTimedOut;
    }

    // ---------------------------------------------------------------------------------------
    // Results

    /**
     * @return the response, or null if none arrived (yet)
     */
    public synchronized T getResult() {
        return mResult;
    }

    /**
     * @return the exception the server sent in the error body, or null if there was none (no
     * error, or a body that was not a ViewneoException)
     */
    public synchronized ViewneoException getViewneoException() {
        return mViewneoException;
    }

    /**
     * @return the Volley error of a failed request, a {@link TimeoutError} if a wait timed out, or
     * null if the request succeeded or is still running
     */
    public synchronized VolleyError getVolleyError() {
        return mVolleyError;
    }
}
