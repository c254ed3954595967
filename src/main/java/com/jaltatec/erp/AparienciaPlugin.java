/*
 * Exposes three calls to the web layer: barras sets the system bar icon style and the window
 * background colour, listo sets the static MainActivity.webListo flag once the WebView has
 * painted, and oscuro reports whether night mode is on. barras and listo resolve the call first
 * and then post their work to the UI thread, so the web side never waits for it.
 * MainActivity.webListo is the only state shared outside the plugin, and listo can set it from
 * several paths.
 */
package com.jaltatec.erp;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Apariencia")
public class AparienciaPlugin extends Plugin {

    @PluginMethod
    public void barras(PluginCall call) {
        // "claro" indica si el fondo de la app es claro (pinta las barras oscuras).
        final boolean claro = Boolean.TRUE.equals(call.getBoolean("claro", false));
        // Defaults are light grey when claro and near-black otherwise; a "color" replaces them
        // only if it is "#" plus exactly six hex digits, so "#1A2B3C" is used but "#FFF" or
        // "#801A2B3C" keeps the default.
        int colorFondo = claro ? 0xFFF2F2F7 : 0xFF0C0D10;
        try {
            String hex = call.getString("color");
            if (hex != null && hex.matches("#[0-9a-fA-F]{6}")) {
                colorFondo = Color.parseColor(hex);
            }
        } catch (Exception ignore) {}
        // A final copy is needed so the anonymous Runnable can capture the chosen colour.
        final int fondo = colorFondo;
        Activity activity = getActivity();
        // The call resolves before any bar change, so the web side gets no report of failure or of
        // a missing activity.
        call.resolve();
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Window window = activity.getWindow();
                    WindowInsetsControllerCompat c = WindowCompat.getInsetsController(window, window.getDecorView());
                    // Light appearance gives dark icons, which is what a light background needs.
                    c.setAppearanceLightStatusBars(claro);
                    c.setAppearanceLightNavigationBars(claro);
                    // The same colour goes to both the decor view and the window background.
                    window.getDecorView().setBackgroundColor(fondo);
                    window.setBackgroundDrawable(new ColorDrawable(fondo));
                } catch (Exception e) {
                }
            }
        });
    }

    // Marca la web como lista en cuanto su contenido quedó pintado en pantalla.
    @PluginMethod
    public void listo(PluginCall call) {
        call.resolve();
        final Activity a = getActivity();
        // Without an activity, nothing can confirm painting, so the flag is set at once.
        if (a == null) { MainActivity.webListo = true; return; }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Se confirma contra el render real de la WebView.
                    getBridge().getWebView().postVisualStateCallback(1,
                        new WebView.VisualStateCallback() {
                            @Override
                            public void onComplete(long request) {
                                MainActivity.webListo = true;
                                Log.i("ASO-Intro", "listo: pintada");
                            }
                        });
                    // Si el callback no llega, se da por lista igualmente
                    // pasados 1,2 s.
                    getBridge().getWebView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Whichever of the paint callback or this 1200 ms timer runs first
                            // sets the flag; the second write changes nothing, and the log only
                            // marks the timeout case.
                            if (!MainActivity.webListo) {
                                Log.i("ASO-Intro", "listo: sin confirmar, sale igual");
                            }
                            MainActivity.webListo = true;
                        }
                    }, 1200);
                } catch (Exception e) {
                    // Any failure, such as a missing bridge or WebView, still marks the web as
                    // ready.
                    MainActivity.webListo = true;
                }
            }
        });
    }

    // ¿Tiene el sistema el modo oscuro activo?
    @PluginMethod
    public void oscuro(PluginCall call) {
        JSObject r = new JSObject();
        r.put("oscuro", esOscuro(getContext().getResources().getConfiguration()));
        call.resolve(r);
    }

    static boolean esOscuro(Configuration configuracion) {
        // Only the night bits of uiMode are compared, so UI_MODE_NIGHT_UNDEFINED counts as not
        // dark.
        return (configuracion.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
