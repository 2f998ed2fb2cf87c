package com.proyecto.emilioj.diaweb3;

import android.content.Context;

/**
 * Registers with the Diaweb account: usuario, password, servidor, puerto, carpeta. The reply holds
 * the profile, the hash and the subject chats, or {"respuesta": "error"}.
 */
public class PostRegistro extends PeticionPost {

    public PostRegistro(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... p) {
        return enviar("registro", p[2], p[3], p[4], "{\"respuesta\":\"error\"}",
                "usuario", p[0], "password", p[1]);
    }
}
