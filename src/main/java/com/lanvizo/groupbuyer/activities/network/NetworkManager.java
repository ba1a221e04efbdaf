/*
 * Runs HttpTask requests on one long-lived background thread that drains two shared queues, and
 * runs one-off requests on throwaway threads. Callers enqueue with addHttpTask or
 * addFileUpdateTask, and both wake the worker. The worker always takes data tasks before file
 * tasks, reports through a ConnectionListener, and retries a failing head task up to five times
 * before reporting the failure and sleeping. The worker never removes a task, so removeHttpTask
 * has to take finished ones off the queue. startHttpTaskImmediately bypasses the queues and runs a
 * single attempt on a new thread, reporting to a per-call listener.
 */
package com.lanvizo.groupbuyer.activities.network;

import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class NetworkManager {
    private static final String DEBUG_TAG = "NetworkManager";
    /**
     * Queues shared with the worker thread; Vector synchronizes each add, get and remove on its
     * own. Index 0 holds the task being run.
     */
    private Vector<HttpTask> _dataConnectionQueue;
    private Vector<HttpTask> _fileConnectionQueue;
    /**
     * The loop flag read by the worker. stopNetworkThread clears it, and startNetworkThread starts
     * a thread only when it is false and no thread object remains.
     */
    private boolean _isNetworkThreadRunning;
    private Thread _networkThread;
    private ConnectionListener _listener;

    /**
     * The number of failed attempts on the head task before onConnectionFailed is called and the
     * worker waits.
     */
    private static final int MAX_RECONNECT_TRY = 5;

    private static NetworkManager _networkManager = null;

    /**
     * Counts consecutive failures of the current head task; it is reset on any 200 and at the top
     * of each outer pass of the worker.
     */
    private int _reconnectCount;

    private NetworkManager() {
        super();
        Log.d(DEBUG_TAG, "Init");
        _networkThread = null;
        _isNetworkThreadRunning = false;
        _dataConnectionQueue = new Vector<HttpTask>();
        _fileConnectionQueue = new Vector<HttpTask>();
        _reconnectCount = 0;
    }

    /**
     * Clears only the static reference. The worker and queues of this object keep going, and the
     * next getInstance builds a new manager with empty queues.
     */
    public void releaseInstance() {
        _networkManager = null;
        Log.d(DEBUG_TAG, "Release");
    }

    public static NetworkManager getInstance() {
        if (_networkManager != null) {
            return _networkManager;
        }

        _networkManager = new NetworkManager();
        return _networkManager;
    }

    public ConnectionListener getConnectionListener() {
        return _listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this._listener = listener;
    }

    /**
     * Between stopNetworkThread and the old worker's exit, _networkThread is still set, so a call
     * made then starts nothing.
     */
    public void startNetworkThread() {
        Log.d(DEBUG_TAG, "startNetworkThread: " + _isNetworkThreadRunning + " | " + _networkThread);
        if (!_isNetworkThreadRunning && _networkThread == null) {
            _networkThread = new NetworkThread();
            _isNetworkThreadRunning = true;
            _networkThread.start();
        }
    }

    /**
     * Clearing the flag before notifying means a waiting worker wakes, sees false and exits; a
     * worker in the middle of connect() finishes that request first.
     */
    public void stopNetworkThread() {
        if (_networkThread != null) {
            _isNetworkThreadRunning = false;

            synchronized (_networkThread) {
                _networkThread.notifyAll();
            }
        }
    }

    public Vector<HttpTask> addHttpTask(HttpTask httpTask) {
        Vector<HttpTask> vector = null;
        boolean isSameTaskExist = false;
        switch (httpTask.getType()) {
            case DATA:
                vector = _dataConnectionQueue;
                break;
            case FILE:
                vector = _fileConnectionQueue;

                Iterator<HttpTask> iterator = _fileConnectionQueue.iterator();
                while (iterator.hasNext()) {
                    HttpTask httpTask2 = iterator.next();
                    Log.d(DEBUG_TAG, httpTask2.getUrlString() + " | " + httpTask.getUrlString());
                    if (httpTask2.getUrlString().equalsIgnoreCase(httpTask.getUrlString())) {
                        isSameTaskExist = true;
                        break;
                    }
                }
                if (isSameTaskExist) {
                    vector = null;
                    Log.d(DEBUG_TAG, "Same task exists");
                }

                break;
        }

        if (vector != null) {
            vector.add(httpTask);
            // Wakes the worker. Before startNetworkThread, _networkThread is null, so the
            // synchronized block throws NullPointerException and the catch logs it; the task stays
            // queued and runs once the thread starts.
            try {
                synchronized (_networkThread) {
                    _networkThread.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return vector;
    }

    /**
     * Adds every task to the file queue whatever its type, skipping any whose URL matches a queued
     * task ignoring case. Because vector is the live queue, later list entries are checked against
     * earlier ones too, so a list of URLs [a, A, b] adds a and b.
     */
    public Vector<HttpTask> addFileUpdateTask(List<HttpTask> tasks) {
        Vector<HttpTask> vector = _fileConnectionQueue;
        for (HttpTask newHttpTask : tasks) {
            boolean isSameTaskExist = false;
            for (HttpTask existHttpTask : _fileConnectionQueue) {
                if (existHttpTask.getUrlString().equalsIgnoreCase(newHttpTask.getUrlString())) {
                    isSameTaskExist = true;
                }
            }
            if (!isSameTaskExist) {
                vector.add(newHttpTask);
            }
        }
        try {
            synchronized (_networkThread) {
                _networkThread.notifyAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vector;
    }

    /**
     * Vector.remove drops the first element equal to httpTask by equals(); the queue is returned
     * even if nothing matched.
     */
    public Vector<HttpTask> removeHttpTask(HttpTask httpTask) {
        Vector<HttpTask> vector = null;
        switch (httpTask.getType()) {
            case DATA:
                vector = _dataConnectionQueue;
                break;
            case FILE:
                vector = _fileConnectionQueue;
                break;
        }

        if (vector != null) {
            vector.remove(httpTask);
        }
        return vector;
    }

    /**
     * The worker loop takes the head of the data queue, or the head of the file queue when the
     * data queue is empty, and runs it synchronously on this thread.
     */
    private class NetworkThread extends Thread {
        @Override
        public void run() {
            Log.d(DEBUG_TAG, "Network Thread Started!");
            while (_isNetworkThreadRunning) {
                try {
                    _reconnectCount = 0;

                    while (true) {
                        if ((_dataConnectionQueue.size() > 0 || _fileConnectionQueue.size() > 0) && _isNetworkThreadRunning) {
                            HttpTask httpTask;
                            if (_dataConnectionQueue.size() > 0) {
                                httpTask = _dataConnectionQueue.get(0);
                            } else {
                                httpTask = _fileConnectionQueue.get(0);
                            }

                            if (_listener != null) {
                                _listener.onConnectionStarted(httpTask);
                            }

                            // The task stays at index 0 during and after connect(); only
                            // removeHttpTask moves a queue forward.
                            HttpResult httpResult = httpTask.connect();

                            // On success the inner loop goes straight on with whatever is now at
                            // the head.
                            if (httpResult.getResponseCode() == 200) {
                                _reconnectCount = 0;
                                if (_listener != null) {
                                    _listener.onConnectionFinished(httpTask, httpResult);
                                }
                                continue;
                            } else {
                                // Failures 1 to 4 leave the count below 5 and retry the same head
                                // at once. The fifth calls onConnectionFailed and breaks out, and
                                // the wait below is then entered even if tasks remain.
                                _reconnectCount++;
                                if (_reconnectCount < MAX_RECONNECT_TRY) {
                                    continue;
                                }

                                if (_listener != null) {
                                    _listener.onConnectionFailed(httpTask, httpResult);
                                }
                            }
                        }
                        break;
                    }

                    if (_isNetworkThreadRunning) {
                        // Locks the thread object itself, the same object the add methods and
                        // stopNetworkThread notify. The wait has no timeout, so the worker sleeps
                        // until one of them calls notifyAll.
                        synchronized (this) {
                            if (_reconnectCount >= MAX_RECONNECT_TRY || (_dataConnectionQueue.isEmpty() && _fileConnectionQueue.isEmpty())) {
                                Log.d(DEBUG_TAG, "Network Thread is waiting!");
                                this.wait();
                                Log.d(DEBUG_TAG, "Network Thread Wake up!");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            Log.d(DEBUG_TAG, "Network Thread killed");
            // Clearing the reference lets startNetworkThread create a new worker later.
            _networkThread = null;
        }
    }

    /**
     * Runs one attempt on a new thread, outside the queues and with no retry; the listener's
     * callbacks run on that new thread.
     */
    public void startHttpTaskImmediately(final HttpTask task, SingleRequestListener listener) {
        SingleHttpTaskRunnable singleHttpTaskRunnable = new SingleHttpTaskRunnable(task, listener);
        Thread singleHttpTaskThread = new Thread(singleHttpTaskRunnable);

        singleHttpTaskThread.start();
    }

    public void startHttpTaskImmediately(final MobilePaymentHttpTask task, MobilePaymentSingleRequestListener listener) {
        MobilePaymentSingleHttpTaskRunnable singleHttpTaskRunnable = new MobilePaymentSingleHttpTaskRunnable(task, listener);
        Thread singleHttpTaskThread = new Thread(singleHttpTaskRunnable);

        singleHttpTaskThread.start();
    }

    public class SingleHttpTaskRunnable implements Runnable {
        private HttpTask _httpTask;
        private SingleRequestListener _listener;

        public SingleHttpTaskRunnable(HttpTask task, SingleRequestListener listener) {
            _httpTask = task;
            _listener = listener;
        }

        @Override
        public void run() {
            Log.d(DEBUG_TAG, "SingleHttpTaskRunnable Started!");
            if (_listener != null) {
                _listener.onHttpTaskStarted(_httpTask);
            }

            HttpResult httpResult = _httpTask.connect();

            // Any code other than 200 is reported as a failure.
            if (httpResult.getResponseCode() == 200) {
                if (_listener != null) {
                    _listener.onHttpTaskFinished(_httpTask, httpResult);
                }
            } else {
                if (_listener != null) {
                    _listener.onHttpTaskFailed(_httpTask, httpResult);
                }
            }
        }
    }

    public class MobilePaymentSingleHttpTaskRunnable implements Runnable {
        private MobilePaymentHttpTask _httpTask;
        private MobilePaymentSingleRequestListener _listener;

        public MobilePaymentSingleHttpTaskRunnable(MobilePaymentHttpTask task, MobilePaymentSingleRequestListener listener) {
            _httpTask = task;
            _listener = listener;
        }

        @Override
        public void run() {
            Log.d(DEBUG_TAG, "SingleHttpTaskRunnable Started!");
            if (_listener != null) {
                _listener.onHttpTaskStarted(_httpTask);
            }

            HttpResult httpResult = _httpTask.connect();

            // Any code other than 200, including the -1 that MobilePaymentHttpTask returns after
            // an exception, goes to onHttpTaskFailed.
            if (httpResult.getResponseCode() == 200) {
                if (_listener != null) {
                    _listener.onHttpTaskFinished(_httpTask, httpResult);
                }
            } else {
                if (_listener != null) {
                    _listener.onHttpTaskFailed(_httpTask, httpResult);
                }
            }
        }
    }

    public interface SingleRequestListener {
        public void onHttpTaskStarted(HttpTask httpTask);

        public void onHttpTaskFinished(HttpTask httpTask, HttpResult httpResult);

        public void onHttpTaskFailed(HttpTask httpTask, HttpResult httpResult);
    }

    /**
     * These callbacks run on the worker thread. onConnectionFailed fires once for a head task
     * after MAX_RECONNECT_TRY failed attempts.
     */
    public interface ConnectionListener {

        public void onConnectionStarted(HttpTask httpTask);

        public void onConnectionFinished(HttpTask httpTask, HttpResult httpResult);

        public void onConnectionFailed(HttpTask httpTask, HttpResult httpResult);
    }

    public interface MobilePaymentSingleRequestListener {
        public void onHttpTaskStarted(MobilePaymentHttpTask httpTask);

        public void onHttpTaskFinished(MobilePaymentHttpTask httpTask, HttpResult httpResult);

        public void onHttpTaskFailed(MobilePaymentHttpTask httpTask, HttpResult httpResult);
    }
}
