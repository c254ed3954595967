/*
 * Builds the turn widget's RemoteViews from an Estado snapshot and the size Android reports. It
 * picks one of three layouts, sizes the ring on API 31+, wires the click intents, then fills the
 * title, big number, status, subtitle, progress bar and queue line. When a turn is chosen (miTurno
 * is only read with a real widgetId), the text and bar follow how many are ahead of it. Otherwise
 * they show the board's current number and the share of people who have traveled. A null Estado
 * returns early with a loading or offline view.
 */
package com.jaltatec.erp;

import android.content.Context;
import android.os.Build;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget del turno: muestra por qué número va la pizarra o, si se eligió un turno,
 * cuántos faltan para él. Tres layouts (S/M/L) que se eligen según el tamaño que
 * da Android.
 */
public class WidgetTurno extends WidgetBase {

    @Override
    protected SizeF tamanoVistaPrevia() { return new SizeF(170f, 170f); }

    @Override
    protected RemoteViews armar(Context ctx, int widgetId, WidgetDatos.Estado est,
                                float anchoDp, float altoDp, boolean cargando) {
        // The L check runs first, so a wide, short widget (300×120) gets L rather than the small
        // layout. 250×120 falls to small because it is under 150 dp tall, and 200×200 gets M.
        int layout = (anchoDp >= 280 && altoDp >= 110) ? R.layout.widget_turno_l
                   : altoDp < 150 ? R.layout.widget_turno
                   : R.layout.widget_turno_m;
        boolean pequeno = layout == R.layout.widget_turno;

        RemoteViews v = new RemoteViews(ctx.getPackageName(), layout);

        // El aro crece con el tamaño real del widget; setViewLayoutWidth/Height existe desde API 31.
        if (Build.VERSION.SDK_INT >= 31) {
            // The ring side is clamped per layout and then floored at 40 dp. For M at 200×200 it
            // is min(120, 160, 100) = 100 dp, which gives 33sp for the number and 10.5sp for its
            // label. For a small widget 100 dp tall it is min(72, 82) = 72, giving 23.76sp for the
            // number and 9sp for the label.
            float ladoAro = layout == R.layout.widget_turno ? Math.min(72f, altoDp - 18)
                          : layout == R.layout.widget_turno_l ? Math.min(104f, altoDp - 50)
                          : Math.min(Math.min(120f, anchoDp - 40), altoDp - 100);
            ladoAro = Math.max(40f, ladoAro);
            v.setViewLayoutWidth(R.id.t_anillos, ladoAro, TypedValue.COMPLEX_UNIT_DIP);
            v.setViewLayoutHeight(R.id.t_anillos, ladoAro, TypedValue.COMPLEX_UNIT_DIP);
            // El número escala junto al aro.
            v.setTextViewTextSize(R.id.t_numero, TypedValue.COMPLEX_UNIT_SP, Math.max(15f, ladoAro * 0.33f));
            v.setTextViewTextSize(R.id.t_num_rot, TypedValue.COMPLEX_UNIT_SP, Math.max(9f, ladoAro * 0.105f));
        }

        v.setOnClickPendingIntent(android.R.id.background, intentAbrirApp(ctx));
        v.setOnClickPendingIntent(R.id.t_btn_refrescar, intentRefrescar(ctx, WidgetTurno.class));
        // A preview has no widget id, so the choose-turn button gets no configure intent.
        if (widgetId > 0) v.setOnClickPendingIntent(R.id.t_elegir, intentConfigurar(ctx, widgetId));
        v.setViewVisibility(R.id.t_refrescar, cargando ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.t_cargando, cargando ? View.VISIBLE : View.GONE);
        int miTurno = widgetId > 0 ? WidgetDatos.miTurno(ctx, widgetId) : 0;
        // En el pequeño, el botón de elegir solo aparece mientras falta turno,
        // y entonces se oculta el de refrescar.
        v.setViewVisibility(R.id.t_elegir, pequeno && (miTurno > 0 || widgetId <= 0) ? View.GONE : View.VISIBLE);
        // Together with the rule above, this shows exactly one of choose or refresh in the small
        // layout: choose when a real widget has no turn yet, refresh otherwise.
        v.setViewVisibility(R.id.t_btn_refrescar, pequeno && miTurno <= 0 && widgetId > 0 ? View.GONE : View.VISIBLE);
        v.setViewVisibility(R.id.t_sub, View.VISIBLE);
        v.setViewVisibility(R.id.t_siguen_caja, pequeno ? View.GONE : View.VISIBLE);

        // Colores del teléfono si el widget los tiene activados.
        if (widgetId > 0 && WidgetDatos.coloresTelefono(ctx, widgetId)) {
            aplicarColoresTelefono(v,
                    new int[] {R.id.t_numero, R.id.t_estado, R.id.t_siguen},
                    new int[] {R.id.t_titulo, R.id.t_sub, R.id.t_num_rot, R.id.t_siguen_rot},
                    new int[] {R.id.t_an_acento});
        }

        // Keeps the chosen number visible while offline and returns before the progress bar or
        // queue is touched.
        if (est == null) {
            v.setTextViewText(R.id.t_titulo, miTurno > 0 ? "Mi turno #" + miTurno : "Pizarra");
            v.setTextViewText(R.id.t_numero, miTurno > 0 ? String.valueOf(miTurno) : "—");
            v.setTextViewText(R.id.t_estado, cargando ? "Cargando…" : "Sin conexión");
            v.setTextViewText(R.id.t_sub, "Toque ↻ para intentar de nuevo");
            v.setViewVisibility(R.id.t_desp, View.GONE);
            v.setViewVisibility(R.id.t_siguen_caja, View.GONE);
            return v;
        }

        // ── Datos del turno que importa ──
        int vaPor = est.vaPor();
        // The dash remains only when no turn is chosen and vaPor is not positive.
        String numero = "—", estado, sub;
        int pct; boolean mio = false;
        int barra = R.id.t_an_acento;

        // The branches run in order: missing turn, called, next, ahead, then state checks. A
        // negative delante only reaches the viajo, no-llego or default cases.
        if (miTurno > 0) {
            mio = true;
            WidgetDatos.Turno t = est.turno(miTurno);
            int delante = est.delante(miTurno);
            numero = String.valueOf(miTurno);
            sub = vaPor > 0 ? "Va por el #" + vaPor : "";
            if (t == null) {
                estado = "No está en la pizarra"; pct = 0;
            } else if ("llamado".equals(t.estado)) {
                // Mientras corre el reloj, avisar que llegue a tiempo.
                pct = 100; barra = R.id.t_an_llamado;
                estado = "¡Te llamaron!";
                sub = est.relojCorriendo() ? "Llega antes de que se acabe el tiempo" : "Despacho en curso";
            } else if (delante == 0) {
                // `+=` appends to "Va por el #N", or to an empty string, which leaves a leading "
                // · prioridad".
                sub += "prioridad".equals(t.estado) ? " · prioridad" : "";
                pct = 100; barra = R.id.t_an_dorado;
                estado = "Eres el próximo";
            } else if (delante > 0) {
                estado = delante == 1 ? "Te falta 1" : "Te faltan " + delante;
                sub += "prioridad".equals(t.estado) ? " · prioridad" : " · " + est.cola.size() + " en cola";
                int base = Math.max(est.cola.size(), delante + 1);
                // For a queue of 10 with 3 ahead, base is 10 and pct is 70. For a queue of 5 with
                // 30 ahead, base is 31 and 100/31 rounds to 3, so the floor of 4 keeps a sliver of
                // bar visible.
                pct = Math.max(4, Math.round((base - delante) * 100f / base));
            } else if ("viajo".equals(t.estado)) {
                pct = 100; barra = R.id.t_an_llamado;
                estado = "Ya viajó hoy";
            } else if ("no-llego".equals(t.estado)) {
                pct = 0; estado = "No llegó";
            } else { pct = 0; estado = "Sin anotar"; if (sub.isEmpty()) sub = "Anótese para entrar en la cola"; }
        } else {
            if (vaPor > 0) numero = String.valueOf(vaPor);
            barra = R.id.t_an_dorado;
            int total = est.viajo + est.espera + est.llamados + est.prioridad;
            // For example, 6 traveled, 3 waiting, 1 called and 0 priority give 60%.
            pct = total > 0 ? Math.round(est.viajo * 100f / total) : 0;
            if (est.suspendido) estado = "Pizarra suspendida";
            else if (est.llamados > 0) estado = "Despacho en curso";
            else estado = est.cola.isEmpty() ? "Nadie en espera" : "Sigue el #" + est.cola.get(0);
            // Small widgets under 260 dp drop the traveled count.
            sub = est.espera + " en espera" + (pequeno && anchoDp < 260 ? "" : " · " + (est.viajo == 1 ? "1 viajó" : est.viajo + " viajaron"));
        }

        String tituloCola; List<Integer> cola = est.cola;
        // While calls are active, the queue line lists the called numbers instead of those
        // waiting.
        if (est.llamados > 0) { tituloCola = "Llamados"; cola = est.listaLlamados; }
        else { tituloCola = "Siguen"; }
        // La hora va en el título si cabe; si no, un dato de caché la muestra en el subtítulo.
        boolean horaEnTitulo = !pequeno && anchoDp >= 210;
        // For cached data on M or L that is too narrow for the time in the title, the subtitle
        // shows the time instead, replacing the computed text.
        if (est.esCache && !pequeno && !horaEnTitulo) sub = hora(est);
        v.setTextViewText(R.id.t_titulo,
                (miTurno > 0 ? "Mi turno" : pequeno ? "Va por" : "Pizarra") + (horaEnTitulo ? " · " + hora(est) : ""));

        // ── Pintado ──
        v.setTextViewText(R.id.t_numero, numero);
        v.setTextViewText(R.id.t_num_rot, mio ? "mi turno" : "va por");
        v.setTextViewText(R.id.t_estado, estado);
        v.setTextViewText(R.id.t_sub, sub);

        // Solo se ve la barra del color que toca.
        int[] colores = {R.id.t_an_acento, R.id.t_an_llamado, R.id.t_an_dorado};
        // Exactly one of the three bars stays visible, the one that setProgressBar then fills.
        for (int itemId : colores) v.setViewVisibility(itemId, itemId == barra ? View.VISIBLE : View.GONE);

        v.setProgressBar(barra, 100, pct, false);

        List<Integer> sinMio = new ArrayList<>();
        // The user's own number is left out of the list of others.
        for (int n : cola) if (n != miTurno) sinMio.add(n);
        v.setTextViewText(R.id.t_siguen_rot, tituloCola);
        // The list cap is at least 3. An L widget 300 dp wide gives (300 − 200)/34 ≈ 2.9, so 3
        // entries.
        v.setTextViewText(R.id.t_siguen, sinMio.isEmpty() ? "nadie en espera"
                : lista(sinMio, (int) Math.max(3, (anchoDp - (pequeno ? 150 : 200)) / 34f)));
        // En el pequeño, el despacho ocupa el lugar del subtítulo.
        boolean hayDespacho = est.hayDespacho();
        pintarDespacho(v, est, R.id.t_desp, R.id.t_crono, R.id.t_desp_tx, pequeno, pequeno);
        // These overrides come after the dispatch block is painted and depend on whether a
        // dispatch exists.
        if (pequeno) v.setViewVisibility(R.id.t_sub, hayDespacho ? View.GONE : View.VISIBLE);
        // The small layout shows the queue only when it is at least 300 dp wide and 90 dp tall and
        // has no dispatch.
        if (pequeno) v.setViewVisibility(R.id.t_siguen_caja, anchoDp < 300 || altoDp < 90 || hayDespacho ? View.GONE : View.VISIBLE);
        // With a dispatch, L drops the queue below 160 dp tall and M drops the subtitle below 175
        // dp.
        if (layout == R.layout.widget_turno_l && hayDespacho && altoDp < 160) v.setViewVisibility(R.id.t_siguen_caja, View.GONE);
        if (layout == R.layout.widget_turno_m && hayDespacho && altoDp < 175) v.setViewVisibility(R.id.t_sub, View.GONE);
        return v;
    }
}
