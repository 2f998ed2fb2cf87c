package com.proyecto.emilioj.diaweb3;

import android.content.Context;

/**
 * Asks for the users not yet in a chat: codChat, hash, codUsuario, servidor, puerto, carpeta. The
 * reply holds "nombres" and "codUsuarios" as "#a#b#" lists.
 */
public class PostUsuariosParaAnadir extends PeticionPost {

    public PostUsuariosParaAnadir(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... p) {
        return enviar("usuariosParaAnadir", p[3], p[4], p[5], "{\"nombres\":\"error\"}",
                "codChat", p[0], "hash", p[1], "codUsuario", p[2]);
    }
}
