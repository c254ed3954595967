/*
 * End-to-end Robolectric tests of the home-screen widget refresh. Each test starts a fresh process
 * through Inicio, places widgets on the shadow launcher, and uses a local HTTPS server that serves
 * the board JSON from a temporary file, or a socket that accepts connections and never replies.
 * The tests follow the data from the server into the ultimo_json preference and the widget views.
 * They also check the unique works jaltatec_widgets and jaltatec_widgets_despacho, the dispatch
 * alarm, and the cached fallback when the server fails. parar shuts every server down after each
 * test.
 */
package com.jaltatec.erp;

import static com.jaltatec.erp.Inicio.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.sun.net.httpserver.HttpsServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.ServidorPizarra;

@RunWith(RobolectricTestRunner.class)
public class RefrescoTest {

    @Rule public TemporaryFolder carpeta = new TemporaryFolder();
    private HttpsServer servidor;
    private ServerSocket mudo;
    private final List<Socket> colgadas = new CopyOnWriteArrayList<>();

    /** The board server stand-in, on pizarra.example, serving this board from its file. */
    private void servir(String json) throws Exception {
        Path archivo = carpeta.getRoot().toPath().resolve("tablero.json");
        // The "hora" entry is stripped before writing. The file is rewritten on every call, while
        // the server started by the first call keeps serving it, so each call changes what the
        // next fetch returns.
        Files.writeString(archivo, json.replace("\"hora\":\"20:05\",", ""));
        // Started once per test on port 443 with a PKCS#12 keystore; later calls only replace the
        // file.
        if (servidor == null) servidor = ServidorPizarra.iniciar(archivo, 443, Paths.get("stubs/pizarra.p12"));
    }

    /** A server that takes the connection and never answers. */
    private void callar() throws Exception {
        // Binds the same port as the HTTPS server, so it cannot be used while servidor is running.
        // Accepted sockets are kept open in colgadas so the client's reads hang.
        mudo = new ServerSocket(443);
        Executors.newSingleThreadExecutor().execute(() -> {
            // The loop ends when parar closes mudo and accept throws.
            try { while (true) colgadas.add(mudo.accept()); } catch (Exception fin) { }
        });
    }

    @After
    public void parar() throws Exception {
        // stop(0) closes at once without waiting for open exchanges. The hung sockets are closed
        // too, so the port is free for the next test.
        if (servidor != null) servidor.stop(0);
        servidor = null;
        if (mudo != null) mudo.close();
        for (Socket s : colgadas) s.close();
    }

    private static void tocar(Context ctx, int id) {
        View w = Inicio.casa(ctx).getViewFor(id);
        // The pizarra and turno layouts use different ids for the refresh button, so whichever one
        // exists in this view is clicked.
        w.findViewById(w.findViewById(R.id.w_btn_refrescar) != null ? R.id.w_btn_refrescar : R.id.t_btn_refrescar).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static WorkInfo.State estado(Context ctx, String nombre) {
        try {
            List<WorkInfo> w = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(nombre).get(10, TimeUnit.SECONDS);
            // Returns null when no work under that name has ever been enqueued.
            return w.isEmpty() ? null : w.get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** WorkManager writes its records on its own threads. */
    private static void esperarEstado(Context ctx, String nombre, WorkInfo.State esperado) {
        // Re-queries the state every round, for up to about ten seconds.
        Inicio.esperar(() -> estado(ctx, nombre) == esperado);
    }

    @Test
    public void colocarProgramaElTrabajoYTraeLaPizarra() throws Exception {
        Context ctx = Inicio.arrancar(false);
        // A cached board is seeded first so both widgets have something to show before the server
        // answers.
        Inicio.prefs(ctx).edit().putString("ultimo_json", WidgetsTest.TABLERO).commit();
        servir(WidgetsTest.tablero(2, "viajo", "en-espera", "en-espera"));
        int turno = Inicio.colocar(ctx, WidgetTurno.class, R.layout.widget_turno);
        int pizarra = Inicio.colocar(ctx, WidgetPizarra.class, R.layout.widget_pizarra);

        assertTrue(Inicio.prefs(ctx).getString("ultimo_json", "").contains("\"actualizado\""));
        View p = Inicio.casa(ctx).getViewFor(pizarra);
        assertEquals("Va por #2", texto(p, R.id.w_vapor));
        assertFalse(texto(p, R.id.w_hora).startsWith("Sin señal"));
        assertEquals("Sigue el #3", texto(Inicio.casa(ctx).getViewFor(turno), R.id.t_estado));

        esperarEstado(ctx, "jaltatec_widgets", WorkInfo.State.ENQUEUED);
        List<WorkInfo> trabajos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("jaltatec_widgets").get();
        // The WorkSpec is read on a separate thread, away from the main looper the test runs on.
        WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(ctx)
            .getWorkDatabase().workSpecDao().getWorkSpec(trabajos.get(0).getId().toString())).get();
        // Fifteen minutes is WorkManager's minimum periodic interval; the work also requires a
        // connected network.
        assertEquals(TimeUnit.MINUTES.toMillis(15), spec.intervalDuration);
        assertEquals(NetworkType.CONNECTED, spec.constraints.getRequiredNetworkType());
    }

    @Test
    public void tocarRepintaAlInstanteYLuegoDesdeElServidor() throws Exception {
        Context ctx = Inicio.arrancar(false);
        int id = Inicio.colocar(ctx, WidgetPizarra.class, R.layout.widget_pizarra);
        // With the silent server the fetch hangs, so the view keeps the state painted at the tap.
        callar();
        tocar(ctx, id);
        View w = Inicio.casa(ctx).getViewFor(id);
        // With no cache yet, the immediate repaint shows Cargando… and the spinner.
        assertEquals("Cargando…", texto(w, R.id.w_hora));
        assertEquals(View.VISIBLE, w.findViewById(R.id.w_cargando).getVisibility());

        Inicio.prefs(ctx).edit().putString("ultimo_json", WidgetsTest.TABLERO).commit();
        tocar(ctx, id);
        // Once a board is cached, a tap repaints from it at once. The refresh button stays hidden
        // while the fetch runs and comes back after the server's board arrives.
        assertEquals("8:05 p. m.", texto(w, R.id.w_hora));
        assertEquals(View.GONE, w.findViewById(R.id.w_refrescar).getVisibility());
        // Stopping the silent server closes the hung connections, so the fetch fails and the
        // cached hour gets the Sin señal prefix.
        parar();
        Inicio.esperar(() -> texto(w, R.id.w_hora).equals("Sin señal · 8:05 p. m."));

        servir(WidgetsTest.tablero(6, "en-espera"));
        tocar(ctx, id);
        Inicio.esperar(() -> texto(w, R.id.w_vapor).equals("Va por #6"));
        assertEquals(View.VISIBLE, w.findViewById(R.id.w_refrescar).getVisibility());
    }

    @Test
    public void elTrabajadorRefrescaYSigueAlDespacho() throws Exception {
        Context ctx = Inicio.arrancar(false);
        servir(WidgetsTest.tablero(1, "en-espera", "en-espera"));
        int id = Inicio.colocar(ctx, WidgetPizarra.class, R.layout.widget_pizarra);
        long fin = System.currentTimeMillis() + 30_000;
        // despachoFin, 30 s ahead, is spliced into the board just before the dorado key.
        servir(WidgetsTest.tablero(2, "viajo", "llamado").replace("{\"dorado\"", "{\"despachoFin\":" + fin + ",\"dorado\""));

        // The process started offline, so the periodic work waits. Restoring the network lets it
        // run and fetch the board that carries the dispatch end.
        Inicio.conectar(ctx);
        View w = Inicio.casa(ctx).getViewFor(id);
        ShadowAlarmManager alarmas = shadowOf(ctx.getSystemService(AlarmManager.class));
        Inicio.esperar(() -> texto(w, R.id.w_vapor).equals("Va por #2") && alarmas.peekNextScheduledAlarm() != null);
        // rapido_n counts finished refresh steps; one has run so far.
        assertEquals(1, Inicio.prefs(ctx).getInt("rapido_n", 0));
        esperarEstado(ctx, "jaltatec_widgets_despacho", WorkInfo.State.ENQUEUED);
        long alarma = alarmas.peekNextScheduledAlarm().getTriggerAtMs();
        // The alarm is set about 1.2 s after despachoFin, checked with 2 s of slack.
        assertTrue(Math.abs(alarma - fin - 1200) < 2_000);

        // A board without despachoFin clears the alarm and cancels the despacho work.
        servir(WidgetsTest.tablero(3, "viajo", "viajo", "en-espera"));
        tocar(ctx, id);
        Inicio.esperar(() -> alarmas.getScheduledAlarms().isEmpty());
        esperarEstado(ctx, "jaltatec_widgets_despacho", WorkInfo.State.CANCELLED);

        // With rapido_n already at 45, the refresh still paints the board, but the despacho work
        // is expected to stay cancelled.
        Inicio.prefs(ctx).edit().putInt("rapido_n", 45).commit();
        servir(WidgetsTest.tablero(2, "viajo", "llamado"));
        tocar(ctx, id);
        Inicio.esperar(() -> texto(w, R.id.w_vapor).equals("Va por #2"));
        assertEquals(WorkInfo.State.CANCELLED, estado(ctx, "jaltatec_widgets_despacho"));
    }

    @Test
    public void quitarElUltimoWidgetCancelaLosTrabajos() throws Exception {
        Context ctx = Inicio.arrancar(false);
        servir(WidgetsTest.tablero(1, "llamado"));
        WidgetPizarra proveedor = new WidgetPizarra();
        // Broadcasts go straight to a provider instance. After ENABLED and a refresh, both works
        // are enqueued, and DISABLED then cancels both of them.
        proveedor.onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        proveedor.onReceive(ctx, new Intent(WidgetBase.ACCION_REFRESCAR));
        esperarEstado(ctx, "jaltatec_widgets", WorkInfo.State.ENQUEUED);
        esperarEstado(ctx, "jaltatec_widgets_despacho", WorkInfo.State.ENQUEUED);

        proveedor.onReceive(ctx, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        esperarEstado(ctx, "jaltatec_widgets", WorkInfo.State.CANCELLED);
        esperarEstado(ctx, "jaltatec_widgets_despacho", WorkInfo.State.CANCELLED);
    }

    @Test
    public void servidorCaidoOQueNoContesta200MuestraLoGuardado() throws Exception {
        Context ctx = Inicio.arrancar(false);
        Inicio.prefs(ctx).edit().putString("ultimo_json", WidgetsTest.TABLERO).commit();
        int id = Inicio.colocar(ctx, WidgetPizarra.class, R.layout.widget_pizarra);
        // The offline start paints the cached board with the Sin señal prefix.
        assertEquals("Sin señal · 8:05 p. m.", texto(Inicio.casa(ctx).getViewFor(id), R.id.w_hora));

        // The server points at a file that does not exist, so the fetch brings back no board.
        servidor = ServidorPizarra.iniciar(carpeta.getRoot().toPath().resolve("no-existe.json"), 443,
            Paths.get("stubs/pizarra.p12"));
        Inicio.esperarRefresco(ctx, () -> tocar(ctx, id));
        assertEquals("Sin señal · 8:05 p. m.", texto(Inicio.casa(ctx).getViewFor(id), R.id.w_hora));
        // The cached JSON is left exactly as it was after the failed fetch.
        assertEquals(WidgetsTest.TABLERO, Inicio.prefs(ctx).getString("ultimo_json", null));
    }

    @Test
    public void elRelojDelDespachoLlegaALosWidgets() throws Exception {
        Context ctx = Inicio.arrancar(false);
        long fin = System.currentTimeMillis() + 90_000;
        // The dispatch end is set 90 s ahead.
        servir(WidgetsTest.tablero(1, "llamado", "en-espera").replace("{\"dorado\"", "{\"despachoFin\":" + fin + ",\"dorado\""));
        int id = Inicio.colocar(ctx, WidgetTurno.class, R.layout.widget_turno);
        // At 170×170 the turno widget shows the dispatch text and the chronometer.
        View w = Inicio.tamano(ctx, id, 170, 170);
        assertEquals("para llegar", texto(w, R.id.t_desp_tx));
        assertEquals(View.VISIBLE, w.findViewById(R.id.t_crono).getVisibility());

        servir(WidgetsTest.tablero(1, "llamado", "en-espera"));
        // guardarReloj with 75 s and pausa true stores a paused clock, which is shown as En pausa
        // 1:15.
        WidgetDatos.guardarReloj(ctx, 75, true);
        Inicio.esperarRefresco(ctx, () -> tocar(ctx, id));
        assertEquals("En pausa 1:15", texto(Inicio.casa(ctx).getViewFor(id), R.id.t_desp_tx));

        long ahora = System.currentTimeMillis();
        // The clock started 2 minutes ago and ended 1 minute ago, unpaused, so the time is up. The
        // wording shortens at the 200×120 size.
        Inicio.prefs(ctx).edit().putLong(WidgetDatos.D_EN, ahora - 120_000).putBoolean(WidgetDatos.D_PAUSA, false)
            .putLong(WidgetDatos.D_FIN, ahora - 60_000).commit();
        assertEquals("Se acabó el tiempo", texto(Inicio.tamano(ctx, id, 170, 170), R.id.t_desp_tx));
        assertEquals("Se acabó", texto(Inicio.tamano(ctx, id, 200, 120), R.id.t_desp_tx));

        // With the start moved to 21 minutes ago, the finished clock is no longer shown and the
        // widget falls back to the llamado count.
        Inicio.prefs(ctx).edit().putLong(WidgetDatos.D_EN, ahora - 21 * 60_000).commit();
        assertEquals("1 llamado", texto(Inicio.tamano(ctx, id, 170, 170), R.id.t_desp_tx));
    }

    @Test
    public void enVersionDepurableLosDatosDePruebaReemplazanLaDescarga() throws Exception {
        Context ctx = Inicio.arrancar(false);
        // With FLAG_DEBUGGABLE set, the refresh takes demo_json instead of downloading. The served
        // board for #4 is ignored, and ultimo_json is never written.
        ctx.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        servir(WidgetsTest.tablero(4, "en-espera"));
        Inicio.prefs(ctx).edit().putString("demo_json", WidgetsTest.TABLERO).commit();
        int id = Inicio.colocar(ctx, WidgetPizarra.class, R.layout.widget_pizarra);
        assertEquals("Va por #3", texto(Inicio.casa(ctx).getViewFor(id), R.id.w_vapor));
        assertFalse(Inicio.prefs(ctx).contains("ultimo_json"));
    }
}
