package com.jaltatec.erp;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.location.LocationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * Lee la ubicacion directo del telefono, a traves de GPS/red, con el permiso
 * de ubicacion del sistema.
 *
 * Devuelve lat/lng, una estimacion de que tan exacta es (radio en metros),
 * el proveedor, la edad de la lectura y si es simulada.
 */
@CapacitorPlugin(
    name = "Ubicacion",
    permissions = {
        @Permission(
            alias = "ubicacion",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class UbicacionPlugin extends Plugin {

    /**
     * JS: const pos = await Capacitor.Plugins.Ubicacion.actual();
     * @return Promise<{ lat, lng, precision, proveedor, edadMs, mock }>
     */
    @PluginMethod
    public void actual(PluginCall call) {
        // Sin permiso, se pide antes de leer.
        if (getPermissionState("ubicacion") != PermissionState.GRANTED) {
            // Capacitor keeps the call and hands it to the method with this name once the user
            // answers.
            requestPermissionForAlias("ubicacion", call, "despuesDelPermiso");
            return;
        }
        leer(call);
    }

    @PermissionCallback
    private void despuesDelPermiso(PluginCall call) {
        if (getPermissionState("ubicacion") == PermissionState.GRANTED) {
            leer(call);
        } else {
            call.reject("Sin permiso de ubicacion", "permiso");
        }
    }

    private void leer(PluginCall call) {
        final LocationManager lm =
            (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        if (lm == null || !LocationManagerCompat.isLocationEnabled(lm)) {
            call.reject("La ubicacion del telefono esta apagada", "apagada");
            return;
        }

        // Se espera hasta tener una lectura buena o hasta agotar el tiempo, y
        // nos quedamos con la mas exacta. El llamador elige la espera, entre
        // 5 y 60 segundos (20 si no la indica).
        int esperaMax = Math.max(5000, Math.min(60000, call.getInt("espera", 20000)));

        final Handler handler = new Handler(Looper.getMainLooper());
        // Single-element arrays let the anonymous classes change these values.
        final Location[] mejor = { null };
        final boolean[] listo = { false };
        // El oyente va en una celda (array) para que el Runnable y el oyente
        // puedan referenciarse entre si.
        final Runnable terminar;
        final LocationListener[] oyente = { null };

        terminar = new Runnable() {
            @Override public void run() {
                // terminar can be posted several times (good reading, mock reading, timeout). Only
                // the first run may resolve or reject the call.
                if (listo[0]) return;
                listo[0] = true;
                // Drops the pending timeout and any extra queued terminar.
                handler.removeCallbacksAndMessages(null);
                try { lm.removeUpdates(oyente[0]); } catch (Exception ignorar) {}

                Location fix = mejor[0];
                // Si no llego lectura fresca, usar la ultima conocida del SO
                // antes de darse por vencido (la de mayor precision).
                if (fix == null) {
                    for (String prov : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                        try {
                            Location ult = lm.getLastKnownLocation(prov);
                            if (ult == null) continue;
                            // Solo valen las ultimas conocidas de menos de 2 min.
                            if (edadMs(ult) >= 120000) continue;
                            // A smaller accuracy radius means a better reading; one without a radius
                            // only counts when nothing better is there.
                            if (fix == null || ult.hasAccuracy()
                                && (!fix.hasAccuracy() || ult.getAccuracy() < fix.getAccuracy())) fix = ult;
                        } catch (Exception ignorar) {}
                    }
                }

                if (fix == null) {
                    call.reject("No se pudo leer la ubicacion", "sin-lectura");
                    return;
                }

                JSObject out = new JSObject();
                out.put("lat", fix.getLatitude());
                out.put("lng", fix.getLongitude());
                // hasAccuracy es false si la lectura no trae radio confiable.
                out.put("precision", fix.hasAccuracy() ? fix.getAccuracy() : 9999.0);
                out.put("proveedor", fix.getProvider());
                out.put("edadMs", edadMs(fix));
                out.put("mock", esFalsa(fix));
                call.resolve(out);
            }
        };

        oyente[0] = new LocationListener() {
            @Override public void onLocationChanged(Location loc) {
                if (loc == null || listo[0]) return;
                // Nos quedamos con la lectura de mayor precision; una sin radio no desplaza a una con radio.
                if (mejor[0] == null || loc.hasAccuracy()
                    && (!mejor[0].hasAccuracy() || loc.getAccuracy() < mejor[0].getAccuracy())) {
                    mejor[0] = loc;
                }
                // Lectura simulada: se reporta de una, marcada como falsa.
                if (esFalsa(loc)) {
                    // A mock reading replaces the best one even if it is less precise, so the
                    // reported reading is the one flagged as mock.
                    mejor[0] = loc;
                    handler.post(terminar);
                    return;
                }
                // Con 30 m o menos de precision, alcanza.
                if (mejor[0].hasAccuracy() && mejor[0].getAccuracy() <= 30f) {
                    handler.post(terminar);
                }
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            @Override public void onProviderEnabled(String provider) {}
            @Override public void onProviderDisabled(String provider) {}
        };

        boolean algoActivo = false;
        for (String prov : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                if (lm.isProviderEnabled(prov)) {
                    // 1000 ms and 0 m keep readings coming even when the phone is still. The main
                    // looper puts callbacks on the same thread as the handler, so listo is not
                    // checked concurrently.
                    lm.requestLocationUpdates(prov, 1000, 0, oyente[0], Looper.getMainLooper());
                    algoActivo = true;
                }
            } catch (Exception ignorar) {}
        }

        // Nothing was registered, so no timeout is posted and the call ends here.
        if (!algoActivo) {
            call.reject("La ubicacion del telefono esta apagada", "apagada");
            return;
        }

        // The wait is clamped. A request of 3000 waits 5000 ms and one of 90000 waits 60000 ms.
        handler.postDelayed(terminar, esperaMax);
    }

    private static long edadMs(Location loc) {
        long ahora = SystemClock.elapsedRealtimeNanos();
        // 2_500_000_000 ns gives 2500 ms. The max keeps the age from going negative.
        return Math.max(0, (ahora - loc.getElapsedRealtimeNanos()) / 1_000_000);
    }

    private static boolean esFalsa(Location loc) {
        // isMock exists from API 31 on; older versions only have isFromMockProvider.
        if (Build.VERSION.SDK_INT >= 31) return loc.isMock();
        return loc.isFromMockProvider();
    }
}
