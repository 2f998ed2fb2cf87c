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
import android.widget.TextView;
import android.widget.Toast;

/**************************************************************************************************/
//
//  CALSE GESTIONA LOS BOTONES Y EL MENU LATERAL.
//
/**************************************************************************************************/
public class InstruccionesRegistro extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{

    // CONTEXTO DE LA APLICACION.
    private Context context=this;

    // DIRECCION WEB DE LOS ENLACES.
    private String direccionWeb;

    /// RECEPTOR DE LOS AVISOS DE ERROR.
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Preferences are read again on every broadcast, so the receiver sees the flag as it
            // is now rather than as it was when created.
            SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

            // MUESTRA EL ERROR DE ENVIO (SOLO EN PRIMER PLANO) O EL ERROR AL SALIR DEL CHAT.
            if (intent.getStringExtra("error").compareTo("error")==0) {
                // appSegundoSh is 1 only between onResume and onPause or onUserLeaveHint, and
                // reads as 2 if it was never written. So a failed send shows a toast only while
                // this screen is in front.
                if(sharpref.getInt("appSegundoSh",2) == 1){
                    Toast toast= Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                // Only the values "error" and "salir" show a toast. Any other value of the extra
                // is ignored.
                if (intent.getStringExtra("error").compareTo("salir")==0) {
                    Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                    toast.show();
                }
            }

        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instrucciones_registro);

        // BARRA DE HERRAMIENTAS.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // OBTIENE EL LAYOUT.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar icon match whether the drawer is open or closed.
        toggle.syncState();

        // RELLENA LOS VALORES DEL MENU LATERAL.
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Index 0 is the first header view of the navigation drawer, which holds the name and
        // email fields.
        View header = navigationView.getHeaderView(0);
        TextView nombretextView = (TextView)header.findViewById(R.id.nombreMenu);
        TextView correotextView = (TextView)header.findViewById(R.id.correoMenu);
        // VALORES DE LAS PREFERENCIAS.
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        // The name and email show as empty text when they were never stored.
        nombretextView.setText(sharpref.getString("nombreSh","" ));
        correotextView.setText(sharpref.getString("emailSh","" ));
        // ACTUALIZA EL CHAT ACTUAL.
        SharedPreferences.Editor editor = sharpref.edit();
        // Every time this screen is created it overwrites chatActualSh with "2". commit writes
        // synchronously, so the value is stored before setup goes on.
        editor.putString("chatActualSh", "2");
        editor.commit();


        // BOTON ACEPTAR.
        Button aceptar = (Button) findViewById(R.id.botonInfoRegistro);
        // This starts MainActivity without calling finish, so this screen stays in the back stack
        // under it.
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            // VUELVE A LA INTERFAZ PRINCIPAL.
            public void onClick(View view) {
                // VARIABLE DE INTENCION.
                Intent servidor = new Intent(InstruccionesRegistro.this, MainActivity.class);
                // SE INICIA LA ACTIVIDAD.
                startActivity(servidor);
            }
        });


    }


    @Override
    protected void onResume() {
        // CREA PREFERENCIA.
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // The flag is written before the receiver is registered. A broadcast that arrives right
        // after registering therefore already finds it set to 1.
        editor.putInt("appSegundoSh", 1);
        // CONFIRMA LOS CAMBIOS.
        editor.commit();
        // GESTION DE LOS EVENTOS.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver, new IntentFilter(EnvioArchivos.INTENT_ERROR));
        // LLAMA AL METODO PADRE.
        super.onResume();
    }


    @Override
    protected void onPause() {
        // ACTUALIZA LA PREFERENCIA.
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // This clears the foreground flag as the receiver stops. The receiver is unregistered
        // below, so send errors after this point show no toast here.
        editor.putInt("appSegundoSh", 0);
        // The class name of this screen is stored on every pause, overwriting any earlier value.
        editor.putString("lastActivity", getClass().getName());
        // CONFIRMA LOS CAMBIOS.
        editor.commit();
        // DEJA DE RECIBIR LOS AVISOS.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        // LLAMA AL METODO PADRE.
        super.onPause();
    }


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // SI SE ESTA ABIERTO, SE CIERRA, SINO NADA.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Back closes an open drawer first. Only when the drawer is already closed does it
            // leave the screen.
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Infla el menu con la opcion agrear un chat.
        getMenuInflater().inflate(R.menu.instrucciones_registro, menu);
        // Returning true lets the inflated menu appear.
        return true;
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    // OPCION DE CREAR UN CHAT.
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean resultado;

        // CUANDO SELECCIONAN AÑADIR CHAT.
        if (item.getItemId()==R.id.anadir_chat) {

            // RECUPERA LOS ATRIBUTOS DE LAS PREFERENCIAS.
            SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
            // flagSh defaults to false, so a user with no stored registration gets the toast
            // instead of CrearChat.
            boolean flagPresencia = sharpref.getBoolean("flagSh", false);

            // COMPRUEBA QUE EL USUARIO ESTE REGISTRADO.
            if(!flagPresencia) {
                Toast toast= Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                // Returning true marks the item as handled even though nothing was opened.
                resultado=true;
            }
            // SI LO ESTA REALIZA LA INTENCION PARA CREAR EL CHAT.
            else {
                // VARIABLE DE INTENCION.
                Intent registro = new Intent(this, CrearChat.class);
                // SE INICIA LA ACTIVIDAD.
                startActivity(registro);
                resultado=true;
            }
        }

        else {
            // Any item other than anadir_chat is left to the superclass.
            resultado=super.onOptionsItemSelected(item);
        }

        return resultado;
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    // ACCIONES SOBRE EL MENU LATERAL.
    public boolean onNavigationItemSelected(MenuItem item) {

        // MENU LATERAL.
        int id = item.getItemId();
        // OBTENEMOS LA PREFERENCIA DE CONTEXTO.
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

        // SI SE SELECCIONA USUARIO.
        if (id == R.id.nav_usuario) {

            // SI NO ESTA REGISTRADO.
            if(!sharpref.getBoolean("flagSh", false)) {
                Toast toast= Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                // The early return skips the closeDrawer call at the end, so the drawer stays open
                // while the toast shows.
                return true;

            } else {
                // VARIABLE DE INTENCION.
                if(sharpref.getString("privilegioSh", "P").compareTo("P")==0) {
                    Intent usuarioProfesor = new Intent(this, UsuarioProfesor.class);
                    // SE INICIA LA ACTIVIDAD.
                    startActivity(usuarioProfesor);
                } else {
                    Intent usuario = new Intent(this, Usuario.class);
                    // SE INICIA LA ACTIVIDAD.
                    startActivity(usuario);
                }
            }
        }

        // SI SE SELECCIONA AGREGAR ASIGNATURAS.
        else if (id == R.id.nav_asignaturas) {

            // SI NO ESTA REGISTRADO.
            if(!sharpref.getBoolean("flagSh", false)) {
                Toast toast= Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;

            } else {
                // VARIABLE DE INTENCION.
                Intent registro = new Intent(this, Asignaturas.class);
                // SE INICIA LA ACTIVIDAD.
                startActivity(registro);
            }
        }

        // SI SE SELECCIONA AGREGAR EXAMENES.
        else if (id == R.id.nav_examenes) {

            // SI NO ESTA REGISTRADO.
            if(!sharpref.getBoolean("flagSh", false)) {
                Toast toast= Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;

            } else {
                // VARIABLE DE INTENCION.
                Intent registro = new Intent(this, Examenes.class);
                // SE INICIA LA ACTIVIDAD.
                startActivity(registro);
            }
        }

        // SI SE SELECCIONA HERRAMIENTAS.
        else if (id == R.id.nav_herramientas) {

            // SI NO ESTA REGISTRADO.
            if(!sharpref.getBoolean("flagSh", false)) {
                Toast toast= Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;

            } else {
                // VARIABLE DE INTENCION.
                Intent registro = new Intent(this, Herramientas.class);
                // SE INICIA LA ACTIVIDAD.
                startActivity(registro);
            }
        }

        // SI SE SELECCIONA PRINCIPAL.
        else if (id == R.id.nav_principal) {
            // VARIABLE DE INTENCION.
            Intent registro = new Intent(this, MainActivity.class);
            // SE INICIA LA ACTIVIDAD.
            startActivity(registro);

        }

        // SI SE SELECCIONA DIAWEB.
        else if (id == R.id.nav_diaweb) {
            // RUTA WEB.
            direccionWeb= "https://diaweb.usal.es/diaweb/";
            // ACTION_VIEW hands the address to whatever app handles it, usually a browser, so the
            // page opens outside this app.
            enlacesWeb(direccionWeb);
        }

        // SI SE SELECCIONA CORREO ELECTRONICO.
        else if (id == R.id.nav_correo) {
            // RUTA WEB.
            direccionWeb= "https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";
            enlacesWeb(direccionWeb);
        }

        // CIERRA EL MENU.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Every item that reaches this point closes the drawer, whether it opened a screen, a
        // link, or nothing at all.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // LE PASAMOS LA DIRECCION WEB COMO UNA URI, CON UNA INTENCION.
    public void enlacesWeb(String direccion) {
        Uri uri = Uri.parse(direccion);
        Intent intentNav = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentNav);
    }

    /// Para cuando se minimiza la aplicacion
    @Override
    protected void onUserLeaveHint() {
        // CREA LAS PREFERENCIAS PARA EL IDENTIFICADOR DE USUARIO APP.
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // This runs when the user leaves with Home, before onPause. onPause writes 0 again, so
        // either path leaves the flag cleared.
        editor.putInt("appSegundoSh", 0);
        // CONFIRMA LOS CAMBIOS.
        editor.commit();
        // LLAMA AL METODO PADRE.
        super.onUserLeaveHint();
    }


}
