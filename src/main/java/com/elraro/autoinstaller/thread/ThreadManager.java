/*
 * Provides a lazily created singleton that owns a thread pool and a main-thread Handler. execute
 * queues work on the pool, and postToMain runs work on the UI thread. The constructor also starts
 * a named HandlerThread and binds a Handler to its Looper. The pool's queue has no bound, so tasks
 * beyond the five core threads wait in the queue instead of creating extra threads.
 */
package com.elraro.autoinstaller.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {
    private static volatile ThreadManager instance;

    private final ExecutorService executor;
    private final Handler workerHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ThreadManager() {
        // 初始化子线程 Looper
        HandlerThread thread = new HandlerThread("ThreadManager");
        thread.start();
        // getLooper waits until the HandlerThread has prepared its Looper, so the Handler is bound
        // to a live loop.
        workerHandler = new Handler(thread.getLooper());

        // 初始化线程池
        executor = new ThreadPoolExecutor(5, 10, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    // Increments only inside newThread, so pool threads are named
                    // io_autoinstall_thread_0, io_autoinstall_thread_1 and so on.
                    int threadIndex = 0;
                    @Override
                    public Thread newThread(Runnable r) {
                        String threadName = "io_autoinstall_thread_" + (threadIndex++);
                        Thread newThread = new Thread(r, threadName);
                        // An exception that escapes a task is printed by this handler instead of
                        // going to the default handler.
                        newThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                            public void uncaughtException(Thread t, Throwable e) {
                                e.printStackTrace();
                            }
                        });
                        return newThread;
                    }
                });
    }

    public static ThreadManager getInstance() {
        // Double-checked locking: the volatile field lets later callers skip the lock, and the
        // second check inside the lock stops two racing threads from each building an instance.
        if (instance == null) {
            synchronized (ThreadManager.class) {
                if (instance == null) {
                    instance = new ThreadManager();
                }
            }
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public void postToMain(Runnable task) {
        mainHandler.post(task);
    }

}
