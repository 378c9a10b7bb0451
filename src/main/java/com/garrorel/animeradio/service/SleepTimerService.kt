/*
 * Keeps one process-wide sleep timer that broadcasts a fade-out and then a stop. setSleepTimer
 * cancels any earlier timer, records the end time and schedules both tasks. The stop task and
 * cancel clear sleepTime, which isActive reads.
 */
package com.garrorel.animeradio.service

import android.content.Context
import android.content.Intent

import java.util.Timer
import java.util.TimerTask

object SleepTimerService {

    private var startTime = 0L
    private var sleepTime = 0L

    var endTime = 0L

    /**
     * A cancelled Timer cannot schedule again, so setSleepTimer replaces it each time.
     */
    private var timer = Timer()

    private fun fadeOutTask(context: Context) = object : TimerTask() {
        override fun run() {
            context.sendBroadcast(Intent(Const.ACTION_FADE_OUT))
        }
    }

    private fun stopTask(context: Context) = object : TimerTask() {
        override fun run() {
            context.sendBroadcast(Intent(Const.ACTION_STOP))
            sleepTime = 0L
        }
    }

    fun isActive(): Boolean {
        return sleepTime != 0L
    }

    /**
     * cancel does not reset endTime, so after a cancel or a finished timer this value is negative.
     */
    fun getRemainingTime(): Long {
        return endTime - System.currentTimeMillis()
    }

    fun setSleepTimer(context: Context, time: Long) {
        cancel()
        timer = Timer()
        sleepTime = time
        startTime = System.currentTimeMillis()
        endTime = startTime + sleepTime
        // Example: a time of 600000 ms fades out TIMER_FADEOUT_TIME ms before 600000 ms and stops
        // at 600000 ms. A time below TIMER_FADEOUT_TIME gives a negative delay, which
        // Timer.schedule rejects.
        timer.schedule(fadeOutTask(context), sleepTime - RadioService.TIMER_FADEOUT_TIME)
        timer.schedule(stopTask(context), sleepTime)
    }

    fun cancel() {
        timer.cancel()
        sleepTime = 0
    }

}
