/*
 * Drives MainActivity's Capacitor bridge from tests: enviar posts a call as the page's script
 * would, respuesta reads the reply evaluated back into the WebView, and llamar chains the two.
 */
package com.jaltatec.erp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and calls its plugins the way the web app does. */
final class Web {
    /**
     * Counter shared by every call in the JVM, so each call gets its own callbackId, such as c1,
     * then c2.
     */
    private static int llamadas = 0;

    private Web() {}

    static MainActivity iniciar() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts the call on the WebView's bridge and returns once the plugin method has run. */
    static String enviar(MainActivity a, String plugin, String metodo, String opciones) throws Exception {
        String id = "c" + (++llamadas);
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        // Queues a task behind the posted message on the bridge, which runs its tasks in order, so
        // once it counts down the plugin method has run; a call that hangs fails the test after 10
        // s.
        CountDownLatch hecho = new CountDownLatch(1);
        a.getBridge().execute(hecho::countDown);
        assertTrue(hecho.await(10, TimeUnit.SECONDS));
        return id;
    }

    /** What reached window.Capacitor.fromNative for that call. */
    static JSONObject respuesta(MainActivity a, String id) throws Exception {
        ShadowWebView web = shadowOf(a.getBridge().getWebView());
        Inicio.esperar(() -> {
            String js = web.getLastEvaluatedJavascript();
            return js != null && js.contains("\"callbackId\":\"" + id + "\"");
        });
        // Only the most recent script is read; its text between the first '(' and the last ')' is
        // parsed as the JSON result.
        String js = web.getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    static JSONObject llamar(MainActivity a, String plugin, String metodo, String opciones) throws Exception {
        return respuesta(a, enviar(a, plugin, metodo, opciones));
    }
}
