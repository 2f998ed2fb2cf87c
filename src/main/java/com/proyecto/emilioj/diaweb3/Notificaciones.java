package com.proyecto.emilioj.diaweb3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class Notificaciones extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    private String direccionWeb;
    private Context context = this;

    //Broadcast receiver para recoger los errores del envio de archivos
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Recuperamos el resultado del servicio
            SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
            // The broadcast must carry an "error" extra, because compareTo is called on it
            // directly. Values other than "error" and "salir" are ignored.
            if(intent.getStringExtra("error").compareTo("error") == 0) {
                // Send-failure toasts depend on appSegundoSh being 1, which onResume writes. The
                // "salir" failures below are shown whatever the flag holds.
                if (sharpref.getInt("appSegundoSh", 2) == 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if(intent.getStringExtra("error").compareTo("salir") == 0) {

                Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();



            }


        }
    };

    //Metodo que se ejecuta al iniciar la actividad
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notificaciones);

        //Obtenemos la toolbar definida en la interfaz que se mostrará al desplegar el menu lateral  y será la
        //nueva action bar
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        //Desplegable menu lateral
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);

        //Mantiene el estado del drawer
        toggle.syncState();

        //Controlador para el menu de navegacion
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        //Set de opcion seleccionada en el drawer
        navigationView.setNavigationItemSelectedListener(this);

        //Recupera la cabecera de la navView para configurarla con valores extraidos de las preferencias
        View header=navigationView.getHeaderView(0);

        TextView nombretextView = (TextView) header.findViewById(R.id.nombreMenu);
        TextView correotextView = (TextView) header.findViewById(R.id.correoMenu);

        //Sharpreferences y editor para modificar los datos de la cabecera del menu lateral y crear el
        //shared preference con la actividad en curso.
        final SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        // One editor is captured by the click listener, and each commit writes everything put on
        // it so far.
        final SharedPreferences.Editor editor = sharpref.edit();

        // Cargamos los datos de la cabecera del menu lateral.
        nombretextView.setText(sharpref.getString("nombreSh", ""));
        correotextView.setText(sharpref.getString("emailSh", ""));


        //Usado para saber si se está en una actividad en la que no se deba crear una notificación desde el celular
        editor.putString("chatActualSh", "2");
        editor.commit();


        final CheckBox sonido = (CheckBox) findViewById(R.id.sonido);
        final CheckBox vibracion = (CheckBox) findViewById(R.id.vibracion);


        final Button aceptar= (Button)findViewById(R.id.botonNotificaciones);

        // Only the exact string "activado" checks the box. A missing key (default "error"),
        // "desactivado" or any other value leaves it unchecked.
        if( sharpref.getString("sonido", "error").compareTo("activado") == 0){
            sonido.setChecked( true );
        }
        else{
            sonido.setChecked( false );
        }
        if( sharpref.getString("vibracion", "error").compareTo("activado") == 0){
            vibracion.setChecked( true );
        }
        else{
            vibracion.setChecked( false );
        }


        aceptar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // Both keys are always rewritten as "activado" or "desactivado", so after the
                // first press neither one falls back to its default.
                if( sonido.isChecked() ){
                    editor.putString("sonido", "activado");
                    editor.commit();
                }
                else{
                    editor.putString("sonido", "desactivado");
                    editor.commit();
                }
                if( vibracion.isChecked() ){
                    editor.putString("vibracion", "activado");
                    editor.commit();
                }
                else{
                    editor.putString("vibracion", "desactivado");
                    editor.commit();
                }
                // commit writes synchronously, so the values read back for the toast are the ones
                // just saved.
                Toast toast= Toast.makeText(getApplicationContext(), "sonido : " + sharpref.getString("sonido", "error") + "\nvibrar : " + sharpref.getString("vibracion", "error"), Toast.LENGTH_LONG);
                toast.show();

                // After saving, accepting always leads to MainActivity.
                Intent aceptar= new Intent(Notificaciones.this, MainActivity.class);
                startActivity(aceptar);
            }
        });
    }
    //Metodo que se ejecuta al finalizar pause y tambien en el lanzamiento de la actividad, despues de llamar a onCreate.
    @Override
    protected void onResume() {
        //Ponemos estado activo
        Context context= this.context;
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 1);
        editor.commit();

        // The receiver is registered here and removed in onPause, so errors reach this screen only
        // while it is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter(EnvioArchivos.INTENT_ERROR));
        super.onResume();
    }
//Metodo que se ejecuta al entrar en el estado pause, es decir al salir de la actividad y pasar a segundo plano.
    @Override
    protected void onPause() {
        //Ponemos estado a cerrado de la app
        Context context= this.context;
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }

    //Este metodo permite cerrar el menu drawer al invocar el boton back
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer. The activity handles back only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    //Metodo que crea el menú en la actionBar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.notificaciones, menu);
        return true;
    }

    //Metodo que se invoca al hacer click en las distinas opciones del desplegable (si estaba aún desplegado).
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every action-bar item gets the default handling from the superclass.
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    // Metodo que se invoca al hacer click en las opciones del menu lateral
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        //Preferencias compartidas
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

        //Menu lateral. Usuario.
        if (id == R.id.nav_usuario) {
            //Comprueba si ya se ha registrado el usuario.
            if(!sharpref.getBoolean("flagSh", false)){
                //El usuario no está registrado.
                Toast toast= Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;
            }
            //El usuario ya está registrado. Elije si es profesor o no.
            if(sharpref.getString("privilegioSh", "P").compareTo("P") == 0){
                Intent usuarioProfesor= new Intent(this, UsuarioProfesor.class);
                startActivity(usuarioProfesor);
            }
            else{
                Intent usuario= new Intent(this, Usuario.class);
                startActivity(usuario);
            }

           //Menu lateral. Asignaturas.
        } else if (id == R.id.nav_asignaturas) {
            //Comprueba si ya se ha registrado el usuario.
            if(!sharpref.getBoolean("flagSh", false)){
                //El usuario no está registrado.
                Toast toast= Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;
            }
            Intent registro= new Intent(this, Asignaturas.class);
            startActivity(registro);
            //Menu lateral. Examenes.
        } else if (id == R.id.nav_examenes) {
            //Comprueba si ya se ha registrado el usuario.
            if(!sharpref.getBoolean("flagSh", false)){
                //El usuario no está registrado.
                Toast toast= Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;
            }
            Intent registro= new Intent(this, Examenes.class);
            startActivity(registro);
            //Menu lateral. Herramientas.
        } else if (id == R.id.nav_herramientas) {
            Intent registro= new Intent(this, Herramientas.class);
            startActivity(registro);
            //Menu lateral. Principal.
        } else if (id == R.id.nav_principal) {
            Intent registro= new Intent(this, MainActivity.class);
            startActivity(registro);
            //Menu lateral. Diaweb.
        } else if (id == R.id.nav_diaweb) {
            direccionWeb="https://diaweb.usal.es/diaweb/";
            enlacesWeb(direccionWeb);
            //Menu lateral. Correo.
        } else if (id == R.id.nav_correo) {
            // The query parameters of this address are already URL-encoded, so it is parsed as is
            // without encoding it again.
            direccionWeb="https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";
            enlacesWeb(direccionWeb);
        }

        //cierra el menu
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // This is reached after any item that passes its checks, so the drawer closes once the
        // chosen screen or link has been launched.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //Metodo que lanza el intent para una dirección web
    public void enlacesWeb(String direccion){
        // An app must be able to handle ACTION_VIEW for this URI; if none exists, startActivity
        // throws ActivityNotFoundException.
        Uri uri=Uri.parse(direccion);
        Intent intentNav =new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentNav);
    }
    @Override
    protected void onUserLeaveHint() {
        //Ponemos estado a cerrado de la app
        Context context= this.context;
        // This runs before onPause when the user leaves with Home. It clears the flag, so send
        // errors that arrive before the receiver is unregistered no longer show toasts.
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        editor.commit();
        super.onUserLeaveHint();
    }

}
