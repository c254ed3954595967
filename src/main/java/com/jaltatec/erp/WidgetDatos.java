package com.jaltatec.erp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Estado de la pizarra para los widgets: de la red, de lo último
 * guardado o de datos de prueba.
 */
public class WidgetDatos {

    public static final String URL_API = "https://pizarra.example/api/widget-pizarra";
    /**
     * One preferences file holds the cached board, the clock and every widget's settings.
     */
    static final String PREFS = "widget_jaltatec";
    private static final String CLAVE_JSON = "ultimo_json";
    private static final String CLAVE_DEMO = "demo_json";

    // Reloj de despacho guardado en el teléfono, para cuando la API no lo trae.
    static final String D_FIN = "desp_fin";
    static final String D_PAUSA = "desp_pausa";
    static final String D_EN = "desp_en";
    static final String D_RESTA = "desp_resta";

    public static class Turno {
        public final int numero;
        public final String estado;   // clase que trae la pizarra (por defecto "libre")
        /**
         * True for the turn whose number equaled vaPor() when the data was parsed.
         */
        public final boolean dorado;

        Turno(int numero, String estado, boolean dorado) {
            this.numero = numero;
            this.estado = estado;
            this.dorado = dorado;
        }
    }

    public static class Estado {
        public int dorado, ultimoViaje, espera, viajo, prioridad, llamados;
        public boolean suspendido;
        public String hora = "";
        public long actualizado;
        public List<Turno> turnos = new ArrayList<>();
        public List<Integer> cola = new ArrayList<>();          // en espera, orden de atención
        public List<Integer> listaLlamados = new ArrayList<>(); // en orden de llamado

        // Reloj de despacho
        public long despachoFin;
        public int despachoResta;
        public boolean despachoPausa;
        public boolean esCache;          // vino de lo guardado, no de la red

        /**
         * Example: ultimoViaje 0 and dorado 12 gives 12; ultimoViaje 15 gives 15.
         */
        public int vaPor() { return ultimoViaje > 0 ? ultimoViaje : dorado; }

        /**
         * A dispatch counts as active while anyone is called, the clock is paused, or the end time
         * is still ahead.
         */
        public boolean hayDespacho() {
            return llamados > 0 || despachoPausa || despachoFin > System.currentTimeMillis();
        }

        /** El reloj corre: no está en pausa y todavía no llegó a cero. */
        public boolean relojCorriendo() {
            return !despachoPausa && despachoFin > System.currentTimeMillis();
        }

        /** El reloj llegó a cero hace menos de 10 minutos. */
        public boolean relojTerminado() {
            long ahora = System.currentTimeMillis();
            // despachoFin 0 means no clock, so it never counts as finished. 600000 ms is the
            // 10-minute window.
            return !despachoPausa && despachoFin > 0
                    && despachoFin <= ahora && (ahora - despachoFin) < 600000;
        }

        public Turno turno(int n) {
            for (Turno t : turnos) if (t.numero == n) return t;
            return null;
        }

        /**
         * Gives how many are ahead in the queue. With cola [3, 7, 15], delante(15) is 2; a number
         * not in the queue gives -1.
         */
        public int delante(int n) { return cola.indexOf(n); }
    }

    /**
     * Trae los datos de la red; si no llegan, usa lo último guardado.
     */
    public static Estado obtener(Context ctx) {
        boolean cache = false;
        // Test data, when present, replaces the download entirely and is never written over the
        // cache.
        String json = demo(ctx);                    // modo de prueba, si lo hay
        if (json == null) {
            json = descargar();
            if (json != null) {
                // Only a successful download replaces the cache, and only a fallback to the cache
                // marks esCache.
                guardar(ctx, json);
            } else {
                json = leerGuardado(ctx);
                cache = true;
            }
        }
        if (json == null) return null;              // ni red ni caché: no hay nada que pintar

        Estado e = parsear(json);
        if (e != null) {
            e.esCache = cache;
            relojLocal(ctx, e);
        }
        return e;
    }

    /**
     * Usa lo que ya quedó guardado, sin ir a la red.
     */
    public static Estado guardado(Context ctx) {
        String json = demo(ctx);
        if (json == null) json = leerGuardado(ctx);
        if (json == null) return null;
        Estado e = parsear(json);
        if (e != null) relojLocal(ctx, e);
        return e;
    }

    /** Datos de prueba guardados en las preferencias, en lugar de los de la API. */
    private static String demo(Context ctx) {
        // Solo en una versión depurable.
        if ((ctx.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0)
            return null;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return p.getString(CLAVE_DEMO, null);
    }

    private static String descargar() {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(URL_API).openConnection();
            // Connect and read each time out after 8 s.
            con.setConnectTimeout(8000);
            con.setReadTimeout(8000);
            con.setRequestProperty("Accept", "application/json");
            // Any status other than 200 counts as no data, and obtener falls back to the cache.
            if (con.getResponseCode() != 200) return null;
            StringBuilder sb = new StringBuilder();
            BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String linea;
            while ((linea = r.readLine()) != null) sb.append(linea);
            r.close();
            return sb.toString();
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success, error and early return alike.
            if (con != null) con.disconnect();
        }
    }

    /**
     * Malformed JSON or any other exception gives null instead of a partial state.
     */
    static Estado parsear(String json) {
        try {
            JSONObject o = new JSONObject(json);
            Estado e = new Estado();
            // dorado and ultimoViaje must be read before the turns, because vaPor() marks the gold
            // turn in the loop below.
            e.dorado = o.optInt("dorado", 0);
            e.ultimoViaje = o.optInt("ultimoViaje", 0);
            e.suspendido = o.optBoolean("suspendido", false);
            e.hora = o.optString("hora", "");
            e.actualizado = o.optLong("actualizado", 0);

            List<Integer> prioridades = new ArrayList<>();
            JSONArray turnos = o.optJSONArray("turnos");
            if (turnos != null) {
                for (int i = 0; i < turnos.length(); i++) {
                    JSONObject t = turnos.optJSONObject(i);
                    if (t == null) continue;
                    int n = t.optInt("n", 0);
                    // Numbers of 0 or less are skipped; 0 is reserved for "no number".
                    if (n <= 0) continue;
                    String c = t.optString("c", "libre");
                    e.turnos.add(new Turno(n, c, n == e.vaPor()));

                    // A class that matches none of these is kept in turnos but counted nowhere.
                    if ("en-espera".equals(c)) { e.espera++; }
                    else if ("viajo".equals(c)) { e.viajo++; }
                    else if ("prioridad".equals(c)) { e.prioridad++; prioridades.add(n); }
                    else if ("llamado".equals(c)) { e.llamados++; e.listaLlamados.add(n); }
                }
            }

            // — orden de atención: prioridades primero, luego los que esperan
            //   a partir del que va —
            Collections.sort(prioridades);
            e.cola.addAll(prioridades);
            int total = e.turnos.size();
            // If the current number is missing, idx stays -1 and the walk starts at the first
            // turn.
            int idx = -1;
            int pos = e.vaPor();
            for (int i = 0; i < total; i++) if (e.turnos.get(i).numero == pos) { idx = i; break; }
            for (int i = 0; i < total; i++) {
                // The walk wraps once around the list, starting just after the current number.
                // With turns 1 to 5 and current 3, it visits 4, 5, 1, 2, 3. An empty list never
                // enters the loop, so there is no modulo by zero.
                idx = (idx + 1) % total;
                Turno t = e.turnos.get(idx);
                // The contains check keeps each number in the queue only once.
                if ("en-espera".equals(t.estado) && !e.cola.contains(t.numero)) e.cola.add(t.numero);
            }

            // — reloj de despacho —
            // Los datos lo traen así: {"despacho":{"restante":s,"pausado":bool}}.
            // El fin se calcula desde ahora.
            JSONObject d = o.optJSONObject("despacho");
            if (d != null) {
                // restante is in seconds. A value of 0 or less sets no clock, which leaves
                // relojLocal free to use the saved one.
                int restante = d.optInt("restante", 0);
                if (d.optBoolean("pausado", false) && restante > 0) {
                    e.despachoPausa = true;
                    e.despachoResta = restante;
                } else if (restante > 0) {
                    // 1000L keeps the multiplication in long. For example, restante 90 puts the
                    // end 90000 ms from now.
                    e.despachoFin = System.currentTimeMillis() + restante * 1000L;
                }
            }

            return e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Si la API trae el reloj, manda. Si no, se usa el que guardó la app
     * (guardarReloj), siempre que tenga menos de 20 minutos.
     */
    private static void relojLocal(Context ctx, Estado e) {
        // A clock from the data always wins over the saved one.
        if (e.despachoFin > 0 || e.despachoPausa) return;        // vino de la api
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long desde = p.getLong(D_EN, 0);
        long ahora = System.currentTimeMillis();
        // D_EN is when the clock was saved. One older than 20 minutes (1200000 ms) is ignored.
        if (desde <= 0 || ahora - desde > 20 * 60 * 1000) return;   // no hay reloj guardado o es viejo

        if (p.getBoolean(D_PAUSA, false)) {
            e.despachoPausa = true;
            // A paused clock keeps only the seconds left; despachoFin stays 0.
            e.despachoResta = p.getInt(D_RESTA, 0);
            return;
        }
        long fin = p.getLong(D_FIN, 0);
        if (fin > 0) e.despachoFin = fin;
    }

    /**
     * Guarda el reloj de despacho; con restante <= 0 lo borra.
     */
    static void guardarReloj(Context ctx, int restante, boolean pausado) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = p.edit();
        long ahora = System.currentTimeMillis();
        if (restante <= 0) {
            // All four keys go together, so relojLocal sees no saved clock at all.
            ed.remove(D_FIN).remove(D_PAUSA).remove(D_RESTA).remove(D_EN);
        } else {
            ed.putLong(D_EN, ahora)
                    .putBoolean(D_PAUSA, pausado)
                    .putInt(D_RESTA, restante)
                    .putLong(D_FIN, ahora + restante * 1000L);
        }
        ed.apply();
    }

    private static void guardar(Context ctx, String json) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(CLAVE_JSON, json).apply();
    }

    private static String leerGuardado(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return p.getString(CLAVE_JSON, null);
    }

    // — ajustes de cada widget —

    /** 0 = no eligió ninguno. */
    static int miTurno(Context ctx, int widgetId) {
        // Settings are stored per widget under "w<id>_turno" and "w<id>_tel".
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt("w" + widgetId + "_turno", 0);
    }

    /** ¿Usa los colores del fondo de pantalla del teléfono? */
    static boolean coloresTelefono(Context ctx, int widgetId) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("w" + widgetId + "_tel", false);
    }

    static void guardarAjustes(Context ctx, int widgetId, int turno, boolean tel) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt("w" + widgetId + "_turno", turno)
                .putBoolean("w" + widgetId + "_tel", tel)
                .apply();
    }

    static void borrarAjustes(Context ctx, int widgetId) {
        // Removes both of this widget's keys; the shared cache and clock stay.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove("w" + widgetId + "_turno")
                .remove("w" + widgetId + "_tel")
                .apply();
    }
}
