package com.jaltatec.erp;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/**
 * Refresca los datos de los widgets en segundo plano: un trabajo periódico cada
 * 15 minutos y corridas únicas con retraso (rapido()), ambos con red.
 */
public class WidgetWorker extends Worker {

    /**
     * Unique work names. Renaming leaves work already queued under the old name out of reach of
     * cancelar()/cancelarRapido().
     */
    private static final String NOMBRE = "jaltatec_widgets";
    private static final String NOMBRE_RAPIDO = "jaltatec_widgets_despacho";

    public WidgetWorker(@NonNull Context contexto, @NonNull WorkerParameters params) {
        super(contexto, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        WidgetBase.actualizarTodosAhora(getApplicationContext());
        // Reports success whenever the refresh returns, so WorkManager does not retry the run.
        return Result.success();
    }

    private static Constraints conRed() {
        // Runs wait until a network connection is available.
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /** Encola el periódico si aún no existe. */
    public static void programar(Context ctx) {
        // 15 minutes is WorkManager's minimum periodic interval.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(WidgetWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(conRed()).build();
        // KEEP: calling this again does not reset the existing schedule.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(NOMBRE, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /**
     * Encola una corrida ÚNICA con retraso. REPLACE sustituye la que estuviera pendiente.
     */
    public static void rapido(Context ctx, long delayMs) {
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(WidgetWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(conRed()).build();
        // REPLACE cancels any pending run. Repeated calls push the run back, and the last delay
        // wins.
        WorkManager.getInstance(ctx).enqueueUniqueWork(NOMBRE_RAPIDO, ExistingWorkPolicy.REPLACE, req);
    }

    /** Cancela la corrida rápida. El periódico sigue. */
    public static void cancelarRapido(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(NOMBRE_RAPIDO);
    }

    /** Cancela el trabajo periódico. */
    public static void cancelar(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(NOMBRE);
    }
}
