// Stand-in for the Connect SDK (not served by any registry here): only the members that this project calls.
package com.connectsdk.service.command;

public class ServiceCommandError extends Exception {

    public ServiceCommandError(String message) {
        super(message);
    }
}
