/*
 * Plays MJPEG video from an Intellect web endpoint into the inherited player, live or from an
 * archive time. The channel and an optional start date are set first. playLive and playArchive
 * then start a thread that builds a URL from the server address, port, the channel's param1 and
 * the server credentials. playCommon opens the connection with Basic authentication, reads the
 * multipart stream line by line, decodes each JPEG part into bi and repaints, while watching the
 * inherited stop and pause flags. Live playback reconnects a second after each pass until stopped;
 * archive playback makes a single pass.
 */
package com.zennenia.tc.Integration.Intellect;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.HttpURLConnectionEx;
import com.zennenia.tc.tools.MjpegPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class IntellectPlayer extends MjpegPlayer {
    /**
     * Offset of the default time zone from UTC at the archive start, in milliseconds, daylight
     * saving included.
     */
    int timeZoneOffset;
    
    public void setIntellectChannel(VideoChannel xChannel){
        debugTrace("setIntellectChannel() called with xChannel=[" + xChannel + "]");
        this.videoChannel = xChannel;
    }
    
    public void setIntellectDate(Date xDate){
        debugTrace("setIntellectDate() called with xDate=[" + Common.formatDatetime(xDate) + "]");
        // Stored in epoch milliseconds; playbackArchive treats -1 as no date set.
        this.currentDateMs = xDate.getTime();
    }
    
    /**
     * Unlike playArchive, this starts a new thread on every call without checking isInProgress.
     */
    public void playLive() {
        Thread xThread = new Thread(new Runnable(){
            public void run(){
                playbackLive();
            }
        });
        xThread.start();
    }
    
    public void playArchive() {
        // Pause is cleared first, so a call during a paused archive resumes the running loop
        // instead of starting a second one.
        this.isPaused = false;
        if (!this.isInProgress) {
            this.isInProgress = true;

            Thread xThread = new Thread(new Runnable(){
                public void run(){
                    playbackArchive();
                }
            });
            xThread.start();
        }
    }
    
    private void playbackLive(){
        URL xUrl = null;
        try {
            String ip = this.videoChannel.getServer().getIP();

            // Login and password go in the query as well as in the Basic credentials set in
            // playCommon; param2int supplies the port.
            xUrl = new URL("http://" + ip + ":" + this.videoChannel.getServer().getParam2int() + "/web2/secure/video/action.do" +
                    "?version=4.10.0.0" +
                    "&sessionid=1FF1" +
                    "&video_in=CAM:" + this.videoChannel.getParam1() +
                    "&login=" + this.videoChannel.getServer().getLogin() +
                    "&password=" + this.videoChannel.getServer().getPasswd());
        } catch (Exception xE){
            Common.logException(xE);
        }
        
        if (xUrl == null)
            return;
        
        // A live pass returns true after the stream ends or fails, so the view reconnects a second
        // later. A user stop makes it return false, and an interrupt during the sleep ends the
        // loop.
        while (this.playCommon(xUrl, false)){
            try {
                Thread.sleep(1000);
            } catch (InterruptedException xIE) {
                Common.logException(xIE);
                break;
            }
         }
    }
    
    private void playbackArchive(){
        this.debugTrace("playbackArchive() called");
        // Without a start date nothing plays, so setIntellectDate has to come before playArchive.
        if (this.currentDateMs == -1){
            this.debugTrace("playbackArchive() - currentDateMs=-1");
            return;
        }
        
        URL xUrl = null;
        try {
            // The offset is taken at the requested moment, not at the current time, so a date
            // across a daylight saving change gets its own offset.
            this.timeZoneOffset = TimeZone.getDefault().getOffset(this.currentDateMs);
            // An offset of 10800000 ms gives 10800000/1000/60/60 = 3 hours and 180 % 60 = 0
            // minutes, so "03:00" with "+". An offset of -19800000 uses its absolute value and
            // gives "05:30" with "-".
            String sTimeZoneOffset = String.format("%02d:%02d",
                    Math.abs(this.timeZoneOffset) / 1000 / 60 / 60,
                    Math.abs(this.timeZoneOffset) / 1000 / 60 % 60);
            
            // Local date and time from Common, plus ".000" and the signed offset, form the
            // time_from value.
            String sTime = 
                    Common.formatDate(new Date(this.currentDateMs)) + "T" + 
                    Common.formatTime(new Date(this.currentDateMs)) + ".000" + (this.timeZoneOffset >= 0 ? "+" : "-") + sTimeZoneOffset;

            String ip = videoChannel.getServer().getIP();
            xUrl = new URL("http://" + ip + ":" + this.videoChannel.getServer().getParam2int() + "/web2/secure/video/action.do" +
                    "?version=4.10.0.0" +
                    "&sessionid=1FF1" +
                    "&video_in=CAM:" + this.videoChannel.getParam1() +
                    "&command=arc.play" +
                    "&time_from=" + sTime + // date T time .000 +hh:mm
                    "&login=" + this.videoChannel.getServer().getLogin() +
                    "&password=" + this.videoChannel.getServer().getPasswd());
            // Consumed once the URL is built, so each later archive play needs a fresh
            // setIntellectDate.
            this.currentDateMs = -1;

        } catch (Exception xE){
            Common.logException(xE);
        }
        
        if (xUrl == null){
            this.debugTrace("playbackArchive() - xUrl=NULL");
            return;
        }
        
        // One pass only; its return value is not used.
        this.playCommon(xUrl, true);
    }
    
    /**
     * Returns whether the caller should reconnect: false after a user stop or for archive video,
     * true otherwise.
     */
    private boolean playCommon(URL xUrl, boolean isArchiveVideo){
        // Masks the password value before the URL reaches the trace.
        this.debugTrace("playCommon() called with xUrl=" + xUrl.toString().replaceAll("password=[^&]*", "password=***"));
        this.debugTrace(isArchiveVideo ? "playCommon() - it is archive video" : "playCommon() - it is live video");
        try {
            HttpURLConnectionEx xHttpUrlConn = new HttpURLConnectionEx(xUrl);
            this.debugTrace("playCommon() - xHttpUrlConn=" + xHttpUrlConn);
            xHttpUrlConn.setRequestMethod("GET");
            xHttpUrlConn.setConnectTimeout(20000);
            this.debugTrace("playCommon() - method is set to GET and timeout is set to 20000");
            xHttpUrlConn.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.BASIC);
            xHttpUrlConn.setCredentials(this.videoChannel.getServer().getLogin(), this.videoChannel.getServer().getPasswd());

            int iResponseCode = xHttpUrlConn.getResponseCode();

            if (iResponseCode == HttpURLConnection.HTTP_OK) {
                this.debugTrace("playCommon() - response code = 200");
                // Buffers the response in memory so text lines and raw JPEG bytes can be read from
                // one stream.
                MemoryCacheImageInputStream xMCIIS = new MemoryCacheImageInputStream(xHttpUrlConn.getInputStream());
                this.debugTrace("playCommon() - xMCIIS=" + xMCIIS);
                byte[] xJpgData;
                int iFrameCounter = 0;
                boolean isFrameData = false;
                String sLine;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                // A null line means the server closed the stream, which ends the pass.
                while ((sLine = xMCIIS.readLine()) != null){
                    this.debugTrace("playCommon() - got line = " + sLine);
                    // Any Content-Type other than image/jpeg turns frame mode off, so only JPEG
                    // parts are read as frames.
                    if (sLine.indexOf("Content-Type: ") == 0){
                        this.debugTrace("playCommon() - line starts with \"Content-Type: \"");
                        isFrameData = sLine.substring("Content-Type: ".length()).equals("image/jpeg");
                    }
                    
                    if (isFrameData){
                        this.debugTrace("playCommon() - it is frame data");
                        if (sLine.indexOf("Content-Length: ") == 0){
                            this.debugTrace("playCommon() - line starts with \"Content-Length: \"");
                            // A non-numeric length throws NumberFormatException, which ends the
                            // pass through the general catch below.
                            int iContentLength = Integer.parseInt(sLine.substring("Content-Length: ".length()));
                            // read up till "\r\n"
                            while (!xMCIIS.readLine().equals(""));

                            // Sized to the declared length, so readFully takes exactly one part
                            // and leaves the stream at the following boundary.
                            xJpgData = new byte[iContentLength];
                            
                            try {
                                // read jpg
                                xMCIIS.readFully(xJpgData);
                                this.debugTrace("playCommon() - got frame. iContentLength=" + iContentLength + ". now=[" + format.format(new Date()) + "]");
                                iFrameCounter++;
                                // Every 10 frames, the cached bytes before the current position
                                // are discarded so the memory cache does not keep growing on a
                                // long stream.
                                if (iFrameCounter == 10){
                                    this.debugTrace("playCommon() - going to flush xIIS");
                                    iFrameCounter = 0;
                                    xMCIIS.flush();
                                }

                                ByteArrayInputStream input = new ByteArrayInputStream(xJpgData);
                                this.debugTrace("playCommon() - input=" + input);
                                // ImageIO.read yields null for data it cannot decode, and bi is
                                // replaced even then.
                                bi = ImageIO.read(input);
                                this.repaint();
                                input.close();
                                this.debugTrace("playCommon() - input closed");
                            } catch (ArrayIndexOutOfBoundsException xAIOOBE){
                                Common.logException(xAIOOBE);
                            } finally {
                                // Maybe go back to normal content-type mode
                                isFrameData = false;
                            }
                        }
                    }

                    // Checked after every line, so a stop takes effect within one line or frame.
                    // Clearing isInProgress lets playArchive start again.
                    if (this.isStopped){
                        this.debugTrace("playCommon() - stopped");
                        this.isInProgress = false;
                        break;
                    }
                    
                    // Pausing keeps the connection open and reads nothing, sleeping 100 ms per
                    // check until the flag clears.
                    while (this.isPaused){
                        Thread.sleep(100);
                    }
                }
                
                xMCIIS.close();
                this.debugTrace("playCommon() - xIIS closed");
                xHttpUrlConn.disconnect();
            } else if (iResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                this.debugTrace("playCommon() - response code = 401");
            } else if (iResponseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                this.debugTrace("playCommon() - response code = 403, forbidden, maybe WEB-server 1.0 not added to Intellect configuration.");
            } else {
                this.debugTrace("playCommon() - unknown response code = " + iResponseCode);
            }
        } catch (SocketTimeoutException xSTE) {
            Common.logException(xSTE);
        } catch (IOException xIOE) {
            Common.logException(xIOE);
        } catch (InterruptedException xIE) {
            Common.logException(xIE);
        } catch (Exception xE){
            xE.printStackTrace();
        }
        
        // Reached after a normal end and after any caught error. A pending stop is consumed here
        // so the next playback is not ended at once.
        if (this.isStopped){
            this.isStopped = false;
            this.debugTrace("playCommon() - going to return due to user stop");
            return false;
        }
        
        if (isArchiveVideo)
            return false;
        
        return true;
    }
    
    public void pause() {
        this.isPaused = true;
    }
    
    private void debugTrace(String s){
        // The DebugIntellectPlayer setting is read on every call; when it is true, the message
        // goes to standard output and to the common log.
        if (!Configuration.get().getValueBoolean("DebugIntellectPlayer"))
            return;
        System.out.println(s);
        Common.log(s);
    }
}
