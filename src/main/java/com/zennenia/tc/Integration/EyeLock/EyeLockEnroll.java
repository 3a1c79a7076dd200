/*
 * Requests an EyeLock iris template from the server for one host and hands the reply to one
 * registered listener as an EyeLockTemplate. The constructor builds the request message and reply
 * listener once, and processTemplate sends that message. The reply holds an error code and, when
 * the code is 0, four 1280-byte blocks. Templates are inner instances, so all templates from one
 * EyeLockEnroll share that object's modified flag. loadFromDb and saveToDb move the four blocks to
 * and from a single 5120-byte "EL" database record, and a separate static call sends an update
 * notice that gets no reply.
 */
package com.zennenia.tc.Integration.EyeLock;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplate;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplatesProvider;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import org.json.JSONException;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class EyeLockEnroll
{
    /**
     * Built once in the constructor and reused by every processTemplate call.
     */
    private final ServerReplyListener serverReplyListener;
    private final Message mess;
    /**
     * Held by the enclosing EyeLockEnroll, not by each template, so setting or clearing it through
     * any template of this object changes the same flag.
     */
    private boolean isModified;

    /**
     * Size in bytes of each of the four blocks, so a stored record is 4 × 1280 = 5120 bytes.
     */
    public static final int EYELOCK_TEMPLATE_SIZE = 1280; 

    /**
     * Non-static inner class, so every instance needs an enclosing EyeLockEnroll;
     * createFreeEyeLockTemplate supplies a throwaway one for that reason.
     */
    public class EyeLockTemplate
    {
        /**
         * Used for a successful reply and marked modified so that saveToDb will write it.
         */
        private EyeLockTemplate(int error, byte[] iris1, byte[] mask1, byte[] iris2, byte[] mask2)
        {
            isModified = true;

            this.error = error;
            this.iris1 = iris1;
            this.mask1 = mask1;
            this.iris2 = iris2;
            this.mask2 = mask2;
        }
        /**
         * Error-only template with all four blocks null, used for a failed reply and, with -1, for
         * a blank template.
         */
        private EyeLockTemplate(int error)
        {
            isModified = true;

            this.error = error;
            this.iris1 = null;
            this.mask1= null;
            this.iris2 = null;
            this.mask2 = null;
        }

        public void setModified(boolean modified)
        {
            EyeLockEnroll.this.isModified = modified;
        }
        /**
         * Reads the employee's "EL" records; when there are none, the fields and the modified flag
         * stay as they were. When one is found, it is split into four 1280-byte slices and the
         * flag is cleared, so a saveToDb right after loading writes nothing. Provider errors are
         * logged and leave the template unchanged.
         */
        public void loadFromDb(int emp_ID)
        {
            try
            {
                List<BioTemplate> templates
                        = BioTemplatesProvider.getInstance().findByEmpIdAndType(emp_ID, "EL");
                byte[] iris1 = null;
                byte[] mask1 = null;
                byte[] iris2 = null;
                byte[] mask2 = null;

                // Only the first record is used when the provider returns several.
                if (!templates.isEmpty())
                {
                    iris1 = new byte[EyeLockEnroll.EYELOCK_TEMPLATE_SIZE];
                    mask1 = new byte[EyeLockEnroll.EYELOCK_TEMPLATE_SIZE];
                    iris2 = new byte[EyeLockEnroll.EYELOCK_TEMPLATE_SIZE];
                    mask2 = new byte[EyeLockEnroll.EYELOCK_TEMPLATE_SIZE];
                    // stored template is iris1, mask1, iris2, mask2 laid out back to back
                    byte[] wholeTemplate = templates.get(0).template;

                    System.arraycopy(wholeTemplate, 0, iris1, 0, EyeLockEnroll.EYELOCK_TEMPLATE_SIZE);
                    System.arraycopy(wholeTemplate, EyeLockEnroll.EYELOCK_TEMPLATE_SIZE, mask1, 0, EyeLockEnroll.EYELOCK_TEMPLATE_SIZE);
                    System.arraycopy(wholeTemplate, 2 * EyeLockEnroll.EYELOCK_TEMPLATE_SIZE, iris2, 0, EyeLockEnroll.EYELOCK_TEMPLATE_SIZE);
                    System.arraycopy(wholeTemplate, 3 * EyeLockEnroll.EYELOCK_TEMPLATE_SIZE, mask2, 0, EyeLockEnroll.EYELOCK_TEMPLATE_SIZE);
                }

                // iris1 is non-null only when a record was found, so this is the same test as a
                // non-empty result.
                if (iris1 != null)
                {
                    isModified = false;

                    error = 0;
                    this.iris1 = iris1;
                    this.mask1 = mask1;
                    this.iris2 = iris2;
                    this.mask2 = mask2;
                }
            }
            catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException e)
            {
                Common.logException(e);
            }
        }
        public void saveToDb(int emp_ID)
        {
            // Skips the write unless something set the flag after the last load or save.
            if (!isModified) return;

            try
            {
                // Error templates are never written and stay marked modified.
                if(error == 0)
                {
                    // Packs the blocks in the same order that loadFromDb reads them back.
                    byte[] wholeTemplate = new byte[4 * EyeLockEnroll.EYELOCK_TEMPLATE_SIZE];

                    System.arraycopy(iris1, 0, wholeTemplate, 0, EyeLockEnroll.EYELOCK_TEMPLATE_SIZE);
                    System.arraycopy(mask1, 0, wholeTemplate, EyeLockEnroll.EYELOCK_TEMPLATE_SIZE, EyeLockEnroll.EYELOCK_TEMPLATE_SIZE);
                    System.arraycopy(iris2, 0, wholeTemplate, 2 * EyeLockEnroll.EYELOCK_TEMPLATE_SIZE, EyeLockEnroll.EYELOCK_TEMPLATE_SIZE);
                    System.arraycopy(mask2, 0, wholeTemplate, 3 * EyeLockEnroll.EYELOCK_TEMPLATE_SIZE, EyeLockEnroll.EYELOCK_TEMPLATE_SIZE);
                    BioTemplatesProvider.getInstance().create(
                        new BioTemplate(
                            -1,
                            emp_ID,
                            "EL",
                            wholeTemplate
                        )
                    );
                    // Cleared only after create returns, so a failed write leaves the template
                    // marked modified and a later call tries again.
                    isModified = false;
                }
            }
            catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException e)
            {
                Common.logException(e);
            }
        }


        /**
         * 0 means the four blocks are filled; any other value comes from the server reply or is -1
         * for a blank template.
         */
        public int error;
        public byte[] iris1, mask1, iris2, mask2;
    }

    public interface EyeLockTemplateListener {
        void onEyeLockTemplate(EyeLockTemplate template);
    }

    private EyeLockTemplate constructFreeEyeLockTemplate() {
        return new EyeLockTemplate(-1);
    }

    /**
     * Returns a blank template with error -1 and null blocks. Its enclosing host also builds an
     * unused request for "temp host", and its modified flag is separate from every other
     * EyeLockEnroll.
     */
    public static EyeLockTemplate createFreeEyeLockTemplate() {
        EyeLockEnroll tempHost = new EyeLockEnroll("temp host");
        return tempHost.constructFreeEyeLockTemplate();
    }

    /**
     * The host string is written into the request right after the header.
     */
    public EyeLockEnroll(String host) {

        serverReplyListener = new ServerReplyListener() {
            @Override
            public void onReplyReceived(Message message)
            {
                try
                {
                    EyeLockTemplate eyeLockTemplate;
                    // Reply layout is an int error code, then, only when it is 0, the blocks
                    // iris1, mask1, iris2, mask2 of 1280 bytes each.
                    int error = message.extractInt();

                    if (error == 0) {
                        byte[] iris1 = message.extractBin(EYELOCK_TEMPLATE_SIZE);
                        byte[] mask1 = message.extractBin(EYELOCK_TEMPLATE_SIZE);
                        byte[] iris2 = message.extractBin(EYELOCK_TEMPLATE_SIZE);
                        byte[] mask2 = message.extractBin(EYELOCK_TEMPLATE_SIZE);
                        eyeLockTemplate = new EyeLockTemplate(error, iris1, mask1, iris2, mask2);
                    } else{
                        eyeLockTemplate = new EyeLockTemplate(error);
                    }
                    notifyEyeLockTemplateListener(eyeLockTemplate);
                }
                catch (Message.EndOfBufferException xEOBE)
                {
                    // A reply too short for its layout is logged and no listener is called.
                    Common.logException(xEOBE);
                }
            }

            // A timed-out request produces no template and no listener call.
            @Override
            public void onReplyTimedout() {

            }
        };

        mess = new Message();
        try
        {
            // The header is followed by the host string.
            mess.putRequestHeader(ServerProtocol.GATE_ELTEMPLATE_REQUEST);
            mess.putStr(host);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            Common.logException(xEOBE);
        }
    }


    public void processTemplate()
    {
        // Sends nothing when showErrorIfNotConnected reports no connection; otherwise the reply
        // goes to serverReplyListener with 20000 as the timeout argument.
        if (Server.get().showErrorIfNotConnected())
            return;
        Server.get().sendRequest(mess, 20000, serverReplyListener);
    }

    /**
     * Holds a single listener; each set replaces the previous one.
     */
    private EyeLockTemplateListener eyeLockTemplateListener = null;

    public void setEyeLockTemplateListener(EyeLockTemplateListener l) {
        eyeLockTemplateListener = l;
    }

    private void notifyEyeLockTemplateListener(EyeLockTemplate eyeLockTemplate) {
        if (eyeLockTemplate != null)
            eyeLockTemplateListener.onEyeLockTemplate(eyeLockTemplate);
    }

    /**
     * Static and independent of any instance, it builds a fresh message on each call.
     */
    public static void sendEyeLockUpdateRequestToServer()
    {
        try
        {
            Message message = new Message();
            // Fire-and-forget message with no payload, so no reply is handled.
            message.putAsyncHeader(ServerProtocol.GATE_ASYNC_ELUPDATEDEVICES);
            Server.get().sendAsync(message);
        }
        catch (Message.EndOfBufferException xEOBE)
        {
            Common.logException(xEOBE);
        }
    }
}
