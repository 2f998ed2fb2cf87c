/*
 * Applies each Firebase Cloud Messaging data message to local chat state, which lives in three
 * places: a per-chat SQLite table, numbered slot keys in the UsrDat shared preferences, and a
 * user-facing cue. onMessageReceived turns the data map into a JSONObject and passes it to
 * createNotification, which branches on the tipo field. mantenimiento wipes the preferences and
 * the database. crearChat and anadirUsuario register a chat and log a system row, while
 * eliminarUsuario and texto append rows. Any other tipo is one Base64 piece of a file, buffered in
 * the datos table until a countdown kept under the file's name says the last piece arrived. After
 * each write, chatActualSh, appSegundoSh and the numMensajesSh counter choose the cue: a local
 * broadcast on INTENT_CHAT_ON, a broadcast on INTENT_MAIN_ON with optional ringtone and vibration,
 * or a status-bar notification.
 */
package com.proyecto.emilioj.diaweb3;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Firebase messaging library calls onMessageReceived once per incoming message. Every effect
 * of a message, from database writes to sounds, happens inside that single call.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService{

    /**
     * Tag for the single Log.d call in this class. That call is made in the anadirUsuario branch
     * when the chat being joined is the one open on screen.
     */
    private static final String TAG = "MyAndroidFCMService";
    /**
     * Action string "1" of the local broadcast sent when chatActualSh equals the message's codChat
     * and appSegundoSh is 1. It is public, static and not final, so any code can reassign it, and
     * every send below reads its current value.
     */
    public static String INTENT_CHAT_ON = "1";
    /**
     * Action string "0" of the local broadcast sent when chatActualSh holds "0" and appSegundoSh
     * is 1. That case is followed by the in-app ringtone and vibration when they are enabled.
     */
    public static String INTENT_MAIN_ON = "0";
    /**
     * The service itself as a Context, used for deleteDatabase, getSystemService and the explicit
     * intents. It is set at construction, so no call order is needed before use.
     */
    private Context context = this;


    /**
     * Only messages with a non-empty data map are processed; others have no effect. JSONException
     * from a missing key, IOException from file writing and ClassNotFoundException are printed and
     * swallowed. A bad message therefore stops midway and keeps whatever it already committed.
     * Unchecked exceptions, such as a SQLite constraint failure, are not caught here.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();

        //handle the data message here
        if(remoteMessage.getData().size() > 0) {

            // The FCM data map holds string values, so the getString calls downstream return them
            // unchanged. A key that a branch needs but the message lacks throws JSONException at
            // the point it is read.
            JSONObject data = new JSONObject(remoteMessage.getData());
            try {
                createNotification(data);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns a chat code into a double-quoted SQLite identifier by doubling any embedded double
     * quote. For example, ab"c becomes "ab""c" and 42 becomes "42". Every statement that names a
     * per-chat table goes through it; the data values are bound with ? except the generated
     * timestamp.
     */
    private static String nombreTabla(String nombre) {
        return "\"" + nombre.replace("\"", "\"\"") + "\"";
    }

    /**
     * The five tipo names are compared exactly and case-sensitively. Any tipo matching none of
     * them reaches the final branch and is treated as a file piece. Each branch finishes its
     * database and preference writes before deciding how to signal the user.
     */
    private void createNotification(JSONObject messageBody) throws JSONException, IOException, ClassNotFoundException {

        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // The default notification ringtone is looked up once per message. It is played directly
        // with r.play() only on the main-screen paths; notifications get the same URI through the
        // builder instead.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);

        // Opens the helper for database DBChats at version 1. The statements below use its chatCod
        // and datos tables, plus one table per chat named by the chat code.
        ChatsSQL dbChats= new ChatsSQL(this,"DBChats",null,1);
        // Each branch closes this handle after its last write. The file branch closes it early,
        // opens a readable handle, then reopens a writable one.
        SQLiteDatabase dbwFBM =dbChats.getWritableDatabase();

        // When no writable database is returned, the message is dropped without any cue.
        if(dbwFBM!=null) {

            // mantenimiento discards the whole preferences file and the chat database, whatever
            // screen is showing. Only the cue that follows depends on the screen state.
            if(messageBody.getString("tipo").compareTo("mantenimiento")==0){
                // This is the main-screen test used throughout: chatActualSh equal to "0" together
                // with appSegundoSh equal to 1. Absent keys read as "" and 2, so a device that
                // never wrote them always takes the notification path.
                if (sharpref.getString("chatActualSh","").compareTo("0")==0&& sharpref.getInt("appSegundoSh", 2) == 1){
                    // commit writes synchronously, so the emptied preferences are on disk before
                    // the database file is deleted.
                    editor.clear();
                    editor.commit();
                    context.deleteDatabase(dbChats.getDatabaseName());
                    dbChats.close();
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context; Android refuses such a start without it.
                    Intent aceptar = new Intent(this,Registro.class);

                    aceptar
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(aceptar);
                }else {
                    editor.clear();
                    editor.commit();
                    context.deleteDatabase(dbChats.getDatabaseName());
                    dbChats.close();
                    Intent main = new Intent(context,MainActivity.class);
                    // Broadcast carrying an explicit MainActivity component. It is separate from
                    // the PendingIntent built next, which opens MainActivity when the notification
                    // is tapped; every notification path below repeats this pair.
                    sendBroadcast(main);
                    Intent intent = new Intent(context,MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity on
                    // tap. FLAG_ONE_SHOT lets the PendingIntent fire only once. Request code 0 is
                    // shared by every PendingIntent this class builds.
                    PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                    Uri notificationSoundURI = null;
                    // A null sound URI leaves the notification silent. The tone is set only when
                    // sonido reads exactly "activado".
                    if (sharpref.getString("sonido","error").compareTo("activado")==0){
                        notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                    // Vibration pattern in milliseconds, alternating a delay and a vibration.
                    // {500,1000} waits half a second and then vibrates for one second; {0,0} gives
                    // no vibration.
                    long[] v = {0,0};
                    if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                        v[0]=500;
                        v[1]=1000;
                    }
                    // The cast is needed because the support builder's setters return the base
                    // builder type. setAutoCancel removes the notification once it is tapped.
                    NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.logotipo_departamento)
                            .setContentTitle("El servicio MDIA ha sido reiniciado.")
                            .setAutoCancel(true)
                            .setSound(notificationSoundURI)
                            .setVibrate(v)
                            .setContentIntent(resultIntent);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Every notification in this class uses id 0 with no tag, so each new one
                    // replaces whichever is showing instead of stacking.
                    notificationManager.notify(0, mNotificationBuilder.build());
                }
            }else if(messageBody.getString("tipo").compareTo("crearChat")==0) {

                // flag ends the scan, and i walks the slot indexes codChatSh0, codChatSh1 and so
                // on.
                boolean flag = true;
                int i = 0;

                // fecha key: year to second, then milliseconds printed with at least two digits.
                // For example, 7 ms ends the string in 07 and 123 ms ends it in 123, giving 16 or
                // 17 digits. fecha is each chat table's primary key, so two rows for one chat in
                // the same millisecond conflict. That insert throws an exception the catches in
                // onMessageReceived do not cover.
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
                Date myDate = new Date();
                String filename = timeStampFormat.format(myDate);

                //llenar los espacios vacios de los sharpreferences
                while (flag) {
                    // Takes the first slot whose key is absent. With slots 0 and 1 taken, the loop
                    // checks 0 and 1, writes at 2 and stops with i at 3. Slots are not searched
                    // for this same codChat, so a repeated crearChat fills one more slot.
                    if (sharpref.getString("codChatSh" + i, "error1341988").compareTo("error1341988") == 0) {
                        editor.putString("codChatSh" + i, messageBody.getString("codChat"));
                        editor.putString("nombreChatSh" + i, messageBody.getString("nombreChat"));
                        editor.commit();
                        flag = false;
                    }
                    i++;
                }

                //CREAR LA TABLA DEL CHAT, INSERTAR CODIGO DE CHAT Y MENSAJE DE QUE HA SIDO CREADO EL CHAT
                dbwFBM.execSQL("CREATE TABLE IF NOT EXISTS " + nombreTabla(messageBody.getString("codChat")) + " (fecha TEXT NOT NULL PRIMARY KEY, codUsuario TEXT NOT NULL, nombre TEXT NOT NULL, informacion TEXT, tipoInfo TEXT, leido TEXT)");
                // REPLACE inserts the code-and-name pair and overwrites any chatCod row it
                // conflicts with on a unique key, instead of failing. Both values are bound, so
                // any characters are allowed.
                dbwFBM.execSQL("REPLACE INTO chatCod (codChat, nombreChat)VALUES (?, ?)", new Object[]{messageBody.getString("codChat"), messageBody.getString("nombreChat")});
                // Opening row of the new chat: codUsuario '1', empty nombre, tipoInfo
                // anadirUsuario and leido 'no'. The timestamp is spliced into the SQL text; it
                // comes from the date format above, not from the message.
                dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', 'Usted ha sido agregado.', 'anadirUsuario', 'no')");
                // No write follows in this branch, so the handle is released before any cue.
                dbwFBM.close();

                // Main screen showing: receivers of the local broadcast are told, and the cue
                // plays in-app instead of as a notification.
                if (sharpref.getString("chatActualSh", "").compareTo("0") == 0 && sharpref.getInt("appSegundoSh", 2) == 1) {
                    // Local broadcasts stay inside this app's process. Receivers registered for
                    // INTENT_MAIN_ON get the extra error set to exito.
                    Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                    intent.putExtra("error", "exito");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    if (sharpref.getString("sonido", "error").compareTo("activado") == 0) {
                        // Plays the ringtone looked up at the top, only when sonido is "activado".
                        r.play();
                    }
                    if (sharpref.getString("vibracion", "error").compareTo("activado") == 0) {
                        // Get instance of Vibrator from current Context
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        // Two back-to-back vibrate calls. Vibrator.vibrate requires the VIBRATE
                        // permission.
                        v.vibrate(500);
                        v.vibrate(1000);
                    }
                }else {


                    // Any other state, including appSegundoSh not being 1 or another chat being
                    // open, posts a status-bar notification naming the new group.
                    Intent main = new Intent(context,MainActivity.class);
                    sendBroadcast(main);
                    Intent intent = new Intent(context,MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                    Uri notificationSoundURI = null;
                    if (sharpref.getString("sonido", "error").compareTo("activado") == 0) {
                        notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                    long[] v = {0, 0};
                    if (sharpref.getString("vibracion", "error").compareTo("activado") == 0) {
                        v[0] = 500;
                        v[1] = 1000;
                    }
                    // The title carries nombreChat after a line break.
                    NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.logotipo_departamento)
                            .setContentTitle("Tiene un nuevo grupo llamado \n" + messageBody.getString("nombreChat"))
                            .setAutoCancel(true)
                            .setSound(notificationSoundURI)
                            .setVibrate(v)
                            .setContentIntent(resultIntent);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(0, mNotificationBuilder.build());
                }

            }else if (messageBody.getString("tipo").compareTo("anadirUsuario")==0){

                // numMensajesSh counts anadirUsuario, eliminarUsuario, texto and completed-file
                // messages; in this class only the clear in mantenimiento lowers it. It is read
                // back after commit, so a value of 1 marks the first message counted since it was
                // last reset.
                int i = sharpref.getInt("numMensajesSh", 0) + 1;
                editor.putInt("numMensajesSh", i);
                editor.commit();

                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
                Date myDate = new Date();
                String filename = timeStampFormat.format(myDate);

                // Both halves below run the same search, register and cue steps. Only the
                // first-message half writes the log line.
                if (sharpref.getInt("numMensajesSh", 0) == 1){

                    // The message targets the chat that is open, so only an in-chat local
                    // broadcast is sent, with no sound and no notification.
                    if (sharpref.getString("chatActualSh","").compareTo(messageBody.getString("codChat"))==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                        i=0;
                        Boolean flag=true;
                        Boolean flag2=true;

                        // Walks the slots from 0 until it meets this chat's code or the first
                        // absent key, where "mal" is the default read for an absent key. If
                        // codChat sits in slot 1, the loop stops with i at 2 and flag2 true. If
                        // slots 0 and 1 hold other codes, the absent key at 2 stops it with i at 3
                        // and flag2 false.
                        while (flag){
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo(messageBody.getString("codChat"))==0){
                                flag=false;
                                // Join notice for a chat already registered here. The new member
                                // names from nombreUsuarios are bound, not spliced into the SQL.
                                dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', ?, 'anadirUsuario', 'no')", new Object[]{"Nuevo usuario agregado. \n"+messageBody.getString("nombreUsuarios")});
                                dbwFBM.close();

                                Intent intent = new Intent(MyFirebaseMessagingService.INTENT_CHAT_ON);
                                intent.putExtra("error","exito");
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            }
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo("mal")==0){
                                flag=false;
                                flag2=false;
                            }
                            i++;
                        }

                        if(!flag2){
                            // Steps back to the absent slot where the loop stopped. In the example
                            // above, 3 becomes 2, the first free index.
                            i-=1;
                        //llenar los espacios vacios de los sharpreferences
                        editor.putString("codChatSh"+i,messageBody.getString("codChat"));
                        // An unknown chat is registered the same way crearChat does it: slot keys,
                        // table, chatCod row and an "Usted ha sido agregado." row.
                        editor.putString("nombreChatSh"+i,messageBody.getString("nombreChat"));
                        editor.commit();

                        //CREAR LA TABLA DEL CHAT, INSERTAR CODIGO DE CHAT Y MENSAJE DE QUE HA SIDO CREADO EL CHAT
                        dbwFBM.execSQL("CREATE TABLE IF NOT EXISTS " + nombreTabla(messageBody.getString("codChat")) + " (fecha TEXT NOT NULL PRIMARY KEY, codUsuario TEXT NOT NULL, nombre TEXT NOT NULL, informacion TEXT, tipoInfo TEXT, leido TEXT)");
                        dbwFBM.execSQL("REPLACE INTO chatCod (codChat, nombreChat)VALUES (?, ?)", new Object[]{messageBody.getString("codChat"), messageBody.getString("nombreChat")});
                        dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', 'Usted ha sido agregado.', 'anadirUsuario', 'no')");
                        dbwFBM.close();

                        Intent intent = new Intent(MyFirebaseMessagingService.INTENT_CHAT_ON);
                        intent.putExtra("error","exito");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);}
                        // Runs whether the chat was found or newly registered. The brace closing
                        // the if sits at the end of the broadcast line above.
                        Log.d(TAG,"unico mensaje chat"+sharpref.getInt("numMensajesSh", 0));

                    }else if (sharpref.getString("chatActualSh","").compareTo("0")==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                        // Same search and registration as the open-chat case, but the broadcast
                        // goes to INTENT_MAIN_ON.
                        i=0;
                        Boolean flag=true;
                        Boolean flag2=true;

                        while (flag){
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo(messageBody.getString("codChat"))==0){
                                flag=false;
                                dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', ?, 'anadirUsuario', 'no')", new Object[]{"Nuevo usuario agregado. \n"+messageBody.getString("nombreUsuarios")});
                                dbwFBM.close();

                                Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                                intent.putExtra("error","exito");
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            }
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo("mal")==0){
                                flag=false;
                                flag2=false;
                            }
                            i++;
                        }

                          if(!flag2){
                        i-=1;
                            //llenar los espacios vacios de los sharpreferences
                            editor.putString("codChatSh"+i,messageBody.getString("codChat"));
                            editor.putString("nombreChatSh"+i,messageBody.getString("nombreChat"));
                            editor.commit();

                         //CREAR LA TABLA DEL CHAT, INSERTAR CODIGO DE CHAT Y MENSAJE DE QUE HA SIDO CREADO EL CHAT
                        dbwFBM.execSQL("CREATE TABLE IF NOT EXISTS " + nombreTabla(messageBody.getString("codChat")) + " (fecha TEXT NOT NULL PRIMARY KEY, codUsuario TEXT NOT NULL, nombre TEXT NOT NULL, informacion TEXT, tipoInfo TEXT, leido TEXT)");
                        dbwFBM.execSQL("REPLACE INTO chatCod (codChat, nombreChat)VALUES (?, ?)", new Object[]{messageBody.getString("codChat"), messageBody.getString("nombreChat")});
                        dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', 'Usted ha sido agregado.', 'anadirUsuario', 'no')");
                        dbwFBM.close();

                        Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                        intent.putExtra("error","exito");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);}

                        // These cues sit after the if, so they play in both outcomes, found or
                        // newly registered.
                        if (sharpref.getString("sonido","error").compareTo("activado")==0){
                            r.play();
                        }
                        if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                            // Get instance of Vibrator from current Context
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                            v.vibrate(1000);
                        }


                    }else {

                        // Neither screen test matched: after the same search, a notification is
                        // posted whose title says which outcome happened.
                        i=0;
                        Boolean flag=true;
                        Boolean flag2=true;
                        // The loop ends either on a match, which sets the message, or on an absent
                        // slot, which makes the if below set it. So the title is never null by the
                        // time the notification is built.
                        String mensaje=null;


                        while (flag){
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo(messageBody.getString("codChat"))==0){
                                flag=false;
                                dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', ?, 'anadirUsuario', 'no')", new Object[]{"Nuevo usuario agregado. \n"+messageBody.getString("nombreUsuarios")});
                                dbwFBM.close();

                                mensaje="Nuevo usuario";
                            }
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo("mal")==0){
                                flag=false;
                                flag2=false;
                            }
                            i++;
                        }


                        if(!flag2){
                            i-=1;
                            //llenar los espacios vacios de los sharpreferences
                            editor.putString("codChatSh"+i,messageBody.getString("codChat"));
                            editor.putString("nombreChatSh"+i,messageBody.getString("nombreChat"));
                            editor.commit();

                            //CREAR LA TABLA DEL CHAT, INSERTAR CODIGO DE CHAT Y MENSAJE DE QUE HA SIDO CREADO EL CHAT
                            dbwFBM.execSQL("CREATE TABLE IF NOT EXISTS " + nombreTabla(messageBody.getString("codChat")) + " (fecha TEXT NOT NULL PRIMARY KEY, codUsuario TEXT NOT NULL, nombre TEXT NOT NULL, informacion TEXT, tipoInfo TEXT, leido TEXT)");
                            dbwFBM.execSQL("REPLACE INTO chatCod (codChat, nombreChat)VALUES (?, ?)", new Object[]{messageBody.getString("codChat"), messageBody.getString("nombreChat")});
                            dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', 'Usted ha sido agregado.', 'anadirUsuario', 'no')");
                            dbwFBM.close();

                            mensaje="Ha sido agregado a un chat";

                        }
                        //ingresar codigo en el sharedpreferences
                        editor.putString("chatActualSh", messageBody.getString("codChat"));
                        // In this state, chatActualSh is overwritten with this chat's code. A
                        // later open-chat test for the same chat still also needs appSegundoSh to
                        // be 1.
                        editor.commit();


                        Intent main = new Intent(context,MainActivity.class);
                        sendBroadcast(main);
                        Intent intent = new Intent(context,MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        Uri notificationSoundURI = null;
                        if (sharpref.getString("sonido","error").compareTo("activado")==0){
                            notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        long[] v = {0,0};
                        if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                            v[0]=500;
                            v[1]=1000;
                        }
                        // The outcome message becomes the title, and the body is left empty.
                        NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.logotipo_departamento)
                                .setContentTitle(mensaje)
                                .setContentText("")
                                .setAutoCancel(true)
                                .setSound(notificationSoundURI)
                                .setVibrate(v)
                                .setContentIntent(resultIntent);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(0, mNotificationBuilder.build());

                    }

                }else {

                    // Later messages go through the same three cases and the same steps as the
                    // first-message half, without the log line.
                    if (sharpref.getString("chatActualSh","").compareTo(messageBody.getString("codChat"))==0&& sharpref.getInt("appSegundoSh", 2) == 1){
                        i=0;
                        Boolean flag=true;
                        Boolean flag2=true;
                        while (flag){
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo(messageBody.getString("codChat"))==0){
                                flag=false;
                                dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', ?, 'anadirUsuario', 'no')", new Object[]{"Nuevo usuario agregado. \n"+messageBody.getString("nombreUsuarios")});
                                dbwFBM.close();

                                Intent intent = new Intent(MyFirebaseMessagingService.INTENT_CHAT_ON);
                                intent.putExtra("error","exito");
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            }
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo("mal")==0){
                                flag=false;
                                flag2=false;
                            }
                            i++;
                        }
                        if(!flag2){
                            i-=1;
                            //llenar los espacios vacios de los sharpreferences
                            editor.putString("codChatSh"+i,messageBody.getString("codChat"));
                            editor.putString("nombreChatSh"+i,messageBody.getString("nombreChat"));
                            editor.commit();

                            //CREAR LA TABLA DEL CHAT, INSERTAR CODIGO DE CHAT Y MENSAJE DE QUE HA SIDO CREADO EL CHAT
                            dbwFBM.execSQL("CREATE TABLE IF NOT EXISTS " + nombreTabla(messageBody.getString("codChat")) + " (fecha TEXT NOT NULL PRIMARY KEY, codUsuario TEXT NOT NULL, nombre TEXT NOT NULL, informacion TEXT, tipoInfo TEXT, leido TEXT)");
                            dbwFBM.execSQL("REPLACE INTO chatCod (codChat, nombreChat)VALUES (?, ?)", new Object[]{messageBody.getString("codChat"), messageBody.getString("nombreChat")});
                            dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', 'Usted ha sido agregado.', 'anadirUsuario', 'no')");
                            dbwFBM.close();

                            Intent intent = new Intent(MyFirebaseMessagingService.INTENT_CHAT_ON);
                            intent.putExtra("error","exito");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
                    }else if (sharpref.getString("chatActualSh","").compareTo("0")==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                        // Main screen again: INTENT_MAIN_ON broadcast from whichever outcome ran,
                        // then the optional ringtone and vibration.
                        i=0;
                        Boolean flag=true;
                        Boolean flag2=true;
                        while (flag){
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo(messageBody.getString("codChat"))==0){
                                flag=false;
                                dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', ?, 'anadirUsuario', 'no')", new Object[]{"Nuevo usuario agregado. \n"+messageBody.getString("nombreUsuarios")});
                                dbwFBM.close();

                                Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                                intent.putExtra("error","exito");
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            }
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo("mal")==0){
                                flag=false;
                                flag2=false;
                            }
                            i++;
                        }
                        if(!flag2){
                            i-=1;
                            //llenar los espacios vacios de los sharpreferences
                            editor.putString("codChatSh"+i,messageBody.getString("codChat"));
                            editor.putString("nombreChatSh"+i,messageBody.getString("nombreChat"));
                            editor.commit();

                            //CREAR LA TABLA DEL CHAT, INSERTAR CODIGO DE CHAT Y MENSAJE DE QUE HA SIDO CREADO EL CHAT
                            dbwFBM.execSQL("CREATE TABLE IF NOT EXISTS " + nombreTabla(messageBody.getString("codChat")) + " (fecha TEXT NOT NULL PRIMARY KEY, codUsuario TEXT NOT NULL, nombre TEXT NOT NULL, informacion TEXT, tipoInfo TEXT, leido TEXT)");
                            dbwFBM.execSQL("REPLACE INTO chatCod (codChat, nombreChat)VALUES (?, ?)", new Object[]{messageBody.getString("codChat"), messageBody.getString("nombreChat")});
                            dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', 'Usted ha sido agregado.', 'anadirUsuario', 'no')");
                            dbwFBM.close();

                            Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                            intent.putExtra("error","exito");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }

                        if (sharpref.getString("sonido","error").compareTo("activado")==0){
                            r.play();
                        }
                        if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                            // Get instance of Vibrator from current Context
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                            v.vibrate(1000);
                        }

                    }else {

                        // In the background case for later messages, unlike eliminarUsuario and
                        // texto, this branch still overwrites chatActualSh and posts the
                        // outcome-specific title.
                        i=0;
                        Boolean flag=true;
                        Boolean flag2=true;
                        String mensaje=null;
                        while (flag){
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo(messageBody.getString("codChat"))==0){
                                flag=false;
                                dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', ?, 'anadirUsuario', 'no')", new Object[]{"Nuevo usuario agregado. \n"+messageBody.getString("nombreUsuarios")});
                                dbwFBM.close();

                                mensaje="Nuevo usuario";
                            }
                            if (sharpref.getString("codChatSh"+i,"mal").compareTo("mal")==0){
                                flag=false;
                                flag2=false;
                            }
                            i++;
                        }
                        if(!flag2){
                            i-=1;
                            //llenar los espacios vacios de los sharpreferences
                            editor.putString("codChatSh"+i,messageBody.getString("codChat"));
                            editor.putString("nombreChatSh"+i,messageBody.getString("nombreChat"));
                            editor.commit();

                            //CREAR LA TABLA DEL CHAT, INSERTAR CODIGO DE CHAT Y MENSAJE DE QUE HA SIDO CREADO EL CHAT
                            dbwFBM.execSQL("CREATE TABLE IF NOT EXISTS " + nombreTabla(messageBody.getString("codChat")) + " (fecha TEXT NOT NULL PRIMARY KEY, codUsuario TEXT NOT NULL, nombre TEXT NOT NULL, informacion TEXT, tipoInfo TEXT, leido TEXT)");
                            dbwFBM.execSQL("REPLACE INTO chatCod (codChat, nombreChat)VALUES (?, ?)", new Object[]{messageBody.getString("codChat"), messageBody.getString("nombreChat")});
                            dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', 'Usted ha sido agregado', 'anadirUsuario', 'no')");
                            dbwFBM.close();

                            mensaje="Ha sido agregado a un chat";
                        }

                        //ingresar codigo en el sharedpreferences
                        editor.putString("chatActualSh", messageBody.getString("codChat"));
                        editor.commit();

                        Intent main = new Intent(context,MainActivity.class);
                        sendBroadcast(main);
                        Intent intent = new Intent(context,MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        Uri notificationSoundURI = null;
                        if (sharpref.getString("sonido","error").compareTo("activado")==0){
                            notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        long[] v = {0,0};
                        if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                            v[0]=500;
                            v[1]=1000;
                        }
                        NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.logotipo_departamento)
                                .setContentTitle(mensaje)
                                .setContentText("")
                                .setAutoCancel(true)
                                .setSound(notificationSoundURI)
                                .setVibrate(v)
                                .setContentIntent(resultIntent);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(0, mNotificationBuilder.build());

                    }

                }

            }else if(messageBody.getString("tipo").compareTo("eliminarUsuario")==0){


                // A member left: the counter is raised and a notice row is written before routing.
                // The chat's slots are not searched here, so the per-chat table must already exist
                // or the insert throws.
                int i = sharpref.getInt("numMensajesSh", 0) + 1;
                editor.putInt("numMensajesSh", i);
                editor.commit();

                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
                Date myDate = new Date();
                String filename = timeStampFormat.format(myDate);

                // The departing user's name is bound into the notice text, and tipoInfo is
                // eliminarUsuario.
                dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES ('" + filename + "', '1', '', ?, 'eliminarUsuario', 'no')", new Object[]{messageBody.getString("nombreUsuario")+", abandonó el chat."});
                dbwFBM.close();


                // On the first counted message, the background case overwrites chatActualSh and
                // names the user in the notification. Later ones post a generic title and leave
                // chatActualSh alone.
                if (sharpref.getInt("numMensajesSh", 0) == 1) {

                    if (sharpref.getString("chatActualSh", "").compareTo(messageBody.getString("codChat")) == 0 && sharpref.getInt("appSegundoSh", 2) == 1) {

                        Intent intent = new Intent(MyFirebaseMessagingService.INTENT_CHAT_ON);
                        intent.putExtra("error","exito");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    }else if (sharpref.getString("chatActualSh", "").compareTo("0") == 0 && sharpref.getInt("appSegundoSh", 2) == 1) {

                        Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                        intent.putExtra("error","exito");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                        if (sharpref.getString("sonido", "error").compareTo("activado") == 0) {
                            r.play();
                        }
                        if (sharpref.getString("vibracion", "error").compareTo("activado") == 0) {
                            // Get instance of Vibrator from current Context
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                            v.vibrate(1000);
                        }
                    } else {
                        // chatActualSh takes this chat's code only on the first counted message.
                        editor.putString("chatActualSh", messageBody.getString("codChat"));
                        editor.commit();

                        Intent main = new Intent(context, MainActivity.class);
                        sendBroadcast(main);
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        Uri notificationSoundURI = null;
                        if (sharpref.getString("sonido", "error").compareTo("activado") == 0) {
                            notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        long[] v = {0, 0};
                        if (sharpref.getString("vibracion", "error").compareTo("activado") == 0) {
                            v[0] = 500;
                            v[1] = 1000;
                        }
                        NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.logotipo_departamento)
                                .setContentTitle("Han abandonado un grupo.")
                                .setContentText(messageBody.getString("nombreUsuario") + ", abandonó el chat.")
                                .setAutoCancel(true)
                                .setSound(notificationSoundURI)
                                .setVibrate(v)
                                .setContentIntent(resultIntent);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(0, mNotificationBuilder.build());
                    }
                }else {

                    // Later messages: the open-chat and main-screen cases are unchanged from the
                    // first-message half.
                    if (sharpref.getString("chatActualSh","").compareTo(messageBody.getString("codChat"))==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                        Intent intent = new Intent(MyFirebaseMessagingService.INTENT_CHAT_ON);
                        intent.putExtra("error","exito");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    }else if (sharpref.getString("chatActualSh","").compareTo("0")==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                        Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                        intent.putExtra("error","exito");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                        if (sharpref.getString("sonido","error").compareTo("activado")==0){
                            r.play();
                        }
                        if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                            // Get instance of Vibrator from current Context
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                            v.vibrate(1000);
                        }
                    }else {

                        // The background notification here has a generic title and empty body.
                        // With id 0 it replaces the earlier, more specific one.
                        Intent main = new Intent(context, MainActivity.class);
                        sendBroadcast(main);
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        Uri notificationSoundURI = null;
                        if (sharpref.getString("sonido", "error").compareTo("activado") == 0) {
                            notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        long[] v = {0, 0};
                        if (sharpref.getString("vibracion", "error").compareTo("activado") == 0) {
                            v[0] = 500;
                            v[1] = 1000;
                        }
                        NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.logotipo_departamento)
                                .setContentTitle("Han abandonado un grupo.")
                                .setContentText("")
                                .setAutoCancel(true)
                                .setSound(notificationSoundURI)
                                .setVibrate(v)
                                .setContentIntent(resultIntent);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(0, mNotificationBuilder.build());
                    }

                }

            }else if (messageBody.getString("tipo").compareTo("texto")==0){

                // Text message: it is counted first, then stored with every field bound, so the
                // text may contain quotes or line breaks.
                int i = sharpref.getInt("numMensajesSh", 0) + 1;
                editor.putInt("numMensajesSh", i);
                editor.commit();

                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
                Date myDate = new Date();
                String filename = timeStampFormat.format(myDate);

                // tipoInfo stores the tipo value itself, which is always "texto" in this branch.
                // codUsuario and nombre come from the message's sender fields.
                dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES (?, ?, ?, ?, ?, 'no')", new Object[]{filename, messageBody.getString("codUsuario"), messageBody.getString("nombre"), messageBody.getString("text"), messageBody.getString("tipo")});
                dbwFBM.close();


                // Routing mirrors eliminarUsuario. The first counted background message shows its
                // text; later ones show "Nuevos mensajes".
                if (sharpref.getInt("numMensajesSh", 0)==1){
                    if (sharpref.getString("chatActualSh","").compareTo(messageBody.getString("codChat"))==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                        Intent intent = new Intent(MyFirebaseMessagingService.INTENT_CHAT_ON);
                        intent.putExtra("error","exito");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                    }else if (sharpref.getString("chatActualSh","").compareTo("0")==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                        Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                        intent.putExtra("error","exito");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                        if (sharpref.getString("sonido","error").compareTo("activado")==0){
                            r.play();
                        }
                        if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                            // Get instance of Vibrator from current Context
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                            v.vibrate(1000);
                        }
                    }else {

                        // Only the first counted message in the background records this chat in
                        // chatActualSh.
                        editor.putString("chatActualSh", messageBody.getString("codChat"));
                        editor.commit();

                        Intent main = new Intent(context,MainActivity.class);
                        sendBroadcast(main);
                        Intent intent = new Intent(context,MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        Uri notificationSoundURI = null;
                        if (sharpref.getString("sonido","error").compareTo("activado")==0){
                            notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        long[] v = {0,0};
                        if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                            v[0]=500;
                            v[1]=1000;
                        }
                        // The message text becomes the notification body.
                        NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.logotipo_departamento)
                                .setContentTitle("Nuevo mensaje")
                                .setContentText(messageBody.getString("text"))
                                .setAutoCancel(true)
                                .setSound(notificationSoundURI)
                                .setVibrate(v)
                                .setContentIntent(resultIntent);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(0, mNotificationBuilder.build());

                    }

                }else {

                    if (sharpref.getString("chatActualSh","").compareTo(messageBody.getString("codChat"))==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                        Intent intent = new Intent(MyFirebaseMessagingService.INTENT_CHAT_ON);
                        intent.putExtra("error","exito");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                    }else if (sharpref.getString("chatActualSh","").compareTo("0")==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                        Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                        intent.putExtra("error","exito");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                        if (sharpref.getString("sonido","error").compareTo("activado")==0){
                            r.play();
                        }
                        if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                            // Get instance of Vibrator from current Context
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                            v.vibrate(1000);
                        }
                    }else {

                        // Later background messages share one generic notification title and have
                        // no body.
                        Intent main = new Intent(context,MainActivity.class);
                        sendBroadcast(main);
                        Intent intent = new Intent(context,MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                        Uri notificationSoundURI = null;
                        if (sharpref.getString("sonido","error").compareTo("activado")==0){
                            notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        long[] v = {0,0};
                        if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                            v[0]=500;
                            v[1]=1000;
                        }
                        NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.logotipo_departamento)
                                .setContentTitle("Nuevos mensajes")
                                .setAutoCancel(true)
                                .setSound(notificationSoundURI)
                                .setVibrate(v)
                                .setContentIntent(resultIntent);
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(0, mNotificationBuilder.build());
                    }

                }

            }else {

                // Any other tipo carries one Base64 piece of a file. All pieces of a file share
                // nombreArchivo, which also names a preferences key holding a countdown. The datos
                // table holds the pieces that arrived before the last one. tipo supplies both the
                // subfolder and the extension.
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
                Date myDate = new Date();
                String filename = timeStampFormat.format(myDate);

                // This piece triggers assembly when the countdown reads "2" or the whole file came
                // in one piece. With size 3, the first piece finds no key and stores "3", the
                // second finds "3" and leaves "2", and the third finds "2" and assembles. The
                // countdown key shares the UsrDat namespace with keys such as chatActualSh.
                if (sharpref.getString(messageBody.getString("nombreArchivo"),"mal").compareTo("2")==0 || messageBody.getString("size").compareTo("1")==0){
                    // The writable handle is closed before a readable one is opened from the same
                    // helper. A writable handle is opened again after the file is written.
                    dbwFBM.close();
                    SQLiteDatabase dbrFBM = dbChats.getReadableDatabase();
                    // partes is indexed by piece number, and index 0 is never written out.
                    Vector<String> partes = new Vector<String>();
                    if(dbrFBM!=null){
                        // Returns every piece stored so far for this file, each with its text and
                        // its number.
                        Cursor datos = dbrFBM.rawQuery("SELECT informacion, numero FROM 'datos' WHERE nombre= ?", new String[]{messageBody.getString("nombreArchivo")});
                        // Two places beyond the stored rows: one for this message's own piece and
                        // one for index 0. With two stored rows, the vector has indexes 0 to 3,
                        // which fits pieces numbered 1 to 3.
                        partes.add("");
                        partes.add("");
                        if(datos.moveToFirst()){
                            do{
                                // The first pass only sizes the vector, one place per row. The
                                // second pass, after moving back to the first row, fills those
                                // places.
                                partes.add("");
                            }while(datos.moveToNext());
                            datos.moveToFirst();
                            do {
                                // numero is kept as text and parsed here. A value beyond the last
                                // index makes Vector.set throw ArrayIndexOutOfBoundsException,
                                // which is not caught.
                                partes.set(Integer.parseInt(datos.getString(1)),datos.getString(0));
                            }while (datos.moveToNext());
                        }
                        datos.close();
                    }
                    dbrFBM.close();
                    // This message's own piece goes straight into the vector and is never stored
                    // in datos.
                    partes.set(Integer.parseInt(messageBody.getString("numero")),messageBody.getString("text"));
                    // Writing starts from the highest index and counts down.
                    int i=partes.size()-1;

                    // Folder is the directorio preference followed by the first five characters of
                    // tipo; for image/png it ends in image. The strings are joined as is, so
                    // directorio must end with a separator. A tipo shorter than five characters
                    // throws here.
                    File path = new File(sharpref.getString("directorio","mal")+messageBody.getString("tipo").substring(0,5));
                    // Finds the extension after the last slash by scanning backwards one character
                    // at a time, with b always one past a. For image/png (length 9), positions 8,
                    // 7 and 6 are not a slash. At 5 the slash sets a to 0, which ends the loop
                    // with b at 5; the increment below makes it 6, so the extension is png.
                    int b =messageBody.getString("tipo").length();
                    for (int a = messageBody.getString("tipo").length()-1; a>0;a--){
                        if (messageBody.getString("tipo").substring(a,b).compareTo("/")==0){
                            a=0;
                        }
                        b--;
                    }
                    // With no slash at all, b ends at 1 and becomes 2, so the extension is
                    // everything from the third character on.
                    b++;
                    // createTempFile inserts characters between the timestamp prefix and the
                    // extension so the name is new in that folder, and creates the file empty. It
                    // throws IOException when the folder cannot hold it.
                    File archivo = File.createTempFile(filename, "."+messageBody.getString("tipo").substring(b,messageBody.getString("tipo").length()), path);
                    OutputStream outputStream = new FileOutputStream(archivo);

                    // Decodes and appends places from the highest index down to 1. With pieces
                    // numbered 1 to 3, the file holds piece 3's bytes, then 2's, then 1's. A place
                    // never filled holds "" and adds nothing.
                    while(i!=0){
                        // Each piece is decoded separately, so every piece must be a complete
                        // Base64 string on its own.
                        byte[] datos = Base64.decode(partes.get(i).getBytes("UTF-8"),Base64.DEFAULT);
                        outputStream.write(datos);
                        i--;
                    }
                    outputStream.close();


                    // A writable handle again, for the chat row and the cleanup.
                    dbwFBM = dbChats.getWritableDatabase();
                    // The chat row stores the file's absolute path as informacion and the
                    // five-character type prefix as tipoInfo. The sender fields are bound as in
                    // texto.
                    dbwFBM.execSQL("INSERT INTO " + nombreTabla(messageBody.getString("codChat")) + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido) VALUES (?, ?, ?, ?, ?, 'no')", new Object[]{filename, messageBody.getString("codUsuario"), messageBody.getString("nombre"), archivo.getAbsolutePath(), messageBody.getString("tipo").substring(0,5)});
                    // This file's pieces leave datos once the file exists, and the countdown key
                    // is removed next. A later file with the same nombreArchivo therefore starts
                    // fresh.
                    dbwFBM.execSQL("DELETE FROM 'datos' WHERE nombre= ?", new Object[]{messageBody.getString("nombreArchivo")});
                    dbwFBM.close();

                    editor.remove(messageBody.getString("nombreArchivo"));
                    editor.commit();

                    // Only a finished file is counted; intermediate pieces never reach the counter
                    // or any cue.
                    int u = sharpref.getInt("numMensajesSh", 0) + 1;
                    editor.putInt("numMensajesSh", u);
                    editor.commit();


                    // Routing follows texto. The first background notification names the type
                    // prefix, for example "Nuevo image" for image/png.
                    if (sharpref.getInt("numMensajesSh", 0)==1){
                        if (sharpref.getString("chatActualSh","").compareTo(messageBody.getString("codChat"))==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                            Intent intent = new Intent(MyFirebaseMessagingService.INTENT_CHAT_ON);
                            intent.putExtra("error","exito");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                        }else if (sharpref.getString("chatActualSh","").compareTo("0")==0&& sharpref.getInt("appSegundoSh", 2) == 1){


                            Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                            intent.putExtra("error","exito");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                            if (sharpref.getString("sonido","error").compareTo("activado")==0){
                                r.play();
                            }
                            if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                                // Get instance of Vibrator from current Context
                                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(500);
                                v.vibrate(1000);
                            }
                        }else {
                            editor.putString("chatActualSh", messageBody.getString("codChat"));
                            editor.commit();

                            Intent main = new Intent(context, MainActivity.class);
                            sendBroadcast(main);
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                            Uri notificationSoundURI = null;
                            if (sharpref.getString("sonido", "error").compareTo("activado") == 0) {
                                notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            }
                            long[] v = {0, 0};
                            if (sharpref.getString("vibracion", "error").compareTo("activado") == 0) {
                                v[0] = 500;
                                v[1] = 1000;
                            }
                            // The title is built from the same five-character prefix used for the
                            // folder and for tipoInfo.
                            NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.logotipo_departamento)
                                    .setContentTitle("Nuevo " + messageBody.getString("tipo").substring(0, 5))
                                    .setAutoCancel(true)
                                    .setSound(notificationSoundURI)
                                    .setVibrate(v)
                                    .setContentIntent(resultIntent);
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(0, mNotificationBuilder.build());

                        }
                    }else {

                        if (sharpref.getString("chatActualSh","").compareTo(messageBody.getString("codChat"))==0&& sharpref.getInt("appSegundoSh", 2) == 1){

                            Intent intent = new Intent(MyFirebaseMessagingService.INTENT_CHAT_ON);
                            intent.putExtra("error","exito");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                        }else if (sharpref.getString("chatActualSh","").compareTo("0")==0&& sharpref.getInt("appSegundoSh", 2) == 1){


                            Intent intent = new Intent(MyFirebaseMessagingService.INTENT_MAIN_ON);
                            intent.putExtra("error","exito");
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);


                            if (sharpref.getString("sonido","error").compareTo("activado")==0){
                                r.play();
                            }
                            if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                                // Get instance of Vibrator from current Context
                                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(500);
                                v.vibrate(1000);
                            }
                        }else {

                            // Later finished files in the background share the generic "Nuevos
                            // mensajes" notification.
                            Intent main = new Intent(context,MainActivity.class);
                            sendBroadcast(main);
                            Intent intent = new Intent(context,MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent resultIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                            Uri notificationSoundURI = null;
                            if (sharpref.getString("sonido","error").compareTo("activado")==0){
                                notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            }
                            long[] v = {0,0};
                            if (sharpref.getString("vibracion","error").compareTo("activado")==0){
                                v[0]=500;
                                v[1]=1000;
                            }
                            NotificationCompat.Builder mNotificationBuilder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.logotipo_departamento)
                                    .setContentTitle("Nuevos mensajes")
                                    .setAutoCancel(true)
                                    .setSound(notificationSoundURI)
                                    .setVibrate(v)
                                    .setContentIntent(resultIntent);
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(0, mNotificationBuilder.build());
                        }

                    }

                }else {
                    // Not the last piece: it is stored with its number for the assembly step.
                    dbwFBM.execSQL("INSERT INTO 'datos' (nombre, informacion, numero) VALUES (?, ?, ?)", new Object[]{messageBody.getString("nombreArchivo"), messageBody.getString("text"), messageBody.getString("numero")});
                    dbwFBM.close();


                // The first piece of a file creates the countdown from size, and each later piece
                // lowers it by one. After k pieces the value is size minus k plus 1, so it reads
                // "2" when exactly one piece is still missing.
                if (sharpref.getString(messageBody.getString("nombreArchivo"),"mal").compareTo("mal")==0){
                    editor.putString(messageBody.getString("nombreArchivo"),messageBody.getString("size"));
                    editor.commit();

                   }else {

                    // The key exists in this branch, so the "-1" default is not reached. A stored
                    // value that is not a number throws NumberFormatException, which is not
                    // caught.
                    int numero = Integer.parseInt(sharpref.getString(messageBody.getString("nombreArchivo"),"-1"));
                    numero--;
                    editor.putString(messageBody.getString("nombreArchivo"), String.valueOf(numero));
                    editor.commit();
                    }
                }

        }
    }
    }

}
