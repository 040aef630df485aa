/*
 * Fakes install progress on a single scheduled thread that ticks every 200 ms. start sets a step
 * sized so the bar would reach 100 over the given duration, but the ticks hold it at
 * targetProgress 80. finish raises the target to 100 and resizes the step to cover the rest in 25
 * ticks. Reaching 100 reports 100 and stops the timer; reset stops it without that report and
 * restores the initial values, so a later start can run again.
 */
package com.elraro.autoinstaller.v2.task.impl;

import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 此类负责自动安装时候，进度模拟显示
 */
public class SimulatedProgressController implements ProgressController {

    private ProgressListener listener = null;
    private float increment = 0;
    private boolean finished = false;
    private int targetProgress = 80;
    private float progress = 0;
    ScheduledExecutorService executor = null;

    /**
     * Reports 100 only when finish was called; executor is cleared so start can create a new one.
     */
    private void shutdownTimer() {
        synchronized (this) {
            try {
                // 执行回调函数；reset 时不报 100
                if (listener != null && finished) {
                    listener.onProgress(100);
                }
                if (executor != null) {
                    if (!executor.isShutdown()) {
                        executor.shutdown();
                    }
                    executor = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void finish() {
        finished = true;
        targetProgress = 100;
        // 5000 / 200 is 25 ticks, about five seconds; for example, at progress 50 the step becomes
        // (100 - 50) / 25 = 2.
        increment = (targetProgress - progress) / (5000 / 200);
    }

    /**
     * @param duration 进度运行的时间
     */
    public synchronized void start(long duration) {
        // A second start while a timer is running is ignored.
        if (executor == null) {
            synchronized (SimulatedProgressController.this) {
                // 执行回调函数
                if (listener != null) {
                    listener.onProgress(0);
                }
            }

            // 每200ms增长一次
            long count = duration / 200;
            // For a duration of 20000, count is 100 and the step is 1.0, so the bar stops at 80
            // after 80 ticks, which is 16 s.
            increment = 100.0F / count;
            Log.i("install", "increment: " + increment);

            executor = Executors.newScheduledThreadPool(1);
            executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Before finish, progress is clamped at the target instead of passing it.
                    if (progress >= targetProgress && !finished) {
                        progress = targetProgress;
                    } else {
                        progress = progress + increment;
                    }

                    synchronized (this) {
                        // 执行回调函数
                        if (listener != null) {
                            listener.onProgress((int) progress);
                        }
                    }
                    if (progress >= 100) {
                        shutdownTimer();
                    }
                }
            }, 200, 200, TimeUnit.MILLISECONDS);
        }

    }

    public void setListener(ProgressListener listener) {
        synchronized (SimulatedProgressController.this) {
            this.listener = listener;
        }

    }

    @Override
    public void reset() {
        // finished is cleared before shutdownTimer, so stopping does not report 100.
        increment = 0;
        finished = false;
        targetProgress = 80;
        progress = 0;
        //立即停止进度
        shutdownTimer();
    }

}
