/*
 * Retries one chat message upload in the background, checking every 30 seconds until a network is
 * available and one attempt reaches a final outcome. The message fields arrive as string extras
 * and go as a JSON object under "data" in an HTTPS POST to an address built from the servidor,
 * puerto and carpeta preferences. A 200 reply ends the loop. A network failure or any other status
 * removes the message's row from its chat table, reports the failure by local broadcast or
 * notification depending on appSegundoSh, and also ends the loop. Security exceptions leave the
 * loop running for another try.
 */
package com.proyecto.emilioj.diaweb3;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;

import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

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
 * IntentService handles intents one at a time on a worker thread, so the long sleeps here never
 * block the main thread, and a second queued message waits until this loop ends.
 */
public class SinConexion extends IntentService {

    // Creamos un servicio por debajo del servicio principal para que dado que no esta conectado lo ejecutamos en un intervalo de 30 segundos
    public static String INTENT_ERROR = "2";
    private Context mContext = this;

    public SinConexion() {
        super("SinConexion");

    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // Absent extras are null, and org.json's put with a null value leaves that key out of
        // "data".
        String codUsuario = intent.getStringExtra("codUsuario");
        String codChat = intent.getStringExtra("codChat");
        String text = intent.getStringExtra("text");
        String tipo = intent.getStringExtra("tipo");
        String nombre = intent.getStringExtra("nombre");
        String numero = intent.getStringExtra("numero");
        String nombreArchivo = intent.getStringExtra("nombreArchivo");
        String size = intent.getStringExtra("size");
        String hash =  intent.getStringExtra("hash");

        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();

        // Cleared only after a 200 reply or after the IOException handling; with no network the
        // loop just sleeps again.
        Boolean flag = true;

        while (flag) {
            try {
                // The sleep comes before the first try too, so even with a working network the
                // first send starts about 30 seconds after the intent is handled.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The active network can be null when nothing is connected, and an existing one may
            // still be unavailable or not yet connected, so all three checks are needed.
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
                String response = "";

                JSONObject jsonObject = new JSONObject();
                JSONObject data = new JSONObject();
                try {
                    data.put("codChat", codChat);
                    data.put("text", text);
                    data.put("tipo", tipo);
                    data.put("nombre", nombre);
                    data.put("codUsuario", codUsuario);
                    data.put("numero", numero);
                    data.put("nombreArchivo", nombreArchivo);
                    data.put("size", size);
                    data.put("hash", hash);

                    jsonObject.put("data", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                final String server = sharpref.getString("servidor", "");

                HttpsURLConnection conn = null;
                try {
                    URL url = new URL("https://" + sharpref.getString("servidor", "") + sharpref.getString("puerto", "") + sharpref.getString("carpeta", "") + "/" + "mensaje");
                    conn = (HttpsURLConnection) url.openConnection();

                    conn.setReadTimeout(10000 /*milliseconds*/);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    // Only this call can throw the two security exceptions caught at the end, and
                    // those leave flag true, so the loop sleeps and tries again.
                    conn.setSSLSocketFactory(CustomSSLSocketFactory.getSSLSocketFactory(mContext));
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // Verificamos el nombre del servidor
                    conn.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            if (hostname.compareTo(server) == 0) {

                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

                    // Closing the writer completes the UTF-8 body before getResponseCode sends the
                    // request and waits for the reply.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(jsonObject.toString());
                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode = conn.getResponseCode();

                    // Any other status code takes the failure path below.
                    if (responseCode == HttpsURLConnection.HTTP_OK) {

                        String line;
                        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        while ((line = br.readLine()) != null) {
                            response += line;
                        }
                        br.close();
                    } else {
                        throw new IOException("HTTP " + responseCode);
                    }

                    conn.disconnect();

                    flag = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // sinConexion holds the nombreArchivo of the last failure handled, so a
                    // repeated failure for the same name skips the delete and the alerts but still
                    // ends the loop.
                    if (sharpref.getString("sinConexion", "error").compareTo(nombreArchivo) != 0) {
                        String chatActual = codChat;
                        SQLiteDatabase dbwChat;
                        ChatsSQL dbChats = new ChatsSQL(this, "DBChats", null, 1);
                        dbwChat = dbChats.getWritableDatabase();
                        if (dbwChat != null) {
                            // The table is named by codChat, with single quotes doubled to fit
                            // inside the quoted name, and the row is matched by fecha against
                            // nombreArchivo.
                            dbwChat.execSQL("DELETE FROM '" + chatActual.replace("'", "''") + "' WHERE fecha = ?", new Object[]{nombreArchivo});
                        }
                        dbwChat.close();
                        // Avisamos al activity si es necesario del error
                        if (sharpref.getInt("appSegundoSh", 2) == 1) {
                            Intent intent3 = new Intent(INTENT_ERROR);
                            intent3.putExtra("error", "error");
                            intent3.putExtra("tipo", tipo.substring(0, 5));
                            // send broadcast
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent3);
                        } else {
                            Intent main = new Intent(mContext, MainActivity.class);
                            sendBroadcast(main);
                            Intent intent2 = new Intent(mContext, MainActivity.class);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The tap opens MainActivity once because of FLAG_ONE_SHOT, and
                            // CLEAR_TOP brings an existing MainActivity forward instead of
                            // stacking another.
                            PendingIntent resultIntent = PendingIntent.getActivity(mContext, 0, intent2, PendingIntent.FLAG_ONE_SHOT);

                            Uri notificationSoundURI = null;

                            // Sound is set only when sonido is exactly "activado"; otherwise the
                            // URI stays null and the notice is silent.
                            if (sharpref.getString("sonido", "error").compareTo("activado") == 0) {
                                notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            }



                        /*
                        * Vibracion del movil encendida
                        */

                            long v[] = new long[2];

                            // The pattern is a delay followed by an on time, so [500, 1000] waits
                            // half a second and then vibrates for one second. The zero-filled
                            // default gives no vibration.
                            if (sharpref.getString("vibracion", "error").compareTo("activado") == 0) {
                                v[0] = 500;
                                v[1] = 1000;
                            }

                            NotificationCompat.Builder mNotificationBuilder =
                                    (NotificationCompat.Builder) new NotificationCompat.Builder(mContext)
                                            .setSmallIcon(R.drawable.logotipo_departamento)
                                            .setContentTitle(tipo + " no enviado")
                                            .setContentText("")
                                            .setAutoCancel(true)
                                            .setSound(notificationSoundURI)
                                            .setVibrate(v)
                                            .setContentIntent(resultIntent);

                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                            // The fixed id 0 makes each new failure notice replace the previous
                            // one.
                            int mNotificationId = 0;
                            notificationManager.notify(mNotificationId, mNotificationBuilder.build());
                        }
                        // Stored after the alerts so the guard above recognises this name on a
                        // later failure.
                        editor.putString("sinConexion", nombreArchivo);
                        editor.commit();
                    }

                    // Reached after any IOException, whether the guard ran or not, so a failed
                    // send is not retried.
                    flag = false;
                } catch (CertificateException e) {
                    e.printStackTrace();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
