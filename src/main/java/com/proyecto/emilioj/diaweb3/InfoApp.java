/*
 * Information screen: an accept button returns to MainActivity, and two image buttons open fixed
 * web addresses outside the app through enlacesWeb. It uses the same drawer, preference keys and
 * error receiver as Herramientas. On creation it fills the drawer header from "UsrDat" and sets
 * chatActualSh to "2". While resumed it listens for EnvioArchivos.INTENT_ERROR broadcasts, with
 * appSegundoSh deciding whether send failures appear. Drawer items that need an account are
 * checked against the saved login flag before their screens are started.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class InfoApp extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set by whichever button or drawer entry opens a web page, right before it is handed to
     * enlacesWeb.
     */
    private String direccionWeb;
    private Context context=this;

    /**
     * Active between onResume and onPause. An "error" value toasts the failed "tipo" only when
     * appSegundoSh is 1; the fallback 2 for a missing key suppresses it. A "salir" value always
     * toasts the "chat" that could not be left. Other values do nothing.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast toast;
            SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
            String errorMsg = intent.getStringExtra("error");
            if(errorMsg.compareTo("error")==0){
                // Example: a broadcast with tipo "mensaje" shows "No se pudo mandar el mensaje"
                // only after onResume has committed 1.
                if (sharpref.getInt("appSegundoSh", 2)==1) {
                    toast = Toast.makeText(context, "No se pudo mandar el "+intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            }else if(errorMsg.compareTo("salir")==0) {
                toast = Toast.makeText(context, "No se pudo salir del chat " + intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_app);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home icon to the drawer; syncState updates that icon to
        // the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Header child 0 holds the name and email views; they stay blank until a login has saved
        // nombreSh and emailSh.
        View header = navigationView.getHeaderView(0);
        TextView nombretextView = (TextView) header.findViewById(R.id.nombreMenu);
        TextView correotextView = (TextView) header.findViewById(R.id.correoMenu);

        //Obtengo el nombre y el correo del usuario
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        nombretextView.setText(sharpref.getString("nombreSh", ""));
        correotextView.setText(sharpref.getString("emailSh", ""));

        // Writes chatActualSh as "2" whenever this screen is created; the synchronous commit makes
        // the value visible to the next screen at once.
        SharedPreferences.Editor editor=sharpref.edit();
        editor.putString("chatActualSh", "2");
        editor.commit();

        //Creacion de botones
        Button aceptar = (Button) findViewById(R.id.botonInfoApp);
        ImageButton usal=(ImageButton) findViewById(R.id.botonUsal);
        ImageButton diaWeb= (ImageButton) findViewById(R.id.botonDiaWeb);

        // The accept button starts MainActivity on top instead of finishing this screen, so back
        // can still return here.
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                Intent servidor = new Intent(InfoApp.this, MainActivity.class);
                startActivity(servidor);
            }
        });

        // Both image buttons set a fixed address and open it outside the app through enlacesWeb.
        usal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                direccionWeb="http://www.usal.es/";
                enlacesWeb(direccionWeb);
            }
        });

        diaWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                direccionWeb="https://diaweb.usal.es/diaweb/";
                enlacesWeb(direccionWeb);
            }
        });
    }

    @Override
    protected void onResume(){
        Context context=this;
        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharpref.edit();
        // The receiver shows send errors only when this is 1. It is committed before registration
        // so the first broadcast received already sees it.
        editor.putInt("appSegundoSh", 1);
        editor.commit();
        // Paired with the unregister call in onPause, so error toasts appear only while this
        // screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
                new IntentFilter(EnvioArchivos.INTENT_ERROR));
        super.onResume();
    }

    @Override
    protected void onPause(){
        Context context=this;
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharpref.edit();
        // Clears the flag and records this class name as lastActivity in a single synchronous
        // commit before the receiver is removed.
        editor.putInt("appSegundoSh", 0);
        editor.putString("lastActivity", this.getClass().getName());
        editor.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first; only a closed drawer lets back leave the screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info_app, menu);
        // Returning true makes the menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Action-bar items get only the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        //Obtenemos los datos guardados del usuario
        final SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

        // Protected sections require flagSh to be true. Otherwise a toast asks the user to
        // register, and the early return skips closing the drawer.
        if (id == R.id.nav_usuario) {
            if(sharpref.getBoolean("flagSh", false)){
                // A "P" privilege, or no saved privilege because of the "P" default, leads to
                // UsuarioProfesor; anything else leads to Usuario.
                if(sharpref.getString("privilegioSh", "P").compareTo("P")==0) {
                    Intent usuarioProfesor = new Intent(this, UsuarioProfesor.class);
                    startActivity(usuarioProfesor);
                }else{
                    Intent usuario = new Intent(this, Usuario.class);
                    startActivity(usuario);
                }
            }else{
                //Mostrar un mensaje que le diga que primero debe hacer el login
                Toast toast = Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;
            }

        } else if (id == R.id.nav_asignaturas) {
            if(sharpref.getBoolean("flagSh", false)) {
                Intent registro = new Intent(this, Asignaturas.class);
                startActivity(registro);
            }else{
                //Mostrar un mensaje que le diga que primero debe hacer el login
                Toast toast = Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;
            }
        } else if (id == R.id.nav_examenes) {
            if(sharpref.getBoolean("flagSh", false)) {
                Intent registro = new Intent(this, Examenes.class);
                startActivity(registro);
            }else{
                //Mostrar un mensaje que le diga que primero debe hacer el login
                Toast toast = Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG);
                toast.show();
                return true;
            }
        } else if (id == R.id.nav_herramientas) {
            Intent registro = new Intent(this, Herramientas.class);
            startActivity(registro);
        } else if (id == R.id.nav_principal) {
            Intent registro = new Intent(this, MainActivity.class);
            startActivity(registro);
        } else if (id == R.id.nav_diaweb){
            direccionWeb="https://diaweb.usal.es/diaweb/";
            enlacesWeb(direccionWeb);
        } else if (id == R.id.nav_correo){
            direccionWeb="https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";
            enlacesWeb(direccionWeb);
        }

        // Every path that did not return early ends here, including an unmatched id: the drawer is
        // closed and the item is reported as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void enlacesWeb(String url){
        // The system resolves the ACTION_VIEW intent to an app that can show the URI.
        // startActivity throws ActivityNotFoundException when none exists.
        Uri uri = Uri.parse(url);
        Intent intentNav = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intentNav);
    }

    @Override
    protected void onUserLeaveHint() {
        Context context=this;
        SharedPreferences sharpref= getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharpref.edit();
        // onUserLeaveHint runs before onPause when the user leaves by choice, so the flag drops to
        // 0 at the start of that exit.
        editor.putInt("appSegundoSh", 0);
        editor.commit();
        super.onUserLeaveHint();
    }
}
