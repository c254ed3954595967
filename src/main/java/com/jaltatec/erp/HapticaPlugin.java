package com.jaltatec.erp;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Haptica")
public class HapticaPlugin extends Plugin {

    private Vibrator vibrador;

    // Se consigue el vibrador UNA vez. Desde Android 12 (API 31) se obtiene
    // a través de VibratorManager.
    @Override
    public void load() {
        Context ctx = getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager gerente = (VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            // "vibrador" stays null if the service is unavailable, and tocar then does nothing.
            vibrador = gerente != null ? gerente.getDefaultVibrator() : null;
        } else {
            vibrador = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @PluginMethod
    public void tocar(PluginCall call) {
        // The default "leve" has no case of its own, so it takes the default branch like any
        // unknown type.
        final String tipo = call.getString("tipo", "leve");
        // Responde ya: la web no tiene por qué esperar a que zumbe el teléfono.
        call.resolve();
        try {
            // On devices without a vibrator the call is still resolved, but nothing vibrates.
            if (vibrador == null || !vibrador.hasVibrator()) return;
            VibrationEffect efecto = efecto(tipo);
            if (efecto != null) {
                vibrar(efecto);
            } else {
                // Android 7 y 7.1: mismo pulso, a la forma vieja.
                vibrador.vibrate(pulsoViejo(tipo), -1);
            }
        } catch (Exception ignore) {
            // Un fallo al vibrar se ignora.
        }
    }

    // El efecto de vibración según el tipo pedido y la versión de Android.
    private VibrationEffect efecto(String tipo) {
        // If CLICK or TICK is unsupported, the code falls through to the predefined or waveform
        // effects below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && vibrador.areAllPrimitivesSupported(
                    VibrationEffect.Composition.PRIMITIVE_CLICK,
                    VibrationEffect.Composition.PRIMITIVE_TICK)) {
            // Android 11+: pulsos compuestos con primitivas.
            VibrationEffect.Composition c = VibrationEffect.startComposition();
            switch (tipo) {
                // addPrimitive takes (primitive, scale 0 to 1, delay in ms before that primitive).
                // "exito" is therefore a half-strength click followed by a full click 70 ms later.
                case "exito":  return c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.5f)
                                 .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f, 70).compose();
                case "error":  return c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f)
                                 .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f, 60)
                                 .addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f, 60).compose();
                case "fuerte": return c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f)
                                 .addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.5f, 40).compose();
                case "media":  return c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.8f).compose();
                case "seleccion": return c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.6f).compose();
                default:       return c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.45f).compose();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10: efectos predefinidos del sistema, por tipo.
            switch (tipo) {
                case "exito":  return VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK);
                // Android 10 has no predefined effect for "error", so this uses the same
                // three-pulse waveform as pulsoViejo("error").
                case "error":  return VibrationEffect.createWaveform(new long[]{0, 30, 60, 30, 60, 30}, -1);
                case "fuerte": return VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK);
                case "media":  return VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK);
                case "seleccion": return VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
                default:       return VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 y 9: el pulso clásico como efecto.
            return VibrationEffect.createWaveform(pulsoViejo(tipo), -1);
        }
        // Android 7 y 7.1: sin VibrationEffect (llegó en API 26).
        return null;
    }

    private void vibrar(VibrationEffect efecto) {
        // API 33+ tags the vibration with the touch usage. Older versions use a sonification
        // AudioAttributes instead.
        if (Build.VERSION.SDK_INT >= 33) { // Android 13+
            // Vibración de respuesta táctil.
            vibrador.vibrate(efecto, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH));
        } else {
            // Android 8 a 12: el mismo uso, expresado con AudioAttributes.
            vibrador.vibrate(efecto, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        }
    }

    // Los pulsos clásicos por tipo, en la forma que lee cualquier Android.
    private static long[] pulsoViejo(String tipo) {
        // Each array alternates off and on times in ms, starting with a wait. For example, {0, 15,
        // 70, 25} means no wait, 15 ms on, 70 ms off, then 25 ms on, for 110 ms in total.
        switch (tipo) {
            case "exito":     return new long[]{0, 15, 70, 25};
            case "error":     return new long[]{0, 30, 60, 30, 60, 30};
            case "fuerte":    return new long[]{0, 35};
            case "media":     return new long[]{0, 20};
            case "seleccion": return new long[]{0, 8};
            default:          return new long[]{0, 12};
        }
    }
}
