/*
 * Performs plain HTTP calls to an Exacq server and turns the response body into bytes, a
 * JSONObject or an image. requestJSON and requestJPEG both go through request, which checks the
 * status and reads the whole body into memory. Every network, status or parse failure becomes an
 * ExacqException holding localized message lines for the error dialog.
 */
package com.zennenia.tc.Integration.Exacq;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.ByteBufferBackedInputStream;
import com.zennenia.tc.tools.DebugTrace;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

class ExacqWebServiceRequestor {

    public static JSONObject requestJSON(String ip, String port, String path, String method) throws ExacqException {
        DebugTrace.trace("called. ip=[" + ip + "]. port=[" + port + "]. path=[" + path + "]. method=[" + method + "]");
        
        byte[] response = request(ip, port, path, method);
        
        try {
            // The bytes are decoded with the platform's default charset.
            return new JSONObject(new String(response));
        }
        catch(JSONException ex) {
            throw new ExacqException(Common.getStr("Exacq.ErrorRequest"), Common.getStr("Exacq.ErrorBadJSON"), ex.toString());
        }
    }
    
    public static BufferedImage requestJPEG(String ip, String port, String path) throws ExacqException {
        DebugTrace.trace("called. ip=[" + ip + "]. port=[" + port + "]. path=[" + path + "]");
        
        byte[] response = request(ip, port, path, "GET");
        
        ByteArrayInputStream bais = null;
        ImageInputStream iis = null;
        try {
            bais = new ByteArrayInputStream(response);
            iis = new MemoryCacheImageInputStream(bais);
            // ImageIO.read returns null when no installed reader recognises the data, and that
            // null is returned to the caller unchanged.
            return ImageIO.read(iis);
        }
        catch(IOException ex) {
            throw new ExacqException(Common.getStr("Exacq.ErrorRequestJPEG"), ex.toString());
        }
        finally {
            // Close errors are ignored; by this point the image is already decoded or an exception
            // is already on its way.
            if (iis != null) try {iis.close();} catch(IOException ex) {;}
            if (bais != null) try {bais.close();} catch(IOException ex) {;}
        }
    }
    
    public static byte[] request(String ip, String port, String path, String method) throws ExacqException {
        DebugTrace.trace("called. ip=[" + ip + "]. port=[" + port + "]. path=[" + path + "]. method=[" + method + "]");
        
        ByteBufferBackedInputStream stream = null;
        try {
            // The scheme is always http, and the path is appended after a single slash, so a path
            // beginning with a slash yields a double slash.
            String url = "http://" + ip + ":" + port + "/" + path;
            DebugTrace.trace("URL=[" + url + "]");
            
            HttpURLConnection connection = (HttpURLConnection)(new URL(url).openConnection());
            connection.setRequestMethod(method);
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            DebugTrace.trace("response code = [" + code + " " + message + "]");
            
            // Both the numeric code 200 and the reason phrase OK are required, so a 200 with any
            // other phrase is rejected too. This ExacqException is not caught by the IOException
            // handler below, so it reaches the caller unchanged.
            if ((code != HttpURLConnection.HTTP_OK) || (!"OK".equals(message))) {
                DebugTrace.trace("going to throw exception due to bad response code");
                throw new ExacqException(Common.getStr("Exacq.ErrorRequest"), Common.getStr("Exacq.ErrorBadResponseCode", code + " " + message));
            }
            
            // The content length is only logged; the body is read until the end of the stream
            // regardless.
            int length = connection.getContentLength();
            DebugTrace.trace("content length = " + length);
            
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            
            stream = new ByteBufferBackedInputStream(connection.getInputStream());
            int n;
            // Reads in 8192-byte chunks until read returns -1, copying only the n bytes filled
            // each time.
            while ((n = stream.read(chunk)) != -1) {
                r.write(chunk, 0, n);
            }
            
            return r.toByteArray();
        }
        catch(IOException ex) {
            throw new ExacqException(Common.getStr("Exacq.ErrorRequest"), Common.getStr("Exacq.ErrorIO"), ex.toString());
        }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                }
                catch(IOException ex) {
                    // A close failure is logged but does not replace the result or an exception
                    // already thrown.
                    DebugTrace.trace(ex);
                    Common.logException(ex);
                }
            }
        }
    }
    
}
