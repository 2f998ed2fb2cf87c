/*
 * Lists users the server says can be added to the current chat, and sends the ones the user ticks.
 * onCreate runs PostUsuariosParaAnadir synchronously with the chat code and session values read
 * from the "UsrDat" preferences. It splits the '#'-separated codes and names in the JSON reply and
 * inflates one checkbox row per name. The floating button collects the ticked rows, posts their
 * codes with PostAnadirUsuarios, and on a non-error reply writes a notice row into the chat's
 * local SQLite table before opening Chat. onResume and onPause set the "appSegundoSh" and "anadir"
 * preference flags and register or unregister the receiver that shows send failures as toasts.
 */
package com.proyecto.emilioj.diaweb3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class AnadirUsuarios extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Kept as a field so the anonymous click listener can hand the activity to the post task and
     * to the database helper.
     */
    private Context context = this;
    /**
     * Container that each inflated checkbox row is appended to, in the order the names arrive.
     */
    private ViewGroup layaout;
    private ScrollView scrollView;
    /**
     * Last address picked in the drawer; it is passed to enlacesWeb.
     */
    private String direccionWeb;


    /**
     * Builds the drawer and header from stored preferences, then fetches and lists the candidate
     * users before wiring the send button. The fetch blocks until the task returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anadir_usuarios);

        layaout = (ViewGroup) findViewById(R.id.contentAnadirUsuario);
        scrollView = (ScrollView) findViewById(R.id.scrollViewAnadirUsuario);

        android.support.v7.widget.Toolbar toolbarswip = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbarswip);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbarswip, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View header = navigationView.getHeaderView(0);
        TextView nombretextView = (TextView) header.findViewById(R.id.nombreMenu);
        TextView correotextView = (TextView) header.findViewById(R.id.correoMenu);

        //Tomo las preferencias compartidas
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();

        nombretextView.setText(sharpref.getString("nombreSh", ""));
        correotextView.setText(sharpref.getString("emailSh", ""));

        // A task instance can be executed only once, so this one serves only the initial load; the
        // click handler creates its own sender.
        PostUsuariosParaAnadir usuariosParaAnadir = new PostUsuariosParaAnadir(context);

        String usuarios_dat;
        // Slots in order: current chat code, hash, person code, server, port, folder.
        String[] parametros = new String[6];


        // Index of the previous '#' while splitting the reply strings.
        int longitud=0;

        // These three vectors grow in step with num, so index i in each refers to the same row and
        // matches entry i of codUsuariosVector.
        Vector<CheckBox> checkBoxVector = new Vector<CheckBox>();
        Vector<LayoutInflater> layoutInflaterVector = new Vector<LayoutInflater>();
        Vector<LinearLayout> linearLayoutVector = new Vector<LinearLayout>();

        Vector<String> vectorFinal = new Vector<String>();
        Vector<String> codUsuariosVector = new Vector<String>();
        Vector<String> nombresVector = new Vector<String>();
        Vector<String> nombresVectorFinal = new Vector<String>();

        // Number of rows created; it stays 0 if the fetch or the JSON parsing fails.
        int num=0;

        JSONObject jsonObject;

        try {

            parametros[0] = sharpref.getString("chatActualSh", "mal");

            //Envio hash, cod_persona, servidor, puerto y carpeta
            parametros[1] = sharpref.getString("hash", "ERROR_POST");
            parametros[2] = sharpref.getString("cod_personaSh", "ERROR_POST");

            parametros[3] = sharpref.getString("servidor", "");
            parametros[4] = sharpref.getString("puerto", "");
            parametros[5] = sharpref.getString("carpeta", "");

            // get() waits for the task's result; if it is interrupted or fails, the catch blocks
            // run with no rows built.
            usuarios_dat = usuariosParaAnadir.execute(parametros).get();

            jsonObject = new JSONObject(usuarios_dat);

            String nombres = jsonObject.getString("nombres");

            // A "nombres" value of "error" is the failure signal; Chat is started, but this screen
            // still sets up the button with zero rows.
            if(nombres.compareTo("error") == 0) {
                Toast.makeText(getApplicationContext(), "No se han podido conseguir los usuarios.", Toast.LENGTH_LONG).show();

                Intent main = new Intent(this, Chat.class);
                startActivity(main);

            }else{
                String codUsuarios = jsonObject.getString("codUsuarios");

                // Expects the form "#12#7#": at i=3 it adds substring(1,3)="12" and sets
                // longitud=3, and at i=5 it adds "7". Skipping i==0 keeps the leading '#' from
                // yielding an entry, and text after the last '#' is dropped.
                for (int i=0;i< codUsuarios.length();i++){
                    if(codUsuarios.substring(i,i+1).compareTo("#")==0 && i!=0){
                        codUsuariosVector.add(codUsuarios.substring(longitud+1,i));
                        longitud=i;
                    }
                }
                // Reset so that splitting the names starts from the beginning of that string.
                longitud=0;
                for (int i=0;i< nombres.length();i++){
                    if(nombres.substring(i,i+1).compareTo("#")==0 && i!=0){
                        nombresVector.add(nombres.substring(longitud+1,i));

                        //Creo y Ahado un CheckBox para cada usuario
                        layoutInflaterVector.add(LayoutInflater.from(this));

                        // Inflated without a parent; the row is attached by addView just below.
                        linearLayoutVector.add((LinearLayout) layoutInflaterVector.get(num).inflate(R.layout.usuario, null, false));

                        checkBoxVector.add((CheckBox) linearLayoutVector.get(num).findViewById(R.id.checkBox));
                        // Label taken from the name just split out, at the same index as the row.
                        checkBoxVector.get(num).setText(nombresVector.get(num));

                        layaout.addView(linearLayoutVector.get(num));

                        num++;
                        longitud=i;
                    }
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        FloatingActionButton anadirUsuarios = (FloatingActionButton) findViewById(R.id.floatingActionButtonAnadirUsuarios);
        // Copy of the row count, captured by the listener once loading has finished.
        final int finalNum = num;
        anadirUsuarios.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero rows means the load failed or the server listed nobody, so nothing can be
                // sent.
                if(finalNum != 0) {

                    String nombreChat = "";
                    PostAnadirUsuarios postAnadirUsuarios = new PostAnadirUsuarios(context);

                    // Stays a refusal when the request fails or is interrupted, so the user is told.
                    String respuesta = "{\"respuesta\":\"error\"}";

                    //Busco el nombre del chat
                    Boolean flag = true;
                    int cont = 0;
                    // Walks the stored chats "codChatSh0", "codChatSh1", … until one matches
                    // chatActualSh. Because cont is incremented after the match, a match at index
                    // 2 leaves cont at 3, which is why it is decremented afterwards to read
                    // "nombreChatSh2".
                    while (flag) {
                        if (sharpref.getString("codChatSh" + cont, "mal").compareTo(sharpref.getString("chatActualSh", "")) == 0) {
                            flag = false;
                        }
                        cont++;
                    }
                    cont -= 1;
                    nombreChat = sharpref.getString("nombreChatSh" + cont, "");

                    //Compruebo que usuarios estan seleccionados
                    for (int i = 0; i < finalNum; i++) {
                        if (checkBoxVector.get(i).isChecked()) {
                            vectorFinal.add(codUsuariosVector.get(i));
                            nombresVectorFinal.add(nombresVector.get(i));

                        }
                    }
                    if (vectorFinal.size() != 0) {

                        //Construyo el string a enviar
                        String usuarios = "#";
                        String nombre = "";
                        for (int i = 0; i < vectorFinal.size(); i++) {
                            usuarios = usuarios + vectorFinal.get(i) + "#";
                            nombre = nombre + nombresVectorFinal.get(i) + " ";
                        }

                        // Slots in order: user list, chat code, chat name, hash, person code,
                        // server, port, folder.
                        String[] parametros = new String[8];

                        parametros[0] = usuarios; //Enviamos el formato "#usr.1#usr.2#...#usr.n#"
                        parametros[1] = sharpref.getString("chatActualSh", "");
                        parametros[2] = nombreChat;


                        //Envio hash, cod_persona, servidor, puerto y carpeta
                        parametros[3] = sharpref.getString("hash", "ERROR_POST");
                        parametros[4] = sharpref.getString("cod_personaSh", "ERROR_POST");

                        parametros[5] = sharpref.getString("servidor", "");
                        parametros[6] = sharpref.getString("puerto", "");
                        parametros[7] = sharpref.getString("carpeta", "");

                        try {
                            //Realizamos el envio
                            respuesta = postAnadirUsuarios.execute(parametros).get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }


                        try {
                            JSONObject object = new JSONObject(respuesta);
                            // Any value other than "error" counts as success. A reply without the
                            // key throws JSONException, so no toast and no insert happen, but Chat
                            // is still opened below.
                            if (object.getString("respuesta").compareTo("error") == 0) {
                                //Respueta Negativa
                                Toast.makeText(getApplicationContext(), "No se han podido añadir los usuarios.", Toast.LENGTH_LONG).show();
                            } else {
                                //Respuesta Positiva
                                SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmssSS");
                                Date myDate = new Date();
                                String filename = timeStampFormat.format(myDate);

                                // A helper is opened on each successful send and closed right
                                // after the single insert.
                                SQLiteDatabase dbwFBM = new ChatsSQL(context, "DBChats", null, 1).getWritableDatabase();

                                // The table is named after the current chat code. The row stores
                                // codUsuario '1', an empty name, type 'anadirUsuario' and leido
                                // 'no'. The date and the notice text, which ends with the added
                                // names, are bound as arguments.
                                dbwFBM.execSQL("INSERT INTO '" + sharpref.getString("chatActualSh", "") + "' (fecha, codUsuario, " +
                                        "nombre, informacion, tipoInfo, leido) " +
                                        "VALUES (?, '1', '', ?, 'anadirUsuario', 'no')",
                                        new Object[]{filename, "Nuevo usuario agregado. \n" + nombre});

                                dbwFBM.close();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Emptied so that a later tap on this screen sends only what is ticked then.
                        vectorFinal.clear();
                        nombresVectorFinal.clear();
                        //Cargo la actividad de los chats
                        Intent main = new Intent(AnadirUsuarios.this, Chat.class);
                        startActivity(main);

                    }else {
                        Toast.makeText(getApplicationContext(), "Seleccione un usuario.", Toast.LENGTH_LONG).show();
                        vectorFinal.clear();
                    }
                }else{
                    Toast.makeText(getApplicationContext(), "No se han podido encontrar usuarios.", Toast.LENGTH_LONG).show();

                    Intent main = new Intent(AnadirUsuarios.this, Chat.class);
                    startActivity(main);

                }
            }
        });

    }

    /**
     * Handles EnvioArchivos.INTENT_ERROR broadcasts, and only while registered between onResume
     * and onPause. An "error" extra of "error" reports a failed send of the given "tipo", and
     * "salir" reports a failed exit from the given chat.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){

            final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

            Toast toast;

            if(intent.getStringExtra("error").compareTo("error") == 0) {
                //Hay error
                if(sharpref.getInt("appSegundoSh",2) == 1){
                    toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            }else if(intent.getStringExtra("error").compareTo("salir") == 0) {
                toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }

        }
    };

    @Override
    protected void onResume(){

        final Context context = this;
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();

        // Set to 1 while this screen is in front; onPause and onUserLeaveHint set it back to 0.
        editor.putInt("appSegundoSh", 1);

        editor.putInt("anadir", 1);

        // commit writes synchronously, so the flags are stored before the receiver starts reading
        // them.
        editor.commit();

        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter(EnvioArchivos.INTENT_ERROR));

        super.onResume();
    }

    @Override
    protected void onPause(){
        final Context context = this;
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();

        editor.putInt("appSegundoSh", 0);
        // Records this class as the last screen shown.
        editor.putString("lastActivity",this.getClass().getName());

        editor.putInt("anadir", 0);

        editor.commit();

        // Pairs with the registration in onResume, so no broadcasts reach this screen while it is
        // paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);

        super.onPause();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Back first closes an open drawer and only leaves the screen when the drawer is already
     * closed.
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
        getMenuInflater().inflate(R.menu.anadir_usuarios, menu);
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

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_usuario) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

            // A stored privilege of "P", or no stored value, opens UsuarioProfesor; any other
            // value opens Usuario.
            if( sharpref.getString("privilegioSh","P").compareTo("P") == 0){
                Intent usuarioProfesor = new Intent(this, UsuarioProfesor.class);
                startActivity(usuarioProfesor);
            }else{
                Intent usuario = new Intent(this, Usuario.class);
                startActivity(usuario);
            }

        } else if (id == R.id.nav_asignaturas) {
            Intent asignaturas = new Intent(this, Asignaturas.class);
            startActivity(asignaturas);
        }  else if(id == R.id.nav_examenes){
            Intent examenes = new Intent(this, Examenes.class);
            startActivity(examenes);
        } else if (id == R.id.nav_herramientas) {
            Intent registro = new Intent(this, Herramientas.class);
            startActivity(registro);
        } else if (id == R.id.nav_principal) {
            Intent main = new Intent(this, MainActivity.class);
            startActivity(main);
        } else if (id == R.id.nav_diaweb) {
            direccionWeb = "https://diaweb.usal.es/diaweb/";
            enlacesWeb(direccionWeb);
        } else if (id == R.id.nav_correo) {
            direccionWeb = "https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";
            enlacesWeb(direccionWeb);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Opens the address with an ACTION_VIEW intent, so the system chooses which app handles it.
     */
    public void enlacesWeb(String d){
        //Redirección al navegador
        Uri uri = Uri.parse(d);
        Intent intentNav = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentNav);
    }

    /**
     * Runs when the user leaves by their own choice, such as pressing Home, and clears the flag so
     * that send failures stop showing as toasts.
     */
    @Override
    protected void onUserLeaveHint(){
        final Context context = this;
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();

        editor.putInt("appSegundoSh", 0);

        editor.commit();

        super.onUserLeaveHint();
    }
}
