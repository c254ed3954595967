/*
 * Hosts the Capacitor web app and registers five native plugins. Until the static webListo flag is
 * set it refuses to draw, which keeps the splash screen up. It forwards every touch and each pause
 * to a FluidezScroll helper. onCreate resets the flag, so each new launch waits again for the web
 * page to report ready.
 */
package com.jaltatec.erp;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Lo pone AparienciaPlugin.listo cuando la web quedó pintada.
    static volatile boolean webListo = false;

    private FluidezScroll fluidez;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugins are registered before super.onCreate, so the bridge built there already
        // knows all five.
        registerPlugin(AparienciaPlugin.class);
        registerPlugin(HapticaPlugin.class);
        registerPlugin(GaleriaPlugin.class);
        registerPlugin(RelojDespachoPlugin.class);
        registerPlugin(UbicacionPlugin.class);
        super.onCreate(savedInstanceState);
        fluidez = new FluidezScroll(this);

        // La pantalla de inicio sigue hasta que la web avise que está lista.
        webListo = false;
        final View contenido = findViewById(android.R.id.content);
        contenido.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning false cancels each frame while the flag is unset. Once the flag is
                // set, the listener removes itself, so later frames skip the check entirely.
                if (!webListo) return false;
                contenido.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        fluidez.toque(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onPause() {
        super.onPause();
        fluidez.soltar();
    }
}
