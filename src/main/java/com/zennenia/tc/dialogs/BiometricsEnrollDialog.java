/*
 * Shows a small Swing dialog that captures one biometric enrollment from the reader type given by
 * BioReaderModel, while a worker thread started by enroll does the capture. Each static execute
 * method builds the dialog, starts the worker, calls setVisible(true) and then reads the result
 * fields the worker filled. USB and Anviz readers push templates through a listener into
 * m_xTemplate, which the worker polls. Network and EyeLock readers need an address picked with the
 * "..." button and use a BiometricsEnroller. Every state change goes through
 * onEnrollingStateChangedUiUpdate. Hiding or closing the dialog runs enrollingFinishing, which
 * cancels, detaches, stops and joins the worker before dispose.
 */
package com.zennenia.tc.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.EyeLock.EyeLockEnroll;
import com.zennenia.tc.Session;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.hw.HwSelectionFrame;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.biometrics.FingerprintReaderTemplateListener;
import com.zennenia.tc.tools.BiometricsEnroller;
import com.zennenia.tc.tools.BiometricsEnroller.BioReaderModel;
import com.zennenia.tc.tools.BiometricsEnroller.EnrollingState;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class BiometricsEnrollDialog extends TCDialog implements Runnable
{
    /**
     * Worker thread running run(); enrollingFinishing joins it so the result fields are final
     * before the dialog is disposed.
     */
    private  Thread                              m_xThread  = null;
    private  BioReaderModel                      m_eModel   = null;
    /**
     * Shared slot: the reader listener writes each incoming template here and the worker takes it
     * and sets it back to null. It finally holds the execute result: one fingerprint, the 338-byte
     * Anviz pair or the network enroller's template.
     */
    private  byte[]                              m_xTemplate                = null;
    /**
     * Palm templates for BIOSMARTPV_USB: the first digit is the push (1 or 2), the second the scan
     * within that push; executePvUsb returns them only when all four are set.
     */
    private  byte[]                              m_xTemplate11                = null;
    private  byte[]                              m_xTemplate12                = null;
    private  byte[]                              m_xTemplate21                = null;
    private  byte[]                              m_xTemplate22                = null;
    private  JLabel                              m_xIP_DeviceLabel;
    private  JLabel                              m_xIP_SelectedDeviceLabel;
    private  JButton                             m_xIP_SelectDeviceButton;
    private  JLabel                              m_xContent;
    private  JLabel                              m_xContent2;
    /**
     * Network reader address, loaded from session parameters in the constructor or set by the
     * selector; emptied on NETWORK_DEVICE_NOT_FOUND so the worker goes back to prompting for a
     * device.
     */
    private  String                              m_sIP  = "";
    private  int                                 m_iPort   = 0;
    /**
     * EyeLock host, handled like m_sIP: loaded from the session, set by the selector, emptied on
     * El_DEVICE_NOT_FOUND.
     */
    private  String                              m_sEyeLockHost   = "";
    private  EyeLockEnroll.EyeLockTemplate       m_xEyeLockTemplate = null;
    /**
     * Enroller for the current network attempt, replaced on each attempt and kept here so
     * enrollingFinishing can stop it.
     */
    private  BiometricsEnroller                  m_xBiometricsEnroller   = null;
    /**
     * Set from the reader listener thread, the UI thread and the worker without synchronization but
     * with volatile; the worker's polling loops stop on it, and enrollingFinishing always sets it.
     */
    private  volatile boolean                    m_isCancelled   = false;
    /**
     * Created only for BIOSMART_USB, BIOSMARTPV_USB and ANVIZ; stays null for the network and
     * EyeLock models.
     */
    private  FingerprintReaderTemplateListener   m_xFingerprintReaderTemplateListener = null;

    /**
     * Private because callers go through execute, executePvUsb or executeEl, which also start the
     * worker before showing the dialog.
     */
    private BiometricsEnrollDialog(JFrame xParentFrame, String sTitle, BioReaderModel eModel)
    {
        super(xParentFrame, sTitle);

        setSize(360, 175);
        // With no layout manager every widget is placed by its own setBounds call, so the fixed
        // 360x175 size must hold all of them.
        setLayout(null);
        center();

        m_eModel = eModel;

        if(m_eModel == BioReaderModel.BIOSMART_USB ||
            m_eModel == BioReaderModel.BIOSMARTPV_USB ||
                m_eModel == BioReaderModel.ANVIZ)
        {
            m_xFingerprintReaderTemplateListener = new FingerprintReaderTemplateListener()
            {
                @Override
                public void onFingerprintReaderTemplate(byte[] xTemplate)
                {
                    // A null template from the reader ends the worker's wait loops through the
                    // cancel flag; the assignment below then leaves m_xTemplate null, so nothing
                    // is enrolled.
                    if(xTemplate == null)
                    {
                        m_isCancelled = true;
                    }

                    m_xTemplate = xTemplate;
                }
            };
        }
        else if(m_eModel == BioReaderModel.BIOSMART_ETHERNET_FP ||
                m_eModel == BioReaderModel.BIOSMART_ETHERNET_PV||
                m_eModel == BioReaderModel.EYELOCK)
        {
            // Network and EyeLock models get a device row: a caption, a bordered label with the
            // current address, and a "..." button that opens the device selector.
            m_xIP_DeviceLabel = new JLabel(Common.getStr("BiometricsEnrollDialog.DeviceIP"));
            m_xIP_DeviceLabel.setBounds(10, 5, 100, 20);
            add(m_xIP_DeviceLabel);

            m_xIP_SelectedDeviceLabel = new JLabel();
            m_xIP_SelectedDeviceLabel.setBounds(110, 5, 200, 20);
            add(m_xIP_SelectedDeviceLabel);
            m_xIP_SelectedDeviceLabel.setBorder(new LineBorder(Color.BLACK));

            m_xIP_SelectDeviceButton = new javax.swing.JButton("...");
            m_xIP_SelectDeviceButton.setBounds(310, 5, 30, 20);
            add(m_xIP_SelectDeviceButton);
            m_xIP_SelectDeviceButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    onSelectIpDevice();
                }

            });

            if(m_eModel == BioReaderModel.BIOSMART_ETHERNET_FP ||
                    m_eModel == BioReaderModel.BIOSMART_ETHERNET_PV)
            {
                // Session keys are built from the enum name, for example
                // "BiometricsDevice.BIOSMART_ETHERNET_FP.IP" and
                // "BiometricsDevice.BIOSMART_ETHERNET_FP.port".
                m_sIP =
                        Session.getParam("BiometricsDevice." + m_eModel.name() + ".IP");
                m_iPort =
                        Session.getParamI("BiometricsDevice." + m_eModel.name() + ".port");

                // The saved address is shown only when the IP is non-empty and the port is in
                // 1..65534; otherwise the label stays blank.
                if (m_sIP != null &&
                        !m_sIP.isEmpty() &&
                        m_iPort > 0 &&
                        m_iPort < 65535)
                {
                    m_xIP_SelectedDeviceLabel.setText(m_sIP + ":" + m_iPort);
                }
            }
            else if(m_eModel == BioReaderModel.EYELOCK)
            {
                m_sEyeLockHost = Session.getParam("BiometricsDevice." + m_eModel.name() + ".EyeLockHost");

                if (m_sEyeLockHost != null &&
                        !m_sEyeLockHost.isEmpty())
                {
                    m_xIP_SelectedDeviceLabel.setText(m_sEyeLockHost);
                }
            }
        }

        m_xContent = new JLabel();
        m_xContent.setBounds(10, 55, 350, 20);
        add(m_xContent);
        // Enlarges the status font 1.4 times, for example 12 pt becomes 16.8 pt.
        m_xContent.setFont(m_xContent.getFont().deriveFont((float) (m_xContent.getFont().getSize() * 1.4)));

        m_xContent2 = new JLabel();
        m_xContent2.setBounds(10, 75, 350, 20);
        add(m_xContent2);
        m_xContent2.setFont(m_xContent2.getFont().deriveFont((float) (m_xContent2.getFont().getSize() * 1.4)));

        JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
        xCancelButton.setBounds(260, 100, 80, 30);
        add(xCancelButton);
        // Cancel only hides the dialog; the componentHidden handler then does the cleanup.
        xCancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });

        // Both a hide and a window close run enrollingFinishing and dispose, so cleanup happens
        // however the dialog goes away.
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentShown(ComponentEvent e)
            {
            }

            @Override
            public void componentHidden(ComponentEvent e)
            {
                enrollingFinishing();
                dispose();
            }
        });

        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosed(WindowEvent e)
            {
                enrollingFinishing();
                dispose();
            }
        });
    }

    /**
     * Order matters: the flag is set first so the worker's polling loops exit, then the USB
     * listener is detached so no template arrives late, then the enroller is stopped, and only
     * then is the worker joined. The Anviz feature listener is not removed here; the worker
     * removes it after its loop. The join has no timeout, so the caller waits out the worker's
     * remaining sleeps. An interrupt is only logged.
     */
    private void enrollingFinishing()
    {
        m_isCancelled = true;

        if(m_eModel == BioReaderModel.BIOSMART_USB)
        {
            DesktopReadersManager.get().getBioSmartReader().removeFingerprintReaderTemplateListener(m_xFingerprintReaderTemplateListener);
        }
        else if(m_eModel == BioReaderModel.BIOSMARTPV_USB)
        {
            DesktopReadersManager.get().getBioSmartPvReader().removeFingerprintReaderTemplateListener(m_xFingerprintReaderTemplateListener);
        }

        if(m_xBiometricsEnroller != null)
        {
            m_xBiometricsEnroller.setStopped();
        }

        if(m_xThread != null)
        {
            try
            {
                m_xThread.join();
            }
            catch (InterruptedException xIE)
            {
                Common.logException(xIE);
            }
        }
    }

    /**
     * Must run before setVisible(true) in the execute methods, because the dialog is only hidden
     * once the worker reaches the end of run().
     */
    private void enroll()
    {
        m_xThread = new Thread(this);
        if(m_xThread != null)
        {
            m_xThread.start();
        }
    }

    /**
     * Called from the worker and, through the enroller listener, from enroller code. The address
     * fields are cleared at once on the calling thread so the next worker pass prompts for a
     * device, while the label changes are posted to the event thread.
     */
    private void onEnrollingStateChangedUiUpdate(final EnrollingState e)
    {
        if(e.equals(EnrollingState.NETWORK_DEVICE_NOT_FOUND) &&
                (m_eModel == BioReaderModel.BIOSMART_ETHERNET_FP ||
                        m_eModel == BioReaderModel.BIOSMART_ETHERNET_PV))
        {
            m_sIP = "";
            m_iPort = 0;
        }

        if(e.equals(EnrollingState.El_DEVICE_NOT_FOUND) &&
                m_eModel == BioReaderModel.EYELOCK)
        {
            m_sEyeLockHost = "";
        }

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable reads the enum constant's text and color when it runs, not when it
                // was posted.
                m_xContent.setText(e.toString());
                m_xContent.setForeground(e.m_xEnrollingStateColor);
                m_xContent2.setText(e.getSecondLine());
                m_xContent2.setForeground(e.m_xEnrollingStateColor);

                if(e.equals(EnrollingState.NETWORK_DEVICE_NOT_FOUND))
                {
                    // For the Ethernet models the address was cleared above, so this label then
                    // shows ":0".
                    m_xIP_SelectedDeviceLabel.setText(m_sIP + ":" + m_iPort);
                }
            }
        });
    }

    /**
     * Fingerprint models share one title, palm models another and EyeLock a third; any other model
     * gets an empty title.
     */
    private static String resolveDialogTitleByModel(BioReaderModel eModel)
    {
        if(eModel == BioReaderModel.BIOSMART_ETHERNET_FP ||
            eModel == BioReaderModel.BIOSMART_USB ||
                eModel == BioReaderModel.ANVIZ)
        {
            return Common.getStr("BiometricsDialog.TitleFP");
        }
        else
            if(eModel == BioReaderModel.BIOSMART_ETHERNET_PV ||
                eModel == BioReaderModel.BIOSMARTPV_USB)
        {
            return Common.getStr("BiometricsDialog.TitlePV");
        }
        else if(eModel == BioReaderModel.EYELOCK)
        {
            return Common.getStr("BiometricsDialog.TitleEye");
        }
        else
        {
            return "";
        }
    }

    /**
     * Returns m_xTemplate: the fingerprint for BIOSMART_USB, the 338-byte combined features for
     * ANVIZ, or the enroller template for the Ethernet models; null when nothing was captured.
     */
    @SuppressWarnings("Duplicates")
    public static byte[] execute(JFrame xParentFrame, BioReaderModel eModel)
    {
        BiometricsEnrollDialog xBiometricsEnrollDialog = new BiometricsEnrollDialog(xParentFrame, resolveDialogTitleByModel(eModel), eModel);
        xBiometricsEnrollDialog.enroll();
        xBiometricsEnrollDialog.setVisible(true);

        return xBiometricsEnrollDialog.m_xTemplate;
    }

    /**
     * The result order is push 1 scan 1, push 1 scan 2, push 2 scan 1, push 2 scan 2; any missing
     * template, for example after a cancel, yields null instead of a partial array.
     */
    @SuppressWarnings("Duplicates")
    public static byte[][] executePvUsb(JFrame xParentFrame, BioReaderModel eModel)
    {
        BiometricsEnrollDialog xBiometricsEnrollDialog = new BiometricsEnrollDialog(xParentFrame, resolveDialogTitleByModel(eModel), eModel);
        xBiometricsEnrollDialog.enroll();
        xBiometricsEnrollDialog.setVisible(true);

        if( xBiometricsEnrollDialog.m_xTemplate11 == null ||
            xBiometricsEnrollDialog.m_xTemplate12 == null ||
            xBiometricsEnrollDialog.m_xTemplate21 == null ||
            xBiometricsEnrollDialog.m_xTemplate22 == null)
        {
            return null;
        }
        // The zero-length rows are only placeholders and are replaced by the four templates below.
        byte[][] xRet = new byte[4][0];
        xRet[0] = xBiometricsEnrollDialog.m_xTemplate11;
        xRet[1] = xBiometricsEnrollDialog.m_xTemplate12;
        xRet[2] = xBiometricsEnrollDialog.m_xTemplate21;
        xRet[3] = xBiometricsEnrollDialog.m_xTemplate22;
        return xRet;
    }

    /**
     * Returns the EyeLock template from the enroller, or null if the dialog closed first.
     */
    public static EyeLockEnroll.EyeLockTemplate executeEl(JFrame xParentFrame, BioReaderModel eModel)
    {
        BiometricsEnrollDialog xBiometricsEnrollDialog = new BiometricsEnrollDialog(xParentFrame, resolveDialogTitleByModel(eModel), eModel);
        xBiometricsEnrollDialog.enroll();
        xBiometricsEnrollDialog.setVisible(true);

        return xBiometricsEnrollDialog.m_xEyeLockTemplate;
    }

    /**
     * Runs on the worker thread; every case ends at setVisible(false), which triggers the dialog's
     * cleanup.
     */
    @Override
    public void run()
    {
        // Forwards enroller state changes to the same UI update, which is also how a not-found
        // report clears the saved address.
        BiometricsEnroller.EnrollingStateListener    xEnrollingStateListener = new BiometricsEnroller.EnrollingStateListener()
        {
            @Override
            public void onEnrollingStateChanged(EnrollingState e)
            {
                onEnrollingStateChangedUiUpdate(e);
            }
        };

        EnrollingState  eEnrollingState = null;

        switch (m_eModel)
        {
            case BIOSMART_USB:
            {
                // Permanently applied fingers processing on the BioSmart reader hardware.
                eEnrollingState = EnrollingState.BRING_FINGER;
                // The color and step live on the shared enum constant, so each report sets them
                // again rather than relying on what an earlier report left.
                eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                onEnrollingStateChangedUiUpdate(eEnrollingState);

                DesktopReadersManager.get().getBioSmartReader().addTemplateListener(m_xFingerprintReaderTemplateListener);

                // Polls every 100 ms until the listener delivers a template or the flag is set.
                while (m_xTemplate == null && !m_isCancelled)
                {
                    Common.sleep(100);
                }

                // A template that arrives together with a cancel is reported as USB_DEVICE_ERROR,
                // but it stays in m_xTemplate and execute still returns it.
                if(m_xTemplate != null && !m_isCancelled)
                {
                    eEnrollingState = EnrollingState.ENROLLED_FINGER;
                    eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                }
                else
                {
                    eEnrollingState = EnrollingState.USB_DEVICE_ERROR;
                    eEnrollingState.m_xEnrollingStateColor = Color.RED;
                }

                onEnrollingStateChangedUiUpdate(eEnrollingState);
                DesktopReadersManager.get().getBioSmartReader().removeFingerprintReaderTemplateListener(m_xFingerprintReaderTemplateListener);
                // The 1 s pause keeps the final message readable before the dialog hides.
                Common.sleep(1000);
            }
            break;
            case BIOSMARTPV_USB:
            {
                // Permanently applied palm processing on the BioSmart reader hardware.
                DesktopReadersManager.get().getBioSmartPvReader().addTemplateListener(m_xFingerprintReaderTemplateListener);


                // Two accepted pushes are needed, each scanned twice; step numbers are 2*iPush+1
                // and 2*iPush+2, so push 0 shows steps 1 and 2 and push 1 shows steps 3 and 4.
                int iPush = 0;
                while (!m_isCancelled && iPush < 2)
                {
                    byte[] xTemplate1 = null;
                    byte[] xTemplate2 = null;

                    eEnrollingState = EnrollingState.BRING_PALM_STEP;
                    eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                    eEnrollingState.m_iStep = 2 * iPush + 1;

                    onEnrollingStateChangedUiUpdate(eEnrollingState);

                    while (m_xTemplate == null && !m_isCancelled)
                    {
                        Common.sleep(100);
                    }

                    if (m_xTemplate != null && !m_isCancelled)
                    {
                        xTemplate1 = m_xTemplate;
                        // Clearing the slot makes the next wait take a fresh template from the
                        // listener instead of reusing this one.
                        m_xTemplate = null;

                        eEnrollingState = EnrollingState.BRING_PALM_STEP;
                        eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                        eEnrollingState.m_iStep = 2 * iPush + 2;
                        onEnrollingStateChangedUiUpdate(eEnrollingState);

                        while (m_xTemplate == null && !m_isCancelled)
                        {
                            Common.sleep(100);
                        }

                        if (m_xTemplate != null && !m_isCancelled)
                        {
                            xTemplate2 = m_xTemplate;
                            m_xTemplate = null;

                            // Both scans of one push must match each other; on a mismatch continue
                            // skips the store and increment, so the same two step numbers are
                            // shown again.
                            if (!DesktopReadersManager.get().getBioSmartPvReader().matchTemplates(xTemplate1, xTemplate2))
                            {
                                eEnrollingState = EnrollingState.PALM_MATCH_NO;
                                eEnrollingState.m_xEnrollingStateColor = Color.RED;
                                onEnrollingStateChangedUiUpdate(eEnrollingState);
                                Common.sleep(500);
                                // Repeats the same step.
                                continue;
                            }
                            else
                            {
                                eEnrollingState = EnrollingState.PALM_MATCH_OK;
                                eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                                onEnrollingStateChangedUiUpdate(eEnrollingState);
                                Common.sleep(500);
                            }
                        }
                    }

                    // Reached after a match or after a cancel part-way through a push; in the
                    // latter case nulls are stored, so executePvUsb returns null.
                    if(iPush == 0)
                    {
                        m_xTemplate11 = xTemplate1;
                        m_xTemplate12 = xTemplate2;
                    }
                    else
                    {
                        m_xTemplate21 = xTemplate1;
                        m_xTemplate22 = xTemplate2;
                    }
                    iPush++;
                }

                DesktopReadersManager.get().getBioSmartPvReader().removeFingerprintReaderTemplateListener(m_xFingerprintReaderTemplateListener);
                // The final status depends only on the cancel flag, since the loop exits with two
                // pushes only when it was not cancelled.
                if(!m_isCancelled)
                {
                    eEnrollingState = EnrollingState.ENROLLED_PALM;
                    eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                }
                else
                {
                    eEnrollingState = EnrollingState.USB_DEVICE_ERROR;
                    eEnrollingState.m_xEnrollingStateColor = Color.RED;
                }

                onEnrollingStateChangedUiUpdate(eEnrollingState);
                Common.sleep(1000);
            }
            break;
            case BIOSMART_ETHERNET_PV:
            // Both Ethernet models share this loop: prompt until an address exists, then run
            // enroller attempts until one yields a template.
            case BIOSMART_ETHERNET_FP:
            {
                //   While the result is not retrieved from the BioSMART reader and the enrolling is not cancelled.
                while (m_xTemplate == null && !m_isCancelled)
                {
                    //   If no device has been selected yet.
                    if (m_sIP == null ||
                            m_sIP.isEmpty() ||
                            m_iPort == 0 ||
                            m_iPort == 65535)
                    {
                        // A red message means an error was just shown; waiting 1 s keeps it
                        // readable before the prompt replaces it.
                        if (m_xContent.getForeground().equals(Color.RED))
                        {
                            Common.sleep(1000);
                        }

                        eEnrollingState = EnrollingState.SELECT_IP_DEVICE;
                        eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                        onEnrollingStateChangedUiUpdate(eEnrollingState);
                        // The prompt is posted again every 100 ms until the "..." button supplies
                        // an address.
                        Common.sleep(100);
                    }
                    else
                    {
                        //   Creates Biometrics Enroller tool and force it to connect the device.
                        //   Applied fingers processing on the BioSmart reader hardware.
                        m_xBiometricsEnroller = new BiometricsEnroller(m_eModel, m_sIP, m_iPort);
                        m_xBiometricsEnroller.addEnrollingStateListener(xEnrollingStateListener);
                        m_xBiometricsEnroller.enrollBiometricsTemplate();
                        Common.sleep(500);

                        // A null template repeats the loop: another attempt with the same address,
                        // or the prompt if a not-found report cleared it.
                        m_xTemplate = m_xBiometricsEnroller.getTemplate();
                    }
                 }
            }
            break;
            case EYELOCK:
            {
                //   While the result is not retrieved from the EyeLock reader and the enrolling is not cancelled.
                while (m_xEyeLockTemplate == null && !m_isCancelled)
                {
                    //   If no device has been selected yet.
                    if (m_sEyeLockHost == null ||
                            m_sEyeLockHost.isEmpty())
                    {
                        eEnrollingState = EnrollingState.SELECT_IP_DEVICE;
                        eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                        onEnrollingStateChangedUiUpdate(eEnrollingState);
                        Common.sleep(100);
                    }
                    else
                    {
                        //   Creates Biometrics Enroller tool and force it to connect the device.
                        //   Applied irises processing on the EyeLock reader hardware.
                        m_xBiometricsEnroller = new BiometricsEnroller(BioReaderModel.EYELOCK, m_sEyeLockHost);
                        m_xBiometricsEnroller.addEnrollingStateListener(xEnrollingStateListener);
                        m_xBiometricsEnroller.enrollBiometricsTemplate();
                        Common.sleep(500);

                        m_xEyeLockTemplate = m_xBiometricsEnroller.getEyelockTemplate();
                        // If a not-found report emptied the host during the attempt, the 1 s pause
                        // keeps that message visible before the prompt.
                        if (m_sEyeLockHost == null ||
                                m_sEyeLockHost.isEmpty())
                        {
                            Common.sleep(1000);
                        }
                    }
                }
            }
            break;
            case ANVIZ:
            {
                // Permanently applied fingers processing on the Anviz reader hardware.
                byte[]  xFeature1   = null;
                byte[]  xFeature2   = null;
                eEnrollingState = EnrollingState.ANVIZ_FEATURE1;
                DesktopReadersManager.get().getAnvizReader().addFeatureListener(m_xFingerprintReaderTemplateListener);

                while (!m_isCancelled)
                {
                    xFeature1   = null;
                    xFeature2   = null;
                    eEnrollingState = EnrollingState.ANVIZ_FEATURE1;
                    eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                    onEnrollingStateChangedUiUpdate(eEnrollingState);

                    while (m_xTemplate == null && !m_isCancelled)
                    {
                        Common.sleep(100);
                    }
                    // After a cancel this is normally null, so the second capture is skipped.
                    xFeature1 = m_xTemplate;
                    m_xTemplate = null;

                    if (xFeature1 != null)
                    {
                        eEnrollingState = EnrollingState.ANVIZ_FEATURE2;
                        eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                        onEnrollingStateChangedUiUpdate(eEnrollingState);

                        while (m_xTemplate == null && !m_isCancelled)
                        {
                            Common.sleep(100);
                        }
                        xFeature2 = m_xTemplate;
                        m_xTemplate = null;
                    }

                    if(xFeature1 != null && xFeature2 != null)
                    {
                        // A match breaks out with both features still set; a mismatch shows an
                        // error and the next pass resets both to null.
                        if(DesktopReadersManager.get().getAnvizReader().match(xFeature1, xFeature2))
                        {
                            break;
                        }
                        else
                        {
                            eEnrollingState = EnrollingState.FINGERPRINTS_NOT_MATCH;
                            eEnrollingState.m_xEnrollingStateColor = Color.RED;
                            onEnrollingStateChangedUiUpdate(eEnrollingState);

                            Common.sleep(1000);
                        }
                    }
                }

                DesktopReadersManager.get().getAnvizReader().removeFeatureListener(m_xFingerprintReaderTemplateListener);
                if (xFeature1 != null && xFeature2 != null)
                {
                    // Joins the features into one 338-byte template: bytes 0..168 from the first
                    // and 169..337 from the second, so each feature must be at least 169 bytes
                    // long.
                    m_xTemplate = new byte[338];
                    for(int iF = 0; iF < 169; iF++)
                    {
                        m_xTemplate[iF] = xFeature1[iF];
                        m_xTemplate[169 + iF] = xFeature2[iF];
                    }

                    eEnrollingState = EnrollingState.ENROLLED_FINGER;
                    eEnrollingState.m_xEnrollingStateColor = Color.BLACK;
                    onEnrollingStateChangedUiUpdate(eEnrollingState);
                    Common.sleep(1000);
                }
            }
            break;
        }

        // Hiding fires componentHidden on the event thread, whose enrollingFinishing joins this
        // thread as it ends.
        setVisible(false);
    }

    /**
     * Runs on the event thread from the "..." button. A confirmed choice goes into the fields the
     * worker reads, into session parameters the constructor loads next time, and into the label.
     * The PV flag switches the selector to palm readers; an empty EyeLock host is ignored.
     */
    private void onSelectIpDevice()
    {
        HwSelectionFrame xHwSelectorBioMode = new HwSelectionFrame(this);
        if(m_eModel == BioReaderModel.BIOSMART_ETHERNET_FP ||
                m_eModel == BioReaderModel.BIOSMART_ETHERNET_PV)
        {
            xHwSelectorBioMode.setBsMode(m_eModel == BioReaderModel.BIOSMART_ETHERNET_PV);
            if (xHwSelectorBioMode.execute() == true)
            {
                if(m_eModel == BioReaderModel.BIOSMART_ETHERNET_FP)
                {
                    m_eModel = BioReaderModel.BIOSMART_ETHERNET_FP;
                }
                else if(m_eModel == BioReaderModel.BIOSMART_ETHERNET_PV)
                {
                    m_eModel = BioReaderModel.BIOSMART_ETHERNET_PV;
                }

                m_sIP = xHwSelectorBioMode.getSelectedBiosmartIp();
                m_iPort = xHwSelectorBioMode.getSelectedBiosmartPort();

                Session.setParam("BiometricsDevice." + m_eModel.name() + ".IP", m_sIP);
                Session.setParam("BiometricsDevice." + m_eModel.name() + ".port", m_iPort);

                m_xIP_SelectedDeviceLabel.setText(m_sIP + ":" + m_iPort);


            }
        }
        else if(m_eModel == BioReaderModel.EYELOCK)
        {
            xHwSelectorBioMode.setElMode();
            if (xHwSelectorBioMode.execute() == true &&
                    xHwSelectorBioMode.getSelectedEyelockHost() != null &&
                    !xHwSelectorBioMode.getSelectedEyelockHost().isEmpty())
            {
                m_sEyeLockHost = xHwSelectorBioMode.getSelectedEyelockHost();
                Session.setParam("BiometricsDevice." + m_eModel.name() + ".EyeLockHost", m_sEyeLockHost);

                m_xIP_SelectedDeviceLabel.setText(m_sEyeLockHost);
            }
        }
    }
}
