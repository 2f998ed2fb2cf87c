/*
 * Registers the user against the server and seeds local state from the reply. A click on the
 * register button runs PostRegistro and waits for its JSON. An error reply shows a toast.
 * Otherwise the profile, the hash and the subject lists go into "UsrDat", each chat code gets its
 * message table and a chatCod row in DBChats, and only then are flagSh committed and MainActivity
 * started.
 */
package com.proyecto.emilioj.diaweb3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.proyecto.emilioj.diaweb3.sql.ChatsSQL;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration with the Diaweb account. The server answers with the profile, the hash and the
 * subject chats; they are stored in "UsrDat" and DBChats, "flagSh" is set and MainActivity opens.
 * The drawer works as in Servidor, so the server can be set before registering.
 */
public class Registro extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Kept because inside the anonymous click listener this names the listener, not the activity
     * that PostRegistro needs as its Context.
     */
    private Context context = this;

    /**
     * Profile fields of the reply. Each is stored under its name plus "Sh".
     */
    private static final String[] PERFIL = {"cod_persona", "nombre", "apellido1", "apellido2", "email",
            "usuario", "privilegio", "categoria", "fijo", "funcionario", "nombre_area", "nombre_centro"};

    /**
     * Subject lists of the reply ("#a#b#") and the preference key each item i is stored under,
     * with i appended.
     */
    private static final String[][] ASIGNATURAS = {{"codChats", "codChatSh"}, {"nombreChats", "nombreChatSh"},
            {"titulaciones", "titulacionSh"}, {"nombreCentros", "nombreCentroSh"}, {"aulasEx", "aulaExSh"},
            {"fechasExamen", "fechaExamenSh"}, {"horasEx", "horaExSh"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // One preferences file works both ways: it supplies servidor, puerto and carpeta for the
        // request and receives what the reply yields. The editor is made once and reused by every
        // click.
        final SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharpref.edit();

        final EditText usuario = (EditText) findViewById(R.id.editUsuario);
        final EditText password = (EditText) findViewById(R.id.editPassword);
        Button registrar = (Button) findViewById(R.id.botonRegistro);
        Button instrucciones = (Button) findViewById(R.id.botonInstrucciones);

        registrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostRegistro postRegistro = new PostRegistro(context);
                try {
                    JSONObject respuesta = new JSONObject(postRegistro.execute(usuario.getText().toString(),
                            password.getText().toString(),
                            sharpref.getString("servidor", ""),
                            sharpref.getString("puerto", ""),
                            sharpref.getString("carpeta", "")).get());

                    // optString gives "" for a missing key, so only an explicit "error" lands
                    // here. PeticionPost returns {"respuesta":"error"} whenever the exchange
                    // fails, so a network failure shows this same toast.
                    if (respuesta.optString("respuesta").compareTo("error") == 0) {
                        Toast.makeText(getApplicationContext(), "Usuario o contraseña incorrectos.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    for (String campo : PERFIL) {
                        editor.putString(campo + "Sh", respuesta.optString(campo));
                    }
                    // getString throws JSONException when hash is missing, which skips everything
                    // below, commit() included, so this click writes none of its edits.
                    editor.putString("hash", respuesta.getString("hash"));

                    // The first open of DBChats at version 1 runs ChatsSQL.onCreate, so chatCod
                    // exists before the REPLACE below.
                    ChatsSQL dbChats = new ChatsSQL(Registro.this, "DBChats", null, 1);
                    SQLiteDatabase dbw = dbChats.getWritableDatabase();
                    // With codChats "#10001#10002#" this stores codChatSh0 = "10001" and
                    // codChatSh1 = "10002"; the other six lists fill their keys by index the same
                    // way.
                    for (String[] lista : ASIGNATURAS) {
                        String[] valores = separar(respuesta.getString(lista[0]));
                        for (int i = 0; i < valores.length; i++) {
                            editor.putString(lista[1] + i, valores[i]);
                        }
                    }
                    // codChats[i] and nombreChats[i] are paired by position, so the two lists in
                    // the reply must line up.
                    String[] codChats = separar(respuesta.getString("codChats"));
                    String[] nombreChats = separar(respuesta.getString("nombreChats"));
                    // Doubling each ' keeps a code that holds a quote inside the quoted table
                    // name. IF NOT EXISTS lets a second registration keep the tables already
                    // there.
                    for (int i = 0; i < codChats.length; i++) {
                        // The chat's message table and its chatCod row, as CrearChat makes them.
                        dbw.execSQL("CREATE TABLE IF NOT EXISTS '" + codChats[i].replace("'", "''") +
                                "' (fecha TEXT NOT NULL PRIMARY KEY, codUsuario TEXT NOT NULL, nombre TEXT NOT NULL, " +
                                "informacion TEXT, tipoInfo TEXT, leido TEXT, numero TEXT)");
                        // REPLACE removes any row with the same codChat key before inserting, so
                        // registering again updates the name rather than duplicating the row.
                        dbw.execSQL("REPLACE INTO chatCod (codChat, nombreChat)VALUES (?, ?)",
                                new Object[]{codChats[i], nombreChats[i]});
                    }
                    dbw.close();

                    // onNavigationItemSelected checks flagSh before it opens the user, subject and
                    // exam screens.
                    editor.putBoolean("flagSh", true);
                    // commit() writes synchronously, so MainActivity, started next, already sees
                    // the new profile and flag.
                    editor.commit();

                    Intent main = new Intent(Registro.this, MainActivity.class);
                    startActivity(main);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        instrucciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent instrucciones = new Intent(Registro.this, InstruccionesRegistro.class);
                startActivity(instrucciones);
            }
        });
    }

    /**
     * "#a#b#" gives {"a", "b"}; "#" or "" gives none.
     */
    private static String[] separar(String lista) {
        // A string of fewer than two characters cannot hold a "#...#" frame, and this check also
        // keeps substring(1, length - 1) from getting an end before its start.
        if (lista.length() < 2) {
            return new String[0];
        }
        // The -1 limit keeps empty items, so "#a##b#" gives {"a", "", "b"} and "##" gives {""}.
        return lista.substring(1, lista.length() - 1).split("#", -1);
    }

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
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        SharedPreferences sharpref = getSharedPreferences("UsrDat", Context.MODE_PRIVATE);

        // Usuario, Asignaturas and Examenes need a registered user, as in Servidor.
        if ((id == R.id.nav_usuario || id == R.id.nav_asignaturas || id == R.id.nav_examenes)
                && !sharpref.getBoolean("flagSh", false)) {
            // Returns before closeDrawer, so the drawer stays open on the menu.
            Toast.makeText(getApplicationContext(), "Primero debe registrarse.", Toast.LENGTH_LONG).show();
            return true;
        }

        if (id == R.id.nav_usuario) {
            // privilegioSh defaults to "P" when it was never stored. "P" opens UsuarioProfesor and
            // any other value opens Usuario.
            if (sharpref.getString("privilegioSh", "P").compareTo("P") == 0) {
                startActivity(new Intent(this, UsuarioProfesor.class));
            } else {
                startActivity(new Intent(this, Usuario.class));
            }
        } else if (id == R.id.nav_asignaturas) {
            startActivity(new Intent(this, Asignaturas.class));
        } else if (id == R.id.nav_examenes) {
            startActivity(new Intent(this, Examenes.class));
        } else if (id == R.id.nav_herramientas) {
            startActivity(new Intent(this, Herramientas.class));
        } else if (id == R.id.nav_principal) {
            startActivity(new Intent(this, MainActivity.class));
        } else if (id == R.id.nav_diaweb) {
            enlacesWeb("https://diaweb.usal.es/diaweb/");
        } else if (id == R.id.nav_correo) {
            enlacesWeb("https://identidad.usal.es/adas/SAML2/SSOService.php?SAMLRequest=fVJNTxsxEL0j9T9Yvu9XDm2xsotSUNRIFFZk00Nvjnc2MbE9W483gX%2BPswERpJbr85v3MZ7p1ZM1bA%2BeNLqSF2nOGTiFrXabkq%2BaefKdX1VfLqYkrenFbAhb9wB%2FB6DA4qQjMT6UfPBOoCRNwkkLJIISy9mvWzFJc9F7DKjQcLa4KbnVqgW3we2662GNa9c%2FPm6dVGh7bOXOOoOdaneWs99vsSbHWAuiARaOgnQhQnnxLcmLZJI3xaUocjH5%2Boez%2BtXph3anBp%2FFWp9IJH42TZ3U98tmFNjrFvxdZJd8g7gxkMZoR%2FtaEul9hDtpCDibEYEPMeA1Ohos%2BCX4vVawergt%2BTaEnkSWHQ6H9F0mk9lA0qRAmVTEq3GtYmzmz%2Fb5eW755surfylPszPR6vXjjn0WNzUarZ7ZzBg8XHuQIZYJfohd5uitDP%2F3LdJiRHSbdCNVDI56ULrT0HKWVSfXjxcS7%2BYF&RelayState=https%3A%2F%2Fwww.google.com%2Fa%2Fusal.es%2FServiceLogin%3Fservice%3Dmail%26passive%3Dtrue%26rm%3Dfalse%26continue%3Dhttps%253A%252F%252Fmail.google.com%252Fmail%252F%26ss%3D1%26ltmpl%3Ddefault%26ltmplcache%3D2%26emr%3D1%26osid%3D1");
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void enlacesWeb(String d) {
        Uri uri = Uri.parse(d);
        Intent intentNav = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intentNav);
    }
}
