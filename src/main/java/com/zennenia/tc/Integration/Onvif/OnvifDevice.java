/*
 * Connects to an ONVIF device with SOAP 1.2 over Axis2, finds its service addresses, lists its
 * video channels and resolves live stream and recorded replay URIs. A lazy init() sends
 * GetCapabilities to the device_service address and stores the media, analytics, recording, search
 * and replay addresses along with the nvt, nva and nvs flags. Each public entry point that needs
 * these calls init() first while init is false. Every request uses a new inner Client bound to one
 * address, adds a WS-Security digest header when a login is set, and tries up to five sends.
 * Changing the login or password clears the flags, so the next call runs discovery again.
 */
package com.zennenia.tc.Integration.Onvif;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.Base64;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Holds the connection settings, the discovered service addresses, the XML namespaces and the
 * channel list for one device; its state is plain fields with no locking.
 */
public class OnvifDevice
{
    /**
     * Result of getReplay: the replay URI plus a Calendar whose millisecond value is the offset
     * from the start of the recording, not a wall-clock moment.
     */
    public static class OnvifReplay
    {
        private String uri;
        private Calendar time;
        
        public OnvifReplay(String uri, Calendar time)
        {
            this.uri = uri;
            this.time = time;
        }

        public String getUri()
        {
            return uri;
        }

        public Calendar getTime()
        {
            return time;
        }
    }
    
    /**
     * Wraps one Axis2 ServiceClient for a single service address; callers create a new instance
     * for each request, so headers added to one never carry over to the next.
     */
    private class Client
    {
        private ServiceClient client;
        
        public Client(String service) throws OnvifException
        {
            EndpointReference target = new EndpointReference(service);
            
            try
            {
                client = new ServiceClient();
            }
            catch(AxisFault ex)
            {
                throw new OnvifException(OnvifDevice.this, ex);
            }
            
            Options options = new Options();
            options.setTo(target);
            // This envelope namespace selects SOAP 1.2 framing for every request sent through this
            // client.
            options.setSoapVersionURI("http://www.w3.org/2003/05/soap-envelope");
            // Turns off HTTP chunked transfer encoding for outgoing requests.
            options.setProperty("__CHUNKED__", false);
            // Each send waits up to 10000 ms, so if all five attempts in sendRequest time out,
            // about 50 s pass before the caller sees the exception.
            options.setTimeOutInMilliSeconds(timeOutInMilis);
            client.setOptions(options);
        }
        
        /**
         * Must be called before sendRequest, because the action URI is read from these options
         * when the message goes out.
         */
        public void setAction(String action)
        {
            client.getOptions().setAction(action);
        }
        
        /**
         * Adds a WS-Security UsernameToken whose Password is Base64(SHA-1(nonce + created +
         * password)). Created is read from the device's own clock through getDeviceDateAndTime, so
         * the timestamp matches the device even when the local clock is off. That call is an extra
         * unauthenticated round trip each time. The method uses factory, device, login and
         * password, so init() must already have run.
         */
        public void addAuthentication() throws OnvifException
        {
            try
            {
                OMElement security = factory.createOMElement(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security", "wsse"), null);
                OMElement userNameToken = factory.createOMElement(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "UsernameToken", "wsse"), null);
                OMElement userName = factory.createOMElement(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Username", "wsse"), null);
                userName.setText(new String(login.getBytes("UTF-8"), "UTF-8"));
                OMElement passwd = factory.createOMElement(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Password", "wsse"), null);
                // The Type attribute tells the device that the Password text is a digest rather
                // than the plain password.
                passwd.addAttribute("Type", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest", null);
                OMElement created = factory.createOMElement(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Created", "wsu"), null);
                OMElement nonce = factory.createOMElement(new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Nonce", "wsse"), null);
                nonce.addAttribute("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary", null);

                // nonce
                byte[] nonceBytes = new byte[16];
                SecureRandom rand = new SecureRandom();
                // The raw 16 bytes go into the digest, and their Base64 form goes into the Nonce
                // element; both must come from the same array.
                rand.nextBytes(nonceBytes);
                nonce.setText(Base64.encodeToString(nonceBytes, false));

                // created
                String createdString = getDeviceDateAndTime();
                // The same string fills the Created element and feeds the digest, so the two must
                // match byte for byte, or the device's recomputed digest will differ.
                created.setText(new String(createdString.getBytes("UTF-8"), "UTF-8"));
                byte[] createdBytes = createdString.getBytes("UTF-8");

                // password
                byte[] passwordBytes = password.getBytes("UTF-8");

                // create data
                byte[] data = new byte[nonceBytes.length + createdBytes.length + passwordBytes.length];
                // The bytes are concatenated in the order nonce, created, password. For example,
                // 16 nonce bytes, a 20-character "YYYY-MM-DDThh:mm:ssZ" timestamp and an 8-byte
                // password make a 44-byte array.
                int index = 0;
                for(int i=0; i<nonceBytes.length; ++i, ++index)
                {
                    data[index] = nonceBytes[i];
                }
                for(int i=0; i<createdBytes.length; ++i, ++index)
                {
                    data[index] = createdBytes[i];
                }
                for(int i=0; i<passwordBytes.length; ++i, ++index)
                {
                    data[index] = passwordBytes[i];
                }

                // password digest
                passwd.setText(Base64.encodeToString(DigestUtils.sha(data), false));

                // final
                userNameToken.addChild(userName);
                // The Username, Password, Nonce and Created children are added in that order
                // inside Security, which goes into the SOAP header.
                userNameToken.addChild(passwd);
                userNameToken.addChild(nonce);
                userNameToken.addChild(created);
                security.addChild(userNameToken);

                // The header is attached only to this client's messages.
                client.addHeader(security);
            }
            catch(UnsupportedEncodingException ex)
            {
                // An encoding failure goes to the application's fatal error handler instead of
                // being thrown as an OnvifException.
                Common.logException(ex);
                Common.fatalErrorNoOwner("UTF-8 encoding is not supported");
            }
        }
        
        /**
         * Counts attempts and retries at once with no delay. On the fifth failure it rethrows that
         * last exception; for example, four failures followed by a success still return the
         * result. Only OnvifException is retried, and any runtime exception propagates on the
         * first attempt.
         */
        public OMElement sendRequest(OMElement request) throws OnvifException
        {
            // try to send request
            int attempt = 0;
            while(true)
            {
                try
                {
                    ++attempt;
                    return sendRequestAttempt(request);
                }
                catch(OnvifException ex)
                {
                    // The counter is checked after it is incremented, so there are at most five
                    // sends.
                    if(attempt == 5) // we made 5 attempts? 
                    {
                        throw ex;
                    }
                    continue;
                }
            }
        }
        
        /**
         * Does a single blocking sendReceive. An AxisFault, whether a transport error, timeout or
         * SOAP fault, becomes an OnvifException so that sendRequest can retry it.
         */
        private OMElement sendRequestAttempt(OMElement request) throws OnvifException
        {
            OMElement result = null;
            try
            {
                result = client.sendReceive(request);
            }
            catch(AxisFault ex)
            {
                throw new OnvifException(OnvifDevice.this, ex);
            }
            return result;
        }
    }
    
    /**
     * Set when GetCapabilities reports a Media service.
     */
    private boolean nvt = false;
    /**
     * Set when the Extension section lists an AnalyticsDevice service.
     */
    private boolean nva = false;
    /**
     * Set only when Recording, Search and Replay are all present.
     */
    private boolean nvs = false;
    /**
     * True once discovery has finished parsing; the public methods test it before doing anything
     * else.
     */
    private boolean init = false;
    
    private String ip;
    private int port;
    private String login;
    private String password;
    /**
     * Built in init() from ip and port; the other addresses come from XAddr texts and stay null
     * until discovery finds them.
     */
    private String device;
    private String media;
    private String analytics;
    private String recording;
    private String search;
    private String replay;
    /**
     * The factory and namespaces are created in init(); every method that builds a request relies
     * on init() having run first.
     */
    private OMFactory factory;
    private OMNamespace tds;
    private OMNamespace trt;
    private OMNamespace tad;
    private OMNamespace tt;
    private OMNamespace trc;
    private OMNamespace tse;
    private OMNamespace trp;
    /**
     * Filled by requestChannels and returned as the same object by getChannels.
     */
    private Vector<VideoChannel> channels = new Vector<VideoChannel>();
    
    /**
     * Per-send timeout used by every Client.
     */
    private static final int timeOutInMilis = 10000;
    
    /**
     * No network access happens here. With an empty login, requests are sent without an
     * authentication header.
     */
    public OnvifDevice(String ip, int port)
    {
        this.ip = ip;
        this.port = port;
        login = "";
        password = "";
    }
    
    /**
     * Discovery. It fills the namespaces, sends GetCapabilities and reads the Capabilities
     * element: Media sets nvt and media, and the children of Extension supply the recording,
     * search, replay and analytics addresses. init is set to true only once parsing has finished.
     */
    private void init() throws OnvifException
    {
        try
        {
            // The device service uses a fixed path on plain HTTP at the configured ip and port.
            device = "http://" + ip + ":" + port + "/onvif/device_service";
            factory = OMAbstractFactory.getOMFactory();
            tds = factory.createOMNamespace("http://www.onvif.org/ver10/device/wsdl", "tds");
            trt = factory.createOMNamespace("http://www.onvif.org/ver10/media/wsdl", "trt");
            tad = factory.createOMNamespace("http://www.onvif.org/ver10/analyticsdevice/wsdl", "tad");
            tt = factory.createOMNamespace("http://www.onvif.org/ver10/schema", "tt");
            trc = factory.createOMNamespace("http://www.onvif.org/ver10/recording/wsdl", "trc");
            tse = factory.createOMNamespace("http://www.onvif.org/ver10/search/wsdl", "tse");
            trp = factory.createOMNamespace("http://www.onvif.org/ver10/replay/wsdl", "trp");

            // request
            OMElement request = factory.createOMElement("GetCapabilities", tds);

            // client
            Client client = new Client(device);
            // GetCapabilities is sent without an authentication header, even when a login is set.
            client.setAction("http://www.onvif.org/ver10/device/wsdl/GetCapabilities");

            // response
            OMElement result =client.sendRequest(request);
            Iterator capabilitiesIterator = result.getChildrenWithLocalName("Capabilities");
            
            // NVS flags
            boolean replayServiceExist = false;
            boolean recordingControlServiceExist = false;
            boolean recordingSearchServiceExist = false;
            
            // With no Capabilities element, init becomes true and every flag stays false.
            // getStreamUri and getReplay then throw, and the channel lists come back empty.
            if(!capabilitiesIterator.hasNext())
            {
                init = true;
                return; // no capabilities
            }
            
            OMElement capabilities = (OMElement)capabilitiesIterator.next();
            Iterator mediaIterator = capabilities.getChildrenWithLocalName("Media");
            
            if(mediaIterator.hasNext())
            {
                nvt = true;
                // Only the first XAddr under Media is used as the media address.
                OMElement addr = ((OMElement)mediaIterator.next()).getChildrenWithLocalName("XAddr").next();
                media = addr.getText();
            }
            Iterator extensionIterator = capabilities.getChildrenWithLocalName("Extension");
            
            // The recording, search, replay and analytics services are looked up only under
            // Extension, so without it nva and nvs stay false.
            if(!extensionIterator.hasNext())
            {
                init = true;
                return; // no extensions
            }
            
            OMElement extension = (OMElement)extensionIterator.next();
            // Services are matched by local name only, ignoring the namespace; if a name appears
            // twice, the later address overwrites the earlier one.
            Iterator services = extension.getChildElements();
            while(services.hasNext())
            {
                OMElement service = (OMElement)services.next();
                Iterator addrIterator = service.getChildrenWithLocalName("XAddr");
                OMElement addr = null;
                if(addrIterator.hasNext())
                {
                    addr = (OMElement)addrIterator.next();
                }
                
                if("Recording".equals(service.getLocalName()))
                {
                    recording = addr.getText();
                    recordingControlServiceExist = true;
                }
                if("Search".equals(service.getLocalName()))
                {
                    search = addr.getText();
                    recordingSearchServiceExist = true;
                }
                if("Replay".equals(service.getLocalName()))
                {
                    replay = addr.getText();
                    replayServiceExist = true;
                }
                if("AnalyticsDevice".equals(service.getLocalName()))
                {
                    nva = true;
                    analytics = addr.getText();
                }
            }
            
            // Any one of the three missing keeps nvs false, and getReplay then refuses with
            // IsNotNvs.
            if(recordingControlServiceExist && recordingSearchServiceExist && replayServiceExist)
            {
                nvs = true;
            }
            
            init = true;
        }
        catch(OnvifException ex)
        {
            // Clearing init means the next public call retries discovery from the start.
            init = false;
            throw ex;
        }
    }
    
    /**
     * Builds an xsd:dateTime string in UTC from the device's GetSystemDateAndTime reply. No
     * authentication header is added, since the digest needs this time before any authenticated
     * call can be made.
     */
    private String getDeviceDateAndTime() throws OnvifException
    {
        // request
        OMElement request = factory.createOMElement("GetSystemDateAndTime", tds);

        // client
        Client client = new Client(device);
        client.setAction("http://www.onvif.org/ver10/device/wsdl/GetSystemDateAndTime");

        // response
        OMElement result = client.sendRequest(request);

        // Follows the path SystemDateAndTime, UTCDateTime, Date/Time and their fields, taking the
        // first match at each level.
        OMElement systemDateAndTime = result.getChildElements().next();
        OMElement utcDateTime = systemDateAndTime.getChildrenWithLocalName("UTCDateTime").next();
        OMElement time = utcDateTime.getChildrenWithLocalName("Time").next();
        OMElement date = utcDateTime.getChildrenWithLocalName("Date").next();
        OMElement hour = time.getChildrenWithLocalName("Hour").next();
        OMElement minute = time.getChildrenWithLocalName("Minute").next();
        OMElement second = time.getChildrenWithLocalName("Second").next();
        OMElement year = date.getChildrenWithLocalName("Year").next();
        OMElement month = date.getChildrenWithLocalName("Month").next();
        OMElement day = date.getChildrenWithLocalName("Day").next();
        
        // parsre ints and create string xsd:datetime
        int yearInt;
        int monthInt;
        int dayInt;
        int hourInt;
        int minuteInt;
        int secondInt;
        try
        {
            yearInt = Integer.parseInt(year.getText());
            monthInt = Integer.parseInt(month.getText());
            dayInt = Integer.parseInt(day.getText());
            hourInt = Integer.parseInt(hour.getText());
            minuteInt = Integer.parseInt(minute.getText());
            secondInt = Integer.parseInt(second.getText());
        }
        catch(NumberFormatException ex)
        {
            // Any non-numeric field aborts with a localized OnvifException; the parse details are
            // not kept.
            throw new OnvifException(this, Common.getStr("Integration.Onvif.Exception.GetSystemDateAndTime"));
        }
        
        Formatter formatter = new Formatter();
        // Fields are zero-padded to width, so Month 3, Day 9, Hour 5 become "03", "09" and "05",
        // and the string ends in a literal Z for UTC.
        formatter.format("%04d-%02d-%02dT%02d:%02d:%02dZ", yearInt, monthInt, dayInt, hourInt, minuteInt, secondInt);
        String s = formatter.toString();
        formatter.close();
        
        return s;
    }
    
    /**
     * Sends GetProfiles to the media service and appends one channel per profile. Param1 is the
     * profile token, param2 is the name and source token, and param3 is "NVT". It appends without
     * clearing; requestChannels clears the list first.
     */
    private void getNvtChannels() throws OnvifException
    {
        // device init
        if(!init)
        {
            init();
        }
        
        // is NVT exist?
        if(!nvt)
        {
            return;
        }
        
        // request
        OMElement request = factory.createOMElement("GetProfiles", trt);

        // client
        Client client = new Client(media);
        // Authentication depends only on the login; a password set with an empty login is never
        // sent.
        if(!login.isEmpty())
        {
            client.addAuthentication();
        }
        client.setAction("http://www.onvif.org/ver10/media/wsdl/GetProfiles");

        // response
        OMElement result = client.sendRequest(request);
        
        // get channels
        Iterator profiles = result.getChildElements();
        while(profiles.hasNext())
        {
            // get profile
            OMElement profile = (OMElement)profiles.next();
            
            // get profile name
            Iterator profileName = profile.getChildrenWithLocalName("Name");
            String profileNameStr = ((OMElement)profileName.next()).getText();
            
            // get source token
            OMElement videoSourceConf = profile.getChildrenWithLocalName("VideoSourceConfiguration").next();
            OMElement videoSourceToken = videoSourceConf.getChildrenWithLocalName("SourceToken").next();
            
            // add channel 
            VideoChannel channel = new VideoChannel();
            channel.setParam1(profile.getAttributeValue(new QName("token")));
            // A profile named Main with source token VS1 gives "Main: (VS1)".
            channel.setParam2(profileNameStr + ": (" + videoSourceToken.getText() + ")");
            channel.setParam3("NVT");
            
            channels.add(channel);
        }
    }
    
    /**
     * Sends GetAnalyticsEngineControls to the analytics service and appends a channel for each
     * control whose Mode text is exactly "Active". Param1 is the control's token attribute, param2
     * is its Name, and param3 is "NVA".
     */
    private void getNvaChannels() throws OnvifException
    {
        // device init
        if(!init)
        {
            init();
        }
        
        // is NVA exist?
        if(!nva)
        {
            return;
        }
        
        // request
        OMElement request = factory.createOMElement("GetAnalyticsEngineControls", tad);

        // client
        Client client = new Client(analytics);
        if(!login.isEmpty())
        {
            client.addAuthentication();
        }
        client.setAction("http://www.onvif.org/ver10/analyticsdevice/wsdl/GetAnalyticsEngineControls");

        // response
        OMElement result = client.sendRequest(request);
        
        // get channels
        Iterator analyticsEngineControls = result.getChildElements();
        while(analyticsEngineControls.hasNext())
        {
            // get analytics engine control
            OMElement analyticsEngineControl = (OMElement)analyticsEngineControls.next();
            
            // get mode
            OMElement mode = analyticsEngineControl.getChildrenWithName(new QName("Mode")).next();
            // Any other mode text skips the control without adding a channel.
            if(!"Active".equals(mode.getText())) // only active mode
            {
                continue;
            }
            
            // add channel 
            VideoChannel channel = new VideoChannel();
            channel.setParam1(analyticsEngineControl.getAttributeValue(new QName("token")));
            channel.setParam2(analyticsEngineControl.getChildrenWithName(new QName("Name")).next().getText());
            channel.setParam3("NVA");
            
            channels.add(channel);
        }
    }
    
    /**
     * Resolves a live URI for a channel from requestChannels. Param3 chooses either media
     * GetStreamUri with ProfileToken or analytics GetAnalyticsDeviceStreamUri with
     * AnalyticsEngineControlToken, and param1 supplies the token. Both request RTP-Unicast over
     * RTSP. When a login is set, the credentials are inserted into the returned URI.
     */
    public String getStreamUri(VideoChannel channel) throws OnvifException
    {
        // device init
        if(!init)
        {
            init();
        }
        
        // is NVT or NVA exist?
        if(!nvt && !nva)
        {
            // This only checks that some stream-capable service exists, not that the one matching
            // the channel's type does.
            throw new OnvifException(this, Common.getStr("Integration.Onvif.Exception.IsNotNvtOrNva"));
        }
        
        // set request operation
        OMElement request = null;
        OMElement streamSetup = null;
        OMElement token = null;
        Client client = null;
        if(channel.getParam3().equals("NVT"))
        {
            request = factory.createOMElement("GetStreamUri", trt);
            streamSetup = factory.createOMElement("StreamSetup", trt);
            token = factory.createOMElement("ProfileToken", trt);
            client = new Client(media);
            client.setAction("http://www.onvif.org/ver10/media/wsdl/GetStreamUri");
        }
        else if(channel.getParam3().equals("NVA"))
        {
            request = factory.createOMElement("GetAnalyticsDeviceStreamUri", tad);
            streamSetup = factory.createOMElement("StreamSetup", tad);
            token = factory.createOMElement("AnalyticsEngineControlToken", tad);
            client = new Client(analytics);
            client.setAction("http://www.onvif.org/ver10/analyticsdevice/wsdl/GetAnalyticsDeviceStreamUri");
        }
        else
        {
            // Param3 values other than "NVT" and "NVA" are rejected before any request is built.
            throw new OnvifException(this, Common.getStr("Integration.Onvif.Exception.UnknownChannelType", channel.getParam3()));
        }
        
        // request
        OMElement stream = factory.createOMElement("Stream", tt);
        stream.setText("RTP-Unicast");
        OMElement transport = factory.createOMElement("Transport", tt);
        OMElement protocol = factory.createOMElement("Protocol", tt);
        protocol.setText("RTSP");
        transport.addChild(protocol);
        // The body is the request element, holding StreamSetup (with Stream and
        // Transport/Protocol) followed by the token element.
        request.addChild(streamSetup);
        streamSetup.addChild(stream);
        streamSetup.addChild(transport);
        token.setText(channel.getParam1());
        request.addChild(token);

        // authentication
        if(!login.isEmpty())
        {
            // Adding authentication here makes its own GetSystemDateAndTime call before the main
            // request is sent.
            client.addAuthentication();
        }
        
        // response
        OMElement result = client.sendRequest(request);
        
        // get stream uri
        OMElement uri = result.getChildElements().next();
        // The NVT response wraps the URI in a further child element, so it goes one level deeper;
        // for NVA, the first child's text is the URI itself.
        if(channel.getParam3().equals("NVT"))
        {
            uri = uri.getChildElements().next();
        }
        String uriStr = uri.getText();
        if(!login.isEmpty())
        {
            uriStr = addLoginAndPasswordToUri(uriStr);
        }
        
        return uriStr;
    }
    
    /**
     * Finds a recording for the channel that covers the given time. GetRecordings lists the
     * recordings, and entries whose Configuration/Source/SourceId differs from param1 are skipped.
     * GetRecordingInformation supplies the earliest and latest times for each candidate. For the
     * first one covering the time, GetReplayUri returns the URI, paired with the offset from the
     * start. If no recording matches, it throws NoArchive.
     */
    public OnvifReplay getReplay(VideoChannel channel, Calendar time) throws OnvifException
    {
        // device init
        if(!init)
        {
            init();
        }
        
        // is NVS exist?
        if(!nvs)
        {
            // Replay requires all three recording-side services, which is the nvs flag.
            throw new OnvifException(this, Common.getStr("Integration.Onvif.Exception.IsNotNvs"));
        }
        
        // request
        OMElement request = factory.createOMElement("GetRecordings", trc);

        // client
        Client client = new Client(recording);
        if(!login.isEmpty())
        {
            client.addAuthentication();
        }
        client.setAction("http://www.onvif.org/ver10/recording/wsdl/GetRecordings");

        // response
        OMElement result = client.sendRequest(request);
        
        // find out our recording uri 
        Iterator recordingItems = result.getChildElements();
        while(recordingItems.hasNext())
        {
            // get element
            OMElement recordingItem = (OMElement)recordingItems.next();
            
            // get token
            Iterator it = recordingItem.getChildrenWithName(new QName("RecordingToken"));
            // Only the first RecordingToken in each entry is used.
            OMElement token = (OMElement)it.next();
            String tokenStr = token.getText();
            
            // get configuration
            it = recordingItem.getChildrenWithName(new QName("Configuration"));
            OMElement configuration = (OMElement)it.next();
            
            // get source
            it = configuration.getChildrenWithName(new QName("Source"));
            OMElement source = (OMElement)it.next();
            
            // get source id
            it = source.getChildrenWithName(new QName("SourceId"));
            String sourceId = ((OMElement)it.next()).getText();
            
            // check source id
            if(!channel.getParam1().equals(sourceId))
            {
                continue;
            }
            
            // request
            request = factory.createOMElement("GetRecordingInformation", tse);
            OMElement recordingToken = factory.createOMElement("RecordingToken", tse);
            recordingToken.setText(tokenStr);
            request.addChild(recordingToken);

            // client
            client = new Client(search);
            if(!login.isEmpty())
            {
                client.addAuthentication();
            }
            client.setAction("http://www.onvif.org/ver10/search/wsdl/GetRecordingInformation");

            // response
            result = client.sendRequest(request);
            
            // get earliest and latest recording
            it =  result.getChildElements();
            OMElement recordingInfo = (OMElement)it.next();
            
            it = recordingInfo.getChildrenWithName(new QName("EarliestRecording"));
            OMElement earliestRecording = (OMElement)it.next();
            it = recordingInfo.getChildrenWithName(new QName("LatestRecording"));
            OMElement latestRecording = (OMElement)it.next();
            
            // parse date time
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Treats the literal Z as UTC by parsing in that zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar earliestCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            Calendar latestCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            try
            {
                earliestCal.setTime(sdf.parse(earliestRecording.getText()));
                latestCal.setTime(sdf.parse(latestRecording.getText()));
            }
            catch(ParseException ex)
            {
                // An unparsable recording is logged and skipped, and the search goes on with the
                // next entry.
                Common.logException(new OnvifException(this, Common.getStr("Integration.Onvif.Exception.Parse")));
                continue;
            }
            
            // check that our time is lay in interval
            if(time.getTimeInMillis() < earliestCal.getTimeInMillis() ||
               time.getTimeInMillis() > latestCal.getTimeInMillis())
            {
                // The bounds are inclusive, so a time exactly at the earliest or latest instant is
                // accepted.
                continue;
            }
            
            // calculate time from the beginning of the record
            Calendar t = new GregorianCalendar();
            // Only the millisecond difference matters. For example, earliest 10:00:00 UTC and a
            // requested 10:05:30 give 330000 ms, stored in a calendar in the default zone.
            t.setTimeInMillis(time.getTimeInMillis() - earliestCal.getTimeInMillis());
            
            // request
            request = factory.createOMElement("GetReplayUri", trp);
            // Uses the same StreamSetup shape as getStreamUri, with the wrapper and RecordingToken
            // in the replay namespace.
            OMElement streamSetup = factory.createOMElement("StreamSetup", trp);
            OMElement stream = factory.createOMElement("Stream", tt);
            stream.setText("RTP-Unicast");
            OMElement transport = factory.createOMElement("Transport", tt);
            OMElement protocol = factory.createOMElement("Protocol", tt);
            protocol.setText("RTSP");
            transport.addChild(protocol);
            request.addChild(streamSetup);
            streamSetup.addChild(stream);
            streamSetup.addChild(transport);
            recordingToken = factory.createOMElement("RecordingToken", trp);
            recordingToken.setText(tokenStr);
            request.addChild(recordingToken);

            // client
            client = new Client(replay);
            if(!login.isEmpty())
            {
                client.addAuthentication();
            }
            client.setAction("http://www.onvif.org/ver10/replay/wsdl/GetReplayUri");

            // response
            result = client.sendRequest(request);
            
            // get replay uri
            OMElement uri = result.getChildElements().next();
            // The text of the first child of the GetReplayUri response is taken as the URI.
            String uriStr = uri.getText();
            if(!login.isEmpty())
            {
                uriStr = addLoginAndPasswordToUri(uriStr);
            }
            
            // Returns on the first recording that matches both the source and the time.
            return new OnvifReplay(uriStr, t);
        }
        
        throw new OnvifException(this, Common.getStr("Integration.Onvif.Exception.NoArchive"));
    }
    
    private String addLoginAndPasswordToUri(String uri)
    {
        if(!uri.startsWith("rtsp://") &&
           !uri.startsWith("rtp://") &&
           !uri.startsWith("http://"))
        {
            return uri;
        }
        
        int pos = uri.indexOf("://") + "://".length();
        StringBuffer buf = new StringBuffer(uri);
        buf.insert(pos, login + ":" + password + "@");

        return buf.toString();
    }
    
    /**
     * Rebuilds the list from NVT and then NVA sources. An exception in the first step stops before
     * the second, leaving whatever was added so far.
     */
    public void requestChannels() throws OnvifException
    {
        // clear old channels
        channels.clear();
         
        // request channels
        getNvtChannels();
        getNvaChannels();
    }
    
    /**
     * Returns the live Vector, which the next requestChannels clears and refills.
     */
    public Vector<VideoChannel> getChannels()
    {
        return channels;
    }
    
    /**
     * May run discovery, and so the network, when called before any other request.
     */
    public boolean isNvs() throws OnvifException
    {
        // device init
        if(!init)
        {
            init();
        }
        
        return nvs;
    }

    public String getLogin()
    {
        return login;
    }

    /**
     * Setting the same value is a no-op. A new value clears init and the flags, so the next public
     * call runs GetCapabilities again.
     */
    public void setLogin(String login)
    {
        if(this.login.equals(login))
        {
            return;
        }
        
        this.login = login;
        
        // need to reinitialize
        init = false;
        nvt = false;
        nva = false;
        nvs = false;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Follows the same rule as setLogin: only a changed value clears init and the service flags.
     */
    public void setPassword(String password)
    {
        if(this.password.equals(password))
        {
            return;
        }
        
        this.password = password;
        
        // need to reinitialize
        init = false;
        nvt = false;
        nva = false;
        nvs = false;
    }
    
    public String getIp()
    {
        return ip;
    }
    
    public int getPort()
    {
        return port;
    }
}
