package com.proyecto.emilioj.diaweb3;

import android.content.Context;

/**
 * Adds users to a chat: usuarios ("#a#b#"), codChat, nombreChat, hash, codUsuario, servidor,
 * puerto, carpeta. The reply is {"respuesta": ...}.
 */
public class PostAnadirUsuarios extends PeticionPost {

    public PostAnadirUsuarios(Context context) {
        super(context);
    }

    @Override
    protected String doInBackground(String... p) {
        return enviar("anadirUsuarios", p[5], p[6], p[7], "{\"respuesta\":\"error\"}",
                "usuarios", p[0], "codChat", p[1], "nombreChat", p[2], "hash", p[3], "codUsuario", p[4]);
    }
}
