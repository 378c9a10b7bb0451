package com.garrorel.animeradio.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Enqueued by RadioHelper.requestStatus from background: asks the service for its status, which
 * it broadcasts and sends to the widget.
 */
public class StatusWorker extends Worker {

    public StatusWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        RadioHelper.requestStatus(getApplicationContext(), false);
        return Result.success();
    }
}
