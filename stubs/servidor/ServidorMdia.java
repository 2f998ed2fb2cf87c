/*
 * Stand-in for the MDIA backend, which can't be had here (nor the Diaweb sign-in and Firebase
 * push behind it): a small HTTPS server on the JDK alone that answers the app's requests.
 * Users and their subjects come from usuarios.txt beside this file, its key pair from
 * servidor.p12 (the app trusts the matching certificate in res/raw/servidor.crt). Chats, their
 * members and the message parts received are kept in memory. Pushes to other devices are not sent.
 *
 * Start: java stubs/servidor/ServidorMdia.java PORT [FOLDER]
 * and point the app's Servidor screen at servidor "localhost", puerto ":PORT", carpeta "/mdia".
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorMdia {

    private static final char[] CLAVE_ALMACEN = "mdiaservidor".toCharArray();

    /** Users by cod_persona: the fields of their U line by name. */
    private final Map<String, Map<String, String>> usuarios = new LinkedHashMap<>();
    /** Subjects by code: the fields of their A line by name. */
    private final Map<String, Map<String, String>> asignaturas = new LinkedHashMap<>();
    private final Map<String, String> hashes = new LinkedHashMap<>();
    private final Map<String, String> nombreChats = new LinkedHashMap<>();
    private final Map<String, Set<String>> miembros = new LinkedHashMap<>();
    private final List<Map<String, String>> recibidos = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();
    private int siguienteChat = 100;
    private final HttpsServer servidor;

    public static void main(String[] args) throws Exception {
        ServidorMdia s = new ServidorMdia(Paths.get(args.length > 1 ? args[1] : "stubs/servidor"),
                Integer.parseInt(args[0]));
        System.out.println("ServidorMdia en https://localhost:" + s.puerto() + "/mdia");
    }

    /** Starts serving at once on the port (0 takes a free one). */
    public ServidorMdia(Path carpeta, int puerto) throws Exception {
        for (String linea : Files.readAllLines(carpeta.resolve("usuarios.txt"), StandardCharsets.UTF_8)) {
            String[] c = linea.split("\\|", -1);
            if (c[0].equals("U")) {
                usuarios.put(c[3], campos(c, "usuario", "password", "cod_persona", "nombre", "apellido1",
                        "apellido2", "email", "privilegio", "categoria", "fijo", "funcionario", "nombre_area",
                        "nombre_centro", "asignaturas"));
            } else if (c[0].equals("A")) {
                asignaturas.put(c[1], campos(c, "codigo", "nombre", "titulacion", "centro", "aula", "fecha", "hora"));
            }
        }
        for (String cod : asignaturas.keySet()) {
            nombreChats.put(cod, asignaturas.get(cod).get("nombre"));
            miembros.put(cod, new LinkedHashSet<>());
        }
        for (Map<String, String> u : usuarios.values()) {
            for (String cod : u.get("asignaturas").split(",")) {
                miembros.get(cod).add(u.get("cod_persona"));
            }
        }

        servidor = HttpsServer.create(new InetSocketAddress("localhost", puerto), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl(carpeta)));
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.createContext("/mdia/", this::atender);
        servidor.start();
    }

    /** TLS with the key pair in servidor.p12 of the folder, whose certificate the app trusts. */
    public static SSLContext ssl(Path carpeta) throws Exception {
        KeyStore almacen = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(carpeta.resolve("servidor.p12"))) {
            almacen.load(in, CLAVE_ALMACEN);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(almacen, CLAVE_ALMACEN);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static Map<String, String> campos(String[] valores, String... nombres) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < nombres.length; i++) {
            m.put(nombres[i], valores[i + 1]);
        }
        return m;
    }

    public int puerto() {
        return servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    /** Every request received, in order: its data fields plus "endpoint". */
    public List<Map<String, String>> recibidos() {
        synchronized (recibidos) {
            return new ArrayList<>(recibidos);
        }
    }

    public synchronized Set<String> miembros(String codChat) {
        return new LinkedHashSet<>(miembros.getOrDefault(codChat, Collections.emptySet()));
    }

    private void atender(HttpExchange ex) throws IOException {
        String endpoint = ex.getRequestURI().getPath().substring("/mdia/".length());
        String cuerpo;
        try (InputStream in = ex.getRequestBody()) {
            cuerpo = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int estado = 200;
        String respuesta;
        try {
            Map<String, String> data = Json.leerData(cuerpo);
            data.put("endpoint", endpoint);
            recibidos.add(data);
            respuesta = responder(endpoint, data);
        } catch (IllegalArgumentException e) {
            estado = 400;
            respuesta = Json.objeto("respuesta", "error");
        }
        if (respuesta == null) {
            estado = 404;
            respuesta = Json.objeto("respuesta", "error");
        }
        byte[] bytes = respuesta.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(estado, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String responder(String endpoint, Map<String, String> d) {
        if (endpoint.equals("registro")) {
            return registro(d.getOrDefault("usuario", ""), d.getOrDefault("password", ""));
        }
        String yo = d.getOrDefault("codUsuario", "");
        boolean valido = hashes.containsKey(yo) && hashes.get(yo).equals(d.get("hash"));
        String codChat = d.getOrDefault("codChat", "");
        boolean miembro = valido && miembros.containsKey(codChat) && miembros.get(codChat).contains(yo);
        switch (endpoint) {
            case "usuarios":
                if (!valido) return Json.objeto("nombres", "error");
                return listaUsuarios(Collections.singleton(yo));
            case "usuariosParaAnadir":
                if (!miembro) return Json.objeto("nombres", "error");
                return listaUsuarios(miembros.get(codChat));
            case "usuariosChat":
                if (!miembro) return Json.objeto("nombres", "error");
                return Json.objeto("nombres", nombres(miembros.get(codChat)));
            case "crearChat": {
                List<String> elegidos = separar(d.getOrDefault("usuarios", ""));
                String nombre = d.getOrDefault("nombreChat", "");
                if (!valido || nombre.isEmpty() || elegidos.isEmpty() || !usuarios.keySet().containsAll(elegidos)) {
                    return Json.objeto("nombreChat", "error");
                }
                String cod = String.valueOf(siguienteChat++);
                Set<String> m = new LinkedHashSet<>();
                m.add(yo);
                m.addAll(elegidos);
                nombreChats.put(cod, nombre);
                miembros.put(cod, m);
                return Json.objeto("codChat", cod, "nombreChat", nombre);
            }
            case "anadirUsuarios": {
                List<String> elegidos = separar(d.getOrDefault("usuarios", ""));
                if (!miembro || elegidos.isEmpty() || !usuarios.keySet().containsAll(elegidos)) {
                    return Json.objeto("respuesta", "error");
                }
                miembros.get(codChat).addAll(elegidos);
                return Json.objeto("respuesta", "ok");
            }
            case "salirChat":
                if (!miembro) return Json.objeto("respuesta", "error");
                miembros.get(codChat).remove(yo);
                return Json.objeto("respuesta", "ok");
            case "mensaje":
                return Json.objeto("respuesta", miembro ? "ok" : "error");
            default:
                return null;
        }
    }

    private String registro(String usuario, String password) {
        for (Map<String, String> u : usuarios.values()) {
            if (u.get("usuario").equals(usuario) && u.get("password").equals(password)) {
                String hash = String.format("%032x", new java.math.BigInteger(128, random));
                hashes.put(u.get("cod_persona"), hash);
                List<String> r = new ArrayList<>();
                for (String campo : new String[]{"cod_persona", "nombre", "apellido1", "apellido2", "email", "usuario",
                        "privilegio", "categoria", "fijo", "funcionario", "nombre_area", "nombre_centro"}) {
                    r.add(campo);
                    r.add(u.get(campo));
                }
                r.add("hash");
                r.add(hash);
                String[][] listas = {{"codChats", "codigo"}, {"nombreChats", "nombre"}, {"titulaciones", "titulacion"},
                        {"nombreCentros", "centro"}, {"aulasEx", "aula"}, {"fechasExamen", "fecha"}, {"horasEx", "hora"}};
                for (String[] lista : listas) {
                    StringBuilder sb = new StringBuilder("#");
                    for (String cod : u.get("asignaturas").split(",")) {
                        sb.append(asignaturas.get(cod).get(lista[1])).append('#');
                    }
                    r.add(lista[0]);
                    r.add(sb.toString());
                }
                return Json.objeto(r.toArray(new String[0]));
            }
        }
        return Json.objeto("respuesta", "error");
    }

    /** The users not in fuera, as "nombres" and "codUsuarios" lists. */
    private String listaUsuarios(Set<String> fuera) {
        List<String> cods = new ArrayList<>();
        for (String cod : usuarios.keySet()) {
            if (!fuera.contains(cod)) {
                cods.add(cod);
            }
        }
        return Json.objeto("nombres", nombres(cods), "codUsuarios", "#" + String.join("#", cods) + (cods.isEmpty() ? "" : "#"));
    }

    private String nombres(Iterable<String> cods) {
        StringBuilder sb = new StringBuilder("#");
        for (String cod : cods) {
            Map<String, String> u = usuarios.get(cod);
            sb.append(u.get("nombre")).append(' ').append(u.get("apellido1")).append(' ').append(u.get("apellido2")).append('#');
        }
        return sb.toString();
    }

    private static List<String> separar(String lista) {
        List<String> r = new ArrayList<>();
        for (String s : lista.split("#")) {
            if (!s.isEmpty()) r.add(s);
        }
        return r;
    }

    /** The little JSON this protocol needs: flat objects of strings, and {"data": {...}}. */
    static final class Json {

        static String objeto(String... pares) {
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < pares.length; i += 2) {
                if (i > 0) sb.append(',');
                cadena(sb, pares[i]);
                sb.append(':');
                cadena(sb, pares[i + 1]);
            }
            return sb.append('}').toString();
        }

        private static void cadena(StringBuilder sb, String s) {
            sb.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }

        /** The string fields of the "data" object of a request body. */
        @SuppressWarnings("unchecked")
        static Map<String, String> leerData(String texto) {
            Lector l = new Lector(texto);
            Map<String, Object> raiz = l.objeto();
            if (!(raiz.get("data") instanceof Map)) throw new IllegalArgumentException("sin data");
            Map<String, String> data = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) raiz.get("data")).entrySet()) {
                data.put(e.getKey(), String.valueOf(e.getValue()));
            }
            return data;
        }

        private static final class Lector {
            private final String s;
            private int i;

            Lector(String s) {
                this.s = s;
            }

            private char siguiente() {
                while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
                if (i >= s.length()) throw new IllegalArgumentException("JSON incompleto");
                return s.charAt(i);
            }

            private void esperar(char c) {
                if (siguiente() != c) throw new IllegalArgumentException("se esperaba " + c + " en " + i);
                i++;
            }

            Map<String, Object> objeto() {
                Map<String, Object> m = new LinkedHashMap<>();
                esperar('{');
                if (siguiente() == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    String clave = cadena();
                    esperar(':');
                    m.put(clave, siguiente() == '{' ? objeto() : cadena());
                    if (siguiente() != ',') {
                        esperar('}');
                        return m;
                    }
                    i++;
                }
            }

            String cadena() {
                esperar('"');
                StringBuilder sb = new StringBuilder();
                while (true) {
                    if (i >= s.length()) throw new IllegalArgumentException("cadena sin cerrar");
                    char c = s.charAt(i++);
                    if (c == '"') return sb.toString();
                    if (c != '\\') {
                        sb.append(c);
                        continue;
                    }
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                }
            }
        }
    }
}
