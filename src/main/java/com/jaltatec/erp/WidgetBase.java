package com.jaltatec.erp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base de los widgets de Aso Caleta. En API 31+ arma una variante por cada tamaño disponible;
 * en API 35+ además publica la vista previa del selector (como mucho una vez cada 6 h).
 */
public abstract class WidgetBase extends AppWidgetProvider {

    public static final String ACCION_REFRESCAR = "com.jaltatec.erp.REFRESCAR_WIDGET";
    /**
     * The pool is shared by every refresh, so two refreshes can run at the same time.
     */
    private static final ExecutorService HILOS = Executors.newFixedThreadPool(2);

    /** Clases de ambos widgets (para refrescar/pintar ambos de un toque). */
    private static final Class<?>[] CLASES = {WidgetPizarra.class, WidgetTurno.class};

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        WidgetWorker.programar(context);
        // rápido: pinta desde el último dato guardado (cero espera de red)
        pintar(context, manager, ids, WidgetDatos.guardado(context), false);
        // This paints from stored data first so the widget shows something at once. The network
        // refresh then runs on a pooled thread while the broadcast is kept alive.
        refrescar(context, goAsync());             // y actualiza datos
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int widgetId, Bundle newOptions) {
        // A resize repaints from stored data only and makes no network call.
        pintar(context, manager, new int[]{widgetId}, WidgetDatos.guardado(context), false);
    }

    @Override
    public void onEnabled(Context context) {
        // armar el refresco en segundo plano
        WidgetWorker.programar(context);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Per-widget settings are cleared here so they do not stay behind for ids that no longer
        // exist.
        for (int id : ids) WidgetDatos.borrarAjustes(context, id);
    }

    @Override
    public void onDisabled(Context context) {
        // ya no queda ningún widget de la app: apagar los refrescos automáticos
        if (!hayAlgunWidget(context)) {
            WidgetWorker.cancelar(context);
            WidgetWorker.cancelarRapido(context);
        }
    }

    /** ¿Queda algún widget de esta app en el inicio? (cualquiera de las clases registradas). */
    static boolean hayAlgunWidget(Context context) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (Class<?> c : CLASES) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, c));
            if (ids != null && ids.length > 0) return true;
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (ACCION_REFRESCAR.equals(intent.getAction())) {
            // goAsync has to be taken before onReceive returns. The worker thread calls finish on
            // it in a finally, so the broadcast is always released, even if the refresh throws.
            BroadcastReceiver.PendingResult pendiente = goAsync();
            if (intent.getBooleanExtra("toque", false)) {
                // toque manual: respuesta inmediata con el último dato guardado y, después, la red
                pintarTodos(context, WidgetDatos.guardado(context), true);
            }
            refrescar(context, pendiente);
        }
    }

    // ---- refresco de datos compartido por todos los widgets ----

    private static void refrescar(final Context context, final BroadcastReceiver.PendingResult pendiente) {
        // The application context is used because the receiver's context should not be held after
        // onReceive returns.
        final Context app = context.getApplicationContext();
        HILOS.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    actualizarTodosAhora(app);   // red + pintar todos los widgets activos
                } finally {
                    if (pendiente != null) pendiente.finish();
                }
            }
        });
    }

    /** Trae los datos y repinta todos los widgets, y (si conviene) refresca sus vistas previas. */
    static void actualizarTodosAhora(Context context) {
        WidgetDatos.Estado est = WidgetDatos.obtener(context);
        pintarTodos(context, est, false);
        modoDespacho(context, est);
        // The picker preview is published only from fresh data, never from a cached state.
        if (est != null && !est.esCache) vistaPrevia(context, est);
    }

    /** Pinta todos los widgets colocados con el estado dado (no toca la red). */
    static void pintarTodos(Context context, WidgetDatos.Estado est, boolean reintentar) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (Class<?> c : CLASES) {
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, c));
            if (ids == null || ids.length == 0) continue;
            // Instances are created by reflection and need a no-argument constructor. If creation
            // fails, that class is skipped without any error.
            WidgetBase w = instancia(c);
            if (w != null) w.pintar(context, mgr, ids, est, reintentar);
        }
    }

    private static WidgetBase instancia(Class<?> c) {
        try { return (WidgetBase) c.getDeclaredConstructor().newInstance(); }
        catch (Exception e) { return null; }
    }

    @SuppressWarnings("deprecation")
    protected void pintar(Context context, AppWidgetManager manager, int[] ids,
                          WidgetDatos.Estado est, boolean reintentar) {
        for (int id : ids) {
            try {
                manager.updateAppWidget(id, vistasPorTamano(context, manager, id, est, reintentar));
            } catch (Exception ignorado) {
                // un widget nunca tumba a los demás
            }
        }
    }

    /** Una variante por tamaño disponible (API 31+); una sola en API <31. */
    private RemoteViews vistasPorTamano(Context context, AppWidgetManager manager, int id,
                                        WidgetDatos.Estado est, boolean reintentar) {
        Bundle op = manager.getAppWidgetOptions(id);
        int minW = op.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
        int maxW = op.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
        int minH = op.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
        int maxH = op.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);

        final SizeF previa = tamanoVistaPrevia();

        if (Build.VERSION.SDK_INT >= 31) {
            List<SizeF> tamanos = null;
            try {
                tamanos = op.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES);
            } catch (Exception ignorado) { }
            if (tamanos == null || tamanos.isEmpty()) {
                tamanos = new ArrayList<>();
                // Portrait uses min width by max height, and landscape uses max width by min
                // height.
                if (minW > 0 && maxH > 0) tamanos.add(new SizeF(minW, maxH));   // portrait
                if (maxW > 0 && minH > 0) tamanos.add(new SizeF(maxW, minH));   // landscape
            }
            // With no size information at all, one variant is built at the preview size.
            if (tamanos.isEmpty()) tamanos.add(previa); // sin opciones de tamaño

            Map<SizeF, RemoteViews> map = new HashMap<>();
            for (SizeF s : tamanos) {
                // At most six distinct sizes are built, and any extra ones are dropped.
                if (map.size() >= 6) break;
                if (map.containsKey(s)) continue;
                map.put(s, armar(context, id, est, s.getWidth(), s.getHeight(), reintentar));
                if ((context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    Log.d("WidgetAso", getClass().getSimpleName() + " #" + id + " tamaño " + s);
                }
            }
            // A single variant is returned as-is instead of wrapping it in a size map.
            return map.size() == 1
                    ? map.values().iterator().next()
                    : new RemoteViews(map);
        } else {
            // Below API 31 only one layout is built, at the portrait size. Each dimension falls
            // back to the preview size when its option is 0.
            float w = minW > 0 ? minW : previa.getWidth();
            float h = maxH > 0 ? maxH : previa.getHeight();
            return armar(context, id, est, w, h, reintentar);
        }
    }

    /** Arma las vistas de UNA variante (un tamaño concreto), con el estado dado. */
    protected abstract RemoteViews armar(Context context, int appWidgetId,
                                         WidgetDatos.Estado est, float ancho, float alto, boolean compacto);

    /** Tamaño de la vista previa y de respaldo, en dp. */
    protected abstract SizeF tamanoVistaPrevia();

    // ---- utilidades comunes para las subclases ----

    protected static PendingIntent intentAbrirApp(Context context) {
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    protected static PendingIntent intentRefrescar(Context context, Class<?> clase) {
        Intent i = new Intent(context, clase);
        i.setAction(ACCION_REFRESCAR);
        i.putExtra("toque", true); // toque manual -> respuesta rápida con el último dato
        return PendingIntent.getBroadcast(context, clase == WidgetTurno.class ? 2 : 1, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected static PendingIntent intentConfigurar(Context context, int appWidgetId) {
        Intent i = new Intent(context, WidgetConfig.class);
        i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // PendingIntent identity ignores extras, so the per-widget data URI and request code stop
        // one widget's PendingIntent from being overwritten by another's under
        // FLAG_UPDATE_CURRENT.
        i.setData(Uri.parse("jaltatec://widget/config/" + appWidgetId)); // dato único por widget
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Widget ids are positive, so codes start at 1001, away from the small fixed codes used
        // elsewhere.
        return PendingIntent.getActivity(context, appWidgetId + 1000, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Bloque del despacho: cronómetro regresivo y etiqueta según el estado. */
    protected static void pintarDespacho(RemoteViews v, WidgetDatos.Estado e,
                                         int filaId, int relojId, int textoId, boolean compacto) {
        pintarDespacho(v, e, filaId, relojId, textoId, compacto, false);
    }

    /**
     * Igual que {@link #pintarDespacho} pero con {@code definitivo}: cuando el reloj terminó,
     * el texto dice "Se acabó" en vez de "Se acabó el tiempo".
     */
    protected static void pintarDespacho(RemoteViews v, WidgetDatos.Estado e,
                                         int filaId, int relojId, int textoId, boolean compacto, boolean definitivo) {
        if (e == null || !e.hayDespacho()) {
            v.setViewVisibility(filaId, View.GONE);
            return;
        }
        v.setViewVisibility(filaId, View.VISIBLE);
        if (e.relojCorriendo()) {
            // Converts the wall-clock end time into the elapsedRealtime timebase the chronometer
            // counts against. If the end is 90 s away, base = elapsedRealtime + 90000, so the
            // countdown starts at 1:30. If the end has already passed, the base is in the past.
            long base = SystemClock.elapsedRealtime()
                    + (e.despachoFin - System.currentTimeMillis());
            v.setChronometer(relojId, base, null, true);
            v.setChronometerCountDown(relojId, true);
            v.setViewVisibility(relojId, View.VISIBLE);
            // In compact mode the label is hidden and only the countdown shows.
            v.setViewVisibility(textoId, compacto ? View.GONE : View.VISIBLE);
            v.setTextViewText(textoId, "para llegar");
        } else {
            v.setViewVisibility(relojId, View.GONE);
            v.setViewVisibility(textoId, View.VISIBLE);
            if (e.despachoPausa) {
                v.setTextViewText(textoId, "En pausa " + mmss(e.despachoResta));
            } else if (e.relojTerminado()) {
                // definitivo: texto corto; compacto: "Tiempo cumplido"; si no, la redacción completa
                v.setTextViewText(textoId, definitivo ? "Se acabó"
                        : (compacto ? "Tiempo cumplido" : "Se acabó el tiempo"));
            } else {
                // A count of 1 uses the singular form, and any other count uses the plural.
                v.setTextViewText(textoId, e.llamados == 1 ? "1 llamado" : e.llamados + " llamados");
            }
        }
    }

    /** Segundos -> "M:SS". */
    protected static String mmss(int segundos) {
        // Negative values show as 0:00. For example, 75 becomes "1:15" and 5 becomes "0:05".
        int m = Math.max(0, segundos) / 60, s = Math.max(0, segundos) % 60;
        return m + ":" + (s < 10 ? "0" : "") + s;
    }

    /** "52  ·  31" hasta `max` ítems; "+N" si hay más. */
    protected static String lista(List<Integer> numeros, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numeros.size() && i < max; i++) {
            if (i > 0) sb.append("  ·  ");
            sb.append(numeros.get(i));
        }
        // For [52, 31, 18] with max 2, the result is "52  ·  31  +1". An empty list gives "".
        if (numeros.size() > max) sb.append("  +").append(numeros.size() - max);
        return sb.toString();
    }

    /**
     * Hora para mostrar en formato de 12 h: "8:55 a. m.".
     * Si se muestra el último dato guardado (sin red), la antecede "Sin señal · ".
     */
    protected static String hora(WidgetDatos.Estado e) {
        if (e == null) return "";
        String s = (e.hora == null) ? "" : e.hora.trim();
        // Only "H:MM" or "HH:MM" in 24 h form is converted. "20:05" becomes "8:05 p. m.", "0:30"
        // becomes "12:30 a. m.", and "12:00" becomes "12:00 p. m.".
        Matcher m = Pattern.compile("^(\\d{1,2}):(\\d{2})$").matcher(s);
        if (m.find()) {
            int h = Integer.parseInt(m.group(1));
            int h12 = h % 12;
            if (h12 == 0) h12 = 12;
            s = h12 + ":" + m.group(2) + (h < 12 ? " a. m." : " p. m.");
        } else {
            // "8:55 AM" / "8:55 PM" -> "a. m." / "p. m."
            s = s.replace("AM", "a. m.").replace("PM", "p. m.");
        }
        return e.esCache ? "Sin señal · " + s : s;
    }

    /**
     * Colores del tema del teléfono (API 31+): fondo, textos normales, textos tenues y barras de
     * progreso. En API <31 no hace nada.
     */
    protected static void aplicarColoresTelefono(RemoteViews v, int[] ids,
                                                 int[] idsTenues, int[] idsProgreso) {
        if (Build.VERSION.SDK_INT < 31) return;
        v.setInt(android.R.id.background, "setBackgroundResource", R.drawable.w_fondo_tel);
        for (int id : ids) v.setColorStateList(id, "setTextColor", R.color.wt_texto);
        for (int id : idsTenues) v.setColorStateList(id, "setTextColor", R.color.wt_texto_tenue);
        for (int id : idsProgreso) {
            v.setColorStateList(id, "setProgressTintList", R.color.wt_acento);
            v.setColorStateList(id, "setProgressBackgroundTintList", R.color.wt_pista);
        }
    }

    // ---- refresco rápido durante el despacho + vista previa (API 35) ----

    /**
     * Mientras hay despacho, programa refrescos rápidos (como mucho 45 seguidos); con el reloj en
     * marcha el siguiente cae justo después de su fin si está a menos de un minuto. Sin despacho,
     * reinicia el conteo y cancela el refresco rápido.
     */
    private static void modoDespacho(Context context, WidgetDatos.Estado est) {
        SharedPreferences prefs = context.getSharedPreferences(WidgetDatos.PREFS, Context.MODE_PRIVATE);
        if (est != null && est.hayDespacho()) {
            int n = prefs.getInt("rapido_n", 0);
            // The counter only goes back to 0 in the branch with no dispatch. After 45 fast
            // refreshes this returns early, so neither the fast refresh nor the end-of-clock alarm
            // is rescheduled until the dispatch ends.
            if (n >= 45) return; // tope de refrescos rápidos seguidos
            prefs.edit().putInt("rapido_n", n + 1).apply();
            long dur = 60000L;
            if (est.relojCorriendo()) {
                // The refresh is aimed 2 s after the end, but only when that falls between 5 s and
                // 60 s away. If the end is 20 s off, dur = 22000. If it is 3 s off, hastaFin =
                // 5000 fails the check and dur stays at 60000, leaving the end-of-clock alarm to
                // cover it.
                long hastaFin = est.despachoFin - System.currentTimeMillis() + 2000L;
                if (hastaFin > 5000L && hastaFin < 60000L) dur = hastaFin;
            }
            WidgetWorker.rapido(context, dur);
            alarmaFinDelReloj(context, est);
            return;
        }
        prefs.edit().putInt("rapido_n", 0).apply();
        WidgetWorker.cancelarRapido(context);
        alarmaFinDelReloj(context, est);
    }

    /**
     * Agenda un refresco justo después de que el reloj termine (exacto si el sistema lo permite);
     * sin reloj en marcha, cancela el agendado.
     */
    private static void alarmaFinDelReloj(Context context, WidgetDatos.Estado est) {
        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent it = new Intent(context, WidgetPizarra.class).setAction(ACCION_REFRESCAR);
            // Request code 3 and the lack of the "toque" extra keep this separate from the tap
            // PendingIntents, which use 1 and 2. It also means onReceive skips the cached repaint
            // and goes straight to the network.
            PendingIntent pi = PendingIntent.getBroadcast(context, 3, it,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (est != null && est.relojCorriendo()) {
                // RTC is wall-clock time without wakeup, so the alarm fires at or after this
                // moment once the device is awake. The extra 1.2 s makes the data fetched at that
                // point already show the clock as finished.
                long al = est.despachoFin + 1200L; // justo después de vencer
                // Without exact-alarm permission on API 31+, setExact is not used and the inexact
                // set is the fallback.
                if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                    am.set(AlarmManager.RTC, al, pi);
                } else {
                    am.setExact(AlarmManager.RTC, al, pi);
                }
            } else {
                am.cancel(pi); // sin reloj en marcha: nada agendado
            }
        } catch (Exception ignorado) { }
    }

    /**
     * Publica la vista previa de cada widget en el selector (Android 15+), como mucho una vez
     * cada 6 h por clase.
     */
    private static void vistaPrevia(Context context, WidgetDatos.Estado est) {
        if (Build.VERSION.SDK_INT < 35) return;
        SharedPreferences prefs = context.getSharedPreferences(WidgetDatos.PREFS, Context.MODE_PRIVATE);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        for (Class<?> c : CLASES) {
            String clave = "previa_" + c.getSimpleName();
            // 6 h is 21,600,000 ms. A missing timestamp reads as 0, so the first run always
            // publishes.
            if (System.currentTimeMillis() - prefs.getLong(clave, 0L) < 6L * 60L * 60L * 1000L) continue;
            WidgetBase w = instancia(c);
            if (w == null) continue;
            try {
                SizeF previa = w.tamanoVistaPrevia();
                // Id 0 is used because the preview is not tied to any placed widget.
                RemoteViews vistas = w.armar(context, 0, est, previa.getWidth(), previa.getHeight(), false);
                ComponentName cn = new ComponentName(context, c);
                if (mgr.setWidgetPreview(cn, AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN, vistas)) {
                    // The timestamp is saved only when the system accepts the preview, so a
                    // rejected preview is retried on the next refresh.
                    prefs.edit().putLong(clave, System.currentTimeMillis()).apply();
                }
            } catch (Throwable ignorado) {
                // la vista previa es opcional: si el sistema la rechaza, se ignora
            }
        }
    }

    /** Refresca todos los widgets colocados, si hay alguno. */
    public static void refrescarTodos(Context context) {
        // With no widget placed, no thread is started and no network call is made.
        if (!hayAlgunWidget(context)) return;
        refrescar(context, null);
    }
}
