/*
 * Takes base64 images from the web layer and either saves them to a Pictures/Jaltatec album or
 * shares them through the system chooser. On API below 29, saving needs WRITE_EXTERNAL_STORAGE:
 * guardarImagen requests it under the "guardar" alias, and the result arrives in permisoGuardar,
 * which goes on to guardar or rejects. guardar writes through MediaStore on API 29+ and straight
 * to a public file before that. Sharing writes to the app cache and hands out a FileProvider URI,
 * so it needs no storage permission.
 */
package com.jaltatec.erp;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@CapacitorPlugin(
    name = "Galeria",
    permissions = { @Permission(alias = "guardar", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }) }
)
public class GaleriaPlugin extends Plugin {

    // Subfolder of Pictures used by both save paths.
    private static final String ALBUM = "Jaltatec";

    @PluginMethod
    public void guardarImagen(PluginCall call) {
        // Android 10+ (API 29) guarda sin permiso alguno (álbum propio vía MediaStore)
        if (Build.VERSION.SDK_INT < 29 && getPermissionState("guardar") != PermissionState.GRANTED) {
            // The call is handed to the permission flow; "permisoGuardar" must match the callback
            // method's name.
            requestPermissionForAlias("guardar", call, "permisoGuardar");
            return;
        }
        guardar(call);
    }

    @PluginMethod
    public void compartirImagen(PluginCall call) {
        String datos = call.getString("datos");
        String nombre = call.getString("nombre", "ticket.jpg");
        String mime = call.getString("mime", "image/jpeg");
        String texto = call.getString("texto", "");
        // Missing or empty data is rejected before anything is written.
        if (datos == null || datos.isEmpty()) {
            call.reject("Falta la imagen");
            return;
        }
        try {
            File dir = new File(getContext().getCacheDir(), "compartir");
            if (!dir.exists()) dir.mkdirs();
            // Any character other than letters, digits, dot, underscore or hyphen becomes an
            // underscore, so "mi ticket#1.jpg" turns into "mi_ticket_1.jpg" and no separator can
            // leave the cache folder; the same name overwrites the earlier file.
            File archivo = new File(dir, nombre.replaceAll("[^A-Za-z0-9._-]", "_"));
            try (FileOutputStream fos = new FileOutputStream(archivo)) {
                fos.write(Base64.decode(datos, Base64.DEFAULT));
            }
            // The authority must match a provider declared as the package name plus
            // ".fileprovider", or this call throws and the share is rejected.
            Uri uri = FileProvider.getUriForFile(
                getContext(), getContext().getPackageName() + ".fileprovider", archivo);
            Intent intento = new Intent(Intent.ACTION_SEND);
            intento.setType(mime);
            intento.putExtra(Intent.EXTRA_STREAM, uri);
            if (!texto.isEmpty()) intento.putExtra(Intent.EXTRA_TEXT, texto);
            intento.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent selector = Intent.createChooser(intento, "Enviar ticket");
            // NEW_TASK lets the chooser start from a context that is not an Activity, and the read
            // grant lets the target app open the content URI.
            selector.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(selector);
            JSObject r = new JSObject();
            r.put("ok", true);
            // Resolves once the chooser opens, not when the user finishes sharing.
            call.resolve(r);
        } catch (Exception e) {
            call.reject("No se pudo compartir: " + e.getMessage(), e);
        }
    }

    @PermissionCallback
    private void permisoGuardar(PluginCall call) {
        if (getPermissionState("guardar") == PermissionState.GRANTED) {
            guardar(call);
        } else {
            call.reject("Sin permiso para guardar en la galería");
        }
    }

    private void guardar(PluginCall call) {
        String datos = call.getString("datos");
        // Unlike sharing, the default name carries the current millisecond time, so each save gets
        // a new file.
        String nombre = call.getString("nombre", "ticket-" + System.currentTimeMillis() + ".jpg");
        String mime = call.getString("mime", "image/jpeg");
        if (datos == null || datos.isEmpty()) {
            call.reject("Falta la imagen");
            return;
        }
        try {
            // Invalid base64 throws here and ends in the reject below, before anything is created.
            byte[] bytes = Base64.decode(datos, Base64.DEFAULT);
            String resultado;
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver resolver = getContext().getContentResolver();
                ContentValues valores = new ContentValues();
                valores.put(MediaStore.Images.Media.DISPLAY_NAME, nombre);
                valores.put(MediaStore.Images.Media.MIME_TYPE, mime);
                valores.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM);
                // The pending flag hides the entry from other apps until the bytes are written and
                // it is cleared below.
                valores.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri destino = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, valores);
                if (destino == null) {
                    call.reject("La galería no aceptó la imagen");
                    return;
                }
                try (OutputStream os = resolver.openOutputStream(destino)) {
                    // A null stream is turned into an exception so it reaches the same reject
                    // path.
                    if (os == null) throw new Exception("no se pudo escribir");
                    os.write(bytes);
                }
                ContentValues listo = new ContentValues();
                listo.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(destino, listo, null, null);
                resultado = destino.toString();
            } else {
                File carpeta = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
                // Rejects only if the album is still missing after mkdirs fails.
                if (!carpeta.exists() && !carpeta.mkdirs()) {
                    call.reject("No se pudo crear el álbum");
                    return;
                }
                File archivo = new File(carpeta, nombre);
                try (FileOutputStream fos = new FileOutputStream(archivo)) {
                    fos.write(bytes);
                }
                // The scan registers the file so galleries list it; it runs asynchronously with no
                // callback.
                MediaScannerConnection.scanFile(getContext(),
                    new String[] { archivo.getAbsolutePath() }, new String[] { mime }, null);
                resultado = Uri.fromFile(archivo).toString();
            }
            JSObject r = new JSObject();
            r.put("ok", true);
            r.put("uri", resultado);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("No se pudo guardar en la galería: " + e.getMessage(), e);
        }
    }
}
