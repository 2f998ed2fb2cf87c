package com.proyecto.emilioj.diaweb3;

import android.content.Context;

/**
 * Asks for every user but the caller: hash, codUsuario, servidor, puerto, carpeta. The reply holds
 * "nombres" and "codUsuarios" as "#a#b#" lists.
 */
public class PostUsuarios extends PeticionPost {

    public PostUsuarios(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... p) {
        return enviar("usuarios", p[2], p[3], p[4], "{\"nombres\":\"error\"}",
                "hash", p[0], "codUsuario", p[1]);
    }
}
