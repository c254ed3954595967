// Stand-in for the board server (pizarra.example) that the widgets download from: a small
// HTTPS server, not the real one. It answers GET /api/widget-pizarra with the board held in the
// JSON file named on its command line, read again on every request, and fills in "hora",
// "actualizado" and, from the file's "despachoFin" (ms) and "despachoPausa", "despacho".
//
//   java stubs/ServidorPizarra.java stubs/tablero.json       (from the project folder)
//
// Its certificate is stubs/pizarra.p12 (password "pizarra"); stubs/hosts maps pizarra.example
// to 127.0.0.1 for a JVM started with -Djdk.net.hosts.file.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorPizarra {

    static final char[] CLAVE = "pizarra".toCharArray();

    public static void main(String[] args) throws Exception {
        iniciar(Paths.get(args[0]), 443, Paths.get("stubs/pizarra.p12"));
        System.out.println("Pizarra en https://pizarra.example/api/widget-pizarra");
    }

    public static HttpsServer iniciar(Path tablero, int puerto, Path certificado) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(certificado.toFile())) {
            ks.load(in, CLAVE);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, CLAVE);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl));
        servidor.createContext("/", intercambio -> responder(intercambio, tablero));
        servidor.start();
        return servidor;
    }

    private static void responder(HttpExchange intercambio, Path tablero) throws IOException {
        int estado = 200;
        String cuerpo;
        if (!"GET".equals(intercambio.getRequestMethod())
                || !"/api/widget-pizarra".equals(intercambio.getRequestURI().getPath())) {
            estado = 404;
            cuerpo = "{\"error\":\"no existe\"}";
        } else {
            try {
                cuerpo = completar(Files.readString(tablero).trim(), System.currentTimeMillis());
            } catch (IOException e) {
                estado = 503;
                cuerpo = "{\"error\":\"sin pizarra\"}";
            }
        }
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        intercambio.sendResponseHeaders(estado, bytes.length);
        try (OutputStream out = intercambio.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The board as the API sends it: the file's object plus the time and the dispatch clock. */
    static String completar(String json, long ahora) {
        LocalTime hora = LocalTime.now();
        StringBuilder extra = new StringBuilder()
            .append(String.format("\"hora\":\"%02d:%02d\",\"actualizado\":%d", hora.getHour(), hora.getMinute(), ahora));
        Matcher fin = Pattern.compile("\"despachoFin\"\\s*:\\s*(\\d+)").matcher(json);
        if (fin.find()) {
            long restante = Math.max(0, (Long.parseLong(fin.group(1)) - ahora + 999) / 1000);
            boolean pausado = Pattern.compile("\"despachoPausa\"\\s*:\\s*true").matcher(json).find();
            extra.append(",\"despacho\":{\"restante\":").append(restante).append(",\"pausado\":").append(pausado).append('}');
        }
        String cuerpo = json.substring(0, json.lastIndexOf('}')).trim();
        return cuerpo + (cuerpo.endsWith("{") ? "" : ",") + extra + "}";
    }
}
