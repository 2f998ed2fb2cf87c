/*
 * Lets the user enter and save the server host, port and folder that SinConexion later joins into
 * its upload address, and acts as one of the drawer screens. onCreate fills the drawer header and
 * the three fields from the "UsrDat" preferences. The accept button writes the fields back and
 * opens MainActivity. onResume and onPause set the shared "appSegundoSh" foreground flag and
 * register or unregister the error receiver as a pair, so error toasts appear only while this
 * screen is resumed. Drawer items open other screens, three of them only once "flagSh" is true, or
 * open web pages in an external viewer.
 */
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Servidor extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the last web address chosen from the drawer; it is set right before each enlacesWeb
     * call.
     */
    private String direccionWeb;
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servidor);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);



        // The toggle ties the toolbar's menu icon to the drawer, and syncState after attaching it
        // makes the icon match the drawer's current open or closed state.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The header views come from the navigation view's first header, and a missing name or
        // email key shows as an empty string.
        View header = navigationView.getHeaderView(0);
        TextView nombretextView = (TextView) header.findViewById(R.id.nombreMenu);
        TextView correotextView = (TextView) header.findViewById(R.id.correoMenu);

        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        nombretextView.setText(sharpref.getString("nombreSh", ""));
        correotextView.setText(sharpref.getString("emailSh", ""));

        // This editor is also used by the click listener below; commit writes chatActualSh
        // synchronously each time the screen is created.
        final SharedPreferences.Editor editor = sharpref.edit();
        editor.putString("chatActualSh", "2");
        editor.commit();

        Button aceptar = (Button) findViewById(R.id.botonAceptarServidor);
        final EditText servidor = (EditText) findViewById(R.id.editServidor);
        final EditText puerto = (EditText) findViewById(R.id.editPuerto);
        final EditText carpeta = (EditText) findViewById(R.id.editCarpeta);

        // Prefilling with the saved values means pressing accept without edits stores the same
        // strings again.
        servidor.setText(sharpref.getString("servidor", ""));
        puerto.setText(sharpref.getString("puerto", ""));
        carpeta.setText(sharpref.getString("carpeta", ""));

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String servidor_dat = servidor.getText().toString();
                String puerto_dat = puerto.getText().toString();
                String carpeta_dat = carpeta.getText().toString();

                editor.putString("servidor", servidor_dat);
                editor.putString("puerto", puerto_dat);
                editor.putString("carpeta", carpeta_dat);
                editor.commit();

                Intent servidor = new Intent(Servidor.this, MainActivity.class);
                startActivity(servidor);
            }
        });


    }

    /**
     * The flag is set to 1 before the receiver is registered, so a broadcast that arrives while
     * this screen is resumed passes the appSegundoSh check.
     */
    protected void onResume() {
        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 1); // La app esta en primer plano
        editor.commit();
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter(EnvioArchivos.INTENT_ERROR)
        );
        super.onResume();
    }

    /**
     * Reverses onResume and records this class name as lastActivity; unregistering here keeps each
     * registration paired with the one in onResume.
     */
    protected void onPause() {
        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0); // La app esta en segundo plano
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }

    /**
     * When the "error" extra is "error", it shows a send-failure toast naming "tipo", but only
     * while appSegundoSh is 1. When it is "salir", it shows a leave-chat failure toast naming
     * "chat" whatever the flag. Any other value does nothing.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

            if (intent.getStringExtra("error").compareTo("error") == 0) {
                if(sharpref.getInt("appSegundoSh", 2) == 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el " + intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (intent.getStringExtra("error").compareTo("salir") == 0) {
                Toast toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }


        }

    };

    /**
     * Back first closes an open drawer and leaves the screen only when the drawer is already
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
        getMenuInflater().inflate(R.menu.servidor, menu);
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

    /**
     * The user, subject and exam items require flagSh to be true; when it is false they toast and
     * return early, which skips the close at the end and leaves the drawer open. Every path
     * returns true, marking the item as handled.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

        if (id == R.id.nav_usuario) {
            if (sharpref.getBoolean("flagSh", false) == false) {
                Toast toast = Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;
            }

            // A missing privilegioSh defaults to "P", so an unset value opens UsuarioProfesor; any
            // other stored value opens Usuario.
            if (sharpref.getString("privilegioSh", "P").compareTo("P") == 0) {
                Intent usuarioProfesor = new Intent(this, UsuarioProfesor.class);
                startActivity(usuarioProfesor);
            } else {
                Intent usuario = new Intent(this, Usuario.class);
                startActivity(usuario);
            }
        } else if (id == R.id.nav_asignaturas) {
            if (sharpref.getBoolean("flagSh", false) == false) {
                Toast toast = Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;
            }
            Intent registro = new Intent(this, Asignaturas.class);
            startActivity(registro);
        } else if (id == R.id.nav_examenes) {
            if (sharpref.getBoolean("flagSh", false) == false) {
                Toast toast = Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;
            }
            Intent registro = new Intent(this, Examenes.class);
            startActivity(registro);
        } else if (id == R.id.nav_herramientas) {
            Intent registro = new Intent(this, Herramientas.class);
            startActivity(registro);
        } else if (id == R.id.nav_principal) {
            Intent registro = new Intent(this, MainActivity.class);
            startActivity(registro);
        } else if (id == R.id.nav_diaweb) {
            // Both web items go through enlacesWeb, which hands the address to whichever app
            // handles ACTION_VIEW for it.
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
     * startActivity throws ActivityNotFoundException if no installed app can view the parsed Uri.
     */
    public void enlacesWeb(String d)
    {
        Uri uri = Uri.parse(d);
        Intent intentNav = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentNav);
    }

    /**
     * Runs when the user leaves by choice, for example with Home, before onPause; onPause then
     * writes the same 0 again.
     */
    protected void onUserLeaveHint()
    {
        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0); // La app esta en segundo plano
        editor.commit();

        super.onUserLeaveHint();
    }
}
