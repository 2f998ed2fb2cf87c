/*
 * Lets the user pick any file with the system document picker, previews it by MIME type, and sends
 * it to the current chat. onActivityResult fills the shared fields uri, path, tipo and termino,
 * and the floating button's click handler reads them to start the EnvioArchivos service and then
 * opens Chat. When the file cannot be read by path, a background thread copies it into a folder
 * under the "directorio" preference and replaces path; the button waits for that thread first.
 * onResume, onPause and onUserLeaveHint set the "appSegundoSh" flag, and myReceiver, registered
 * only between resume and pause, shows upload failures. The navigation drawer opens other screens
 * or fixed web addresses.
 */
package com.proyecto.emilioj.diaweb3;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * ACTIVIDAD ENCARGADA DE ENVIAR ARCHIVOS AL DIALOGO SELECCIONADO
 *
 * ESTA ACTIVIDAD O ES DECIR LA ACTIVIDAD BUSCAR ES SENCILLAMENTE PARA ENVIAR ARCHIVOS,
 * CUALESQUIERA QUE SEA, SI SE QUIERE ENVIAR EL MEJOR MODO PARA HACERLO ES BUSCARLO EN EL TELEFONO, LUEGO HABRA
 * QUE PULSAR SOBRE EL BOTON QUE APARECERÁ ABAJO Y AUTOMATICAMENTE LO ENVIARA AL CHAT
 *
 * */
public class Buscar extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     *
     * VARIABLES
     *
     * **/
    public static String INTENT_ERROR = "2";
    /**
     * The activity itself, used by the drawer handler and onActivityResult to reach the "UsrDat"
     * preferences. MODE_PRIVATE is a static constant, so reading it through this field only names
     * that constant.
     */
    private Context context = this;
    /**
     * Playback position in milliseconds, restored in onRestoreInstanceState. While it is 0,
     * videoViewListener keeps the media controls open once the media is ready.
     */
    private int position = 0;
    private Boolean mostrar = true;
    /**
     * The picked content URI, kept so that onSaveInstanceState can store it and onCreate can
     * replay onActivityResult after the screen is recreated.
     */
    private Uri uri = null;
    /**
     * File system path handed to EnvioArchivos. It comes from FetchPath when that resolves, and
     * otherwise from a copy in the app's folder once the copy is written.
     */
    private String path = null;
    /**
     * Either the first five characters of the MIME type ("image", "video", "audio") or "files". It
     * is also the subfolder name appended to "directorio" when a copy is made.
     */
    private String tipo = null;
    /**
     * File extension sent with the upload. For "video/mp4", tipo becomes "video" and termino,
     * taken from index 6 on, becomes "mp4".
     */
    private String termino = null;
    /**
     * Shared by the video and audio previews. The audio preview builds its own subclass that keeps
     * itself on screen.
     */
    private MediaController mediaController;
    /**
     * Also used for audio, bound to the audioView id. onSaveInstanceState reads its position only
     * when it has been set.
     */
    private VideoView videoView;
    /**
     * The copy of the picked file into the app's folder, which sets path when it ends.
     */
    private Thread copia;
    private int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    /**
     * Receives local broadcasts from EnvioArchivos under the INTENT_ERROR action. The "error"
     * extra picks the message: "error" reports a failed send of the given tipo, and "salir"
     * reports a failed exit from the named chat.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { //Al recibir un error mostrara un aviso
            // Read at each broadcast, so that it sees the latest flag written by onResume, onPause
            // or onUserLeaveHint.
            SharedPreferences sharpref = getSharedPreferences("UsrDat",context.MODE_PRIVATE);
            if(intent.getStringExtra("error").compareTo("error") == 0) {
                // The default of 2 means an unset flag does not count as "in front", so the
                // send-failure toast is shown only after onResume has stored 1.
                if(sharpref.getInt("appSegundoSh",2) == 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            }else if(intent.getStringExtra("error").compareTo("salir") == 0){
                Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };
    /**
     * Runs once VideoView has prepared the media, for both video and audio previews.
     */
    private MediaPlayer.OnPreparedListener videoViewListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // show(0) keeps the controls up with no timeout. After a rotation the restored
            // position is non-zero, so the controls are not forced open again.
            if (position == 0) {
                mediaController.show(0);
            }
        }
    };
    /**
     * Holds the last web address chosen in the drawer, passed to enlacesWeb.
     */
    private String direccionWeb;

    /**
     *
     * CREACIÓN
     *
     * **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Drawer item taps come back to onNavigationItemSelected.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        setTitle("Enviar Archivos");

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        intent.setType("*/*");
        intent = Intent.createChooser(intent, "Elegir archivo");

        // When the screen is recreated, as on rotation, the file picked before is shown again
        // instead of a new picker.
        if (savedInstanceState == null) {
            // Request code 1 is the only one this activity starts, and onActivityResult relies on
            // that.
            startActivityForResult(intent,1);
        } else if (savedInstanceState.getParcelable("uri") != null) {
            // Builds a synthetic result holding only the saved URI, with RESULT_OK, so the normal
            // preview path runs again. If nothing had been picked before the recreation, neither a
            // picker nor a preview appears.
            onActivityResult(1, RESULT_OK, new Intent().setData((Uri) savedInstanceState.getParcelable("uri")));
        }

        // Final so that the click listener below can read "chatActualSh" at click time rather than
        // at creation.
        final SharedPreferences sharpref = getSharedPreferences("UsrDat",context.MODE_PRIVATE);

        new ChatsSQL(this, "DBChats", null, 1);

        setTitle("Enviar Archivos");

        FloatingActionButton anadirUsuarios = (FloatingActionButton) findViewById(R.id.enviarArchivo);//boton para enviar el archivo
        anadirUsuarios.setOnClickListener(new View.OnClickListener(){ //funcion de click
            @Override
            public void onClick(View v) {
                // The upload runs in the EnvioArchivos service with the current path, tipo and
                // termino. The target chat is read from "chatActualSh", which falls back to ""
                // when it is unset. Chat opens straight away without waiting for the upload. A
                // failed upload comes back as a broadcast to myReceiver. A copy still running is
                // waited for, so that its path is the one sent.
                if (copia != null) {
                    try {
                        // Blocks the main thread until the copy has finished. The join also makes
                        // the path written by the copy thread visible here.
                        copia.join();
                    } catch (InterruptedException e) {
                        // If the wait is interrupted, the send goes ahead with path as it stands
                        // at that moment.
                        e.printStackTrace();
                    }
                }
                Intent msgIntent = new Intent(Buscar.this, EnvioArchivos.class);
                msgIntent.putExtra("path", path);
                msgIntent.putExtra("tipo",tipo);
                msgIntent.putExtra("termino",termino);
                // The chat is read at click time, so a change of chat made elsewhere before the
                // tap is honoured.
                msgIntent.putExtra("chatEnvio",sharpref.getString("chatActualSh",""));
                startService(msgIntent);

                Intent chat = new Intent(Buscar.this,Chat.class);
                startActivity(chat);
            }
        });
    }

    /**
     *
     * CIERRA EL PANEL DESPLEGABLE IZQUIERDO SI ESTÁ ABIERTO; SI NO, VUELVE ATRÁS
     *
     * **/
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     *
     * COMPROBAR OPCIONES DE MENÚ
     *
     * **/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflar el menú; esto añade items a la action bar si está presente.
        getMenuInflater().inflate(R.menu.buscar, menu);
        // Returning true makes the inflated "buscar" menu visible.
        return true;
    }

    /**
     *
     * FUNCION PARA ACTIVAR LA NOTIFICACION
     *
     * **/
    @Override
    protected void onResume() {
        Context context = this;
        SharedPreferences sharpref = getSharedPreferences("UsrDat", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // A value of 1 marks this screen as in front. myReceiver checks it before showing a
        // send-failure toast.
        editor.putInt("appSegundoSh", 1);
        // commit writes synchronously, so the flag is stored before the receiver can be triggered.
        editor.commit();
        // Registered here and unregistered in onPause, so that every resume and pause pair adds
        // exactly one registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter(EnvioArchivos.INTENT_ERROR));
        super.onResume();
    }

    /**
     *
     * FUNCION PARA DESACTIVAR LA NOTIFICACION
     *
     * **/
    @Override
    protected void onPause() {
        Context context = this;
        SharedPreferences sharpref = getSharedPreferences("UsrDat", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // Clears the in-front flag, which silences send-failure toasts from any receiver that
        // checks it.
        editor.putInt("appSegundoSh", 0);
        // Records this activity's class name under "lastActivity" in the same commit.
        editor.putString("lastActivity",getClass().getName());
        editor.commit();
        // Matches the registration in onResume. Without it, a second resume would register the
        // same receiver again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }

    /**
     *
     * EVENTOS PARA CADA UNA DE LAS OPCIONES DEL MENÚ DE NAVEGACIÓN (PANEL IZQUIERDO)
     *
     * **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Items from the "buscar" options menu are left to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // manejar el click del elemento de navegación
        int id = item.getItemId();

        if (id == R.id.nav_usuario) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", context.MODE_PRIVATE);
            // The default "P" means an unset privilege opens UsuarioProfesor; any other stored
            // value opens Usuario.
            if(sharpref.getString("privilegioSh","P").compareTo("P") == 0) {
                Intent usuarioProfesor = new Intent(this, UsuarioProfesor.class);
                startActivity(usuarioProfesor);
            }else{
                Intent usuario = new Intent(this,Usuario.class);
                startActivity(usuario);
            }
        } else if (id == R.id.nav_asignaturas) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", context.MODE_PRIVATE);
            // The default true means Asignaturas opens unless "flagSh" has been stored as false;
            // when it is false the tap only closes the drawer.
            if(sharpref.getBoolean("flagSh",true)){
                Intent asignaturas = new Intent(this, Asignaturas.class);
                startActivity(asignaturas);
            }

        } else if (id == R.id.nav_examenes) {
            Intent examenes = new Intent(this, Examenes.class);
            startActivity(examenes);

        } else if (id == R.id.nav_herramientas) {
            Intent registro = new Intent(this, Herramientas.class);
            startActivity(registro);

        } else if (id == R.id.nav_principal) {
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
        } else if (id == R.id.nav_diaweb) {
            // Opens a fixed web address through enlacesWeb.
            direccionWeb = "https://diaweb.usal.es/diaweb/";
            enlacesWeb(direccionWeb);
        } else if (id == R.id.nav_correo) {
            // A long fixed web address, passed unchanged to enlacesWeb.
            direccionWeb = "https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";
            enlacesWeb(direccionWeb);
        }

        // The drawer closes after any item, including ones that match no branch. Returning true
        // marks the item as selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     *
     * ENLACES A DIAWEB, OTRAS PLATAFORMAS
     *
     * **/
    public void enlacesWeb(String direccion){
        // This local uri shadows the field, so the picked file's URI stays untouched.
        Uri uri = Uri.parse(direccion); //Lo parseamos a URI para poder utilizarlo en el Intent
        // ACTION_VIEW is handled by whichever app the system resolves for that URI.
        Intent intentNav = new Intent(Intent.ACTION_VIEW,uri); //Damos acceso a abrir una actividad y le pasamos la dirección
        startActivity(intentNav);
    }

    /**
     *
     * FUNCION PRINCIPAL DE LA ACTIVIDAD, EN LA QUE RESIDE LA LÓGICA DEL PROGRAMA, PERMITE ELEGIR ARCHIVO Y ENVIARLO
     *
     * **/
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or one that returns no data goes to the else branch and opens Chat.
        // requestCode is not checked, because this activity only ever starts the picker with
        // code 1.
        if(data != null && resultCode != RESULT_CANCELED) { //Si no hay problemas

            // The URI as text. It is parsed again at each use below, including inside the copy
            // threads, which capture this final value.
            final String dataUri = data.getDataString();
            // Stored in the field for onSaveInstanceState.
            uri = Uri.parse(dataUri);//Picado el archivo
            // A null result sends the flow to the copy branch further down.
            path = FetchPath.getPath(Buscar.this, Uri.parse(dataUri)); // Tiene la ruta del archivo
            // Only checks the permission. If it is not granted, the copy branch is used instead.
            int permissionCheck = ContextCompat.checkSelfPermission(Buscar.this,Manifest.permission.READ_EXTERNAL_STORAGE);
            // With the read permission granted and a real file path from FetchPath, the original
            // file is previewed and its path is sent as it is. Otherwise the content is copied
            // through the ContentResolver into the app's own folder, and that copy's path is what
            // gets sent.
            if(permissionCheck == PackageManager.PERMISSION_GRANTED  && path != null) { // Si hay los permisos y path se otorga
                try { //Leer archivo
                    ContentResolver cr = getContentResolver();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    // MIME type of the content as reported by its provider, for example
                    // "image/png".
                    String type = cr.getType(Uri.parse(dataUri));
                    ViewGroup layaout = (ViewGroup) findViewById(R.id.buscar);
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // The first five characters choose the preview: "image/png" gives tipo "image"
                    // and termino "png".
                    if(type.substring(0,5).compareTo("image")== 0) {
                        tipo = type.substring(0, 5);
                        termino = type.substring(6, type.length());
                        // Inflated with no parent and then attached at the end of the branch, so
                        // the preview is added below the existing contents of the buscar layout.
                        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.imagen, null, false);
                        ImageView iv = (ImageView) relativeLayout.findViewById(R.id.imageView);
                        InputStream imageStream = null;
                        imageStream = getContentResolver().openInputStream(Uri.parse(dataUri));
                        BufferedInputStream bis = new BufferedInputStream(imageStream);
                        // Decodes the whole stream into one bitmap at its full size.
                        Bitmap bitmap = BitmapFactory.decodeStream(bis);
                        iv.setImageBitmap(bitmap);
                        layaout.addView(relativeLayout);

                    }else if(type.substring(0,5).compareTo("video")== 0){
                        tipo = type.substring(0, 5);
                        termino = type.substring(6, type.length());
                        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.video, null, false);
                        // A plain MediaController, which hides itself after its usual timeout once
                        // shown.
                        mediaController = new MediaController(Buscar.this);
                        videoView = relativeLayout.findViewById(R.id.videoView);
                        videoView.setMediaController(mediaController);
                        videoView.setVideoURI(Uri.parse(dataUri));
                        videoView.requestFocus();
                        videoView.setOnPreparedListener(videoViewListener);
                        layaout.addView(relativeLayout);
                        // The video starts playing as soon as the preview is attached.
                        videoView.start();
                    }else if(type.substring(0,5).compareTo("audio")== 0){
                        tipo = type.substring(0, 5);
                        termino = type.substring(6, type.length());
                        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.audio, null, false);
                        videoView = relativeLayout.findViewById(R.id.audioView);
                        // hide() is overridden to do nothing, so the audio controls stay on screen
                        // because the audio view has no picture. The Back key calls super.hide()
                        // to really hide them and shows a toast.
                        mediaController = new MediaController(Buscar.this){
                            @Override
                            public void hide () {}
                            @Override
                            public boolean dispatchKeyEvent(KeyEvent event){
                                if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                                    super.hide();
                                    Toast toast = Toast.makeText(getApplicationContext(),"Pulse otra vez para salir." ,Toast.LENGTH_LONG);
                                    toast.show();
                                    // The key is then passed to onKeyDown, and its result is
                                    // returned as the dispatch result.
                                    return(super.onKeyDown(event.getKeyCode(),event));
                                }else{
                                    return(super.onKeyDown(event.getKeyCode(),event));
                                }

                            }
                        };
                        videoView.setMediaController(mediaController);
                        videoView.setVideoURI(Uri.parse(dataUri));
                        // The VideoView has no picture for audio, so a white background is set.
                        videoView.setBackgroundColor(Color.WHITE);
                        videoView.requestFocus();
                        videoView.setOnPreparedListener(videoViewListener);
                        // Unlike video, audio is not started automatically; it plays from the
                        // controls.
                        layaout.addView(relativeLayout);

                    }else{
                        // Any other MIME type counts as a generic file. termino is the subtype
                        // after the slash, and the label shows the path found by FetchPath.
                        tipo = "files";
                        termino = type.substring(type.indexOf("/") + 1, type.length());
                        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.archivos, null, false);
                        TextView textView = (TextView) relativeLayout.findViewById(R.id.archivoPath);
                        textView.setText(path);
                        layaout.addView(relativeLayout);

                    }

                } catch (FileNotFoundException e) {
                    // If the stream cannot be opened, no preview is added, but tipo and termino
                    // are already set.
                    e.printStackTrace();
                }

            }else { //Si no hay permisos o path está a nulo
                ContentResolver cr = getContentResolver();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String type = cr.getType(Uri.parse(dataUri));
                ViewGroup layaout = (ViewGroup) findViewById(R.id.buscar);
                LayoutInflater inflater = LayoutInflater.from(this);
                // Set up front for every type. The generic branch below replaces them with "files"
                // and a subtype-based extension.
                tipo = type.substring(0, 5);
                termino = type.substring(6, type.length());
                // Timestamp pattern running from the year down to fractions of a second, used as
                // the copy's file name prefix.
                SimpleDateFormat fecha = new SimpleDateFormat("yyyyMMddHHmmssSS");
                Date miFecha = new Date();
                // createTempFile appends its own random digits to this prefix, so two copies made
                // in the same instant still get different names.
                final String filename = fecha.format(miFecha);
                // Final so the copy threads can read "directorio" when they run.
                final SharedPreferences sharpref = getSharedPreferences("UsrDat", context.MODE_PRIVATE);
                if(type.substring(0,5).compareTo("image")== 0) {
                    try {
                        tipo = type.substring(0, 5);
                        termino = type.substring(6, type.length());
                        RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.imagen, null, false);
                        ImageView iv = (ImageView) relativeLayout.findViewById(R.id.imageView);
                        InputStream imageStream = null;
                        imageStream = getContentResolver().openInputStream(Uri.parse(dataUri));
                        BufferedInputStream bis = new BufferedInputStream(imageStream);
                        final Bitmap bitmap = BitmapFactory.decodeStream(bis);
                        iv.setImageBitmap(bitmap);
                        layaout.addView(relativeLayout);

                        // The copy runs off the main thread so that large files do not block the
                        // preview. path is overwritten with the copy's absolute path only when the
                        // copy finishes, and the send button waits for that.
                        copia = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream sourceStream = getContentResolver().openInputStream(Uri.parse(dataUri));
                                    // The folder is the "directorio" string with tipo appended
                                    // directly, with no separator added. It is a subfolder only if
                                    // the stored string ends in a separator, and the default "mal"
                                    // gives a relative path.
                                    File pathf = new File(sharpref.getString("directorio", "mal") + tipo.substring(0, 5));
                                    // createTempFile needs a prefix of at least three characters,
                                    // which the timestamp always has. The suffix gives the copy
                                    // its extension, for example ".jpeg".
                                    File file = File.createTempFile(filename, "." + termino, pathf);
                                    OutputStream outputStream = new FileOutputStream(file);
                                    // Copies in 1 KB chunks until read returns -1 at the end of
                                    // the stream.
                                    byte[] buffer = new byte[1024];
                                    int length = 0;
                                    while ((length = sourceStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, length);
                                    }
                                    outputStream.flush();
                                    outputStream.close();
                                    // Set only after the stream has been fully written and closed.
                                    // An IOException leaves path as it was, which is null on this
                                    // branch.
                                    path = file.getAbsolutePath();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The image preview is already on screen while the copy runs.
                        copia.start();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else if(type.substring(0,5).compareTo("video")== 0){
                    tipo = type.substring(0, 5);
                    termino = type.substring(6, type.length());
                    RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.video, null, false);
                    mediaController = new MediaController(Buscar.this);
                    videoView = relativeLayout.findViewById(R.id.videoView);
                    videoView.setMediaController(mediaController);
                    videoView.setVideoURI(Uri.parse(dataUri));
                    videoView.requestFocus();
                    videoView.setOnPreparedListener(videoViewListener);
                    layaout.addView(relativeLayout);
                    videoView.start();
                    // Same copy as in the image branch, started after playback of the preview has
                    // begun.
                    copia = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream sourceStream = getContentResolver().openInputStream(Uri.parse(dataUri));
                                File pathf = new File(sharpref.getString("directorio", "mal") + tipo.substring(0, 5));
                                File file = File.createTempFile(filename, "." + termino, pathf);
                                OutputStream outputStream = new FileOutputStream(file);
                                byte[] buffer = new byte[1024];
                                int length = 0;
                                while ((length = sourceStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, length);
                                }
                                outputStream.flush();
                                outputStream.close();
                                path = file.getAbsolutePath();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Runs alongside playback, and both read the same content URI.
                    copia.start();

                }else if(type.substring(0,5).compareTo("audio")== 0){
                    tipo = type.substring(0, 5);
                    termino = type.substring(6, type.length());
                    RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.audio, null, false);
                    videoView = relativeLayout.findViewById(R.id.audioView);
                    mediaController = new MediaController(Buscar.this){
                        @Override
                        public void hide () {}
                        @Override
                        public boolean dispatchKeyEvent(KeyEvent event){
                            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
                                super.hide();
                                Toast toast = Toast.makeText(getApplicationContext(),"Pulse otra vez para salir." ,Toast.LENGTH_LONG);
                                toast.show();
                                return(super.onKeyDown(event.getKeyCode(),event));
                            }else{
                                return(super.onKeyDown(event.getKeyCode(),event));
                            }

                        }
                    };
                    videoView.setMediaController(mediaController);
                    videoView.setVideoURI(Uri.parse(dataUri));
                    videoView.setBackgroundColor(Color.WHITE);
                    videoView.requestFocus();
                    videoView.setOnPreparedListener(videoViewListener);
                    layaout.addView(relativeLayout);
                    // Same copy as for images and video, into the folder named after tipo "audio".
                    copia = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream sourceStream = getContentResolver().openInputStream(Uri.parse(dataUri));
                                File pathf = new File(sharpref.getString("directorio", "mal") + tipo.substring(0, 5));
                                File file = File.createTempFile(filename, "." + termino, pathf);
                                OutputStream outputStream = new FileOutputStream(file);
                                byte[] buffer = new byte[1024];
                                int length = 0;
                                while ((length = sourceStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, length);
                                }
                                outputStream.flush();
                                outputStream.close();
                                path = file.getAbsolutePath();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // The send button joins this thread, so the audio copy's path is the one that
                    // gets sent.
                    copia.start();

                }else{
                    tipo = "files";
                    // The subtype follows the slash. For "application/msword" this gives
                    // "msword", which is then mapped to the "doc" extension.
                    termino = type.substring(type.indexOf("/") + 1, type.length());
                    if(termino.compareTo("msword")==0){
                        termino = "doc";
                    }
                    // A subtype longer than 15 characters, such as those of Office documents, takes
                    // the extension that the system's MIME map gives it, when it has one.
                    String extension = mime.getExtensionFromMimeType(type);
                    if (termino.length() > 15 && extension != null){
                        termino = extension;
                    }


                    // Copies the file on the main thread before the label is built, so the label
                    // shows this copy's path.
                    try {
                        InputStream sourceStream = getContentResolver().openInputStream(Uri.parse(dataUri));
                        File pathf = new File(sharpref.getString("directorio","mal")+tipo);
                        File file = File.createTempFile(filename, "."+termino, pathf);
                        OutputStream outputStream = new FileOutputStream(file);
                        byte[] buffer = new byte[1024];
                        int length = 0;
                        while ((length = sourceStream.read(buffer)) != -1){
                            outputStream.write(buffer, 0, length);
                        }
                        outputStream.flush();
                        outputStream.close();
                        // Shown by the label below. The thread started further down writes another
                        // copy, then replaces path with it.
                        path = file.getAbsolutePath();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // getDocumentId takes the document id from the picker's URI, and the part
                    // before the first colon is taken from it.
                    String docId = DocumentsContract.getDocumentId(Uri.parse(dataUri));
                    String[] split = docId.split(":");
                    String type2 = split[0];

                    RelativeLayout relativeLayout = (RelativeLayout) inflater.inflate(R.layout.archivos, null, false);
                    TextView textView = (TextView) relativeLayout.findViewById(R.id.archivoPath);
                    textView.setText(path);
                    layaout.addView(relativeLayout);

                    // Runs after the main-thread copy above. When it finishes, path points to this
                    // second file, and that is what the send button passes on.
                    copia = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream sourceStream = getContentResolver().openInputStream(Uri.parse(dataUri));
                                File pathf = new File(sharpref.getString("directorio","mal")+tipo);
                                File file = File.createTempFile(filename, "."+termino, pathf);
                                OutputStream outputStream = new FileOutputStream(file);
                                byte[] buffer = new byte[1024];
                                int length = 0;
                                while ((length = sourceStream.read(buffer)) != -1){
                                    outputStream.write(buffer, 0, length);
                                }
                                outputStream.flush();
                                outputStream.close();
                                path = file.getAbsolutePath();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    copia.start();

                }
            }

        }else{ //Si ha habido un error o ha salido se irá directamente al chat
            // A cancelled picker goes straight to Chat, so this screen never stays empty.
            Intent crearChat = new Intent(Buscar.this,Chat.class);
            startActivity(crearChat);
        }


    }

    /**
     *
     * FUNCION BASICA EN VIDEO, SI SE CAMBIA DE ORIENTACIÓN NO SE NECESITARA VOLVER A INICIAR
     *
     * **/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null when no file was picked. onCreate then shows neither a picker nor a preview.
        outState.putParcelable("uri", uri);
        if (videoView != null) {
            // Current playback position in milliseconds, saved only when a video or audio preview
            // exists.
            outState.putInt("Position", videoView.getCurrentPosition());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {
        super.onRestoreInstanceState(outState);
        // getInt returns 0 when no position was saved, so non-media files leave position at 0.
        position = outState.getInt("Position");
        if (videoView != null) { // Solo hay video si ya se ha elegido un archivo de video o audio
            // The VideoView already exists here, because onCreate replayed onActivityResult before
            // onRestoreInstanceState runs.
            videoView.seekTo(position);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Context context = this;
        SharedPreferences sharpref = getSharedPreferences("UsrDat", context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // Called when the user leaves by choice, such as with the Home key. It clears the in-front
        // flag without unregistering the receiver, which is done in onPause.
        editor.putInt("appSegundoSh", 0);
        editor.commit();
        super.onUserLeaveHint();
    }
}
