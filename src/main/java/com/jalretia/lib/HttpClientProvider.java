/*
 * Hands out a new default Apache HttpClient on each call, which the caller must close.
 */
package com.jalretia.lib;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpClientProvider {
    public CloseableHttpClient createDefaultClosable(){
        return HttpClients.createDefault();
    }
}
