/*
 * Runs the screen for one chat: it rebuilds the conversation from the chat's local table, sends
 * typed text and recorded audio to the server, and lets the user leave the chat. The current chat
 * code, the user's identity, server settings and several flags all live in the private "UsrDat"
 * preferences. Each outgoing message is first written to the table and drawn at once while a
 * background thread posts it; an error reply deletes that row again, and with no network the data
 * goes to the SinConexion service instead. Failures are reported through a local broadcast when
 * appSegundoSh is 1, which onResume sets and onPause clears, and otherwise through a system
 * notification. New messages arriving while the screen is shown reach myReceiver, which calls
 * chatPrimer to append only the unread rows and mark them read.
 */
package com.proyecto.emilioj.diaweb3;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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

/**
 * Activity that also listens to its own navigation drawer; the drawer header shows the stored name
 * and email of the user.
 */
public class Chat extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * The activity itself, kept in a field so the anonymous listeners and background threads can
     * hand a Context to system services, PostMensaje, broadcasts and notifications.
     */
    private Context context = this;
    /**
     * File of the latest audio recording: microfonoGrabar creates it and microfonoParar reads,
     * sends and stores its path, so microfonoParar depends on microfonoGrabar having run first.
     */
    private File archivo;
    /**
     * True from recorder.start in microfonoGrabar until microfonoParar or onPause stops it.
     */
    private Boolean grabando = false;
    /**
     * Rebuilt by every microfonoGrabar call; microfonoParar and onPause stop and release it only
     * while grabando is true.
     */
    private MediaRecorder recorder;
    /**
     * Input box for text messages; the send handler reads it first and clears it last.
     */
    private EditText texto;
    /**
     * Vertical container the message rows are appended to, in table order, by onCreate,
     * chatPrimer, the send button and microfonoParar.
     */
    private ViewGroup layaout;
    /**
     * Scroll view around layaout; after rows are added it is scrolled to the bottom in a posted
     * task, so the scroll happens after the new views are laid out.
     */
    private ScrollView scrollView;
    private MediaPlayer player;
    /**
     * Every audio row's MediaPlayer, released when the screen is destroyed.
     */
    private ArrayList<MediaPlayer> reproductores = new ArrayList<>();

    /**
     * Action string of the local broadcasts this screen sends when a text, an audio or leaving the
     * chat fails; the intent carries an "error" extra of "error" or "salir" that myReceiver
     * branches on.
     */
    public static String INTENT_ERROR = "2";

    /**
     * Handler created with the activity on the main thread, so the audio progress refreshes it
     * runs may touch the views; onDestroy clears every task still pending on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Shared by every audio row: true while one of them is playing. A row's play button starts it
     * only when this is false and pauses only when it is true, so the buttons never start a second
     * clip while one plays.
     */
    private Boolean mediaPlayerEstado = false;

    private String direccionWeb;
    /**
     * App indexing client; built at the end of onCreate, connected in onStart and disconnected in
     * onStop, so onCreate must run before onStart uses it.
     */
    private GoogleApiClient client;

    /**
     * Needs API 17 because the unread marker below calls setTextAlignment without a version check,
     * unlike every other row.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        layaout = (ViewGroup)findViewById(R.id.contentChat);
        scrollView = (ScrollView)findViewById(R.id.scrollViewChat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's menu icon to the drawer; syncState draws the icon in the
        // state the drawer is currently in.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The first header view holds the name and email labels filled from the preferences below.
        View header = navigationView.getHeaderView(0);
        TextView nombretextView = (TextView) header.findViewById(R.id.nombreMenu);
        TextView correotextView = (TextView) header.findViewById(R.id.correoMenu);

        // All user data, server settings and chat state are read from the private "UsrDat"
        // preferences; the empty defaults leave the header blank when nothing is stored.
        SharedPreferences sharpref = getSharedPreferences(
                "UsrDat", Context.MODE_PRIVATE);
        nombretextView.setText(sharpref.getString("nombreSh",""));
        correotextView.setText(sharpref.getString("emailSh",""));

        // Kept final so the unread count read while rebuilding the list can be subtracted from
        // numMensajesSh after the loop.
        final SharedPreferences.Editor editor = sharpref.edit();

        // Helper for the local chat database; each chat has its own table named after the chat
        // code, and this one instance is shared with the send button's thread.
        final ChatsSQL dbChats = new ChatsSQL(this, "DBChats", null, 1);

        texto = (EditText) findViewById(R.id.texto);
        ImageButton enviar = (ImageButton) findViewById(R.id.enviar);
        final ImageButton micro = (ImageButton) findViewById(R.id.micro);

        // One-element array so the click listener can change the recording state; false means
        // idle, so the first tap starts recording.
        final Boolean[] microfonoEstado = {false};

        // Walks the indexed list codChatSh0, codChatSh1, and so on, looking for the current chat
        // code, and titles the screen with the name stored at the same index. For example, when
        // chatActualSh equals codChatSh2 the title becomes nombreChatSh2. The loop ends only on a
        // match, so the current chat must be present in the list.
        Boolean flag = true;
        int k = 0;
        while (flag) {
            if (sharpref.getString("chatActualSh", "mal").compareTo(sharpref.getString("codChatSh"+k, "error")) == 0) {
                setTitle(sharpref.getString("nombreChatSh" + k, ""));
                flag = false;
            }
            k++;
        }

        // The microphone button toggles: the first tap shows the pause icon and starts recording,
        // the next restores the microphone icon and stops, sends and displays the recording.
        micro.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!microfonoEstado[0]){
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_media_pause);
                    microfonoEstado[0] = true;
                    micro.setImageBitmap(bmp);
                    microfonoGrabar();
                } else{
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                            R.drawable.micro);
                    microfonoEstado[0] = false;
                    micro.setImageBitmap(bmp);
                    microfonoParar();
                }
            }
        });

        // Sends the typed text. The row is stored and drawn at once on the main thread while a
        // background thread posts it, so the screen does not wait for the server.
        enviar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Captured before the thread starts because the box is cleared at the end of this
                // handler, before the thread may have read it.
                final String texto_dat = texto.getText().toString();

                // The timestamp serves as the row's fecha key and as the file name sent with the
                // message; its first 14 characters are year, month, day, hour, minute and second,
                // which the label below splits back out.
                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
                Date myDate = new Date();
                final String filename = timeStampFormat.format(myDate);

                // Read once here so the thread's cleanup deletes from the same table the row is
                // inserted into.
                final String chatActual = sharpref.getString("chatActualSh", "");

                new Thread(new Runnable() {
                    public void run() {

                        // Network state is checked on the thread; without an active, available and
                        // connected network the message goes to SinConexion instead of the server.
                        ConnectivityManager cm = (ConnectivityManager)
                                context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {

                            // execute(...).get() blocks this background thread until PostMensaje
                            // yields the reply text. The arguments keep a fixed order: user code,
                            // chat, content, type, full name, part number, file name, part count,
                            // hash, server, port and folder; a text message leaves part number and
                            // part count empty.
                            PostMensaje postMensaje = new PostMensaje(context);
                            try {
                                String post = postMensaje.execute(sharpref.getString("cod_personaSh", "ERROR_POST"), //codigo usuario
                                        sharpref.getString("chatActualSh", "ERROR_CHAT"), //chat actual
                                        texto_dat, //texto enviado
                                        "texto", //tipo de dato
                                        sharpref.getString("nombreSh", "ERROR_POST") + " "
                                                + sharpref.getString("apellido1Sh", "ERROR_POST")
                                                + " " + sharpref.getString("apellido2Sh", "ERROR_POST"), //Nombre persona
                                        "", //Numero de parte si son varias
                                        filename, //Nombre de archivo
                                        "",
                                        sharpref.getString("hash", "ERROR_POST"),
                                        sharpref.getString("servidor", ""),
                                        sharpref.getString("puerto", ""),
                                        sharpref.getString("carpeta", "")).get();
                                // The reply must be JSON with a "respuesta" field; a parse failure
                                // lands in the JSONException catch and the local row is kept.
                                JSONObject object = new JSONObject(post);

                                // An error reply undoes the local insert by deleting the row whose
                                // fecha is this message's timestamp.
                                if (object.getString("respuesta").compareTo("error") == 0) {
                                    SQLiteDatabase dbwChat = dbChats.getWritableDatabase();

                                    if (dbwChat != null) {
                                        dbwChat.execSQL("DELETE FROM '" + chatActual + "' WHERE fecha = '" + filename + "'");
                                    }
                                    dbwChat.close();
                                    // appSegundoSh is 1 only between onResume and onPause or
                                    // onUserLeaveHint, so the failure goes to a receiver while the
                                    // screen is in front; otherwise, including the default 2 when
                                    // the key was never written, a notification is raised.
                                    if(sharpref.getInt("appSegundoSh", 2)==1){
                                        Intent intent = new Intent(Chat.INTENT_ERROR);
                                        intent.putExtra("error","error");
                                        intent.putExtra("tipo","texto");
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    } else{
                                        Intent main = new Intent(context, MainActivity.class);
                                        sendBroadcast(main);
                                        Intent intent = new Intent(context, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // Tapping the notification opens MainActivity once;
                                        // CLEAR_TOP drops the activities above an existing
                                        // instance of it.
                                        PendingIntent resultIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                                                PendingIntent.FLAG_ONE_SHOT);

                                        // Sound follows the "sonido" setting; a null sound leaves
                                        // the notification silent.
                                        Uri notificationSoundURI = null;
                                        if (sharpref.getString("sonido", "error").compareTo("activado") == 0) {
                                            notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                        }

                                        // Vibration follows the "vibracion" setting; the {0, 0}
                                        // pattern gives no vibration, while {500, 1000} waits half
                                        // a second and then vibrates for one second.
                                        long[] v = {0, 0};
                                        if (sharpref.getString("vibracion", "error").compareTo("activado") == 0) {
                                            v = new long[]{500, 1000};
                                        }

                                        NotificationCompat.Builder mNotificationBuilder =
                                                (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                                                        .setSmallIcon(R.drawable.logotipo_departamento)
                                                        .setContentTitle("Texto no enviado")
                                                        .setContentText("")
                                                        .setAutoCancel(true)
                                                        .setSound(notificationSoundURI)
                                                        .setVibrate(v)
                                                        .setContentIntent(resultIntent);

                                        NotificationManager notificationManager =
                                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                        // Id 0 is used for every failure notification in this
                                        // class, so a newer one replaces one that is still
                                        // showing.
                                        notificationManager.notify(0, mNotificationBuilder.build());
                                    }
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            // SinConexion receives the same data as extras under its own keys,
                            // without the server settings, so it can send the message later.
                            Intent msgIntent = new Intent(Chat.this, SinConexion.class);
                            msgIntent.putExtra("codUsuario", sharpref.getString("cod_personaSh", "ERROR_POST")); //codigo usuario
                            msgIntent.putExtra("codChat", chatActual); //chat actual
                            msgIntent.putExtra("text", texto_dat); //texto enviado
                            msgIntent.putExtra("tipo", "texto"); //tipo de dato
                            msgIntent.putExtra("nombre", sharpref.getString("nombreSh", "ERROR_POST") + " "
                                    + sharpref.getString("apellido1Sh", "ERROR_POST")
                                    + " " + sharpref.getString("apellido2Sh", "ERROR_POST")); //Nombre persona
                            msgIntent.putExtra("numero", ""); //Numero de parte si son varias
                            msgIntent.putExtra("nombreArchivo", filename); //Nombre de archivo
                            msgIntent.putExtra("size", "");
                            msgIntent.putExtra("hash", sharpref.getString("hash", "ERROR_POST"));
                            startService(msgIntent);
                        }
                    }
                }).start();

                // The text is stored as already read under the timestamp key, with the values
                // bound as arguments; only the table name, the chat code, is placed into the
                // statement text.
                SQLiteDatabase dbwChat = dbChats.getWritableDatabase();
                if (dbwChat != null) {
                    dbwChat.execSQL("INSERT INTO '" + chatActual + "'" + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido)"
                            + " VALUES (?, ?, ?, ?, 'texto', 'si')",
                            new Object[]{filename, sharpref.getString("cod_personaSh", "ERROR_POST"),
                                    sharpref.getString("nombreSh", "ERROR_POST") + " " + sharpref.getString("apellido1Sh", "ERROR_POST")
                                            + " " + sharpref.getString("apellido2Sh", "ERROR_POST"),
                                    texto_dat});
                }
                dbwChat.close();

                // Two rows per message: a small black label with time and sender, then the text
                // itself in large blue type, both right-aligned on API 17 and later as the user's
                // own.
                LayoutInflater inflater = LayoutInflater.from(Chat.this);
                final LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.frases, null, false);
                TextView frases = (TextView) linearLayout.findViewById(R.id.frase);
                frases.setTextColor(Color.parseColor("#000000"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    frases.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                }
                frases.setTextSize(10);
                // Characters 0 to 3, 4 to 5 and 6 to 7 become year/month/day, and 8 to 9, 10 to 11
                // and 12 to 13 become hour:minute:second, giving the form YYYY/MM/DD/hh:mm:ss with
                // the full name on a second line.
                frases.setText(filename.substring(0, 4)+"/"+filename.substring(4, 6)+"/"+filename.substring(6, 8)+"/"+ //año,mes,día
                        filename.substring(8, 10)+":"+filename.substring(10, 12)+":"+filename.substring(12, 14)+"\n"+ //hora,min,seg
                        sharpref.getString("nombreSh", "")+" "+sharpref.getString("apellido1Sh", "")+" "+
                        sharpref.getString("apellido2Sh", "")); //nombre + usuario
                layaout.addView(linearLayout);

                LinearLayout linearLayout1 = (LinearLayout) LayoutInflater.from(Chat.this).inflate(R.layout.frases, null, false);
                TextView frases1 = (TextView) linearLayout1.findViewById(R.id.frase);
                frases1.setTextColor(Color.parseColor("#3F51B5"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    frases1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                }
                frases1.setTextSize(20);
                frases1.setText(texto_dat);
                layaout.addView(linearLayout1);

                // Posted so the scroll runs after the two new rows have been measured; scrolling
                // at once would stop short of them.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });

                texto.setText("");
            }
        });

        // Rebuilds the whole conversation from the chat table in row order. Columns are 0 fecha, 1
        // sender code, 2 name, 3 content or file path, 4 type and 5 read flag.
        SQLiteDatabase dbrChat = dbChats.getReadableDatabase();
        if (dbrChat != null){
            Cursor chatActual = dbrChat.rawQuery("SELECT fecha, codUsuario, nombre, informacion, tipoInfo, leido"
                    + " FROM '"+sharpref.getString("chatActualSh", "")+ "'", null);

            // Counts unread rows; only the first one gets the NO LEIDO marker, so the marker sits
            // just above the first unread message. For example, with five rows of which the last
            // two are unread, the marker appears before row four and value ends at 2.
            int value = 0;
            if (chatActual.moveToFirst()){
                do{
                    if(chatActual.getString(5).compareTo("no") == 0) {
                        value++;
                        if(value == 1) {
                            LayoutInflater inflater2 = LayoutInflater.from(this);
                            LinearLayout linearLayout2 = (LinearLayout) inflater2.inflate(R.layout.frases, null, false);
                            TextView frases2 = (TextView) linearLayout2.findViewById(R.id.frase);
                            frases2.setTextColor(Color.parseColor("#000000"));
                            frases2.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            frases2.setTextSize(15);
                            frases2.setText("NO LEIDO \n");
                            layaout.addView(linearLayout2);
                        }
                    }

                    // Every row first gets a small black label with its time and sender name,
                    // built from fecha the same way as for a sent message.
                    LayoutInflater inflater = LayoutInflater.from(this);
                    final LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.frases, null, false);
                    TextView frases = (TextView) linearLayout.findViewById(R.id.frase);
                    frases.setTextColor(Color.parseColor("#000000"));
                    // Rows sent by this user are right-aligned; join and leave notices are
                    // centered, and as that check runs second it wins.
                    if(chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            frases.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        }
                    }
                    if(chatActual.getString(4).compareTo("anadirUsuario") == 0 || chatActual.getString(4).compareTo("eliminarUsuario") == 0){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            frases.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                    }
                    frases.setTextSize(10);
                    frases.setText(
                            chatActual.getString(0).substring(0, 4)+"/"+chatActual.getString(0).substring(4, 6)+"/"+chatActual.getString(0).substring(6, 8)+"/"+ //año,mes,día
                                    chatActual.getString(0).substring(8, 10)+":"+chatActual.getString(0).substring(10, 12)+":"+chatActual.getString(0).substring(12, 14)+"\n"+ //hora,min,seg
                                    chatActual.getString(2)); //nombre + usuario
                    layaout.addView(linearLayout);

                    // Text and membership notices show their content on a large line: blue for own
                    // messages, green for others, and red and centered for notices.
                    if (chatActual.getString(4).compareTo("texto") == 0 || chatActual.getString(4).compareTo("anadirUsuario") == 0
                            || chatActual.getString(4).compareTo("eliminarUsuario") == 0) {
                        LayoutInflater inflater1 = LayoutInflater.from(this);
                        LinearLayout linearLayout1 = (LinearLayout) inflater1.inflate(R.layout.frases, null, false);
                        TextView frases1 = (TextView) linearLayout1.findViewById(R.id.frase);
                        if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                            frases1.setTextColor(Color.parseColor("#3F51B5"));
                        } else {
                            frases1.setTextColor(Color.parseColor("#2d572c"));
                        }
                        if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                frases1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                            }
                        }
                        if (chatActual.getString(4).compareTo("anadirUsuario") == 0 || chatActual.getString(4).compareTo("eliminarUsuario") == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                frases1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            }
                            frases1.setTextColor(Color.parseColor("#ff0000"));
                        }
                        frases1.setTextSize(20);
                        frases1.setText(chatActual.getString(3) + "\n");
                        layaout.addView(linearLayout1);
                    } else if (chatActual.getString(4).compareTo("image") == 0) {
                        LayoutInflater inflater1 = LayoutInflater.from(this);

                        if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                            RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.imagender, null, false);
                            ImageButton imageButton = (ImageButton)relativeLayout1.findViewById(R.id.imagender);

                            // The content column holds a local file path, turned into a file URI
                            // for the content resolver.
                            Uri uri = Uri.fromFile(new File(chatActual.getString(3)));

                            InputStream is = null;
                            try {
                                is = getContentResolver().openInputStream(uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
                            imageButton.setImageBitmap(bitmap);
                            layaout.addView(relativeLayout1);

                            // Copied into a final local because the cursor moves on before the
                            // click happens.
                            final String path = chatActual.getString(3);
                            imageButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    Intent mostrarImagen = new Intent(Chat.this, MostrarImagen.class);
                                    mostrarImagen.putExtra("path", path);
                                    startActivity(mostrarImagen);

                                }
                            });

                        } else {
                            RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.imagenizq, null, false);
                            ImageButton imageButton = (ImageButton) relativeLayout1.findViewById(R.id.imagenizq);

                            Uri uri = Uri.fromFile(new File(chatActual.getString(3)));

                            InputStream is = null;
                            try {
                                is = getContentResolver().openInputStream(uri);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
                            imageButton.setImageBitmap(bitmap);
                            layaout.addView(relativeLayout1);

                            final String path = chatActual.getString(3);
                            imageButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    Intent mostrarImagen = new Intent(Chat.this, MostrarImagen.class);
                                    mostrarImagen.putExtra("path", path);
                                    startActivity(mostrarImagen);

                                }
                            });
                        }
                    } else if (chatActual.getString(4).compareTo("video") == 0) {
                        LayoutInflater inflater1 = LayoutInflater.from(this);
                        if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                            RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.videoder, null, false);
                            final VideoView videoView = (VideoView)relativeLayout1.findViewById(R.id.videoder);

                            MediaController mediaController = new MediaController(this);
                            videoView.setMediaController(mediaController);

                            Uri uri = Uri.fromFile(new File(chatActual.getString(3)));


                            videoView.setVideoURI(uri);
                            videoView.requestFocus();
                            layaout.addView(relativeLayout1);

                            final String path = chatActual.getString(3);
                            videoView.setOnTouchListener(new View.OnTouchListener() {

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    Intent mostrarVideo = new Intent(Chat.this, MostrarVideo.class);
                                    mostrarVideo.putExtra("path", path);
                                    startActivity(mostrarVideo);

                                    return true;
                                }

                            });

                        } else {
                            RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.videoizq, null, false);
                            final VideoView videoView = (VideoView)relativeLayout1.findViewById(R.id.videoizq);

                            MediaController mediaController = new MediaController(this);
                            videoView.setMediaController(mediaController);

                            Uri uri = Uri.fromFile(new File(chatActual.getString(3)));

                            videoView.setVideoURI(uri);
                            videoView.requestFocus();
                            layaout.addView(relativeLayout1);

                            final String path = chatActual.getString(3);
                            videoView.setOnTouchListener(new View.OnTouchListener() {

                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    Intent mostrarVideo = new Intent(Chat.this, MostrarVideo.class);
                                    mostrarVideo.putExtra("path", path);
                                    startActivity(mostrarVideo);

                                    return true;
                                }

                            });
                        }
                    }  else if (chatActual.getString(4).compareTo("files") == 0) {
                        LayoutInflater inflater1 = LayoutInflater.from(this);
                        RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.documento, null, false);
                        TextView frases1 = (TextView) relativeLayout1.findViewById(R.id.documento);
                        if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                            frases1.setTextColor(Color.parseColor("#3F51B5"));
                        } else {
                            frases1.setTextColor(Color.parseColor("#2d572c"));
                        }
                        if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                frases1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                            }
                        }
                        frases1.setTextSize(20);

                        if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                            frases1.setText("Ha enviado un archivo ubicado en:"+chatActual.getString(3)+"\n");
                        } else{
                            frases1.setText("Tiene un archivo ubicado en:"+chatActual.getString(3)+"\n");
                        }
                        layaout.addView(relativeLayout1);
                    } else if (chatActual.getString(4).compareTo("audio") == 0) {
                        LayoutInflater inflater1 = LayoutInflater.from(this);
                        if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                            RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.audioder, null, false);
                            final ImageButton imageButton = (ImageButton) relativeLayout1.findViewById(R.id.playder);
                            final SeekBar seekBar = (SeekBar) relativeLayout1.findViewById(R.id.seekBarder);
                            final TextView tiempo = (TextView) relativeLayout1.findViewById(R.id.timeder);
                            // The on label holds the row's play state as text: empty when stopped
                            // or paused, "on" while playing, and "mov" while the user drags the
                            // bar during playback.
                            final TextView on = (TextView) relativeLayout1.findViewById(R.id.onder);

                            File fileBoton = new File(chatActual.getString(3));

                            final MediaPlayer mediaPlayer = new MediaPlayer();
                            reproductores.add(mediaPlayer);

                            try {
                                mediaPlayer.setDataSource(fileBoton.getPath());
                                mediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Shows the full length before playback, for example 37250 ms gives "
                            // 37s".
                            tiempo.setText(tiempoAudio(mediaPlayer.getDuration()));
                            layaout.addView(relativeLayout1);

                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    if (fromUser) {
                                        // Progress is a percentage of the clip: at 40 on a 12000
                                        // ms clip this seeks to 4800 ms and shows " 4s".
                                        int tiempoSeekBar = (mediaPlayer.getDuration()*progress)/100;
                                        mediaPlayer.seekTo(tiempoSeekBar);
                                        tiempo.setText(tiempoAudio(tiempoSeekBar));
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    // remove message Handler from updating progress bar
                                    mHandler.removeCallbacks(mUpdateTimeTask(seekBar, tiempo, mediaPlayer, imageButton, on));
                                    // Only the row that is playing switches to "mov", which
                                    // onStopTrackingTouch uses to resume playback after the drag.
                                    if(mediaPlayerEstado){
                                        if(on.getText().toString().compareTo("on") == 0) {
                                            on.setText("mov");
                                        }
                                    }
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                    // The drop position is applied when the drag interrupted this
                                    // row's playback or when nothing is playing.
                                    if(on.getText().toString().compareTo("mov") == 0 || !mediaPlayerEstado) {
                                        mHandler.removeCallbacks(mUpdateTimeTask(seekBar, tiempo, mediaPlayer, imageButton, on));
                                        int totalDuration = mediaPlayer.getDuration();
                                        // For example, dropping at 25 on an 8000 ms clip gives
                                        // 2000 ms.
                                        double currentPosition = totalDuration * (seekBar.getProgress() / 100.0);

                                        // forward or backward to certain seconds
                                        mediaPlayer.seekTo((int) currentPosition);
                                        tiempo.setText(tiempoAudio(mediaPlayer.getCurrentPosition()));

                                        if (on.getText().toString().compareTo("mov") == 0) {
                                            on.setText("on");
                                            mediaPlayer.start();
                                            // update timer progress again
                                            updateProgressBar(seekBar, tiempo, mediaPlayer, imageButton, on);
                                        }
                                    }

                                }
                            });

                            imageButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    // Play only when this row is stopped and no row is playing;
                                    // pause only when this row is the one playing. Any other tap
                                    // does nothing.
                                    if(on.getText().toString().compareTo("") == 0 && !mediaPlayerEstado){
                                        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                                                R.drawable.ic_media_pause);
                                        on.setText("on");
                                        mediaPlayerEstado = true;
                                        imageButton.setImageBitmap(bmp);
                                        mediaPlayer.start();
                                        // Starts the refresh loop that moves the bar and time
                                        // label every 100 ms.
                                        updateProgressBar(seekBar, tiempo, mediaPlayer, imageButton, on);

                                    } else if(on.getText().toString().compareTo("on") == 0 && mediaPlayerEstado){
                                        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                                                R.drawable.ic_media_play);
                                        on.setText("");
                                        mediaPlayerEstado = false;
                                        imageButton.setImageBitmap(bmp);
                                        mediaPlayer.pause();
                                    }

                                }
                            });
                        } else {
                            // Audio from other users uses the left-hand layout; its controls
                            // behave the same as the user's own.
                            RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.audioizq, null, false);
                            final ImageButton imageButton = (ImageButton) relativeLayout1.findViewById(R.id.playizq);
                            final SeekBar seekBar = (SeekBar) relativeLayout1.findViewById(R.id.seekBarizq);
                            final TextView tiempo = (TextView) relativeLayout1.findViewById(R.id.timeizq);
                            final TextView on = (TextView) relativeLayout1.findViewById(R.id.onizq);

                            File fileBoton = new File(chatActual.getString(3));

                            final MediaPlayer mediaPlayer = new MediaPlayer();
                            reproductores.add(mediaPlayer);

                            try {
                                mediaPlayer.setDataSource(fileBoton.getAbsolutePath());
                                mediaPlayer.prepare();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            tiempo.setText(tiempoAudio(mediaPlayer.getDuration()));
                            layaout.addView(relativeLayout1);

                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    if (fromUser) {
                                        int tiempoSeekBar = (mediaPlayer.getDuration()*progress)/100;
                                        mediaPlayer.seekTo(tiempoSeekBar);
                                        tiempo.setText(tiempoAudio(tiempoSeekBar));
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    // remove message Handler from updating progress bar
                                    mHandler.removeCallbacks(mUpdateTimeTask(seekBar, tiempo, mediaPlayer, imageButton, on));
                                    if(mediaPlayerEstado){
                                        if(on.getText().toString().compareTo("on") == 0) {
                                            on.setText("mov");
                                        }
                                    }
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                    if(on.getText().toString().compareTo("mov") == 0 || !mediaPlayerEstado) {
                                        mHandler.removeCallbacks(mUpdateTimeTask(seekBar, tiempo, mediaPlayer, imageButton, on));
                                        int totalDuration = mediaPlayer.getDuration();
                                        double currentPosition = totalDuration * (seekBar.getProgress() / 100.0);

                                        // forward or backward to certain seconds
                                        mediaPlayer.seekTo((int) currentPosition);
                                        tiempo.setText(tiempoAudio(mediaPlayer.getCurrentPosition()));

                                        if (on.getText().toString().compareTo("mov") == 0) {
                                            on.setText("on");
                                            mediaPlayer.start();
                                            // update timer progress again
                                            updateProgressBar(seekBar, tiempo, mediaPlayer, imageButton, on);
                                        }
                                    }
                                }
                            });

                            imageButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    if(on.getText().toString().compareTo("") == 0 && !mediaPlayerEstado){
                                        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                                                R.drawable.ic_media_pause);
                                        on.setText("on");
                                        mediaPlayerEstado = true;
                                        imageButton.setImageBitmap(bmp);
                                        mediaPlayer.start();
                                        updateProgressBar(seekBar, tiempo, mediaPlayer, imageButton, on);
                                    } else if(on.getText().toString().compareTo("on") == 0 && mediaPlayerEstado){
                                        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                                                R.drawable.ic_media_play);
                                        on.setText("");
                                        mediaPlayerEstado = false;
                                        imageButton.setImageBitmap(bmp);
                                        mediaPlayer.pause();
                                    }
                                }
                            });

                        }
                    }
                }while(chatActual.moveToNext());
            }
            // The cursor and database are closed before the update below; the unread count is then
            // subtracted from numMensajesSh, so 7 pending with 2 read here leaves 5.
            chatActual.close();
            dbrChat.close();
            editor.putInt("numMensajesSh", (sharpref.getInt("numMensajesSh",1)-value));
            editor.commit();
        }

        // Marks every row read so the next opening or chatPrimer call does not count or show them
        // again.
        SQLiteDatabase dbwChat = dbChats.getWritableDatabase();
        if (dbwChat != null) {
            dbwChat.execSQL("UPDATE '" + sharpref.getString("chatActualSh", "") + "' SET leido='si' WHERE leido='no' ");
        }
        dbwChat.close();

        // Posted so the view opens at the newest message once the rows have been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        // Built here and connected in onStart, so it exists before onStart runs.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Marks the screen as in front and registers myReceiver for new chat messages and for
     * file-sending errors; onPause undoes both.
     */
    @Override
    protected void onResume() {

        final SharedPreferences sharpref = getSharedPreferences(
                "UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 1);
        editor.commit();

        // One receiver is registered for two filters, and the single unregister call in onPause
        // removes it from both.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter(MyFirebaseMessagingService.INTENT_CHAT_ON));
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter(EnvioArchivos.INTENT_ERROR));

        super.onResume();
    }

    @Override
    protected void onPause(){
        // Clears the in-front flag so later failures raise a notification, and records this class
        // as the last activity shown.
        SharedPreferences sharpref = getSharedPreferences(
                "UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        editor.putString("lastActivity", getClass().getName());
        editor.commit();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);

        // A recording in progress is stopped and released here, so the microphone is freed while
        // the screen is not in front. The next tap on the microphone sends what was recorded.
        if (grabando) {
            recorder.stop();
            recorder.reset();
            recorder.release();
            grabando = false;
        }

        super.onPause();
    }

    /**
     * Ends the indexing action before disconnecting, the reverse of the order in onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    /**
     * Releases every audio player created for the rows and for new recordings.
     */
    @Override
    protected void onDestroy() {
        // The progress refreshes stop before the players they read are released.
        mHandler.removeCallbacksAndMessages(null);
        for (MediaPlayer mediaPlayer : reproductores) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it leave the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat, menu);
        return true;
    }

    /**
     * Search works offline; every other item needs a network and returns true once handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if(id == R.id.buscar){
            Intent buscar = new Intent(this, Buscar.class);
            startActivity(buscar);
        }else {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Same connectivity test as the send path: an active network that is available and
            // connected.
            if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
                if (id == R.id.anadir_chat) {
                    Intent crearChat = new Intent(this, CrearChat.class);
                    startActivity(crearChat);
                    return result;
                } else if (id == R.id.anadir_usuarios) {
                    Intent anadirUsuarios = new Intent(this, AnadirUsuarios.class);
                    startActivity(anadirUsuarios);
                    return result;
                } else if (id == R.id.usuarios_chat) {
                    Intent usuariosChat = new Intent(this, UsuariosChat.class);
                    startActivity(usuariosChat);
                    return result;
                } else if (id == R.id.salir_chat) {

                    // salirChat runs on the main thread and waits for the server's reply;
                    // MainActivity is opened afterwards whatever the outcome.
                    try {
                        salirChat();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }

                    Intent salirChat = new Intent(this, MainActivity.class);
                    startActivity(salirChat);
                    return result;
                }
            } else{
                // Offline, the user is told the option cannot run, then the item falls through to
                // the superclass.
                Toast toast = Toast.makeText(getApplicationContext(),"No se puede ejecutar la opción porque no tiene conexión a internet.", Toast.LENGTH_LONG);
                toast.show();
            }
            // Reached offline, or online for an id not matched above; the superclass result is
            // returned.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Each drawer entry opens its screen; the drawer is closed afterwards in every case and the
     * selection reported as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_usuario) {
            SharedPreferences sharpref = getSharedPreferences(
                    "UsrDat", Context.MODE_PRIVATE);
            // A privilegioSh of "P", also the default when the key is absent, opens
            // UsuarioProfesor; any other value opens Usuario.
            if (sharpref.getString("privilegioSh", "P").compareTo("P") == 0){
                Intent usuarioProfesor = new Intent(this, UsuarioProfesor.class);
                startActivity(usuarioProfesor);
            } else{
                Intent usuario = new Intent(this, Usuario.class);
                startActivity(usuario);
            }
        } else if (id == R.id.nav_asignaturas) {
            Intent asignaturas = new Intent(this, Asignaturas.class);
            startActivity(asignaturas);
        } else if (id == R.id.nav_examenes) {
            Intent examenes = new Intent(this, Examenes.class);
            startActivity(examenes);
        } else if (id == R.id.nav_herramientas) {
            Intent registro = new Intent(this, Herramientas.class);
            startActivity(registro);
        } else if (id == R.id.nav_principal) {
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
        } else if (id == R.id.nav_diaweb){
            // Fixed web addresses are opened in the browser through enlacesWeb rather than inside
            // the app.
            String direccionWeb = "https://diaweb.usal.es/diaweb/";
            enlacesWeb(direccionWeb);
        } else if (id == R.id.nav_correo) {
            String direccionWeb = "https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";
            enlacesWeb(direccionWeb);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the address with ACTION_VIEW, so whichever installed app handles that link shows it;
     * without such an app startActivity throws ActivityNotFoundException.
     */
    public void enlacesWeb(String d){
        Uri uri = Uri.parse(d);
        Intent intentNav = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentNav);
    }

    /**
     * Handles the local broadcasts registered in onResume. An "error" extra of "error" reports a
     * failed send and starts Chat again, rebuilding the list from the table without the deleted
     * row; "salir" reports a failed leave; any other value appends new unread rows, unless
     * chatActualSh is "0".
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            final SharedPreferences sharpref = getSharedPreferences(
                    "UsrDat", Context.MODE_PRIVATE);

            if(intent.getStringExtra("error").compareTo("error") == 0){
                Toast toast = Toast.makeText(context,"No se pudo mandar el "+ intent.getStringExtra("tipo") + "", Toast.LENGTH_LONG);
                toast.show();
                Intent chat = new Intent(Chat.this, Chat.class);
                startActivity(chat);
            }else if(intent.getStringExtra("error").compareTo("salir") == 0){
                Toast toast = Toast.makeText(context,"No se pudo salir del chat "+ intent.getStringExtra("chat") + "", Toast.LENGTH_LONG);
                toast.show();
            }else if(sharpref.getString("chatActualSh", "mal").compareTo("0") != 0) {
                chatPrimer();
            }
        }
    };

    /**
     * Appends only rows still marked unread, then marks them read, so each new-message broadcast
     * adds every message once. Unlike onCreate it adds no NO LEIDO marker and skips the user's own
     * audio rows, which microfonoParar already drew.
     */
    public void chatPrimer() {

        final ChatsSQL dbChats = new ChatsSQL(this, "DBChats", null, 1);
        SQLiteDatabase dbrChat = dbChats.getReadableDatabase();
        final SharedPreferences sharpref = getSharedPreferences(
                "UsrDat", Context.MODE_PRIVATE);

        final SharedPreferences.Editor editor = sharpref.edit();

        // Number of rows appended here, subtracted from numMensajesSh after the loop.
        int value = 0;
        if (dbrChat != null) {
            Cursor chatActual = dbrChat.rawQuery("SELECT fecha, codUsuario, nombre, informacion, tipoInfo, leido"
                    + " FROM '" + sharpref.getString("chatActualSh", "") + "'", null);

            if (chatActual.moveToFirst()) {
                do {
                    if (chatActual.getString(5).compareTo("no") == 0) {
                        value++;

                        // Each unread row gets the same small time and sender label as in
                        // onCreate, aligned right for own rows and centered for notices.
                        LayoutInflater inflater = LayoutInflater.from(this);
                        final LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.frases, null, false);
                        TextView frases = (TextView) linearLayout.findViewById(R.id.frase);
                        frases.setTextColor(Color.parseColor("#000000"));
                        if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                frases.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                            }
                        }
                        if (chatActual.getString(4).compareTo("anadirUsuario") == 0 || chatActual.getString(4).compareTo("eliminarUsuario") == 0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                frases.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            }
                        }
                        frases.setTextSize(10);
                        frases.setText(
                                chatActual.getString(0).substring(0, 4) + "/" + chatActual.getString(0).substring(4, 6) + "/" + chatActual.getString(0).substring(6, 8) + "/" + //año,mes,día
                                        chatActual.getString(0).substring(8, 10) + ":" + chatActual.getString(0).substring(10, 12) + ":" + chatActual.getString(0).substring(12, 14) + "\n" + //hora,min,seg
                                        chatActual.getString(2)); //nombre + usuario
                        layaout.addView(linearLayout);

                        // Text and notices use the same colours as onCreate: blue for own, green
                        // for others, red for notices.
                        if (chatActual.getString(4).compareTo("texto") == 0 || chatActual.getString(4).compareTo("anadirUsuario") == 0
                                || chatActual.getString(4).compareTo("eliminarUsuario") == 0) {
                            LayoutInflater inflater1 = LayoutInflater.from(this);
                            LinearLayout linearLayout1 = (LinearLayout) inflater1.inflate(R.layout.frases, null, false);
                            TextView frases1 = (TextView) linearLayout1.findViewById(R.id.frase);
                            if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                                frases1.setTextColor(Color.parseColor("#3F51B5"));
                            } else {
                                frases1.setTextColor(Color.parseColor("#2d572c"));
                            }
                            if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    frases1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                                }
                            }
                            if (chatActual.getString(4).compareTo("anadirUsuario") == 0 || chatActual.getString(4).compareTo("eliminarUsuario") == 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    frases1.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                                }
                                frases1.setTextColor(Color.parseColor("#ff0000"));
                            }
                            frases1.setTextSize(20);
                            frases1.setText(chatActual.getString(3) + "\n");
                            layaout.addView(linearLayout1);
                        } else if (chatActual.getString(4).compareTo("image") == 0) {
                            LayoutInflater inflater1 = LayoutInflater.from(this);

                            if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                                RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.imagender, null, false);
                                ImageButton imageButton = (ImageButton)relativeLayout1.findViewById(R.id.imagender);

                                Uri uri = Uri.fromFile(new File(chatActual.getString(3)));

                                InputStream is = null;
                                try {
                                    is = getContentResolver().openInputStream(uri);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
                                imageButton.setImageBitmap(bitmap);
                                layaout.addView(relativeLayout1);

                                final String path = chatActual.getString(3);
                                imageButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {

                                        Intent mostrarImagen = new Intent(Chat.this, MostrarImagen.class);
                                        mostrarImagen.putExtra("path", path);
                                        startActivity(mostrarImagen);

                                    }
                                });

                            } else {
                                RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.imagenizq, null, false);
                                ImageButton imageButton = (ImageButton) relativeLayout1.findViewById(R.id.imagenizq);

                                Uri uri = Uri.fromFile(new File(chatActual.getString(3)));

                                InputStream is = null;
                                try {
                                    is = getContentResolver().openInputStream(uri);
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                }
                                Bitmap bitmap = BitmapFactory.decodeStream(new BufferedInputStream(is));
                                imageButton.setImageBitmap(bitmap);
                                layaout.addView(relativeLayout1);

                                final String path = chatActual.getString(3);
                                imageButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {

                                        Intent mostrarImagen = new Intent(Chat.this, MostrarImagen.class);
                                        mostrarImagen.putExtra("path", path);
                                        startActivity(mostrarImagen);

                                    }
                                });
                            }
                        } else if (chatActual.getString(4).compareTo("video") == 0) {
                            LayoutInflater inflater1 = LayoutInflater.from(this);
                            if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                                RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.videoder, null, false);
                                final VideoView videoView = (VideoView)relativeLayout1.findViewById(R.id.videoder);

                                MediaController mediaController = new MediaController(this);
                                videoView.setMediaController(mediaController);

                                Uri uri = Uri.fromFile(new File(chatActual.getString(3)));

                                videoView.setVideoURI(uri);
                                videoView.requestFocus();
                                layaout.addView(relativeLayout1);

                                final String path = chatActual.getString(3);
                                videoView.setOnTouchListener(new View.OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {

                                        Intent mostrarVideo = new Intent(Chat.this, MostrarVideo.class);
                                        mostrarVideo.putExtra("path", path);
                                        startActivity(mostrarVideo);

                                        return true;
                                    }

                                });

                            } else {
                                RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.videoizq, null, false);
                                final VideoView videoView = (VideoView)relativeLayout1.findViewById(R.id.videoizq);

                                MediaController mediaController = new MediaController(this);
                                videoView.setMediaController(mediaController);

                                Uri uri = Uri.fromFile(new File(chatActual.getString(3)));

                                videoView.setVideoURI(uri);
                                videoView.requestFocus();
                                layaout.addView(relativeLayout1);

                                final String path = chatActual.getString(3);
                                videoView.setOnTouchListener(new View.OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {

                                        Intent mostrarVideo = new Intent(Chat.this, MostrarVideo.class);
                                        mostrarVideo.putExtra("path", path);
                                        startActivity(mostrarVideo);

                                        return true;
                                    }

                                });
                            }
                        }  else if (chatActual.getString(4).compareTo("files") == 0) {
                            LayoutInflater inflater1 = LayoutInflater.from(this);
                            RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.documento, null, false);
                            TextView frases1 = (TextView) relativeLayout1.findViewById(R.id.documento);
                            if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                                frases1.setTextColor(Color.parseColor("#3F51B5"));
                            } else {
                                frases1.setTextColor(Color.parseColor("#2d572c"));
                            }
                            if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    frases1.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                                }
                            }
                            frases1.setTextSize(20);

                            if (chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0) {
                                frases1.setText("Ha enviado un archivo ubicado en:"+chatActual.getString(3)+"\n");
                            } else{
                                frases1.setText("Tiene un archivo ubicado en:"+chatActual.getString(3)+"\n");
                            }
                            layaout.addView(relativeLayout1);
                        } else if (chatActual.getString(4).compareTo("audio") == 0) {
                            LayoutInflater inflater1 = LayoutInflater.from(this);
                            // only audio from other users; own recordings are added when sent
                            if (!(chatActual.getString(1).compareTo(sharpref.getString("cod_personaSh", "")) == 0)) {
                                RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.audioizq, null, false);
                                final ImageButton imageButton = (ImageButton) relativeLayout1.findViewById(R.id.playizq);
                                final SeekBar seekBar = (SeekBar) relativeLayout1.findViewById(R.id.seekBarizq);
                                final TextView tiempo = (TextView) relativeLayout1.findViewById(R.id.timeizq);
                                final TextView on = (TextView) relativeLayout1.findViewById(R.id.onizq);

                                File fileBoton = new File(chatActual.getString(3));

                                // The new player is tracked in reproductores so onDestroy releases
                                // it with the others.
                                final MediaPlayer mediaPlayer = new MediaPlayer();
                                reproductores.add(mediaPlayer);

                                try {
                                    mediaPlayer.setDataSource(fileBoton.getAbsolutePath());
                                    mediaPlayer.prepare();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                tiempo.setText(tiempoAudio(mediaPlayer.getDuration()));
                                layaout.addView(relativeLayout1);

                                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                        if (fromUser) {
                                            int tiempoSeekBar = (mediaPlayer.getDuration()*progress)/100;
                                            mediaPlayer.seekTo(tiempoSeekBar);
                                            tiempo.setText(tiempoAudio(tiempoSeekBar));
                                        }
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                        // remove message Handler from updating progress bar
                                        mHandler.removeCallbacks(mUpdateTimeTask(seekBar, tiempo, mediaPlayer, imageButton, on));
                                        if(mediaPlayerEstado){
                                            if(on.getText().toString().compareTo("on") == 0) {
                                                on.setText("mov");
                                            }
                                        }
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {

                                        if(on.getText().toString().compareTo("mov") == 0 || !mediaPlayerEstado) {
                                            mHandler.removeCallbacks(mUpdateTimeTask(seekBar, tiempo, mediaPlayer, imageButton, on));
                                            int totalDuration = mediaPlayer.getDuration();
                                            double currentPosition = totalDuration * (seekBar.getProgress() / 100.0);

                                            // forward or backward to certain seconds
                                            mediaPlayer.seekTo((int) currentPosition);
                                            tiempo.setText(tiempoAudio(mediaPlayer.getCurrentPosition()));

                                            if (on.getText().toString().compareTo("mov") == 0) {
                                                on.setText("on");
                                                mediaPlayer.start();
                                                // update timer progress again
                                                updateProgressBar(seekBar, tiempo, mediaPlayer, imageButton, on);
                                            }
                                        }
                                    }
                                });

                                imageButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {

                                        if(on.getText().toString().compareTo("") == 0 && !mediaPlayerEstado){
                                            Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                                                    R.drawable.ic_media_pause);
                                            on.setText("on");
                                            mediaPlayerEstado = true;
                                            imageButton.setImageBitmap(bmp);
                                            mediaPlayer.start();
                                            updateProgressBar(seekBar, tiempo, mediaPlayer, imageButton, on);
                                        } else if(on.getText().toString().compareTo("on") == 0 && mediaPlayerEstado){
                                            Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                                                    R.drawable.ic_media_play);
                                            on.setText("");
                                            mediaPlayerEstado = false;
                                            imageButton.setImageBitmap(bmp);
                                            mediaPlayer.pause();
                                        }
                                    }
                                });

                            }
                        }
                    }
                } while (chatActual.moveToNext());
            }
            chatActual.close();
            dbrChat.close();
            // Lowers the pending count by the rows appended here, as in onCreate.
            editor.putInt("numMensajesSh", (sharpref.getInt("numMensajesSh", 1) - value));
            editor.commit();
        }

        // Marks the appended rows read so the next broadcast does not add them again.
        SQLiteDatabase dbwChat = dbChats.getWritableDatabase();
        if (dbwChat != null) {
            dbwChat.execSQL("UPDATE '" + sharpref.getString("chatActualSh", "") + "' SET leido='si' WHERE leido='no' ");
        }
        dbwChat.close();

        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Asks the server to remove the user from the current chat and waits for the reply. On success
     * it removes the chat from the indexed preference list, drops its table and deletes its
     * chatCod row; on failure it reports through a broadcast or a notification, like a failed
     * send.
     */
    public void salirChat() throws JSONException, ClassNotFoundException {

        final SharedPreferences sharpref = getSharedPreferences(
                "UsrDat", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharpref.edit();

        // flag ends the search for the chat's entry and flag2 ends the shifting of later entries.
        Boolean flag = true;
        Boolean flag2 = true;
        int i = 0;
        // Stays a refusal when the request fails or is interrupted, so the failure is reported.
        String response = "{\"respuesta\":\"error\"}";
        // Name shown in the final toast, taken from the list entry that matches the chat.
        String nombreChat = null;

        PostSalirChat postSalirChat = new PostSalirChat(context);
        final String chatActual = sharpref.getString("chatActualSh", "");
        try {
            // Arguments in order: chat, user code, full name, hash, server, port and folder.
            response = postSalirChat.execute(chatActual
                    , sharpref.getString("cod_personaSh", "")
                    , sharpref.getString("nombreSh", "") + " " + sharpref.getString("apellido1Sh", "") + " " + sharpref.getString("apellido2Sh", "")
                    , sharpref.getString("hash", "ERROR_POST")
                    , sharpref.getString("servidor",""),
                    sharpref.getString("puerto",""),
                    sharpref.getString("carpeta","")).get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // A reply that is not JSON throws JSONException to the caller, which only logs it.
        JSONObject respuesta = new JSONObject(response);

        // Same failure handling as a failed send, with "salir" and the chat code in the broadcast
        // so myReceiver can name the chat.
        if (respuesta.getString("respuesta").compareTo("error") == 0) {
            if(sharpref.getInt("appSegundoSh", 2)==1){
                Intent intent = new Intent(INTENT_ERROR);
                intent.putExtra("error","salir");
                intent.putExtra("chat",chatActual);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else{
                Intent main = new Intent(context, MainActivity.class);
                sendBroadcast(main);
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent resultIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                        PendingIntent.FLAG_ONE_SHOT);

                Uri notificationSoundURI = null;
                if (sharpref.getString("sonido", "error").compareTo("activado") == 0) {
                    notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                long[] v = {0, 0};
                if (sharpref.getString("vibracion", "error").compareTo("activado") == 0) {
                    v = new long[]{500, 1000};
                }

                NotificationCompat.Builder mNotificationBuilder =
                        (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.logotipo_departamento)
                                .setContentTitle("No se pudo salir del chat " + chatActual + "")
                                .setContentText("")
                                .setAutoCancel(true)
                                .setSound(notificationSoundURI)
                                .setVibrate(v)
                                .setContentIntent(resultIntent);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(0, mNotificationBuilder.build());
            }
        } else {

            // Finds the list entry for the chat, then moves every later entry down one index and
            // removes the last, so the indices stay contiguous from 0. For example, with entries 0
            // to 3 and the chat at 1: entry 2 moves to 1, entry 3 moves to 2, and index 3 is
            // removed.
            while (flag) {
                if (sharpref.getString("codChatSh" + i, "mal").compareTo(chatActual) == 0) {
                    nombreChat = sharpref.getString("nombreChatSh" + i, "mal");
                    while (flag2) {
                        // "mal" is the default returned for an absent key, so it marks the end of
                        // the list.
                        if (sharpref.getString("codChatSh" + (i + 1), "mal").compareTo("mal") != 0) {
                            editor.putString("codChatSh" + i, sharpref.getString("codChatSh" + (i + 1), "mal"));
                            editor.putString("nombreChatSh" + i, sharpref.getString("nombreChatSh" + (i + 1), "mal"));
                            // Each move is committed at once, so the next read of index i + 1 sees
                            // the stored values.
                            editor.commit();

                            // This checks the code just copied into index i, which must be numeric
                            // or parseInt throws. Entries whose code is above 9999 also carry
                            // titulacionSh, nombreCentroSh, aulaExSh, fechaExamenSh and horaExSh,
                            // and these move down with them.
                            if (Integer.parseInt(sharpref.getString("codChatSh" + i, "1")) > 9999) {
                                editor.putString("titulacionSh" + i, sharpref.getString("titulacionSh" + (i + 1), "mal"));
                                editor.putString("nombreCentroSh" + i, sharpref.getString("nombreCentroSh" + (i + 1), "mal"));
                                editor.putString("aulaExSh" + i, sharpref.getString("aulaExSh" + (i + 1), "mal"));
                                editor.putString("fechaExamenSh" + i, sharpref.getString("fechaExamenSh" + (i + 1), "mal"));
                                editor.putString("horaExSh" + i, sharpref.getString("horaExSh" + (i + 1), "mal"));
                                editor.commit();
                            }

                            // Moves to the next slot to fill; the entry at i + 1 is now duplicated
                            // at i until it is overwritten or removed.
                            i++;
                        } else {
                            editor.remove("codChatSh" + i);
                            editor.remove("nombreChatSh" + i);
                            editor.commit();
                            flag2 = false;
                        }
                    }
                    // Stops the search once the chat was found and the list shifted.
                    flag = false;
                }
                i++;
            }
            // The chat's local data is deleted only after the server accepted: its message table
            // and its row in chatCod.
            SQLiteDatabase dbw = new ChatsSQL(this, "DBChats", null, 1).getWritableDatabase();
            if (dbw != null) {
                dbw.execSQL("DROP TABLE '" + chatActual + "'");
                dbw.execSQL("DELETE FROM chatCod WHERE codChat = '" + chatActual + "'");
            }
            dbw.close();

            // Confirms with the chat's name, read before its entry was overwritten.
            Toast.makeText(getApplicationContext(), "Salió del chat : " + nombreChat + "", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts recording AMR-NB audio from the microphone into a new .3gp file under the stored
     * directory's audio folder. The MediaRecorder calls follow the order the API needs: source,
     * then output format, then output file and encoder, then prepare and start.
     */
    public void microfonoGrabar(){
        final SharedPreferences sharpref = getSharedPreferences(
                "UsrDat", Context.MODE_PRIVATE);

        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        // The timestamp is the prefix of the temporary file name; createTempFile adds a unique
        // part and the .3gp suffix.
        final String filename = timeStampFormat.format(myDate);
        // Only checks that the microphone can be opened, so the AudioRecord found is let go.
        AudioRecord prueba = findAudioRecord();
        if (prueba != null) {
            prueba.release();
        }
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        // The stored "directorio" value is joined directly with "audio", so it is expected to end
        // with a separator.
        File path = new File(sharpref.getString("directorio", "mal") + "audio");
        // mkdirs creates the folder the first time and leaves an existing one as it is.
        path.mkdirs();

        try {
            archivo = File.createTempFile(filename, ".3gp", path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        recorder.setOutputFile(archivo.getAbsolutePath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            recorder.prepare();
        } catch (IOException e) {
        }
        recorder.start();
        // Set only after start, so microfonoParar and onPause stop the recorder only once
        // recording really began.
        grabando = true;
    }

    /**
     * Stops the recording, sends the file to the server in 1 KB parts, each on its own thread,
     * then stores the recording as the user's own audio row and adds a player for it. The row and
     * player are added whether or not the parts could be sent.
     */
    public void microfonoParar(){

        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
        Date myDate = new Date();
        // This new timestamp, not the recording's file name, becomes the row's fecha.
        final String filename = timeStampFormat.format(myDate);

        final ChatsSQL dbChats = new ChatsSQL(this, "DBChats", null, 1);

        // stop has to come before reset and release. After release this recorder cannot be used
        // again, and microfonoGrabar builds a new one for the next recording. A recording that
        // onPause already stopped is sent as it is.
        if (grabando) {
            recorder.stop();
            recorder.reset();
            recorder.release();
        }
        grabando = false;
        final SharedPreferences sharpref = getSharedPreferences(
                "UsrDat", Context.MODE_PRIVATE);

        // Read once so the insert below goes to the chat that was current when the recording
        // stopped.
        final String chatEnvio = sharpref.getString("chatActualSh", "");

        try {
            int idx = 0;

            final ArrayList<String> datosString = new ArrayList<String>();
            // Raw parts of the file in order; datosString holds the same parts Base64-encoded.
            final ArrayList<byte[]> datos = new ArrayList<byte[]>();

            // split the recording into 1 KB chunks
            InputStream inputStream = new FileInputStream(archivo);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int len ;
            byte[] buffer = new byte[1024];

            // Each read fills at most 1024 bytes, copied into its own array, so a 2500-byte file
            // usually yields three parts of 1024, 1024 and 452 bytes.
            while ((len = inputStream.read(buffer)) > 0) {
                baos.write(buffer,0,len);
                idx++;
                datos.add(baos.toByteArray());
                baos.reset();
            }
            inputStream.close();
            baos.close();

            int j = 0;

            // A part is posted only while primero[0] is true; the first error reply clears it
            // after reporting, so threads that check it afterwards skip their post and the failure
            // is reported once.
            final Boolean[] primero = {true};
            // i counts down from the number of parts while j counts up, so the first chunk goes as
            // part N and the last as part 1: with three chunks, chunk 0 carries numero 3, chunk 1
            // carries 2 and chunk 2 carries 1. The total, datos.size(), travels with every part.
            for (int i = datos.size(); i>0; i--) {

                // Base64.DEFAULT wraps the encoded text with line breaks. Whatever receives the
                // "audio/3gp" parts gets them in that form.
                datosString.add(Base64.encodeToString(datos.get(j), Base64.DEFAULT));

                final String datosEnviar = datosString.get(j);
                final int numero = i;
                final String chatActual = sharpref.getString("chatActualSh", "");
                new Thread(new Runnable() {
                    public void run() {
                        // Each part's thread uses its own PostMensaje and waits on its own reply.
                        PostMensaje postMensaje = new PostMensaje(Chat.this.context);

                        final SharedPreferences sharpref = getSharedPreferences(
                                "UsrDat", Context.MODE_PRIVATE);

                        ConnectivityManager cm = (ConnectivityManager)
                                context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
                            if (primero[0]) {

                                try {
                                    // Same argument order as a text message, with type
                                    // "audio/3gp", the part number, the recording's file name and
                                    // the total part count.
                                    String post = postMensaje.execute(sharpref.getString("cod_personaSh", "ERROR_POST"), //codigo usuario
                                            sharpref.getString("chatActualSh", "ERROR_CHAT"), //chat actual
                                            datosEnviar, //texto enviado
                                            "audio/3gp", //tipo de dato
                                            sharpref.getString("nombreSh", "ERROR_POST") + " "
                                                    + sharpref.getString("apellido1Sh", "ERROR_POST")
                                                    + " " + sharpref.getString("apellido2Sh", "ERROR_POST"), //Nombre persona
                                            Integer.toString(numero), //Numero de parte si son varias
                                            archivo.getName(), //Nombre de archivo
                                            String.valueOf(datos.size()),
                                            sharpref.getString("hash", "ERROR_POST"),
                                            sharpref.getString("servidor", ""),
                                            sharpref.getString("puerto", ""),
                                            sharpref.getString("carpeta", "")).get();
                                    JSONObject object = new JSONObject(post);

                                    // Removes the audio row stored under this call's timestamp,
                                    // reports the failure, then blocks further posts.
                                    if (object.getString("respuesta").compareTo("error") == 0 && primero[0]) {
                                        SQLiteDatabase dbwChat = dbChats.getWritableDatabase();

                                        if (dbwChat != null) {
                                            dbwChat.execSQL("DELETE FROM '" + chatActual + "' WHERE fecha = '" + filename + "'");
                                        }
                                        dbwChat.close();
                                        if (sharpref.getInt("appSegundoSh", 2) == 1) {
                                            Intent intent = new Intent(Chat.INTENT_ERROR);
                                            intent.putExtra("error", "error");
                                            intent.putExtra("tipo", "audio");
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                        } else {
                                            Intent main = new Intent(context, MainActivity.class);
                                            sendBroadcast(main);
                                            Intent intent = new Intent(context, MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            PendingIntent resultIntent = PendingIntent.getActivity(context, 0 /* Request code */, intent,
                                                    PendingIntent.FLAG_ONE_SHOT);

                                            Uri notificationSoundURI = null;
                                            if (sharpref.getString("sonido", "error").compareTo("activado") == 0) {
                                                notificationSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                            }

                                            long[] v = {0, 0};
                                            if (sharpref.getString("vibracion", "error").compareTo("activado") == 0) {
                                                v = new long[]{500, 1000};
                                            }

                                            NotificationCompat.Builder mNotificationBuilder =
                                                    (NotificationCompat.Builder) new NotificationCompat.Builder(context)
                                                            .setSmallIcon(R.drawable.logotipo_departamento)
                                                            .setContentTitle("Audio no enviado")
                                                            .setContentText("")
                                                            .setAutoCancel(true)
                                                            .setSound(notificationSoundURI)
                                                            .setVibrate(v)
                                                            .setContentIntent(resultIntent);

                                            NotificationManager notificationManager =
                                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                            notificationManager.notify(0, mNotificationBuilder.build());
                                        }
                                        primero[0] = false;
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else {
                            // Offline, every part is handed to SinConexion separately, with its
                            // number and the total, so it can send them later.
                            Intent msgIntent = new Intent(Chat.this, SinConexion.class);
                            msgIntent.putExtra("codUsuario", sharpref.getString("cod_personaSh", "ERROR_POST")); //codigo usuario
                            msgIntent.putExtra("codChat", chatActual); //chat actual
                            msgIntent.putExtra("text", datosEnviar); //texto enviado
                            msgIntent.putExtra("tipo", "audio/3gp"); //tipo de dato
                            msgIntent.putExtra("nombre", sharpref.getString("nombreSh", "ERROR_POST") + " "
                                    + sharpref.getString("apellido1Sh", "ERROR_POST")
                                    + " " + sharpref.getString("apellido2Sh", "ERROR_POST")); //Nombre persona
                            msgIntent.putExtra("numero", Integer.toString(numero)); //Numero de parte si son varias
                            msgIntent.putExtra("nombreArchivo", archivo.getName()); //Nombre de archivo
                            msgIntent.putExtra("size", String.valueOf(datos.size()));
                            msgIntent.putExtra("hash", sharpref.getString("hash", "ERROR_POST"));
                            startService(msgIntent);
                        }
                    }
                }).start();
                j++;
            }
            // Set back to true once a thread has been started for every part.
            primero[0] = true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The row stores the absolute path as its content, so onCreate can rebuild a player for it
        // later.
        SQLiteDatabase dbwChat = dbChats.getWritableDatabase();
        if (dbwChat != null) {
            dbwChat.execSQL("INSERT INTO '" + chatEnvio + "'" + " (fecha, codUsuario, nombre, informacion, tipoInfo, leido)"
                    + " VALUES (?, ?, ?, ?, 'audio', 'si')",
                    new Object[]{filename, sharpref.getString("cod_personaSh", "ERROR_POST"),
                            sharpref.getString("nombreSh", "ERROR_POST") + " " + sharpref.getString("apellido1Sh", "ERROR_POST")
                                    + " " + sharpref.getString("apellido2Sh", "ERROR_POST"),
                            archivo.getAbsolutePath()});

        }
        dbwChat.close();

        // The sender label uses the same timestamp layout as a sent text, aligned right as the
        // user's own.
        LayoutInflater inflater = LayoutInflater.from(this);
        final LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.frases, null, false);
        TextView frases = (TextView) linearLayout.findViewById(R.id.frase);
        frases.setTextColor(Color.parseColor("#000000"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            frases.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }
        frases.setTextSize(10);
        frases.setText(filename.substring(0, 4)+"/"+filename.substring(4, 6)+"/"+filename.substring(6, 8)+"/"+ //año,mes,día
                filename.substring(8, 10)+":"+filename.substring(10, 12)+":"+filename.substring(12, 14)+"\n"+ //hora,min,seg
                sharpref.getString("nombreSh", "")+" "+sharpref.getString("apellido1Sh", "")+" "+
                sharpref.getString("apellido2Sh", "")); //nombre + usuario
        layaout.addView(linearLayout);

        LayoutInflater inflater1 = LayoutInflater.from(this);
        // A new recording always uses the right-hand audio layout, with the same play and seek
        // handling as the rebuilt rows.
        RelativeLayout relativeLayout1 = (RelativeLayout) inflater1.inflate(R.layout.audioder, null, false);
        final ImageButton imageButton = (ImageButton) relativeLayout1.findViewById(R.id.playder);
        final SeekBar seekBar = (SeekBar) relativeLayout1.findViewById(R.id.seekBarder);
        final TextView tiempo = (TextView) relativeLayout1.findViewById(R.id.timeder);
        File fileBoton = new File(archivo.getPath());

        final MediaPlayer mediaPlayer = new MediaPlayer();
        // Tracked so onDestroy releases this player with the others.
        reproductores.add(mediaPlayer);

        try {
            mediaPlayer.setDataSource(fileBoton.getPath());
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        tiempo.setText(tiempoAudio(mediaPlayer.getDuration()));
        layaout.addView(relativeLayout1);
        // Posted so the view scrolls to the new player after it has been laid out.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        final TextView on = (TextView) relativeLayout1.findViewById(R.id.onder);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int tiempoSeekBar = (mediaPlayer.getDuration()*progress)/100;
                    mediaPlayer.seekTo(tiempoSeekBar);
                    tiempo.setText(tiempoAudio(tiempoSeekBar));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // remove message Handler from updating progress bar
                mHandler.removeCallbacks(mUpdateTimeTask(seekBar, tiempo, mediaPlayer, imageButton, on));
                if(mediaPlayerEstado){
                    if(on.getText().toString().compareTo("on") == 0) {
                        on.setText("mov");
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if(on.getText().toString().compareTo("mov") == 0 || !mediaPlayerEstado) {
                    mHandler.removeCallbacks(mUpdateTimeTask(seekBar, tiempo, mediaPlayer, imageButton, on));
                    int totalDuration = mediaPlayer.getDuration();
                    double currentPosition = totalDuration * (seekBar.getProgress() / 100.0);

                    // forward or backward to certain seconds
                    mediaPlayer.seekTo((int) currentPosition);
                    tiempo.setText(tiempoAudio(mediaPlayer.getCurrentPosition()));

                    if (on.getText().toString().compareTo("mov") == 0) {
                        on.setText("on");
                        mediaPlayer.start();
                        // update timer progress again
                        updateProgressBar(seekBar, tiempo, mediaPlayer, imageButton, on);
                    }
                }

            }
        });

        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(on.getText().toString().compareTo("") == 0 && !mediaPlayerEstado){
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_media_pause);
                    on.setText("on");
                    mediaPlayerEstado = true;
                    imageButton.setImageBitmap(bmp);
                    mediaPlayer.start();
                    updateProgressBar(seekBar, tiempo, mediaPlayer, imageButton, on);
                } else if(on.getText().toString().compareTo("on") == 0 && mediaPlayerEstado){
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                            R.drawable.ic_media_play);
                    on.setText("");
                    mediaPlayerEstado = false;
                    imageButton.setImageBitmap(bmp);
                    mediaPlayer.pause();
                }
            }
        });
    }

    /**
     * Formats a length or position in milliseconds as a short label with a leading space and an
     * "s" suffix.
     */
    public String tiempoAudio(int milisegundos){
        String tiempo;

        // Both minute branches give minutes:seconds, for example 125000 ms gives " 2:05s" and
        // 754000 ms gives " 12:34s".
        if (milisegundos >= 60000 && milisegundos <= 599999) {
            tiempo = " "+Integer.toString(milisegundos / 60000)+":"+String.format("%02d", milisegundos / 1000 % 60)+"s";
        } else if (milisegundos >= 600000) {
            tiempo = " "+Integer.toString(milisegundos / 60000)+":"+String.format("%02d", milisegundos / 1000 % 60)+"s";
        } else if (milisegundos >= 1000 && milisegundos <= 9999) {
            // Under ten seconds the first digit of the millisecond count is the whole seconds, so
            // 4500 gives " 4s"; from ten to under sixty seconds the first two digits are used, so
            // 37250 gives " 37s".
            tiempo = " "+Integer.toString(milisegundos).charAt(0)+"s";
        } else if (milisegundos >= 10000 && milisegundos <= 59999) {
            tiempo = " "+Integer.toString(milisegundos).substring(0, 2)+"s";
        } else{
            // Anything below one second, including zero and negative values, shows " 0s".
            tiempo = " 0s";
        }
        return tiempo;
    }

    /**
     * Schedules the first refresh 100 ms ahead; the task then reschedules itself while playback
     * continues.
     */
    public void updateProgressBar(SeekBar seekBar, TextView tiempo, MediaPlayer mediaPlayer, ImageButton imageButton, TextView on) {
        mHandler.postDelayed(mUpdateTimeTask(seekBar, tiempo, mediaPlayer, imageButton, on), 100);
    }

    /**
     * Builds the task that refreshes the elapsed time and seek bar while the audio plays.
     * */
    private Runnable mUpdateTimeTask(SeekBar seekBar, TextView tiempo, MediaPlayer mediaPlayer, ImageButton imageButton, TextView on) {
        // Builds a new task object on every call; each run updates the label and the bar, then
        // decides whether to run again.
        Runnable aRunnable = new Runnable() {
            public void run() {
                long totalDuration = mediaPlayer.getDuration();
                long currentDuration = mediaPlayer.getCurrentPosition();
                // Whole seconds without the leading space tiempoAudio adds, so 4500 ms shows "4s".
                tiempo.setText((currentDuration/1000)+"s");

                // Percentage of the clip played, on the same 0 to 100 scale the seek handlers use:
                // 3000 of 12000 ms gives 25.
                int progress = (int) ((currentDuration * 100) / totalDuration);

                seekBar.setProgress(progress);

                // Running this task again after 100 milliseconds
                if(mediaPlayer.isPlaying() && mediaPlayerEstado && on.getText().toString().compareTo("on") == 0) {
                    // Stops rescheduling once the player stops, the shared flag is cleared, or the
                    // row leaves "on", as a pause or the start of a drag does.
                    mHandler.postDelayed(this, 100);
                } else {
                    // Still marked as playing but the player stopped, which happens at the end of
                    // the clip: the row goes back to the start with the play icon and frees the
                    // shared flag.
                    if (mediaPlayerEstado && on.getText().toString().compareTo("on")==0) {
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_media_play);
                        mediaPlayerEstado = false;
                        on.setText("");
                        imageButton.setImageBitmap(bmp);
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                        seekBar.setProgress(0);
                    } else{
                        // Paused or dragging: the label and the shared flag are left for the click
                        // and drag handlers.
                        mediaPlayer.pause();
                    }
                }
            }
        };
        return aRunnable;
    }

    /**
     * Builds the VIEW action that onStart reports as started and onStop as ended for this screen.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Chat Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects before starting the action; onStop ends it before disconnecting.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    /**
     * Sample rates tried by findAudioRecord, highest first.
     */
    private static int[] mSampleRates = new int[] { 44100, 22050, 11025, 8000 };

    /**
     * Tries each rate with 8- and 16-bit PCM and with mono and stereo input, 16 combinations in
     * all, and returns the first AudioRecord that initializes, or null when none does.
     * microfonoGrabar only uses it to check the microphone and releases what it gets.
     */
    public AudioRecord findAudioRecord() {
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        // getMinBufferSize rejects unsupported combinations with ERROR_BAD_VALUE,
                        // which skips them; the minimum size found is also used as the buffer
                        // size.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);

                            // The constructor can return an object that failed to initialize, so
                            // the state check decides whether this combination works.
                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                                return recorder;
                        }
                    } catch (Exception e) {
                        // unsupported combination, keep trying
                    }
                }
            }
        }
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this activity and every one below it in the task, then opens MainActivity,
        // so Back from a chat leads to the main screen; finishAffinity needs API 16.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishAffinity(); //cerrar los startActivity de los botones
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);

        }
        return super.onKeyDown(event.getKeyCode(), event);
    }

    /**
     * Called when the user leaves with Home or a similar action; clears appSegundoSh before
     * onPause does, so a failure in between raises a notification.
     */
    @Override
    protected void onUserLeaveHint() {
        final SharedPreferences sharpref = getSharedPreferences(
                "UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        editor.commit();
        super.onUserLeaveHint();
    }

}
