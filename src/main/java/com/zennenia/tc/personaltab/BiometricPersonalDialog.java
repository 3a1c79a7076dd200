/*
 * Base for dialogs that capture a biometric template of type T while a background thread runs the
 * subclass's run method. enroll starts that thread. OK hides the dialog and keeps the template;
 * Cancel and the window's close button clear the template first. Every hide calls
 * enrollingFinishing, and the dialog is disposed when disposeOnClose is set. getGrayscale turns
 * raw 8-bit gray bytes into an image.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

public abstract class BiometricPersonalDialog<T> extends TCDialog implements Runnable {
        /**
         * Set by enroll; a new thread is created on each call.
         */
        protected java.lang.Thread thread = null;
        /**
         * Captured result. Cancel and window close set it to null, so after the dialog closes a
         * null marks a cancelled capture.
         */
        protected T template = null;
        protected JButton okButton;
        protected JButton cancelButton;
        protected boolean isCancelled = false;
        protected final JLabel content;
        protected final JLabel content2;

        /**
         * withContent builds a fixed 360×175 layout with two text labels and OK/Cancel buttons,
         * and otherwise leaves those fields null. Without disposeOnClose the close button no
         * longer closes the window, but it still clears the template and calls enrollingFinishing.
         */
        protected BiometricPersonalDialog(java.awt.Window owner, String title, boolean withContent, boolean disposeOnClose) {
                super(owner, title);
                if (!disposeOnClose) {
                    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                }
                if (withContent) {
                        setLayout(null);
                        this.setSize(360, 175);
                        center();

                        content = new JLabel();
                        content.setBounds(10, 55, 350, 20);
                        content.setFont(content.getFont().deriveFont(14f));
                        add(content);

                        content2 = new JLabel();
                        content2.setBounds(10, 75, 350, 20);
                        content2.setFont(content2.getFont().deriveFont(14f));
                        add(content2);

                        okButton = new JButton(Common.getStr("Common.ok"));
                        okButton.setBounds(175, 100, 80, 30);
                        // OK only hides the dialog, so the template stays set; the button starts
                        // disabled.
                        okButton.addActionListener(e -> setVisible(false));
                        okButton.setEnabled(false);
                        add(okButton);
                        cancelButton = new JButton(Common.getStr("Common.cancel"));
                        cancelButton.setBounds(260, 100, 80, 30);
                        cancelButton.addActionListener(e -> {
                                template = null;
                                setVisible(false);
                        });
                        add(cancelButton);
                } else {
                        content = null;
                        content2 = null;
                        okButton = null;
                        cancelButton = null;
                }

                // Runs on every hide, including OK and Cancel. With disposeOnClose, one
                // close-button press reaches enrollingFinishing both here and from windowClosing.
                addComponentListener(new ComponentAdapter() {
                        public void componentHidden(ComponentEvent e) {
                                BiometricPersonalDialog.this.enrollingFinishing();
                                if (disposeOnClose) {
                                    dispose();
                                }
                        }
                });
                addWindowListener(new WindowAdapter() {
                        // The template is cleared before enrollingFinishing runs, so the subclass
                        // already sees a cancelled capture there.
                        public void windowClosing(WindowEvent e) {
                                if (disposeOnClose) {
                                    BiometricPersonalDialog.this.setVisible(false);
                                }
                                template = null;
                                enrollingFinishing();
                                if (disposeOnClose) {
                                    dispose();
                                }
                        }
                });
        }

        /**
         * Shorthand for a dialog with content that is disposed when closed.
         */
        protected BiometricPersonalDialog(JFrame ownerFrame, String title) {
                this(ownerFrame, title, true, true);
        }

        /**
         * Each call starts a new thread that runs this object's run method.
         */
        protected void enroll() {
                this.thread = new java.lang.Thread(this);
                this.thread.start();
        }

        protected abstract void enrollingFinishing();

        public abstract T execute();

        /**
         * One byte per pixel, row by row, with no alpha; the buffer needs width*height bytes, e.g.
         * 92160 for 256×360. DataBufferByte wraps the array, so later writes to buffer change the
         * image.
         */
        public static BufferedImage getGrayscale(int width, int height, byte[] buffer) {
                ColorSpace colorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                int[] numberOfBits = new int[] { 8 };
                ColorModel colorModel = new ComponentColorModel(colorSpace, numberOfBits, false, true,
                                Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
                SampleModel sampleModel = colorModel.createCompatibleSampleModel(width, height);
                DataBufferByte dataBufferByte = new DataBufferByte(buffer, (width * height));
                WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBufferByte, null);
                return new BufferedImage(colorModel, raster, false, null);
        }
}
