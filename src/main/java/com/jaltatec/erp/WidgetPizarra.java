package com.jaltatec.erp;

import android.content.Context;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

/** Widget de la pizarra: pinta la rejilla de turnos dimensionando la letra para que entren
 *  todos. El contorno dorado marca tu turno. Si la letra queda bajo un umbral, se muestran
 *  solo los turnos activos. */
public class WidgetPizarra extends WidgetBase {

    /**
     * Minimum letter size, in sp, below which the grid drops the "libre" turns. It is compared
     * against letraPara(), which is not clamped to 7..20.
     */
    private static final float LETRA_MINIMA_SP = 8.5f;

    @Override
    protected SizeF tamanoVistaPrevia() { return new SizeF(330f, 230f); }

    @Override
    protected RemoteViews armar(Context ctx, int widgetId, WidgetDatos.Estado est,
                                float anchoDp, float altoDp, boolean cargando) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_pizarra);
        v.setOnClickPendingIntent(android.R.id.background, intentAbrirApp(ctx));
        v.setOnClickPendingIntent(R.id.w_btn_refrescar, intentRefrescar(ctx, WidgetPizarra.class));
        v.setViewVisibility(R.id.w_refrescar, cargando ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.w_cargando, cargando ? View.VISIBLE : View.GONE);

        // Colores del teléfono si el widget los tiene activados.
        if (widgetId > 0 && WidgetDatos.coloresTelefono(ctx, widgetId)) {
            aplicarColoresTelefono(v,
                    new int[] {R.id.w_titulo, R.id.w_siguen, R.id.w_l_espera, R.id.w_l_llamado,
                            R.id.w_l_viajo, R.id.w_l_prio},
                    new int[] {R.id.w_hora, R.id.w_siguen_rot},
                    new int[] {});
        }

        boolean estrecho = anchoDp < 270;
        v.setViewVisibility(R.id.w_logo, anchoDp < 220 ? View.GONE : View.VISIBLE);
        if (est == null) {
            v.setViewVisibility(R.id.w_vapor, View.GONE);
            v.setViewVisibility(R.id.w_desp, View.GONE);
            v.setViewVisibility(R.id.w_pie, View.GONE);
            v.setTextViewText(R.id.w_hora, cargando ? "Cargando…" : "Sin conexión");
            return v;
        }
        v.setViewVisibility(R.id.w_vapor, View.VISIBLE);
        if (est.suspendido) v.setTextViewText(R.id.w_vapor, "Suspendida");
        else if (est.vaPor() > 0) v.setTextViewText(R.id.w_vapor, (estrecho ? "#" : "Va por #") + est.vaPor());
        else v.setViewVisibility(R.id.w_vapor, View.GONE);
        pintarDespacho(v, est, R.id.w_desp, R.id.w_crono, R.id.w_desp_tx, true);
        // With a dispatch shown, the time is hidden below 330dp.
        v.setViewVisibility(R.id.w_hora, est.hayDespacho() && anchoDp < 330 ? View.GONE : View.VISIBLE);
        v.setTextViewText(R.id.w_hora, hora(est));

        // Pie: solo si cabe.
        boolean mostrarPie = altoDp >= 165;
        // The grid area is the widget minus fixed margins. The floors keep cells positive on tiny
        // widgets. For 330×230 with footer: 302 wide and 230-22-36-28 = 144 tall.
        float anchoRej = Math.max(40, anchoDp - 28);
        float altoRej = Math.max(30, altoDp - 22 - 36 - (mostrarPie ? 28 : 0));

        // Si la letra caería bajo el mínimo, pintar solo lo que importa (activos: no libres + mío + dorados).
        List<WidgetDatos.Turno> base = est.turnos;
        // Without a real widget id (preview), miTurno is 0 and no per-widget setting is read.
        int miTurno = widgetId > 0 ? WidgetDatos.miTurno(ctx, widgetId) : 0;
        boolean recortado = false;
        boolean enCola = false;
        // The first trim keeps dorado turns, your own, and anything not "libre". If nothing
        // survives, the full list is drawn as is.
        if (letraPara(base.size(), anchoRej, altoRej) < LETRA_MINIMA_SP) {
            List<WidgetDatos.Turno> activos = new ArrayList<>();
            for (WidgetDatos.Turno t : base) {
                if (t.dorado || t.numero == miTurno || !"libre".equals(t.estado)) activos.add(t);
            }
            if (!activos.isEmpty()) {
                recortado = true;
                base = activos;
                // Si tras el recorte la letra sigue bajo 10sp, quitar también los ya viajados.
                if (letraPara(base.size(), anchoRej, altoRej) < 10f) {
                    List<WidgetDatos.Turno> sinViajo = new ArrayList<>();
                    for (WidgetDatos.Turno t : base) {
                        if (!("viajo".equals(t.estado) && !t.dorado && t.numero != miTurno)) sinViajo.add(t);
                    }
                    if (!sinViajo.isEmpty()) {
                        base = sinViajo;
                        enCola = true;
                    }
                }
            }
        }
        // The suffix says which trim ran. It is omitted on narrow widgets (under 270dp).
        v.setTextViewText(R.id.w_titulo, !estrecho && recortado
                ? (enCola ? "Pizarra · en cola" : "Pizarra · activos") : "Pizarra");

        construirRejilla(ctx, v, base, anchoRej, altoRej, miTurno);
        v.setViewVisibility(R.id.w_pie, mostrarPie ? View.VISIBLE : View.GONE);
        if (mostrarPie) {
            v.setTextViewText(R.id.w_l_espera, est.espera + " en espera");
            boolean hayLlamados = est.llamados > 0;
            v.setViewVisibility(R.id.w_l_llamado_caja, hayLlamados ? View.VISIBLE : View.GONE);
            v.setTextViewText(R.id.w_l_llamado, est.llamados == 1 ? "1 llamado" : est.llamados + " llamados");
            v.setTextViewText(R.id.w_l_viajo, est.viajo == 1 ? "1 viajó" : est.viajo + " viajaron");
            // The priority box needs both a count above 0 and at least 300dp of width.
            v.setViewVisibility(R.id.w_l_prio_caja, est.prioridad > 0 && anchoDp >= 300 ? View.VISIBLE : View.GONE);
            v.setTextViewText(R.id.w_l_prio, est.prioridad + " prioridad");
            // Names shown in the footer list: (anchoDp-90)/38, at least 3. For 330dp that is 6.
            int cap = (int) Math.max(3, (anchoDp - 90) / 38);
            if (hayLlamados) {
                v.setTextViewText(R.id.w_siguen_rot, "Llamados");
                v.setTextViewText(R.id.w_siguen, lista(est.listaLlamados, cap));
            } else {
                v.setTextViewText(R.id.w_siguen_rot, "Siguen");
                v.setTextViewText(R.id.w_siguen, est.cola.isEmpty() ? "nadie en espera" : lista(est.cola, cap));
            }
        }
        return v;
    }

    /** Pinta los números en una rejilla de celdas, a la letra MÁS GRANDE que aún cabe al ancho y
     *  alto que se pasan (dp). Los huecos sobrantes llevan celda vacía; tu celda usa el layout `_mio`. */
    private void construirRejilla(Context ctx, RemoteViews v, List<WidgetDatos.Turno> turnos,
                                  float anchoDp, float altoDp, int miTurno) {
        // The grid must start empty, and an empty list leaves it empty.
        v.removeAllViews(R.id.w_grid);
        int n = turnos.size();
        if (n == 0) return;
        int cols = mejorColumnas(n, anchoDp, altoDp);
        // Row-major fill. 23 turns in 8 columns gives 3 rows and 1 empty cell at the end.
        int rows = (int) Math.ceil(n / (double) cols);
        float cellW = anchoDp / cols, cellH = altoDp / rows;
        // Letra = 0.42×celda, limitada a 7..20sp.
        float sp = Math.min(cellW, cellH) * 0.42f;
        // Only the drawn size is clamped. A 30dp cell gives 12.6sp; a 60dp cell would give 25.2
        // and is capped at 20.
        sp = Math.max(7f, Math.min(20f, sp));
        String pkg = ctx.getPackageName();
        for (int r = 0; r < rows; r++) {
            RemoteViews fila = new RemoteViews(pkg, R.layout.widget_fila);
            for (int c = 0; c < cols; c++) {
                int idx = r * cols + c;
                RemoteViews cell;
                if (idx < n) {
                    WidgetDatos.Turno t = turnos.get(idx);
                    cell = new RemoteViews(pkg, layoutDe(t, t.numero == miTurno));
                    // Las celdas de llamado llevan el número dos veces.
                    String num = String.valueOf(t.numero);
                    cell.setTextViewText(R.id.c_num, num);
                    cell.setTextViewTextSize(R.id.c_num, TypedValue.COMPLEX_UNIT_SP, sp);
                    // Only "llamado" cells get the second number view filled.
                    if ("llamado".equals(t.estado)) {
                        cell.setTextViewText(R.id.c_num2, num);
                        cell.setTextViewTextSize(R.id.c_num2, TypedValue.COMPLEX_UNIT_SP, sp);
                    }
                } else {
                    cell = new RemoteViews(pkg, R.layout.widget_celda_vacia);
                }
                fila.addView(R.id.fila_root, cell);
            }
            v.addView(R.id.w_grid, fila);
        }
    }

    /** Layout de celda según estado × si es el turno del usuario (`_mio`). */
    private static int layoutDe(WidgetDatos.Turno t, boolean mio) {
        // Order matters: "llamado" wins over dorado, and dorado wins over the other states. Any
        // unlisted state falls through to the "libre" layouts.
        if ("llamado".equals(t.estado)) return mio ? R.layout.widget_celda_llamado_mio : R.layout.widget_celda_llamado;
        if (t.dorado)                    return mio ? R.layout.widget_celda_dorado_mio  : R.layout.widget_celda_dorado;
        if ("en-espera".equals(t.estado))return mio ? R.layout.widget_celda_espera_mio  : R.layout.widget_celda_espera;
        if ("viajo".equals(t.estado))    return mio ? R.layout.widget_celda_viajo_mio    : R.layout.widget_celda_viajo;
        if ("prioridad".equals(t.estado))return mio ? R.layout.widget_celda_prioridad_mio: R.layout.widget_celda_prioridad;
        if ("no-llego".equals(t.estado)) return mio ? R.layout.widget_celda_nollego_mio  : R.layout.widget_celda_nollego;
        return mio ? R.layout.widget_celda_libre_mio : R.layout.widget_celda_libre;
    }

    /** Número de columnas que maximiza el tamaño de celda dentro del área (4..18). */
    private static int mejorColumnas(int n, float anchoDp, float altoDp) {
        // The 10 survives only if no candidate beats 0.01dp; with positive sizes, 4 columns always
        // does.
        int mejorCols = 10;
        float mejor = 0;
        for (int cols = 4; cols <= 18; cols++) {
            int rows = (int) Math.ceil(n / (double) cols);
            float cell = Math.min(anchoDp / cols, altoDp / rows);
            // A strict gain of more than 0.01 is required, so ties keep the smaller column count.
            // For 24 turns in 302×144: 4 columns give 24dp, 6 give 36, and 8 give 37.75, which
            // wins (about 15.9sp).
            if (cell > mejor + 0.01f) { mejor = cell; mejorCols = cols; }
        }
        return mejorCols;
    }

    /** Consistente con el sp que usa construirRejilla (0.42×celda). */
    private static float letraPara(int n, float anchoDp, float altoDp) {
        // Must pick columns exactly as construirRejilla does, or the trim thresholds stop matching
        // the drawn size.
        int cols = mejorColumnas(n, anchoDp, altoDp);
        int rows = (int) Math.ceil(n / (double) cols);
        float cell = Math.min(anchoDp / cols, altoDp / rows);
        return cell * 0.42f;
    }
}
