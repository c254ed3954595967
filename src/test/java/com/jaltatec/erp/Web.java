package com.jaltatec.erp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and calls its plugins the way the web app does. */
final class Web {
    private static int llamadas = 0;

    private Web() {}

    static MainActivity iniciar() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts the call on the WebView's bridge and returns what reaches Capacitor.fromNative. */
    static JSONObject llamar(MainActivity a, String plugin, String metodo, String opciones) throws Exception {
        ShadowWebView web = shadowOf(a.getBridge().getWebView());
        String id = "c" + (++llamadas);
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        fail("sin respuesta de " + plugin + "." + metodo);
        return null;
    }
}
