package com.proyecto.emilioj.diaweb3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

import java.io.File;

/**
 * Main screen. It lists one button per chat, newest activity first, and holds the drawer
 * navigation. Until "flagSh" is set it only forwards to Registro.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    private Context context = this;
    private static String INTENT_MAIN_ON = "0"; //saber si estoy dentro del mainActivity
    public String TAG = "pasos: ";

    /**
     * Index i in crearBotones fills these arrays in parallel, so at most 999 chats fit.
     */
    private Button[] chats = new Button[999];
    private LayoutInflater[] inflater = new LayoutInflater[999];
    private RelativeLayout[] relativeLayout = new RelativeLayout[999];
    private ViewGroup layaout;
    private String direccionWeb;

    private final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 2;
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;

    /**
     * Handles both local broadcasts registered in onResume. Every broadcast must carry an "error"
     * extra, or compareTo throws. "error" and "salir" only show a toast. Any other value rebuilds
     * the chat list.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
            if(intent.getStringExtra("error").compareTo("error") == 0){
                // The default of 2 means an unset flag never shows the toast. The toast appears
                // only while a screen has set it to 1 in onResume.
                if(sharpref.getInt("appSegundoSh", 2)== 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if(intent.getStringExtra("error").compareTo("salir") == 0){
                Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }else {
                crearBotones();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        layaout = findViewById(R.id.content);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();

        View header = navigationView.getHeaderView(0);
        TextView nombretextView = header.findViewById(R.id.nombreMenu);
        TextView correotextView = header.findViewById(R.id.correoMenu);
        nombretextView.setText(sharpref.getString("nombreSh", ""));
        correotextView.setText(sharpref.getString("emailSh", ""));

        // A missing flag counts as not registered, so a first launch always goes to Registro.
        if (!sharpref.getBoolean("flagSh", false)) {
            Intent registro = new Intent(MainActivity.this, Registro.class);
            startActivity(registro);
        } else {
            //cambiar el titulo para chat diaweb
            setTitle("Chat Diaweb");

            //comprobar permisos
            permisosArchivos();

            //crear directorios de archivos
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mdia/";
            // mkdirs results are ignored. Folders that already exist are left untouched, so this
            // runs on every create.
            new File(path).mkdirs();
            new File(path + "image/").mkdirs();
            new File(path + "video/").mkdirs();
            new File(path + "audio/").mkdirs();
            new File(path + "files/").mkdirs();
            // The stored path ends in a slash, so subfolder names can be appended directly.
            editor.putString("directorio", path);
            editor.commit();

            FloatingActionButton anadirUsuarios = findViewById(R.id.crearChat);
            anadirUsuarios.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent crearChat = new Intent(MainActivity.this, CrearChat.class);
                    startActivity(crearChat);
                }
            });

            // "0" means no chat is open. Chat reads the chat code stored here by a button click.
            editor.putString("chatActualSh", "0");
            editor.commit();

            //crear un botón para cada chat
            crearBotones();
        }
    }

    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onResume() {
        SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();
        editor.putString("chatActualSh", "0");
        // appSegundoSh is 1 only while a screen is in the foreground. onPause and onUserLeaveHint
        // set it back to 0.
        editor.putInt("appSegundoSh", 1);
        editor.commit();

        // One receiver is registered under two actions. The single unregister in onPause removes
        // both.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter(MyFirebaseMessagingService.INTENT_MAIN_ON));
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter(EnvioArchivos.INTENT_ERROR));
        super.onResume();
    }

    @Override
    protected void onPause() {
        SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        editor.putString("lastActivity", getClass().getName());
        editor.commit();

        //desactivar recivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }

    /**
     * The list is rebuilt on return from the stopped state, because chats or unread counts may
     * have changed meanwhile.
     */
    protected void onRestart(){
        crearBotones();
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_usuario) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
            // A missing privilege defaults to "P", so the UsuarioProfesor screen opens.
            if(sharpref.getString("privilegioSh", "P").compareTo("P") == 0) {
                Intent usuarioProfesor = new Intent(MainActivity.this, UsuarioProfesor.class);
                startActivity(usuarioProfesor);
            }else {
                Intent usuario = new Intent(MainActivity.this, Usuario.class);
                startActivity(usuario);
            }
        } else if (id == R.id.nav_asignaturas) {
            Intent asignaturas = new Intent(MainActivity.this, Asignaturas.class);
            startActivity(asignaturas);
        } else if (id == R.id.nav_examenes) {
            Intent examenes = new Intent(MainActivity.this, Examenes.class);
            startActivity(examenes);
        } else if (id == R.id.nav_herramientas) {
            Intent registro = new Intent(MainActivity.this, Herramientas.class);
            startActivity(registro);
        } else if (id == R.id.nav_principal) {
            // This starts a fresh MainActivity on top instead of reusing this one.
            Intent main = new Intent(MainActivity.this, MainActivity.class);
            startActivity(main);
        } else if (id == R.id.nav_diaweb) {
            direccionWeb = "https://diaweb.usal.es/diaweb/";
            enlacesWeb(direccionWeb);
        } else if (id == R.id.nav_correo) {
            direccionWeb = "https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";
            enlacesWeb(direccionWeb);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the address in whatever app handles ACTION_VIEW for it. With no such app,
     * startActivity throws ActivityNotFoundException.
     */
    public void enlacesWeb(String d){
        Uri uri = Uri.parse(d);
        Intent intentNav = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentNav);
    }

    /**
     * Rebuilds the 'orden' table and the buttons from scratch. Step 1 clears 'orden'. Step 2
     * inserts one row per chat stored in preferences. Step 3 reads the rows back by date, newest
     * first.
     */
    void crearBotones(){
        SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();

        ChatsSQL dbChats = new ChatsSQL(this, "DBChats", null, 1);
        SQLiteDatabase dbwChat = dbChats.getWritableDatabase();

        if (dbwChat != null) {
            dbwChat.execSQL("DELETE FROM 'orden'");
        }
        dbwChat.close();
        //borrar todos les view
        layaout.removeAllViewsInLayout();

        Boolean flag = true;
        int i = 0, j;
        int[] leido = new int[999];
        // A one-element array, so the anonymous click listeners can write to it.
        final String[] chatId = new String[1];

        while(flag){
            // Scans codChatSh0, codChatSh1, … and stops at the first missing index. Keys must be
            // contiguous: with 0, 1 and 3 stored, chat 3 is never shown. A chat code equal to
            // "mal" also ends the scan.
            if(sharpref.getString("codChatSh"+i, "mal").compareTo("mal")!= 0){
                fecha(sharpref.getString("codChatSh"+i, "mal"), sharpref.getString("nombreChatSh"+i, ""));
                i++;
            }else flag = false;
        }

        SQLiteDatabase dbr = dbChats.getReadableDatabase();
        //se obtienen los chats ordenados por la fecha de su ultimo mensaje
        if (dbr != null) {
            final Cursor chatActual = dbr.rawQuery("SELECT fecha, chat, nombre FROM 'orden' ORDER BY fecha DESC", null);
            if (chatActual.moveToFirst()) {
                i = 0;
                do{
                    //crear los inflaters
                    inflater[i] = LayoutInflater.from(this);
                    relativeLayout[i] = (RelativeLayout) inflater[i].inflate(R.layout.chats, null, false);

                     //indicar que boton es al inflater
                    chats[i] = relativeLayout[i].findViewById(R.id.button_chat);
                    // The button id carries the chat code, so codes must be numeric or parseInt
                    // throws. mensajesNoLeidos and the click listener read the code back from this
                    // id.
                    chats[i].setId(Integer.parseInt(chatActual.getString(1)));

                    // With j = 3 the label reads "<name>\nTiene: 3 nuevos mensajes" in green. With
                    // j = 0 only the name and a newline show.
                    j = mensajesNoLeidos(chats[i]);
                    if (j == 0) {
                        leido[i] = 0;
                        chats[i].setText(chatActual.getString(2) + "\n");
                    } else {
                        leido[i] = 1;
                        chats[i].setTextColor(Color.parseColor("#04B404"));
                        chats[i].setText(chatActual.getString(2) + "\nTiene: " + j + " nuevos mensajes");
                    }
                    layaout.addView(relativeLayout[i]);

                    //saber que boton es el pulsado
                    final int finalI = i;
                    chats[i].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            SQLiteDatabase dbr = dbChats.getReadableDatabase();
                            if (dbr != null) {
                                chatId[0] = String.valueOf(chats[finalI].getId());
                                // The chat screen opens only if chatCod has at least one row. Each
                                // row writes the same chat code again.
                                Cursor chatActual = dbr.rawQuery("SELECT codChat FROM chatCod", null);
                                if (chatActual.moveToFirst()) {
                                    do{
                                        //guardar el chat seleccionado
                                        editor.putString("chatActualSh", chatId[0]);
                                        editor.commit();

                                    }while (chatActual.moveToNext());

                                    Intent mainActivity = new Intent(MainActivity.this, Chat.class);
                                    startActivity(mainActivity);
                                }
                                chatActual.close();
                                dbr.close();
                            }
                        }
                    });

                    i++;
                }while (chatActual.moveToNext());
            }
            chatActual.close();
        }
        dbr.close();
    }

    /**
     * Counts rows with leido='no' in the table named after the button id, which is the chat code.
     * Example: three unread rows return 3.
     */
    int mensajesNoLeidos(Button chats){
        ChatsSQL dbChats = new ChatsSQL(this, "DBChats", null, 1);
        SQLiteDatabase dbr = dbChats.getReadableDatabase();
        int j=0;
        if (dbr != null) {
            Cursor chatActual = dbr.rawQuery("SELECT leido FROM '" + String.valueOf(chats.getId()) + "' WHERE leido='no'", null);
            if (chatActual.moveToFirst()) {
                do{
                    j++;
                }while (chatActual.moveToNext());
            }
            chatActual.close();
        }
        dbr.close();
        return j;
    }

    /**
     * Copies the chat's latest fecha into 'orden' together with its code and name. A chat table
     * with no rows is stored with fecha "0". Always returns 1.
     */
    int fecha(String chats, String nombre){
        ChatsSQL dbChats = new ChatsSQL(this, "DBChats", null, 1);
        SQLiteDatabase dbr = dbChats.getReadableDatabase();
        String j="0";
        if (dbr != null) {
            Cursor chatActual = dbr.rawQuery("SELECT fecha FROM '"+chats+"' WHERE fecha =  (SELECT MAX(fecha) FROM '"+chats+"')", null);
            if (chatActual.moveToFirst()) {
                j=chatActual.getString(0);
            }
            chatActual.close();
        }
        dbr.close();

        SQLiteDatabase dbwChat = dbChats.getWritableDatabase();
        if (dbwChat != null) {
            dbwChat.execSQL("INSERT INTO 'orden' (fecha, chat, nombre) VALUES (?, ?, ?)", new Object[]{j, chats, nombre});
        }
        dbwChat.close();

        return 1;
    }

    //permisos en tiempo de execucion
    public void permisosArchivos(){
        if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            //permiso denegado
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast toast = Toast.makeText(getApplicationContext(), "Si no da los permisos no podrá acceder a algunas de las opciones de la apalicación.", Toast.LENGTH_LONG);
                toast.show();
            }
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
    }

    public void permisosArchivosEscribir(){
        if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED){
            //permiso denegado
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast toast = Toast.makeText(getApplicationContext(), "Si no da los permisos no podrá acceder a algunas de las opciones de la apalicación.", Toast.LENGTH_LONG);
                toast.show();
            }
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    void permisosMicrofono(){
        if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED){
            //permiso denegado
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    android.Manifest.permission.RECORD_AUDIO)) {
                Toast toast = Toast.makeText(getApplicationContext(), "Si no da los permisos no podrá acceder a algunas de las opciones de la apalicación.", Toast.LENGTH_LONG);
                toast.show();
            }
            ActivityCompat.requestPermissions(MainActivity.this,
                    new String[]{android.Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Order is read, then microphone, then write. Each step is asked only after the previous one
        // is granted, so a denial ends the chain.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // An empty grantResults means the request was interrupted. It counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permisosMicrofono();
                }
                break;
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permisosArchivosEscribir();
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The folders that onCreate could not make without this permission.
                    String path = getSharedPreferences("UsrDat", MODE_PRIVATE).getString("directorio", "");
                    for (String carpeta : new String[]{"", "image/", "video/", "audio/", "files/"}) {
                        new File(path + carpeta).mkdirs();
                    }
                }
                break;
        }
    }

    /**
     * Back does not return to earlier screens. finishAffinity closes this activity and those below
     * it in the task that share its affinity. An open drawer is closed first by onBackPressed.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown = false;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && !((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)) {
            finishAffinity();
            onKeyDown = super.onKeyDown(event.getKeyCode(), event);
        } else {
            onKeyDown = super.onKeyDown(event.getKeyCode(), event);
        }
        return onKeyDown;
    }

    /**
     * Pressing home or leaving the app by the user also marks it as not in the foreground, so
     * send-error toasts stop.
     */
    protected void onUserLeaveHint(){
        SharedPreferences sharpref = getSharedPreferences("UsrDat", MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        editor.commit();
        super.onUserLeaveHint();
    }
}
