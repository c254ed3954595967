/*
 * Checks, under Robolectric, the rules the widgets rest on. These are how WidgetDatos.parsear
 * turns a board into an Estado with counts, queue and dispatch clock, how WidgetBase.hora writes
 * the board's time in 12-hour form, and which dispatch label WidgetBase.pintarDespacho shows.
 */
package com.jaltatec.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReglasTest {

    /**
     * Swaps every single quote for a double quote, so board literals need no escapes; a value
     * holding an apostrophe would be broken by it.
     */
    private static WidgetDatos.Estado parsear(String json) {
        return WidgetDatos.parsear(json.replace('\'', '"'));
    }

    @Test
    public void parsearCuentaLosEstadosYOrdenaLaCola() {
        // On TABLERO, with golden turn 3, the expected queue puts priority turn 6 first. The
        // waiting turns follow, counted on from the one after 3 and wrapping round, so 5, 9 and
        // last 3 itself; delante(9) is 2 because 6 and 5 come first.
        WidgetDatos.Estado e = WidgetDatos.parsear(WidgetsTest.TABLERO);
        assertEquals(3, e.espera);
        assertEquals(2, e.viajo);
        assertEquals(1, e.prioridad);
        assertEquals(1, e.llamados);
        assertEquals(List.of(7), e.listaLlamados);
        assertEquals(List.of(6, 5, 9, 3), e.cola);
        assertTrue(e.turno(3).dorado);
        assertEquals(2, e.delante(9));

        // Here ultimoViaje 4 gives vaPor() 4 and the golden mark lands on turn 4, not on dorado 2.
        // The entry numbered 0 is dropped, leaving 5 turns, and a turn without c reads as libre.
        // Both groups start after 4: priority 5 then 9, waiting 6 then 2, while libre turn 4 has
        // no place, hence -1.
        e = parsear("{'dorado':2,'ultimoViaje':4,'turnos':[{'n':0},{'n':9,'c':'prioridad'},{'n':5,'c':'prioridad'},"
            + "{'n':2,'c':'en-espera'},{'n':4},{'n':6,'c':'en-espera'}]}");
        assertEquals(4, e.vaPor());
        assertEquals(5, e.turnos.size());
        assertEquals("libre", e.turno(4).estado);
        assertTrue(e.turno(4).dorado);
        assertEquals(List.of(5, 9, 6, 2), e.cola);
        assertEquals(-1, e.delante(4));

        // Malformed JSON yields null rather than an exception.
        assertNull(WidgetDatos.parsear("{no es json"));
    }

    @Test
    public void parsearTomaElRelojDelDespacho() {
        long antes = System.currentTimeMillis();
        WidgetDatos.Estado e = parsear("{'despacho':{'restante':90}}");
        // restante is in seconds, so 90 becomes an end time about 90 000 ms after parsing; the 2 s
        // margin absorbs the test's own running time.
        assertTrue(Math.abs(e.despachoFin - antes - 90_000) < 2_000);
        assertTrue(e.relojCorriendo());
        assertTrue(e.hayDespacho());

        // A paused clock keeps its seconds in despachoResta and leaves despachoFin at 0, so
        // nothing counts down.
        e = parsear("{'despacho':{'restante':75,'pausado':true}}");
        assertTrue(e.despachoPausa);
        assertEquals(75, e.despachoResta);
        assertEquals(0, e.despachoFin);
        assertFalse(e.relojCorriendo());

        e = parsear("{'despacho':{'restante':0,'pausado':true}}");
        assertFalse(e.hayDespacho());
    }

    @Test
    public void horaPasaDe24a12() {
        WidgetDatos.Estado e = new WidgetDatos.Estado();
        String[][] casos = {{"20:05", "8:05 p. m."}, {"0:30", "12:30 a. m."}, {"12:00", "12:00 p. m."}, {"8:55 AM", "8:55 a. m."}};
        for (String[] c : casos) {
            e.hora = c[0];
            assertEquals(c[1], WidgetBase.hora(e));
        }
        e.esCache = true;
        assertEquals("Sin señal · 8:55 a. m.", WidgetBase.hora(e));
    }

    /**
     * Paints the dispatch block into a real widget_turno RemoteViews and applies it, giving an
     * inflated View whose visibility and text can be read.
     */
    private static View despacho(WidgetDatos.Estado e, boolean compacto, boolean definitivo) {
        Context ctx = RuntimeEnvironment.getApplication();
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_turno);
        WidgetBase.pintarDespacho(v, e, R.id.t_desp, R.id.t_crono, R.id.t_desp_tx, compacto, definitivo);
        return v.apply(ctx, null);
    }

    private static String etiqueta(WidgetDatos.Estado e, boolean compacto, boolean definitivo) {
        View v = despacho(e, compacto, definitivo);
        return v.findViewById(R.id.t_desp).getVisibility() == View.GONE ? null : Inicio.texto(v, R.id.t_desp_tx);
    }

    @Test
    public void etiquetasDelDespacho() {
        WidgetDatos.Estado e = new WidgetDatos.Estado();
        assertNull(etiqueta(e, false, false));

        e.despachoFin = System.currentTimeMillis() + 60_000;
        assertEquals("para llegar", etiqueta(e, false, false));
        View v = despacho(e, true, false);
        assertEquals(View.VISIBLE, v.findViewById(R.id.t_crono).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.t_desp_tx).getVisibility());

        // One minute past the end, the long form, the compact form and the compact final form each
        // use their own wording.
        e.despachoFin = System.currentTimeMillis() - 60_000;
        e.llamados = 1;
        assertEquals("Se acabó el tiempo", etiqueta(e, false, false));
        assertEquals("Tiempo cumplido", etiqueta(e, true, false));
        assertEquals("Se acabó", etiqueta(e, true, true));

        // Eleven minutes past the end with two calls, the call count replaces the overdue message.
        e.despachoFin = System.currentTimeMillis() - 11 * 60_000;
        e.llamados = 2;
        assertEquals("2 llamados", etiqueta(e, false, false));

        // A pause outranks the expired end time; 75 s is shown as 1:15.
        e.despachoPausa = true;
        e.despachoResta = 75;
        assertEquals("En pausa 1:15", etiqueta(e, false, false));
    }
}
