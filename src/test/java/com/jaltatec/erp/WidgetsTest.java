/*
 * Checks, under Robolectric, what the two home-screen widgets draw from the board saved under
 * ultimo_json. It covers the Pizarra grid with its cells, counts and queue line, the Turno
 * widget's number, status and size-dependent layout, the WidgetConfig screen that saves a chosen
 * number and colours, and cleanup when a widget is removed. Each test starts the app with
 * Inicio.arrancar, stores a board, places a widget and sizes it with Inicio.tamano, which yields
 * the inflated View to inspect. Storing another board and sizing again repaints it.
 */
package com.jaltatec.erp;

import static com.jaltatec.erp.Inicio.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Shared with ReglasTest: turns 1 to 9 with golden turn 3, three waiting (3, 5, 9), two
     * travelled, one priority (6), one called (7) and one no-show (8).
     */
    static final String TABLERO = ("{'dorado':3,'hora':'20:05','turnos':[{'n':1,'c':'viajo'},{'n':2,'c':'viajo'},"
        + "{'n':3,'c':'en-espera'},{'n':4,'c':'libre'},{'n':5,'c':'en-espera'},{'n':6,'c':'prioridad'},"
        + "{'n':7,'c':'llamado'},{'n':8,'c':'no-llego'},{'n':9,'c':'en-espera'}]}").replace('\'', '"');

    /** A board of numbered turns in the given states, in order. */
    static String tablero(int dorado, String... estados) {
        // Numbers the turns from 1 in the order given, always at hora 20:05; tablero(1, "viajo",
        // "libre") gives turn 1 viajo and turn 2 libre with golden turn 1.
        StringBuilder sb = new StringBuilder("{\"dorado\":" + dorado + ",\"hora\":\"20:05\",\"turnos\":[");
        for (int i = 0; i < estados.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"n\":").append(i + 1).append(",\"c\":\"").append(estados[i]).append("\"}");
        }
        return sb.append("]}").toString();
    }

    static String[] repetir(int n, String estado) {
        String[] r = new String[n];
        java.util.Arrays.fill(r, estado);
        return r;
    }

    static String[] juntar(String[]... partes) {
        return java.util.Arrays.stream(partes).flatMap(java.util.Arrays::stream).toArray(String[]::new);
    }

    private static Context conTablero(String json) throws Exception {
        Context ctx = Inicio.arrancar(false);
        // commit writes synchronously, so the board is in place before any widget is painted.
        Inicio.prefs(ctx).edit().putString("ultimo_json", json).commit();
        return ctx;
    }

    /**
     * Walks each row of w_grid for the cell whose c_num reads the number; null means that turn is
     * not drawn.
     */
    private static View celda(View widget, int numero) {
        ViewGroup rejilla = widget.findViewById(R.id.w_grid);
        for (int f = 0; f < rejilla.getChildCount(); f++) {
            ViewGroup fila = (ViewGroup) rejilla.getChildAt(f);
            for (int c = 0; c < fila.getChildCount(); c++) {
                TextView num = fila.getChildAt(c).findViewById(R.id.c_num);
                if (num != null && num.getText().toString().equals(String.valueOf(numero))) return fila.getChildAt(c);
            }
        }
        return null;
    }

    @Test
    public void pizarraPintaElTableroGuardado() throws Exception {
        Context ctx = conTablero(TABLERO);
        int id = Inicio.colocar(ctx, WidgetPizarra.class, R.layout.widget_pizarra);
        // Turn 5 is saved as this widget's own turn, which selects the mine variant of the waiting
        // cell for it.
        WidgetDatos.guardarAjustes(ctx, id, 5, false);
        View w = Inicio.tamano(ctx, id, 330, 230);

        assertEquals(R.layout.widget_celda_espera_mio, celda(w, 5).getSourceLayoutResId());
        assertEquals(R.layout.widget_celda_dorado, celda(w, 3).getSourceLayoutResId());
        assertEquals(R.layout.widget_celda_llamado, celda(w, 7).getSourceLayoutResId());
        assertEquals(R.layout.widget_celda_nollego, celda(w, 8).getSourceLayoutResId());
        assertEquals("7", texto(celda(w, 7), R.id.c_num2));
        assertEquals("Pizarra", texto(w, R.id.w_titulo));
        assertEquals("Va por #3", texto(w, R.id.w_vapor));
        assertEquals("8:05 p. m.", texto(w, R.id.w_hora));
        assertEquals("3 en espera", texto(w, R.id.w_l_espera));
        assertEquals("1 llamado", texto(w, R.id.w_l_llamado));
        assertEquals("2 viajaron", texto(w, R.id.w_l_viajo));
        assertEquals("1 prioridad", texto(w, R.id.w_l_prio));
        // With a called turn on the board, the bottom line lists the called numbers.
        assertEquals("Llamados", texto(w, R.id.w_siguen_rot));
        assertEquals("7", texto(w, R.id.w_siguen));

        // Inserts "suspendido":true as the first key of a smaller board.
        Inicio.prefs(ctx).edit().putString("ultimo_json", tablero(2, "viajo", "en-espera", "prioridad", "en-espera")
            .replace("{\"dorado\"", "{\"suspendido\":true,\"dorado\"")).commit();
        w = Inicio.tamano(ctx, id, 330, 230);
        assertEquals("Suspendida", texto(w, R.id.w_vapor));
        assertEquals("1 viajó", texto(w, R.id.w_l_viajo));
        // Without calls, the line lists the queue instead: priority 3 first, then the waiting
        // turns after golden turn 2, that is 4 and then 2 itself.
        assertEquals("Siguen", texto(w, R.id.w_siguen_rot));
        assertEquals("3  ·  4  ·  2", texto(w, R.id.w_siguen));
    }

    @Test
    public void pizarraDemasiadoGrandeDejaSoloLosActivos() throws Exception {
        // Sixty turns do not fit at 290 x 170, so only the ten waiting turns are drawn and libre
        // turn 11 is left out.
        Context ctx = conTablero(tablero(0, juntar(repetir(10, "en-espera"), repetir(50, "libre"))));
        int id = Inicio.colocar(ctx, WidgetPizarra.class, R.layout.widget_pizarra);
        View w = Inicio.tamano(ctx, id, 290, 170);
        assertEquals("Pizarra · activos", texto(w, R.id.w_titulo));
        assertNull(celda(w, 11));
        assertNotNull(celda(w, 10));

        // With 40 active turns even that does not fit, so the grid keeps only the queue: travelled
        // turn 1 goes, waiting turn 21 stays.
        Inicio.prefs(ctx).edit().putString("ultimo_json",
            tablero(0, juntar(repetir(20, "viajo"), repetir(20, "en-espera"), repetir(20, "libre")))).commit();
        w = Inicio.tamano(ctx, id, 290, 170);
        assertEquals("Pizarra · en cola", texto(w, R.id.w_titulo));
        assertNull(celda(w, 1));
        assertNotNull(celda(w, 21));
    }

    @Test
    public void turnoSinNumeroMuestraPorCualVaYElLayoutPorTamano() throws Exception {
        Context ctx = conTablero(TABLERO);
        int id = Inicio.colocar(ctx, WidgetTurno.class, R.layout.widget_turno);
        // With no number saved, the widget shows the turn the board goes by, 3. The layout follows
        // the size: 170 x 170 gives the medium layout, 300 x 120 the large one and 200 x 120 the
        // base one.
        View w = Inicio.tamano(ctx, id, 170, 170);
        assertEquals(R.layout.widget_turno_m, w.getSourceLayoutResId());
        assertEquals("3", texto(w, R.id.t_numero));
        assertEquals("va por", texto(w, R.id.t_num_rot));
        assertEquals("Despacho en curso", texto(w, R.id.t_estado));
        assertEquals(R.layout.widget_turno_l, Inicio.tamano(ctx, id, 300, 120).getSourceLayoutResId());

        Inicio.prefs(ctx).edit().putString("ultimo_json", tablero(1, "viajo", "en-espera", "prioridad")).commit();
        w = Inicio.tamano(ctx, id, 200, 120);
        assertEquals(R.layout.widget_turno, w.getSourceLayoutResId());
        // Priority turn 3 heads the queue, so it is named as next.
        assertEquals("Sigue el #3", texto(w, R.id.t_estado));

        Inicio.prefs(ctx).edit().putString("ultimo_json", tablero(1, "viajo", "libre")).commit();
        assertEquals("Nadie en espera", texto(Inicio.tamano(ctx, id, 200, 120), R.id.t_estado));
    }

    @Test
    public void turnoConNumeroDiceCuantosFaltan() throws Exception {
        Context ctx = conTablero(TABLERO);
        int id = Inicio.colocar(ctx, WidgetTurno.class, R.layout.widget_turno);
        // Each number is checked against TABLERO's queue 6, 5, 9, 3. Turn 9 has two ahead, 6 heads
        // the queue, 7 is called, 1 travelled, 8 did not arrive and 42 is not on the board; the
        // saved number is shown every time.
        Object[][] casos = {{9, "Te faltan 2"}, {6, "Eres el próximo"}, {7, "¡Te llamaron!"}, {1, "Ya viajó hoy"},
            {8, "No llegó"}, {42, "No está en la pizarra"}};
        for (Object[] caso : casos) {
            WidgetDatos.guardarAjustes(ctx, id, (Integer) caso[0], false);
            View w = Inicio.tamano(ctx, id, 170, 170);
            assertEquals(caso[1], texto(w, R.id.t_estado));
            assertEquals(String.valueOf(caso[0]), texto(w, R.id.t_numero));
        }
    }

    /**
     * Depth-first search for the first TextView whose text starts with the given text, so a prefix
     * such as "9" would also match a longer number.
     */
    private static TextView buscar(View v, String texto) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(texto)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static WidgetConfig abrirConfig(Intent intent) {
        return Robolectric.buildActivity(WidgetConfig.class, intent).setup().get();
    }

    @Test
    public void configEligeNumeroYColoresYRepinta() throws Exception {
        Context ctx = conTablero(TABLERO);
        int id = Inicio.colocar(ctx, WidgetTurno.class, R.layout.widget_turno);
        WidgetConfig c = abrirConfig(new Intent(ctx, WidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        View raiz = c.getWindow().getDecorView();
        // The number list stops at the board's last turn, 9, so 10 is absent.
        assertNotNull(buscar(raiz, "Ninguno"));
        assertNotNull(buscar(raiz, "9"));
        assertNull(buscar(raiz, "10"));
        assertNotNull(buscar(raiz, "Colores de Unitrasa"));

        buscar(raiz, "7").performClick();
        buscar(raiz, "Colores del teléfono").performClick();
        View listo = buscar(raiz, "Listo");
        // Listo must save turn 7 and the phone colours, finish the screen and repaint the widget,
        // as the checks below require.
        Inicio.esperarRefresco(ctx, listo::performClick);
        assertTrue(c.isFinishing());
        assertEquals(7, WidgetDatos.miTurno(ctx, id));
        assertTrue(WidgetDatos.coloresTelefono(ctx, id));
        View w = Inicio.casa(ctx).getViewFor(id);
        assertEquals("¡Te llamaron!", texto(w, R.id.t_estado));
        // Phone colours are expected to use the wt_texto and wt_fondo colour resources for the
        // number and the background drawable.
        assertEquals(ctx.getColor(R.color.wt_texto), ((TextView) w.findViewById(R.id.t_numero)).getCurrentTextColor());
        assertEquals(ctx.getColor(R.color.wt_fondo),
            ((GradientDrawable) w.findViewById(android.R.id.background).getBackground()).getColor().getDefaultColor());

        // With no board saved, the number list reaches at least 90.
        Inicio.prefs(ctx).edit().remove("ultimo_json").commit();
        raiz = abrirConfig(new Intent(ctx, WidgetConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
            .getWindow().getDecorView();
        assertNotNull(buscar(raiz, "90"));
        // Without an appwidget id, the screen finishes at once.
        assertTrue(abrirConfig(new Intent(ctx, WidgetConfig.class)).isFinishing());
    }

    @Test
    public void quitarUnWidgetBorraSusAjustes() throws Exception {
        Context ctx = conTablero(TABLERO);
        int id = Inicio.colocar(ctx, WidgetTurno.class, R.layout.widget_turno);
        WidgetDatos.guardarAjustes(ctx, id, 7, true);
        Inicio.casa(ctx).getAppWidgetProviderFor(id).onReceive(ctx,
            new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The per-widget settings live under the keys w<id>_turno and w<id>_tel, and the delete
        // broadcast must remove both.
        assertFalse(Inicio.prefs(ctx).contains("w" + id + "_turno"));
        assertFalse(Inicio.prefs(ctx).contains("w" + id + "_tel"));
    }

    @Test
    public void sinDatosDicenSinConexion() throws Exception {
        Context ctx = Inicio.arrancar(false);
        View p = Inicio.casa(ctx).getViewFor(Inicio.colocar(ctx, WidgetPizarra.class, R.layout.widget_pizarra));
        // With no board saved, both widgets say Sin conexión and the Pizarra hides its footer.
        assertEquals("Sin conexión", texto(p, R.id.w_hora));
        assertEquals(View.GONE, p.findViewById(R.id.w_pie).getVisibility());
        View t = Inicio.casa(ctx).getViewFor(Inicio.colocar(ctx, WidgetTurno.class, R.layout.widget_turno));
        assertEquals("Sin conexión", texto(t, R.id.t_estado));
    }
}
