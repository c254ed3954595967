package com.jaltatec.erp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertFalse(r.getJSONObject("data").getBoolean("oscuro"));
        assertEquals("oscuro", r.getString("methodName"));
    }
}
