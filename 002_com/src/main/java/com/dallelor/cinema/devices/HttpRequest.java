/*
 * Turns macros into HTTP requests against the device's host and port. "get" and "put" macros
 * become a request path, which send issues with that method over a plain HttpConnection. A "post"
 * macro builds its own URL, optionally splits a body off with " -data ", sends an HttpPostRequest
 * and logs the reply. Each payload may be given as hex, which convertHexToString decodes, or as
 * plain text. Failures surface as false with the IOException logged, and nothing is kept between
 * calls apart from the inherited host and port.
 */
package com.dallelor.cinema.devices;

import com.dallelor.cinema.Config;
import com.dallelor.janoslib.http.HttpConnection;
import com.dallelor.janoslib.http.HttpPostRequest;
import com.dallelor.janoslib.http.HttpResponse;
import com.dallelor.janoslib.http.HttpURL;
import com.dallelor.logger.FileLogger;
import com.dallelor.system.ArrayUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class HttpRequest extends TheatreEthernetDevice {

    public HttpRequest(String name) {
        super(name);
    }

    @Override
    public boolean macroExecute(String macroName) {
        String send;
        String convertedString;
        String data;
        byte[] dataBytes;

        System.out.println("macroName: " + macroName);

        // Prefixes are matched in lower case. "get " and "put " are four characters, so
        // substring(4) leaves the path; "GET status" becomes "/status" once send adds the leading
        // slash.
        if(macroName.toLowerCase().startsWith("get")) {
            send = macroName.substring(4);
            data = null;
            convertedString = convertHexToString(send);
            if (convertedString != null) {
                data = convertedString;
            } else {
                data = send;
            }
            if (data == null) {
                FileLogger.error(Config.DEVICES_LOG, name + " Send aborted: null string");
                return false;
            }
            int dataLen = data.length();
            dataBytes = new byte[dataLen];
            // ISO-8859-1 gives one byte per char, so the copy is exactly dataLen bytes and turns
            // back into the same text later.
            ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1), 0, dataBytes, 0, dataLen);
            FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
            return send("GET", dataBytes);
        } else if(macroName.toLowerCase().startsWith("put")) {
            send = macroName.substring(4);
            data = null;
            convertedString = convertHexToString(send);
            if (convertedString != null) {
                data = convertedString;
            } else {
                data = send;
            }
            if (data == null) {
                FileLogger.error(Config.DEVICES_LOG, name + " Send aborted: null string");
                return false;
            }
            int dataLen = data.length();
            dataBytes = new byte[dataLen];
            ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1), 0, dataBytes, 0, dataLen);
            FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);
            return send("PUT", dataBytes);
        } else if(macroName.toLowerCase().startsWith("post")) {
            send = macroName.substring(5);
            data = null;
            convertedString = convertHexToString(send);
            if (convertedString != null) {
                data = convertedString;
            } else {
                data = send;
            }
            if (data == null) {
                FileLogger.error(Config.DEVICES_LOG, name + " Send aborted: null string");
                return false;
            }
            int dataLen = data.length();
            dataBytes = new byte[dataLen];
            ArrayUtils.arraycopy(data.getBytes(StandardCharsets.ISO_8859_1), 0, dataBytes, 0, dataLen);
            FileLogger.info(Config.DEVICES_LOG, name + " Executing Macro - " + macroName);

            try {
                String urlString = String.format("%s://%s:%s", "443".equals(port) ? "https" : "http", host, port);
                String dataString = new String(dataBytes, StandardCharsets.ISO_8859_1);
                String dataPayloadString = null;
                // Everything after " -data " (seven characters) becomes the body, and the part
                // before it becomes the path. For example, "/api/play -data {"on":1}" yields path
                // "/api/play" and body {"on":1}. Without the marker, no body is set.
                int dashDataPos = dataString.indexOf(" -data ");
                if (-1 != dashDataPos)
                {
                    dataPayloadString = dataString.substring(dashDataPos + 7);
                    dataString = dataString.substring(0, dashDataPos);
                }
                // A slash is inserted only when the path lacks one, so both "x" and "/x" end in
                // ":port/x".
                if (!dataString.startsWith("/")) {
                    urlString = urlString + "/";
                }
                urlString = urlString + dataString;
                System.out.println("urlString: " + urlString);
                HttpURL url = new HttpURL(urlString);
                HttpPostRequest httpPost = new HttpPostRequest(url);
                httpPost.setDebug(true);
                if (null != dataPayloadString)
                {
                    System.out.println("dataPayloadString: " + dataPayloadString);
                    // The body is encoded with the platform default charset, unlike the ISO-8859-1
                    // handling of the path.
                    httpPost.setData(dataPayloadString.getBytes());
                }
                // processResponse runs before the body is read. Only an IOException makes this
                // branch return false, whatever status the response carries.
                HttpResponse httpResponse = httpPost.sendRequest();
                httpResponse.processResponse();
                String response = httpResponse.getData();
                System.out.println("httpResponse: " + response);

                FileLogger.info(Config.DEVICES_LOG, name + " http post response: " + httpResponse.getResponseString());
            } catch (IOException ex) {
                FileLogger.error(Config.DEVICES_LOG, ex);
                return false;
            }
            return true;
        }

        // Macros with no recognised prefix return false.
        return false;
    }

    @Override
    public boolean login() {
        // Always reports false.
        return false;
    }

    /**
     * This method always uses http regardless of port, unlike the post branch. The path is rebuilt
     * from the ISO-8859-1 bytes and gets a leading slash if it lacks one.
     */
    public boolean send(String method, byte[] dataBytes) {
        try {
            String urlString = "http://" + host + ":" + port;
            String dataString = new String(dataBytes, StandardCharsets.ISO_8859_1);
            if (!dataString.startsWith("/")) {
                urlString = urlString + "/";
            }
            urlString = urlString + dataString;
            System.out.println("urlString: " + urlString);
            HttpURL url = new HttpURL(urlString);
            HttpConnection httpConnection;

            httpConnection = new HttpConnection(url);

            httpConnection.setRequestMethod(method);
            httpConnection.connect();
            // The finally closes the connection even when sending headers or data throws. A
            // connect failure skips the close and goes straight to the outer catch.
            try {
                httpConnection.sendHeaders();
                httpConnection.sendData();
            } finally {
                httpConnection.close();
            }
        } catch (IOException ex) {
            FileLogger.error(Config.DEVICES_LOG, ex);
            return false;
        }
        return true;
    }
}
