package com.jaltatec.erp;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

// Sube la pantalla a su refresco más alto mientras haya un dedo puesto en
// ella (al primer toque, sin esperar a que termine el gesto) y vuelve a lo
// normal dos segundos después de soltarla.
final class FluidezScroll {

    private static final long DESPUES_DE_SOLTAR_MS = 2000; // 2 s tras soltar

    private final Activity actividad;
    /**
     * Because the handler is bound to the main looper, "bajar" always runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean alta = false;

    private final Runnable bajar = new Runnable() {
        @Override
        public void run() { poner(false); }
    };

    FluidezScroll(Activity actividad) {
        this.actividad = actividad;
    }

    // Recibe cada toque sin consumirlo.
    void toque(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Un segundo dedo también cuenta, aunque el primero siga puesto.
                handler.removeCallbacks(bajar);
                if (!alta) poner(true);
                break;
            // ACTION_POINTER_UP is not handled, so lifting one of several fingers keeps the rate
            // high. Only the last finger's ACTION_UP, or a cancel, starts the countdown.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Al levantar todos los dedos empieza la cuenta de los 2 s.
                handler.removeCallbacks(bajar);
                // The earlier removeCallbacks leaves at most one pending "bajar", so each release
                // restarts the full 2 s.
                handler.postDelayed(bajar, DESPUES_DE_SOLTAR_MS);
                break;
            default:
                break;
        }
    }

    // Baja el refresco en el acto, sin esperar los 2 s.
    void soltar() {
        handler.removeCallbacks(bajar);
        // If the rate is already normal, nothing is done.
        if (alta) poner(false);
    }

    private void poner(boolean subir) {
        // The state is set before the change is applied. If the request throws, it still counts as
        // raised.
        alta = subir;
        try {
            Window w = actividad.getWindow();
            if (w == null) return;

            // 1) Elegir el modo más rápido de esta pantalla; con 0 el sistema
            //    vuelve a decidir por su cuenta.
            WindowManager.LayoutParams lp = w.getAttributes();
            int deseado = subir ? modoMasRapido() : 0;
            // The attributes are written only when the value changes, which avoids a window update
            // on every touch.
            if (lp.preferredDisplayModeId != deseado) {
                lp.preferredDisplayModeId = deseado;
                w.setAttributes(lp);
            }

            // 2) Android 15+ (SDK 35): pedir además la tasa de fotogramas a la
            //    vista, la WebView si existe y si no el decorView.
            if (Build.VERSION.SDK_INT >= 35) {
                View wv = null;
                if (actividad instanceof MainActivity
                        && ((MainActivity) actividad).getBridge() != null) {
                    wv = ((MainActivity) actividad).getBridge().getWebView();
                }
                View destino = wv != null ? wv : w.getDecorView();
                destino.setRequestedFrameRate(
                    subir ? View.REQUESTED_FRAME_RATE_CATEGORY_HIGH : View.REQUESTED_FRAME_RATE_CATEGORY_DEFAULT);
            }
        } catch (Throwable ignore) {
            // Si el sistema lo rechaza, se sigue sin cambios.
        }
    }

    private int modoMasRapido() {
        final Display pantalla = Build.VERSION.SDK_INT >= 30
            ? actividad.getDisplay()
            : actividad.getWindowManager().getDefaultDisplay();
        if (pantalla == null) return 0; // sin dato: que decida el sistema

        final Display.Mode actual = pantalla.getMode();
        Display.Mode mejor = null;
        // Solo modos con la misma resolución física: el de mayor refresco.
        for (Display.Mode m : pantalla.getSupportedModes()) {
            // Only modes with the same physical size are considered, so a switch changes only the
            // refresh rate. Because the comparison is strict, the first listed mode wins a tie.
            if (m.getPhysicalWidth() != actual.getPhysicalWidth()
                    || m.getPhysicalHeight() != actual.getPhysicalHeight()) continue;
            if (mejor == null || m.getRefreshRate() > mejor.getRefreshRate()) mejor = m;
        }
        // Zero means no preferred mode, the same value poner uses to go back to normal.
        return mejor == null ? 0 : mejor.getModeId();
    }
}
