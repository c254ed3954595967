package com.jaltatec.erp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reloj del despacho que corre en la barra de avisos del celular.
 *
 * - Se "muestra" con los segundos que quedan; con cero o menos, o al llamar a
 *   "quitar", se quita.
 * - El tiempo lo dibuja el propio telefono con un cronometro del sistema.
 * - En Android 16 o mas nuevo se pide como aviso promocionado.
 */
@CapacitorPlugin(name = "RelojDespacho")
public class RelojDespachoPlugin extends Plugin {

    private static final String CANAL    = "despacho_aviso";
    private static final String CANAL_VIEJO = "despacho";   // version anterior del canal
    private static final int    ID       = 7301;

    private NotificationManager nm() {
        return (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void crearCanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = nm();
        if (nm == null) return;
        try {
            // Se borra la version anterior del canal para que el celular tome
            // esta nueva con vibracion.
            if (nm.getNotificationChannel(CANAL_VIEJO) != null) {
                // Deleting the old ID lets the new channel's vibration take effect instead of the
                // old channel's settings.
                nm.deleteNotificationChannel(CANAL_VIEJO);
            }
        } catch (Exception ignorar) {}
        // Once a channel exists the app cannot change its sound or vibration, so an existing one
        // is kept as is.
        if (nm.getNotificationChannel(CANAL) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CANAL, getContext().getString(R.string.canal_despacho),
            NotificationManager.IMPORTANCE_DEFAULT
        );
        // Silencioso pero vibra.
        ch.setDescription("Vibra cuando sale un despacho y muestra el tiempo que les queda a los choferes");
        ch.setSound(null, null);
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 300, 180, 300});
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    @PluginMethod
    public void mostrar(PluginCall call) {
        int segundos    = call.getInt("segundos", 0);
        // Boolean.TRUE.equals also treats a null value as false.
        boolean pausa   = Boolean.TRUE.equals(call.getBoolean("pausa", false));
        String titulo   = call.getString("titulo", "");
        String detalle  = call.getString("detalle", "");
        String lineas   = call.getString("lineas", "");

        // "nuevo" = hay un despacho distinto al que estaba: se borra el aviso
        // anterior para que vuelva a alertar.
        boolean nuevo = Boolean.TRUE.equals(call.getBoolean("nuevo", false));

        // Se responde enseguida y se avisa a los widgets del tiempo que queda.
        call.resolve();
        // The call is resolved before any notification work so the JS side never waits on it. The
        // widgets are told before the zero check, so a zero or negative time also clears their
        // clock.
        avisarWidgets(segundos, pausa);

        if (segundos <= 0) {
            quitarAhora();
            return;
        }

        try {
            crearCanal();
            Context ctx = getContext();

            // Tocar el aviso abre la app.
            Intent abrir = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent on every call.
            // FLAG_IMMUTABLE is required from Android 12 on.
            PendingIntent pi = PendingIntent.getActivity(
                ctx, 0, abrir,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(ctx, CANAL)
                : new Notification.Builder(ctx);

            // Tiempo que queda como m:ss.
            int min       = segundos / 60;
            int seg       = segundos % 60;
            // 75 s gives "1:15" and 65 s gives "1:05"; values of zero or less never get here.
            String tiempo = min + ":" + (seg < 10 ? "0" : "") + seg;

            b.setSmallIcon(R.drawable.ic_stat_aviso)
             .setContentTitle(titulo == null || titulo.isEmpty() ? "Despacho en curso" : titulo)
             .setContentIntent(pi)
             .setOngoing(true)             // no se borra con el deslizador
             .setOnlyAlertOnce(true)       // no suena ni vibra en cada actualizacion
             .setCategory(Notification.CATEGORY_STATUS)
             .setVisibility(Notification.VISIBILITY_PUBLIC) // se ve tambien en la pantalla de bloqueo
             .setColor(0xFFC1121F);

            // Paused notifications have no chronometer and no timeout, so they stay until the next
            // mostrar or quitar.
            if (pausa) {
                // En pausa no cuenta: se deja el tiempo quieto.
                String txt = ((detalle == null || detalle.isEmpty()) ? "" : detalle + " · ")
                           + "En pausa · quedan " + tiempo;
                b.setContentText(txt)
                 .setShowWhen(false);
            } else {
                // Corriendo, el tiempo lo dibuja el telefono solo: baja segundo
                // a segundo sin tocar nada.
                long ahora  = System.currentTimeMillis();
                // The 1000L keeps the product in long; with int math, anything past about 2147483
                // seconds would overflow. With 90 s the end is now + 90000 ms.
                long finMs  = ahora + (segundos * 1000L);
                String txt  = (detalle == null || detalle.isEmpty()) ? "Tiempo para que lleguen los choferes" : detalle;
                b.setContentText(txt)
                 .setWhen(finMs)             // momento en que se cumple el tiempo
                 .setShowWhen(true)
                 .setUsesChronometer(true);  // es el cronometro de sistema
                b.setChronometerCountDown(true); // en cuenta regresiva
                // Se borra sola un minuto despues de cumplirse el tiempo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // With 90 s, the notification disappears 150000 ms after being posted.
                    b.setTimeoutAfter((segundos * 1000L) + 60_000L);
                }
            }

            // En Android 16 o mas nuevo se pide como notificacion promocionada.
            // En androids viejos se queda exactamente como estaba.
            if (Build.VERSION.SDK_INT >= 36) {
                Bundle ex = new Bundle();
                ex.putBoolean(Notification.EXTRA_REQUEST_PROMOTED_ONGOING, true);
                b.addExtras(ex);
                // Short text for the promoted chip while the countdown is stopped.
                if (pausa) b.setShortCriticalText("Pausa");
            }

            // Con lineas, el aviso desplegado muestra el detalle y la lista.
            if (lineas != null && !lineas.isEmpty()) {
                Notification.BigTextStyle st = new Notification.BigTextStyle();
                // The detail goes on the first line, with the lines below it.
                String texto = ((detalle == null || detalle.isEmpty()) ? "" : detalle + "\n") + lineas;
                b.setStyle(st.bigText(texto));
            }

            NotificationManager nm = nm();
            // Antes de mostrar uno NUEVO se borra el anterior, para que vuelva
            // a alertar desde cero.
            if (nm != null && nuevo) nm.cancel(ID);
            if (nm != null) nm.notify(ID, b.build());
        } catch (Exception ignorar) {
            // El aviso es un extra: si falla, que no rompa el resto de la app.
        }
    }

    // Quita el reloj y avisa a los widgets que ya no hay tiempo corriendo.
    @PluginMethod
    public void quitar(PluginCall call) {
        call.resolve();
        // Zero seconds tells the widgets there is no running clock.
        avisarWidgets(0, false);
        quitarAhora();
    }

    // Guarda el tiempo para los widgets y los refresca.
    private void avisarWidgets(int segundos, boolean pausa) {
        try {
            // The application context keeps widget storage independent of the current activity.
            Context app = getContext().getApplicationContext();
            WidgetDatos.guardarReloj(app, segundos, pausa);
            WidgetBase.refrescarTodos(app);
        } catch (Exception ignorar) {}
    }

    private void quitarAhora() {
        try {
            NotificationManager nm = nm();
            if (nm != null) nm.cancel(ID);
        } catch (Exception ignorar) {}
    }
}
