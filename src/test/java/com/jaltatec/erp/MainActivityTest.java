/*
 * Robolectric tests of MainActivity as a whole. The bridge must start with its five plugins and
 * answer a web call. A second launch must hold the splash screen again after an earlier one
 * released it. Rotation plus a switch to night mode must keep the same activity and bridge.
 */
package com.jaltatec.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaElPuenteConLosCincoPluginsYContestaALaWeb() throws Exception {
        MainActivity a = Web.iniciar();
        for (String p : new String[] {"Apariencia", "Haptica", "Galeria", "RelojDespacho", "Ubicacion"}) {
            assertNotNull(p, a.getBridge().getPlugin(p));
        }
        JSONObject r = Web.llamar(a, "Apariencia", "oscuro", "{}");
        assertTrue(r.getBoolean("success"));
        // The default test configuration has no night qualifier, so oscuro reports false here.
        assertFalse(r.getJSONObject("data").getBoolean("oscuro"));
        assertEquals("oscuro", r.getString("methodName"));
    }

    @Test
    public void unSegundoInicioVuelveASostenerLaPantallaDeInicio() throws Exception {
        ActivityController<MainActivity> primero = Robolectric.buildActivity(MainActivity.class).setup();
        Web.llamar(primero.get(), "Apariencia", "listo", "{}");
        // listo does not take effect immediately; 1200 ms of looper time lets it set webListo
        // before the first activity is torn down.
        PluginesTest.idle(1200);
        primero.pause().stop().destroy();

        MainActivity a = Web.iniciar();
        View contenido = a.findViewById(android.R.id.content);
        // dispatchOnPreDraw returns true when a listener cancels the draw. True here means
        // onCreate reset the static flag that the first launch left set.
        assertTrue("la pantalla de inicio sigue", contenido.getViewTreeObserver().dispatchOnPreDraw());
        Web.llamar(a, "Apariencia", "listo", "{}");
        PluginesTest.idle(1200);
        assertFalse(contenido.getViewTreeObserver().dispatchOnPreDraw());
    }

    @Test
    public void girarOPasarAModoOscuroConservaLaActividadYSuPuente() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Bridge puente = a.getBridge();

        // Each qualifier change is followed by configurationChange. The assertSame checks below
        // then prove the controller kept the same instance instead of recreating it.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        RuntimeEnvironment.setQualifiers("+night");
        c.configurationChange();

        assertSame(a, c.get());
        assertSame(puente, a.getBridge());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, a.getResources().getConfiguration().orientation);
        // After +night, the same plugin call now reports oscuro as true.
        assertTrue(Web.llamar(a, "Apariencia", "oscuro", "{}").getJSONObject("data").getBoolean("oscuro"));
    }
}
