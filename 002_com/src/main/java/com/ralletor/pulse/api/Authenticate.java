/*
 * Builds an "authenticate" JSON-RPC request whose params object carries the given username and
 * password.
 */
package com.ralletor.pulse.api;

import java.util.Json;

public class Authenticate extends JsonRpcCommand {

    public Authenticate(String username,String password) {
        super("authenticate");
        Json params = new Json();
        params.put("username",username);
        params.put("password",password);

        super.put("params",params);


    }

}
