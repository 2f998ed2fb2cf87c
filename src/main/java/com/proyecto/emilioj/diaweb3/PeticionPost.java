package com.proyecto.emilioj.diaweb3;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the server, run as an AsyncTask whose result is the reply body. The body sent is
 * {"data":{...}} with the given fields, posted to https://servidor puerto carpeta/endpoint the
 * same way SinConexion posts a message. When the exchange fails the result is the error reply
 * that the caller reads.
 */
public abstract class PeticionPost extends AsyncTask<String, Void, String> {

    private Context context;

    public PeticionPost(Context context) {
        this.context = context;
    }

    /**
     * campos holds the data fields as name, value, name, value...
     */
    protected String enviar(String endpoint, final String servidor, String puerto, String carpeta,
                            String respuestaError, String... campos) {
        String response = "";
        try {
            JSONObject data = new JSONObject();
            for (int i = 0; i < campos.length; i += 2) {
                data.put(campos[i], campos[i + 1]);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", data);

            URL url = new URL("https://" + servidor + puerto + carpeta + "/" + endpoint);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactory(context));
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // Verificamos el nombre del servidor
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return hostname.compareTo(servidor) == 0;
                }
            });

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonObject.toString());
            writer.flush();
            writer.close();
            os.close();

            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                while ((line = br.readLine()) != null) {
                    response += line;
                }
            }
            conn.disconnect();
        } catch (IOException | JSONException | GeneralSecurityException | CertificateException e) {
            e.printStackTrace();
        }
        return response.isEmpty() ? respuestaError : response;
    }
}
