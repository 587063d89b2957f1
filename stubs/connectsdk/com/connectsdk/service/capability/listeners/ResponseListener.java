// Stand-in for the Connect SDK (not served by any registry here): only the members that this project calls.
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ResponseListener<T> {

    void onSuccess(T response);

    void onError(ServiceCommandError error);
}
