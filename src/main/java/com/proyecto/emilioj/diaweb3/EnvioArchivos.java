/*
 * Uploads a local file to a chat server in base64 parts and records it as a message in the local
 * chat database. onHandleIntent reads the file named by the "path" extra into parts of at most
 * 1024 bytes, starts a worker thread with them and, without waiting for it, inserts a row for the
 * file keyed by a timestamp. The worker posts the parts one at a time through PostMensaje while
 * the device is connected, and hands each part to the SinConexion service when it is not. If a
 * part is refused twice, the worker deletes that row, reports the failure and posts no later part.
 * User details, server address and the current chat table all come from the "UsrDat" preferences.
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;

import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvioArchivos extends IntentService {

    /**
     * Lets the anonymous Runnable below pass the service as a Context, since inside it this would
     * mean the Runnable.
     */
    private Context context = this;

    /**
     * Action of the local broadcast sent when a file cannot be delivered; Examenes listens for it
     * while it is resumed.
     */
    public static String INTENT_ERROR = "2";

    /**
     * IntentService runs onHandleIntent on its own background thread, and the name passed to super
     * names that thread.
     */
    public EnvioArchivos() {
        super("EnvioArchivos");
    }

    /** The reply as JSON; a reply that is not JSON reads as an empty object. */
    private static JSONObject leerRespuesta(String post) {
        try {
            return new JSONObject(post);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // The extras are used unchecked: path names the file on disk, tipo and termino are joined
        // as "tipo/termino" for the server, and chatEnvio is the chat code sent with each part.
        String path = intent.getStringExtra("path");
        final String tipo = intent.getStringExtra("tipo");
        final String termino = intent.getStringExtra("termino");
        final String chatEnvio = intent.getStringExtra("chatEnvio");

        SharedPreferences sharpref = getSharedPreferences("UsrDat",
                Context.MODE_PRIVATE);

        // Helper for the local "DBChats" database at version 1, whose tables are named by the
        // chatActualSh value, as the SQL below shows.
        final ChatsSQL dbChats = new ChatsSQL(this, "DBChats", null, 1);

        // The pattern runs from the year down to milliseconds, and SS prints at least two digits,
        // so 14:05:09.123 ends in 140509123 and 14:05:09.007 ends in 14050907. The same string is
        // the file name sent to the server and the fecha key of the local row, so the delete on
        // failure matches the row this call inserts.
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        final String filename = timeStampFormat.format(myDate);

        try {

            // If the file cannot be opened, control jumps to the catch below, which reports the
            // failure and returns before any row is written.
            InputStream inputStream = new FileInputStream(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int idx = 0;
            final ArrayList<String> datosString = new ArrayList<>();
            final ArrayList<byte[]> datos = new ArrayList<>();
            int len;

            try {
                // Each read becomes its own element of datos, so a 2,500-byte file read in full
                // buffers gives parts of 1024, 1024 and 452 bytes. A read error ends the loop, and
                // the parts read up to then are still sent.
                while ((len = inputStream.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                    idx++;
                    // toByteArray returns a fresh array and reset empties baos, so parts neither
                    // share nor accumulate bytes.
                    datos.add(baos.toByteArray());
                    baos.reset();
                }

            } catch (IOException e1) {
                e1.printStackTrace();
            }

            inputStream.close();
            baos.close();

            // Sending runs on a separate thread, so onHandleIntent goes on to insert the row and
            // returns without waiting for the uploads.
            Thread thr = new Thread(new Runnable() {
                public void run() {
                    // Gives this new thread a Looper; loop() is never called on it.
                    Looper.prepare();
                    int j = 0;

                    Boolean primero = true;

                    // i counts down from the number of parts while j indexes them upward, so part
                    // numbers go out in reverse: with three parts, j=0 is sent as numero "3", j=1
                    // as "2" and j=2 as "1".
                    int i = datos.size();

                    while (i>0) {
                        // With Base64.DEFAULT, a full 1024-byte part becomes 1368 characters plus
                        // the line breaks that flag adds.
                        datosString.add(Base64.encodeToString(datos.get(j), Base64.DEFAULT));

                        String datosEnviar = datosString.get(j);
                        int numero = i;

                        PostMensaje postMensaje = new PostMensaje(context);
                        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

                        boolean ok = false;

                        ConnectivityManager cm = (ConnectivityManager) context
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        // Connectivity is checked again for every part, so if the connection drops
                        // partway, the parts already posted stay posted and the rest go to
                        // SinConexion.
                        if (cm.getActiveNetworkInfo() != null
                                && cm.getActiveNetworkInfo().isAvailable()
                                && cm.getActiveNetworkInfo().isConnected()) {
                            ok = true;
                        }

                        if (ok) {

                            // primero stays true until a part fails twice. After that, later parts
                            // are skipped while online, but the offline branch still hands them to
                            // SinConexion.
                            if(primero) {

                                JSONObject respuesta;
                                try {
                                    String chatActual = sharpref.getString("chatActualSh","");

                                    // get() blocks this worker until PostMensaje yields its reply.
                                    // The arguments are, in order: user code, chat code, base64
                                    // part, "tipo/termino", full name, part number, file name,
                                    // total part count, hash, and the server, port and folder from
                                    // preferences. Missing user fields fall back to "ERROR_POST".
                                    String post = postMensaje.execute(sharpref.getString("cod_personaSh",
                                            "ERROR_POST"), chatEnvio, datosEnviar,
                                            tipo + "/" + termino,
                                            sharpref.getString("nombreSh", "ERROR_POST")
                                                    + " "
                                                    + sharpref.getString("apellido1Sh", "ERROR_POST")
                                                    + " "
                                                    + sharpref.getString("apellido2Sh", "ERROR_POST"),
                                            Integer.toString(numero), filename,
                                            String.valueOf(datos.size()),
                                            sharpref.getString("hash", "ERROR_POST"),
                                            sharpref.getString("servidor", ""),
                                            sharpref.getString("puerto", ""),
                                            sharpref.getString("carpeta", "")).get();

                                    respuesta = leerRespuesta(post);

                                    // A reply that is not JSON, or has no "respuesta", counts as
                                    // "error".
                                    if (respuesta.optString("respuesta", "error").compareTo("error")==0) {

                                        // A refused part is sent once more, with the same
                                        // arguments, through a new PostMensaje instance.
                                        PostMensaje postMensaje2 = new PostMensaje(context);

                                        String post2 = postMensaje2.execute(sharpref.getString("cod_personaSh",
                                                "ERROR_POST"), chatEnvio, datosEnviar,
                                                tipo + "/" + termino,
                                                sharpref.getString("nombreSh", "ERROR_POST")
                                                        + " "
                                                        + sharpref.getString("apellido1Sh", "ERROR_POST")
                                                        + " "
                                                        + sharpref.getString("apellido2Sh", "ERROR_POST"),
                                                Integer.toString(numero), filename,
                                                String.valueOf(datos.size()),
                                                sharpref.getString("hash", "ERROR_POST"),
                                                sharpref.getString("servidor", ""),
                                                sharpref.getString("puerto", ""),
                                                sharpref.getString("carpeta", "")).get();

                                        JSONObject respuesta2;

                                        respuesta2 = leerRespuesta(post2);

                                        if (respuesta2.optString("respuesta", "error").compareTo("error")==0) {
                                            if(primero) {

                                                SQLiteDatabase dbwChat = dbChats.getWritableDatabase();

                                                if (dbwChat != null) {
                                                    // Removes this file's row from the current chat
                                                    // table by matching fecha to the timestamp. The
                                                    // table name and the timestamp are written straight
                                                    // into the SQL text.
                                                    dbwChat.execSQL("DELETE FROM '"
                                                            + chatActual + "' WHERE fecha = '"
                                                            + filename + "'");
                                                }

                                                dbwChat.close();

                                                // appSegundoSh is 1 while Examenes is in the
                                                // foreground, where its receiver turns the broadcast
                                                // into a toast. When the key is 0, or missing so
                                                // that the default 2 applies, a system notification
                                                // is shown instead.
                                                if (sharpref.getInt("appSegundoSh", 2) == 1) {
                                                    Intent intent = new Intent(INTENT_ERROR);
                                                    intent.putExtra("error", "error");
                                                    intent.putExtra("tipo", tipo);
                                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                                } else {

                                                    Intent notifyingIntent = new Intent(
                                                            context, MainActivity.class);

                                                    sendBroadcast(notifyingIntent);

                                                    Intent resultIntent = new Intent(context,
                                                            MainActivity.class);

                                                    resultIntent
                                                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                    PendingIntent resultPendingIntent =
                                                            PendingIntent
                                                                    .getActivity(
                                                                            context,
                                                                            0,
                                                                            resultIntent,
                                                                            PendingIntent.FLAG_ONE_SHOT);

                                                    Uri notificationSoundURI = null;

                                                    if (sharpref.getString("sonido", "error")
                                                            .compareTo(
                                                                    "activado") == 0)
                                                        notificationSoundURI = RingtoneManager
                                                                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                                    // The pattern stays all zeros, so there is no
                                                    // vibration, unless vibracion is "activado"; then it
                                                    // waits 500 ms and vibrates for 1000 ms.
                                                    long[] v = new long[2];
                                                    if (sharpref.getString("vibracion", "error")
                                                            .compareTo(
                                                                    "activado") == 0) {
                                                        v[0] = 500;
                                                        v[1] = 1000;
                                                    }

                                                    NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(
                                                            context)
                                                            .setSmallIcon(R.drawable.logotipo_departamento)
                                                            .setContentTitle(tipo + " no enviado")
                                                            .setContentText("")
                                                            .setAutoCancel(true).setSound(notificationSoundURI)
                                                            .setVibrate(v)
                                                            .setContentIntent(resultPendingIntent);

                                                    NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                                                    // Because the id is always 0, each new failure
                                                    // notification replaces the one before it.
                                                    int mNotificationId = 0;

                                                    mNotifyMgr.notify(mNotificationId,
                                                            mNotificationBuilder.build());
                                                }
                                                // Records the failure, so no later part of this file
                                                // is posted while online.
                                                primero = false;
                                            }
                                        }
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }

                            }

                        } else {

                            // With no connection, the part goes to the SinConexion service with
                            // the same values a post would carry, except the server, port and
                            // folder.
                            Intent msgIntent = new Intent(EnvioArchivos.this, SinConexion.class);
                            msgIntent.putExtra("codUsuario", sharpref.getString("cod_personaSh", "ERROR_POST"));
                            msgIntent.putExtra("codChat", chatEnvio);
                            msgIntent.putExtra("text", datosEnviar);
                            msgIntent.putExtra("tipo", tipo + "/" + termino);
                            msgIntent.putExtra("nombre",
                                    sharpref.getString("nombreSh", "ERROR_POST")
                                            + " "
                                            + sharpref.getString("apellido1Sh", "ERROR_POST")
                                            + " "
                                            + sharpref.getString("apellido2Sh",
                                            "ERROR_POST"));
                            msgIntent.putExtra("numero", Integer.toString(numero));
                            msgIntent.putExtra("nombreArchivo", filename);
                            msgIntent.putExtra("size",
                                    String.valueOf(datos.size()));
                            msgIntent.putExtra("hash",
                                    sharpref.getString("hash", "ERROR_POST"));

                            startService(msgIntent);
                        }
                        j++;
                        i--;
                    }
                }
            });

            thr.start();

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            // Nothing can be sent, so no row is written and the failure is told as for a refused
            // part.
            if (sharpref.getInt("appSegundoSh", 2) == 1) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(INTENT_ERROR)
                        .putExtra("error", "error").putExtra("tipo", tipo));
            } else {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0,
                        new NotificationCompat.Builder(context).setSmallIcon(R.drawable.logotipo_departamento)
                                .setContentTitle(tipo + " no enviado").setContentText("").setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context,
                                        MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                                        PendingIntent.FLAG_ONE_SHOT)).build());
            }
            return;
        } catch (IOException e1) {
            // Reached when closing the input stream fails: the worker is then never started, yet
            // the row is still inserted below.
            e1.printStackTrace();
        }

        // informacion holds the local path and leido starts as 'no'. The table comes from
        // chatActualSh, not from chatEnvio.
        SQLiteDatabase dbwChat = dbChats.getWritableDatabase();

        if (dbwChat != null) {
            dbwChat.execSQL("INSERT INTO '"+
                    sharpref.getString("chatActualSh","") +
                    "' (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES (?, ?, ?, ?, ?, 'no')",
                    new Object[]{filename, sharpref.getString("cod_personaSh", "ERROR_POST"),
                    sharpref.getString("nombreSh", "ERROR_POST")+" "+
                    sharpref.getString("apellido1Sh", "ERROR_POST")+" "+
                    sharpref.getString("apellido2Sh", "ERROR_POST"),
                    path, tipo});
        }

        dbwChat.close();
    }

}
