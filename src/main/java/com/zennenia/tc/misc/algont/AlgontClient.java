/*
 * A SOAP client for a remote vehicle-underside service, built on Apache Axis2 and Axiom. It looks
 * up a car by licence plate, then its layout record, then the stored reference images ("etalons");
 * it can also add or delete them, fetch one image, and compare an image against an etalon to find
 * suspect areas. Each request is an operation element in the shared "uvis" namespace with
 * unqualified child parameters, sent through one ServiceClient. Blocking calls go through
 * sendRequest, which retries. The two image-heavy calls use a non-blocking send and poll a
 * callback's volatile flag until it is set or a caller-given timeout passes.
 */
package com.zennenia.tc.misc.algont;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.algont.operatortab.MiscAlgontPass;
import com.zennenia.tc.misc.algont.operatortab.SuspectArea;
import com.zennenia.tc.tools.Base64;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.async.AxisCallback;
import org.apache.axis2.context.MessageContext;

public class AlgontClient {

    /**
     * One Axis2 client shared by every call, so requests from this instance all reuse its options
     * and target endpoint.
     */
    private ServiceClient client = null;
    /**
     * Builds every request element; the namespace below is created from it once and reused.
     */
    private OMFactory factory = null;

    private final OMNamespace uvis;

    //server response timeout, millis
    private static final int timeoutMs = 5000;


    /**
     * Sets up a SOAP 1.1 envelope, an empty SOAPAction and the 5000 ms transport timeout; if the
     * ServiceClient cannot be created the fault is only logged.
     */
    public AlgontClient(String targetURL) {
        EndpointReference target = new EndpointReference(targetURL);
        try {
            client = new ServiceClient();
        } catch (AxisFault axisFault) {
            Common.logException(axisFault);
        }

        Options options = new Options();
        options.setTo(target);
        options.setSoapVersionURI("http://schemas.xmlsoap.org/soap/envelope/");
        options.setTimeOutInMilliSeconds(AlgontClient.timeoutMs); //server response timeout, millis
        options.setAction("");
        client.setOptions(options);

        factory = OMAbstractFactory.getOMFactory();
        uvis = factory.createOMNamespace("http://uvis.algont.ru", "uvis");
    }

    /**
     * Later requests go to newUrl; the SOAP version, action and timeout set in the constructor are
     * left as they are.
     */
    public void changeTargetUrl(String newUrl) {
        client.setTargetEPR(new EndpointReference(newUrl));
    }

    /**
     * Resolves the plate to a car id first (null plate or unknown car gives null), then asks the
     * service for the best stored etalon for this underside image. It returns the id of the
     * carUnderside inside the first carEtalon under an "areas" element, or null if none is found
     * or the request fails.
     */
    public String getBestEtalonIdForLpr(String lpr, byte[] undersideImageData) {
        String carId = getCarIdByLpr(lpr);
        if (carId == null) {
            return null;
        }

        try {
            OMElement request = factory.createOMElement("getBestEtalonForCarForImage", uvis);
            OMElement carIdNode = factory.createOMElement(new QName("carId"));
            carIdNode.setText(carId);
            OMElement withBlobs = factory.createOMElement(new QName("withBlobs"));
            withBlobs.setText("false");
            OMElement withCarUnderside = factory.createOMElement(new QName("withCarUnderside"));
            withCarUnderside.setText("false");
            OMElement image = factory.createOMElement(new QName("image"));
            // The image bytes are turned into text with the platform default charset and sent as
            // the element's text.
            image.setText(new String(undersideImageData));
            request.addChild(carIdNode);
            request.addChild(withBlobs);
            request.addChild(withCarUnderside);
            request.addChild(image);

            OMElement response = sendRequest(request);
            Iterator responseIter = response.getChildElements();
            while (responseIter.hasNext()) {
                OMElement childNode = (OMElement) responseIter.next();
                if ("areas".equals(childNode.getLocalName())) {
                    Iterator carEtalonIter = childNode.getChildrenWithLocalName("carEtalon");
                    // Only the first carEtalon is looked at; any further ones are ignored.
                    if (carEtalonIter.hasNext()) {
                        OMElement carEtalon = (OMElement) carEtalonIter.next();
                        Iterator carUnderside = carEtalon.getChildrenWithLocalName("carUnderside");
                        if (carUnderside.hasNext()) {
                            OMElement carUndersideId = ((OMElement) carUnderside.next()).getChildrenWithLocalName("id").next();
                            if ("id".equals(carUndersideId.getLocalName())) {
                                return carUndersideId.getText();
                            }
                        }
                    }
                }
            }
            return null;
        } catch (AxisFault axisFault) {
            Common.logException(axisFault);
            return null;
        }
    }

    /**
     * Sends checkLicensePlate and returns the text of the "id" child of the first "car" element in
     * the response. It returns null for a null plate, for a response with no "car" element, or
     * when all retries fail.
     */
    public String getCarIdByLpr(String lpr) {
        if (lpr == null) {
            return null;
        }

        try {
            OMElement request = factory.createOMElement("checkLicensePlate", uvis);
            QName licensePlateName = new QName("licensePlate");
            OMElement licensePlate = factory.createOMElement(licensePlateName);
            licensePlate.setText(lpr);
            request.addChild(licensePlate);
            OMElement response = sendRequest(request);
            Iterator responseIter = response.getChildElements();
            while (responseIter.hasNext()) {
                OMElement childNode = (OMElement) responseIter.next();
                if ("car".equals(childNode.getLocalName())) {
                    Iterator carId = childNode.getChildrenWithLocalName("id");
                    return ((OMElement) carId.next()).getText();
                }
            }
            return null;
        } catch (AxisFault axisFault) {
            Common.logException(axisFault);
            return null;
        }
    }

    /**
     * Same pattern as getCarIdByLpr: returns the id of the first "carInfo" element, or null.
     */
    public String getCarInfoIdForCarId(String carId) {
        if (carId == null) {
            return null;
        }

        try {
            OMElement request = factory.createOMElement("getCarInfoForCar", uvis);
            OMElement carIdNode = factory.createOMElement(new QName("carId"));
            carIdNode.setText(carId);
            request.addChild(carIdNode);
            OMElement response = sendRequest(request);
            Iterator responseIter = response.getChildElements();
            while (responseIter.hasNext()) {
                OMElement childNode = (OMElement) responseIter.next();
                if ("carInfo".equals(childNode.getLocalName())) {
                    Iterator carInfoId = childNode.getChildrenWithLocalName("id");
                    return ((OMElement) carInfoId.next()).getText();
                }
            }
            return null;
        } catch (AxisFault axisFault) {
            Common.logException(axisFault);
            return null;
        }
    }

    /**
     * Chains three requests: plate to car id, car id to carInfo id, then getCarEtalonForCarInfo
     * with blobs. A null at any step ends with null. The list request asks for at most 100 etalons
     * starting at offset 0.
     */
    public ArrayList<MiscAlgontPass.EtalonIcon> getEtalonsIconsForLpr(String lpr) {

        if (lpr == null) return null;
        String carId = getCarIdByLpr(lpr);
        String carInfoId = null; //айдишник расположения номеров
        if (carId != null ) {
            carInfoId = getCarInfoIdForCarId(carId);
        }

        if ((carInfoId == null)) return null;

        try {
            OMElement request = factory.createOMElement("getCarEtalonForCarInfo", uvis);
            OMElement carInfoIdNode = factory.createOMElement(new QName("carInfoId"));
            carInfoIdNode.setText(carInfoId);
            OMElement withBlobs = factory.createOMElement(new QName("withBlobs"));
            withBlobs.setText("true");
            OMElement limit = factory.createOMElement(new QName("limit"));
            limit.setText("100");
            OMElement offset = factory.createOMElement(new QName("offset"));
            offset.setText("0");
            request.addChild(carInfoIdNode);
            request.addChild(withBlobs);
            request.addChild(limit);
            request.addChild(offset);

            OMElement response = sendRequest(request);

            ArrayList<MiscAlgontPass.EtalonIcon> carEtalons = new ArrayList<MiscAlgontPass.EtalonIcon>();

            for (Iterator responseIter = response.getChildElements(); responseIter.hasNext();) {
                OMElement childNode = (OMElement) responseIter.next();
                // Each "carEtalons" element gives one icon: its Base64 "imageIcon" is decoded, and
                // it is paired with the id of its carUnderside. An element with no carUnderside is
                // skipped.
                if ("carEtalons".equals(childNode.getLocalName())) {
                    //получаем сжатое изображение номера и айдишник эталона для возврата к оригиналу
                    Iterator imageIcon = childNode.getChildrenWithLocalName("imageIcon");
                    byte[] decoded = Base64.decode(((OMElement) imageIcon.next()).getText().getBytes());
                    Iterator carUnderside = childNode.getChildrenWithLocalName("carUnderside");
                    if (carUnderside.hasNext()) {
                        OMElement carUndersideId = ((OMElement) carUnderside.next()).getChildrenWithLocalName("id").next();
                        if ("id".equals(carUndersideId.getLocalName())) {
                            carEtalons.add(new MiscAlgontPass.EtalonIcon(decoded, carUndersideId.getText()));
                        }
                    }
                }
            }
            // An empty result is reported as null rather than as an empty list, so callers need
            // only check for null.
            if (carEtalons.isEmpty()) return null;
            return carEtalons;
        } catch (AxisFault | OMException axisFault) {
            Common.logException(axisFault);
            return null;
        }
    }

    /**
     * Sends detectWithImage without blocking, then polls every 100 ms. With timeoutMs 1000, about
     * ten checks pass before a TimeoutException. The timeoutMs parameter hides the static field:
     * the 5000 ms in the options limits the transport, while this value limits only the wait here.
     * It returns null if either array is null, if sending fails, or if the call ends with a fault
     * or error before a message is parsed.
     */
    public ArrayList<SuspectArea> getSuspectAreas(byte[] carEtalon, byte[] image, int timeoutMs) throws TimeoutException {
        if (carEtalon == null || image == null) {
            return null;
        }

        try {
            OMElement request = factory.createOMElement("detectWithImage", uvis);

            OMElement etalon = factory.createOMElement(new QName("etalon"));
            etalon.setText(new String(carEtalon));
            OMElement imageNode = factory.createOMElement(new QName("image"));
            imageNode.setText(new String(image));
            OMElement quality = factory.createOMElement(new QName("quality"));
            quality.setText("BEST");
            OMElement step = factory.createOMElement(new QName("step"));
            // The step sent here must equal the one in SuspectAreasCallback, because only response
            // slices whose sensitivity equals it are read.
            String STEP = "70";
            step.setText(STEP);
            request.addChild(etalon);
            request.addChild(imageNode);
            request.addChild(quality);
            request.addChild(step);

            SuspectAreasCallback sac = new SuspectAreasCallback();
            sendRequestWithCallback(request, sac);

            long start = System.currentTimeMillis();

            while (true) {
                // isFinished is volatile, so this thread sees the flag that the callback thread
                // sets.
                if (sac.isFinished) return sac.suspectAreas;
                if (System.currentTimeMillis()-start>=timeoutMs) throw new TimeoutException();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

        } catch (AxisFault axisFault) {
            Common.logException(axisFault);
            return null;
        }

    }


    /**
     * Resolves the plate to a carInfo id and uploads the image as a new etalon for it. Once all
     * three send attempts fail, the AxisFault is logged and reported to the caller as a
     * TimeoutException. A null plate or image returns without sending.
     */
    public void addNewEtalonForLpr(String lpr, byte[] image) throws TimeoutException {
        if (lpr == null || image == null) {
            return;
        }

        String carId = getCarIdByLpr(lpr);//получение айдишника авто

        String carInfoId = getCarInfoIdForCarId(carId); //айдишник расположения номеров

        OMElement request = factory.createOMElement("createCarEtalon", uvis);
        OMElement carInfoIdNode = factory.createOMElement(new QName("carInfoId"));
        carInfoIdNode.setText(carInfoId); //применить айдишник расположения в xml
        OMElement imageNode = factory.createOMElement(new QName("image"));
        imageNode.setText(new String(image));
        request.addChild(carInfoIdNode);
        request.addChild(imageNode);

        try {
            sendRequest(request); //запрос на добавление эталона
        } catch (AxisFault axisFault) {
            Common.logException(axisFault);
            throw new TimeoutException();
        }
    }

    /**
     * Removes one stored underside by id. Failures are only logged, so the caller gets no sign of
     * success or failure.
     */
    public void deleteCarUnderside(String carUndersideId) {
        if (carUndersideId == null) return;

        try {
            OMElement request = factory.createOMElement("deleteCarUnderside", uvis);

            OMElement id = factory.createOMElement(new QName("id"));
            id.setText(carUndersideId);
            request.addChild(id);

            sendRequest(request);

        } catch (OMException | AxisFault e) {
            Common.logException(e);
        }

    }

    /**
     * Fetches one carUnderside with blobs, using the same send-then-poll scheme and the same
     * timeout meaning as getSuspectAreas. The image text is returned as raw bytes of that text,
     * with no Base64 decoding here, unlike the icons in getEtalonsIconsForLpr.
     */
    public byte[] getEtalonImage(String carUndersideId, int timeoutMs) throws TimeoutException {
        if (carUndersideId == null) {
            return null;
        }

        try {
            OMElement request = factory.createOMElement("getCarUnderside", uvis);

            OMElement id = factory.createOMElement(new QName("id"));
            id.setText(carUndersideId);
            OMElement withBlobs = factory.createOMElement(new QName("withBlobs"));
            withBlobs.setText("true");

            request.addChild(id);
            request.addChild(withBlobs);

            GetEtalonImageCallback geic = new GetEtalonImageCallback();
            sendRequestWithCallback(request, geic);

            long start = System.currentTimeMillis();

            while (true) {
                if (geic.isFinished) return geic.imageData;
                if (System.currentTimeMillis()-start>=timeoutMs) throw new TimeoutException();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
        } catch (AxisFault | OMException e) {
            Common.logException(e);
            return null;
        }

    }

    // up to three attempts before the fault is passed on
    private OMElement sendRequest(OMElement request) throws AxisFault {
        // Tries up to three times. With faults on tries 1 and 2 and success on try 3, the third
        // response is returned; a fault on try 3 is rethrown.
        for (int i = 1; ; i++) {
            try {
                OMElement response = client.sendReceive(request);
                // The response is fully built before the finally block releases the transport;
                // otherwise a later read of its tree would find the connection already released.
                response.build();
                return response;
            } catch (AxisFault axisFault) {
                if (i == 3) throw axisFault;
            } finally {
                // Runs after every attempt, on success or failure, so the connection is released
                // before a retry or a return.
                client.cleanupTransport();
            }
        }
    }

    /**
     * Returns once the request is handed off; the result arrives later on the callback, and no
     * retry is done here.
     */
    private void sendRequestWithCallback(OMElement request, AxisCallback callback) throws AxisFault {
        client.sendReceiveNonBlocking(request, callback);
    }

    /**
     * Collects suspect areas from a detectWithImage response. Fault, error and completion each set
     * only the finished flag; the list is filled only by onMessage. So after a fault it stays
     * null, and a message with no matching areas leaves an empty list.
     */
    private class SuspectAreasCallback implements AxisCallback {
        private volatile boolean isFinished = false;
        private ArrayList<SuspectArea> suspectAreas = null;

        @Override
        public void onMessage(MessageContext messageContext) {
            OMElement response = messageContext.getEnvelope().getBody().getFirstElement();

            suspectAreas = new ArrayList<>();
            Iterator responseIter = response.getChildElements();

            // Must match the step sent in getSuspectAreas; slices with any other sensitivity are
            // skipped.
            String STEP = "70";

            while (responseIter.hasNext()) {
                OMElement childNode = (OMElement) responseIter.next();
                if ("areas".equals(childNode.getLocalName())) {
                    for (Iterator areasIter = childNode.getChildElements(); areasIter.hasNext();) {
                        OMElement areasChildNode = (OMElement) areasIter.next();
                        if ("suspectAreasSlices".equals(areasChildNode.getLocalName())) {
                            Iterator sensitivityIter = areasChildNode.getChildrenWithLocalName("sensitivity");
                            // Only the first sensitivity child of each slice is compared.
                            if (STEP.equals(((OMElement)sensitivityIter.next()).getText())) {
                                Iterator suspectAreasIter = areasChildNode.getChildrenWithLocalName("suspectAreas");
                                while (suspectAreasIter.hasNext()) {
                                    OMElement suspectAreasNode = (OMElement) suspectAreasIter.next();
                                    int x = Integer.parseInt(suspectAreasNode.getChildrenWithLocalName("x").next().getText());
                                    int y = Integer.parseInt(suspectAreasNode.getChildrenWithLocalName("y").next().getText());
                                    int height = Integer.parseInt(suspectAreasNode.getChildrenWithLocalName("height").next().getText());
                                    int width = Integer.parseInt(suspectAreasNode.getChildrenWithLocalName("width").next().getText());
                                    // An area with any negative value is dropped. For example
                                    // x=-1, y=5 is skipped, and the other areas in the slice are
                                    // still read.
                                    if ((x < 0) || (y < 0) || (height < 0) || (width < 0)) continue;
                                    // SuspectArea takes width before height, although height is
                                    // parsed before width above.
                                    suspectAreas.add(new SuspectArea(x, y, width, height));
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onFault(MessageContext messageContext) {
            isFinished = true;
        }

        @Override
        public void onError(Exception e) {
            isFinished = true;
        }

        @Override
        public void onComplete() {
            isFinished = true;
        }
    }

    /**
     * Holds the image bytes from a getCarUnderside response. As with SuspectAreasCallback, only
     * onFault, onError and onComplete set the finished flag.
     */
    private class GetEtalonImageCallback implements AxisCallback {

        private volatile boolean isFinished = false;
        private byte[] imageData = null;

        @Override
        public void onMessage(MessageContext messageContext) {
            OMElement response = messageContext.getEnvelope().getBody().getFirstElement();
            for (Iterator responseIter = response.getChildElements(); responseIter.hasNext();) {
                OMElement childNode = (OMElement) responseIter.next();
                // If several carUnderside elements are present, the last one's image overwrites
                // the earlier ones.
                if ("carUnderside".equals(childNode.getLocalName())) {
                    OMElement image = childNode.getChildrenWithLocalName("image").next();
                    imageData = image.getText().getBytes();
                }
            }
        }

        @Override
        public void onFault(MessageContext messageContext) {
            isFinished = true;
        }

        @Override
        public void onError(Exception e) {
            isFinished = true;
        }

        @Override
        public void onComplete() {
            isFinished = true;
        }
    }

}
