/*
 * Shows the user's exams on a navigation-drawer screen built from the "UsrDat" preferences.
 * onCreate fills the drawer header with the user's name and email, sets chatActualSh to "2", and
 * lists every stored chat whose code is above 9999 with its centre, subject, room, date and time.
 * While resumed, it sets appSegundoSh to 1 and shows a toast for each EnvioArchivos.INTENT_ERROR
 * broadcast; onPause and onUserLeaveHint set the flag back to 0. Drawer items open other screens
 * or web pages.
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
import android.widget.TextView;
import android.widget.Toast;

public class Examenes extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds the address most recently chosen from the drawer, before it is passed to enlacesWeb.
     */
    private String direccionWeb;

    // Creamos un contexto
    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_examenes);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        View header=navigationView.getHeaderView(0);

        TextView nombretextView = (TextView) header.findViewById(R.id.nombreMenu);
        TextView correotextView = (TextView) header.findViewById(R.id.correoMenu);

        SharedPreferences sharpref = getSharedPreferences("UsrDat",
                Context.MODE_PRIVATE);
        nombretextView.setText(sharpref.getString("nombreSh", ""));
        correotextView.setText(sharpref.getString("emailSh", ""));

        SharedPreferences.Editor editor = sharpref.edit();
        // Makes table "2" the current chat, which EnvioArchivos then uses for its inserts and
        // deletes.
        editor.putString("chatActualSh", "2");
        editor.commit();

        int i= 0;
        Boolean flag = true;
        String examenesTemp = "";
        final TextView examenes = (TextView) findViewById(R.id.examenes);

        // Chats are stored under codChatSh0, codChatSh1 and so on with no count, so the loop ends
        // at the first missing index. Only codes above 9999 count as exams: with codChatSh0
        // "12345", codChatSh1 "42" and no codChatSh2, only entry 0 is shown. Every stored code
        // must be numeric, since parseInt throws otherwise.
        while(flag){
            if(sharpref.getString("codChatSh"+i,"mal").compareTo("mal")!=0 && Integer.parseInt(sharpref.getString("codChatSh"+i,"1"))>9999) {
                examenesTemp = examenesTemp + "Centro: " + sharpref.getString("nombreCentroSh" + i, "") + "\n";
                examenesTemp = examenesTemp + "Asignatura: " + sharpref.getString("nombreChatSh" + i, "") + "\n";
                examenesTemp = examenesTemp + "Aula Examen: " + sharpref.getString("aulaExSh" + i, "") + "\n";
                examenesTemp = examenesTemp + "Fecha Examen: " + sharpref.getString("fechaExamenSh" + i, "") + "\n";
                examenesTemp = examenesTemp + "Hora Examen: " + sharpref.getString("horaExSh" + i, "") + "\n \n";
            }
            if(sharpref.getString("codChatSh"+i,"mal").compareTo("mal")==0)
                flag= false;
            i++;
        }
        // The text stays empty when no entry qualifies.
        examenes.setText(examenesTemp);
    }

    @Override
    protected void onResume() {
        SharedPreferences sharpref = getSharedPreferences("UsrDat",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // While this flag is 1, EnvioArchivos reports failures by local broadcast rather than by
        // notification. The receiver registered here is unregistered in onPause, so each resume is
        // paired with one pause.
        editor.putInt("appSegundoSh", 1);
        editor.commit();
        LocalBroadcastManager.getInstance(this).registerReceiver(
                (myReceiver), new IntentFilter(EnvioArchivos.INTENT_ERROR));
        super.onResume();
    }

    @Override
    protected void onPause() {
        SharedPreferences sharpref = getSharedPreferences("UsrDat",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        editor.putInt("appSegundoSh", 0);
        // Stores this class's full name under lastActivity along with clearing the foreground
        // flag.
        editor.putString("lastActivity", getClass().getName());
        editor.commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                myReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only when the drawer is closed does it leave the
        // screen.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.examenes, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        Intent i;
        boolean action;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.anadir_chat) {
            // The add item opens CrearChat; every other action bar item goes to the default
            // handling.
            i = new Intent(Examenes.this,
                    CrearChat.class);
            startActivity(i);
            action = true;
        } else {
            action = super.onOptionsItemSelected(item);
        }

        return action;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Intent i;
        int id = item.getItemId();

        if (id == R.id.nav_usuario) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat",
                    Context.MODE_PRIVATE);
            // privilegioSh defaults to "P", so a user with no stored privilege gets the
            // UsuarioProfesor screen.
            String temp = sharpref.getString("privilegioSh", "P");
            if(temp.compareTo("P") == 0) {
                i = new Intent(Examenes.this,
                        UsuarioProfesor.class);
                startActivity(i);
            }else{
                i = new Intent(Examenes.this,
                        Usuario.class);
                startActivity(i);
            }
        } else if (id == R.id.nav_asignaturas) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat",
                    Context.MODE_PRIVATE);
            // Subjects open only while flagSh is true or unset; otherwise the item only closes the
            // drawer.
            if(sharpref.getBoolean("flagSh", true)) {
                i = new Intent(Examenes.this,
                        Asignaturas.class);
                startActivity(i);
            }
        } else if (id == R.id.nav_examenes) {
            // Choosing exams from here starts a new instance of this activity on top of the
            // current one.
            i = new Intent(Examenes.this,
                    Examenes.class);
            startActivity(i);

        } else if (id == R.id.nav_herramientas) {
            i = new Intent(Examenes.this,
                    Herramientas.class);
            startActivity(i);

        } else if (id == R.id.nav_principal) {
            i = new Intent(Examenes.this,
                    MainActivity.class);
            startActivity(i);

        } else if (id == R.id.nav_diaweb) {
            direccionWeb = "https://diaweb.usal.es/diaweb/";
            enlacesWeb(direccionWeb);

        } else if (id == R.id.nav_correo) {
            // Opens a fixed mail sign-in address in the browser.
            direccionWeb = "https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1";
            enlacesWeb(direccionWeb);

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer is closed after every choice, including ones that open nothing.
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    public void enlacesWeb(String d) {

        // ACTION_VIEW leaves the choice of app to the system; startActivity throws
        // ActivityNotFoundException if no app can show the address.
        Uri uri = Uri.parse(d);
        Intent intentNav = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentNav);

    }

    // Creamos un broadcastReceiver
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sharpref = getSharedPreferences("UsrDat",
                    Context.MODE_PRIVATE);
            // Every broadcast must carry an "error" extra, since compareTo is called on it. The
            // value "error" shows a toast only while appSegundoSh is still 1, and "salir" reports
            // a chat that could not be left, named by the "chat" extra.
            if (intent.getStringExtra("error").compareTo("error")==0) {
                if (sharpref.getInt("appSegundoSh", 2) == 1) {
                    Toast toast = Toast.makeText(context, "No se pudo mandar el "+intent.getStringExtra("tipo"), Toast.LENGTH_LONG);
                    toast.show();
                }
            }else if (intent.getStringExtra("error").compareTo("salir")==0) {
                Toast toast = Toast.makeText(context, "No se pudo salir del chat "+intent.getStringExtra("chat"), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
        SharedPreferences sharpref = getSharedPreferences("UsrDat",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharpref.edit();
        // Runs when the user leaves the screen, for example with Home; clearing the flag here
        // makes later EnvioArchivos failures appear as notifications.
        editor.putInt("appSegundoSh", 0);
        editor.commit();
        super.onUserLeaveHint();
    }
}
