/*
 * Runs a palm enrollment on a USB palm-vein reader while showing the reader's live camera image
 * and its positioning hints. run() registers template, state and image listeners on the reader,
 * then collects two rounds of two templates each; each pair must match on the reader before the
 * round counts, and a mismatch repeats the round. Reader callbacks write receivedTemplate and the
 * frame field, which the enrolling loop and the paint code read. execute() starts enrolling, shows
 * the dialog, then returns the four templates in round order, or null if any is missing.
 */
package com.zennenia.tc.Integration.Biosmart.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.personaltab.BiometricPersonalDialog;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.biometrics.BiometricsImageListener;
import com.zennenia.tc.reader.biometrics.BiometricsStateListener;
import com.zennenia.tc.reader.biometrics.FingerprintReaderTemplateListener;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Biometrics dialog with watching live image from the device camera,
 * and thanks to that is easier with placing the palm.
 */
public class BiosmartPVUSBPersonalDialog extends BiometricPersonalDialog<List<ByteBuffer>>
{
  /**
   * Pairs from the first round (11, 12) and the second round (21, 22); execute() builds a result
   * only when all four are set.
   */
  private byte[] template11 = null;
  private byte[] template12 = null;
  private byte[] template21 = null;
  private byte[] template22 = null;

  /**
   * Latest template from the reader callback; the enrolling loop polls it and resets it to null
   * after taking it, so each delivered template is used once.
   */
  private byte[] receivedTemplate = null;

  /*******************************************************************************************/
  // Image section (watching live image)

  private final BiometricsStateListener stateListener;
  private final BiometricsImageListener imageListener;

  /**
   * Last decoded camera frame, null until the first valid frame arrives; the image listener writes
   * it and paintComponent draws it.
   */
  private BufferedImage bufferedImage = null;

  private final JPanel imagePanel = new JPanel(null)
  {
    @Override
    protected void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      if (g == null)
      {
        return;
      }
      Graphics2D g2D = (Graphics2D) g;
      synchronized (this)
      {
        // if input image doesn't exist, draw rect
        if (bufferedImage == null)
        {
          g2D.setColor(Color.LIGHT_GRAY);
          g2D.setStroke(new BasicStroke(4));
          g2D.drawRect(0, 0, imagePanel.getWidth(), imagePanel.getHeight());
        }

        // Save affine transform matrix and rotate + mirror
        AffineTransform affineTransform = ((Graphics2D) g).getTransform();
        try
        {
          // The transforms apply to points in reverse order, rotate then mirror, so an image point
          // (x, y) ends at (y, x), a transpose. The frame is therefore drawn 323 wide and 292 high
          // and lands exactly on the 292 by 323 panel.
          g2D.scale(-1, 1);
          g2D.rotate(Math.PI / 2);
          g2D.drawImage(bufferedImage, 0, 0, bioSmartPvImageHeight, bioSmartPvImageWidth, null);
        }
        finally
        {
          // Restores the saved transform so that painting after this method, such as borders and
          // children, is not rotated or mirrored.
          g2D.setTransform(affineTransform);
        }
      }
    }
  };

  private final JLabel stateLabel;

  /**
   * Panel size in pixels; the same numbers are used for the panel bounds and, swapped, for the
   * draw size.
   */
  private static final int bioSmartPvImageWidth = 292;
  private static final int bioSmartPvImageHeight = 323;

  //*******************************************************************************************/

  public BiosmartPVUSBPersonalDialog(JFrame ownerFrame)
  {
    super(ownerFrame, Common.getStr("BiometricsDialog.TitlePV"));

    //******************************************************************************************/

    add(imagePanel);

    // Payload layout: 4 bytes width, 4 bytes height, both little-endian, then one byte per pixel.
    // Payloads shorter than the 8-byte header are ignored.
    imageListener = imageData -> {
      if (imageData != null && imageData.length >= 8)
      {
        // from byte to int, little endian
        byte[] imgWidth = new byte[4];
        byte[] imgHeight = new byte[4];
        System.arraycopy(imageData, 0, imgWidth, 0, 4);
        System.arraycopy(imageData, 4, imgHeight, 0, 4);

        // Starts from the most significant byte at index 3 and shifts in bytes 2, 1, 0; for
        // example width bytes {0x24, 0x01, 0, 0} give 0x124 = 292.
        int iImgWidth = imgWidth[3] & 0xFF,
        iImgHeight = imgHeight[3] & 0xFF;

        for (int i = 2; i >= 0; i--)
        {
          iImgWidth <<= 8;
          iImgWidth |= imgWidth[i] & 0xFF;

          iImgHeight <<= 8;
          iImgHeight |= imgHeight[i] & 0xFF;
        }

        // Computed as long so large dimensions cannot overflow int before the size check.
        long pixelCount = (long) iImgWidth * iImgHeight;
        // Rejects non-positive sizes and frames whose pixels would run past the payload; extra
        // trailing bytes are ignored.
        if (iImgWidth <= 0 || iImgHeight <= 0 || pixelCount > imageData.length - 8)
        {
          return;
        }

        byte[] img = new byte[(int) pixelCount];
        System.arraycopy(imageData, 8, img, 0, img.length);  // cca 94k

        synchronized (this)
        {
          bufferedImage = getGrayscale(iImgWidth, iImgHeight, img);
        }

        imagePanel.repaint();
      }

    };

    stateLabel = new JLabel();
    add(stateLabel);
    stateLabel.setFont(content.getFont().deriveFont(14f));

    // Translates each reader state code into a ScanningState and shows its localized text under
    // the prompts.
    stateListener = state -> {
      ScanningState scanningState = ScanningState.fromCode(state);

      // When the state changes from BioSmartPV_DONT_MOVE to UNKNOWN, the label remains unchanged
      if (scanningState != ScanningState.UNKNOWN || !stateLabel.getText().equals(ScanningState.BioSmartPV_DONT_MOVE.toString())) {
        stateLabel.setText(scanningState.toString());
      }
    };

    //******************************************************************************************/

    // UI
    this.okButton.setBounds(175, 125, 80, 30);
    this.cancelButton.setBounds(260, 125,80 ,30);

    // Stupids hacks to center 350px strings only for enroller ui
    this.setSize(662, 366); // We want set to same size as enroller to prevent UI mess with same strings, but not with "for one string that repeats twice" elsewhere
    // Centers after setSize so the final window size is used.
    this.center();

    // Image panel, text labels etc
    this.imagePanel.setBounds(5, 5, 292, 323);
    // The text column starts at x 302, just right of the 292-wide image panel at x 5.
    this.content.setBounds(302, 205, 350, 20);
    this.content2.setBounds(302, 225, 350, 20);
    this.stateLabel.setBounds(302, 255, 350, 20);
    // These bounds replace the button bounds set above.
    this.okButton.setBounds(482, 295, 80, 30);
    this.cancelButton.setBounds(567, 295,80 ,30);
  }

  @Override
  protected void enrollingFinishing()
  {
    // Setting the flag makes the polling loops in run() exit at their next 100 ms check; join then
    // waits until run() has removed its listeners and finished.
    isCancelled = true;
    if (thread != null)
    {
      try
      {
        thread.join();
      }
      catch (InterruptedException e)
      {
        Common.logException(e);
      }
    }
  }

  @Override
  public void run()
  {
    // Listener for callback with template data
    FingerprintReaderTemplateListener fingerprintReaderTemplateListener = template -> {
      if (template == null)
      {
        isCancelled = true;
      }
      receivedTemplate = template;
    };
    // All three listeners stay registered for the whole loop and are removed after it ends.
    DesktopReadersManager.get().getBioSmartPvReader().addTemplateListener(fingerprintReaderTemplateListener);
    DesktopReadersManager.get().getBioSmartPvReader().addStateListener(stateListener);
    DesktopReadersManager.get().getBioSmartPvReader().addImageListener(imageListener);

    // Enrolling process; a mismatch repeats the same step
    int i = 0;
    // i counts accepted rounds; two are needed.
    while (i < 2 && !isCancelled)
    {
      byte[] template1 = null, template2 = null;

      BiometricEnroller.EnrollingState enrollingState = BiometricEnroller.EnrollingState.BRING_PALM_STEP;
      enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
      // Round 0 shows steps 1 and 2, round 1 shows steps 3 and 4.
      enrollingState.step = 2*i + 1;
      onEnrollingStateChangedUiUpdate(enrollingState);
      while (receivedTemplate == null && !isCancelled)
      {
        Common.sleep(100); // Wait for getting template1
      }

      // When cancelled, template1 and template2 stay null, get stored below, and the loop ends, so
      // execute() returns null.
      if (receivedTemplate != null && !isCancelled)
      {
        template1 = receivedTemplate;
        receivedTemplate = null;

        // For the second template matching
        enrollingState.step = 2*i + 2;
        onEnrollingStateChangedUiUpdate(enrollingState);
        while (receivedTemplate == null && !isCancelled)
        {
          Common.sleep(100);  // Wait for getting template2
        }

        if (receivedTemplate != null && !isCancelled)
        {
          template2 = receivedTemplate;
          receivedTemplate = null;

          // The reader compares the two captures; a match shows a confirmation for half a second.
          if (DesktopReadersManager.get().getBioSmartPvReader().matchTemplates(template1, template2))
          {
            enrollingState = BiometricEnroller.EnrollingState.PALM_MATCH_OK;
            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
            onEnrollingStateChangedUiUpdate(enrollingState);

            Common.sleep(500);
          }
          else
          {
            enrollingState = BiometricEnroller.EnrollingState.PALM_MATCH_NO;
            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
            onEnrollingStateChangedUiUpdate(enrollingState);

            Common.sleep(500);
            // Skips the store and i++, so the same round restarts with the same step numbers.
            continue;
          }
        }
      }

      // Reached after a match or after cancellation.
      if (i == 0)
      {
        template11 = template1;
        template12 = template2;
      }
      else
      {
        template21 = template1;
        template22 = template2;
      }
      i++;
    }

    // End of process (success/failure)
    DesktopReadersManager.get().getBioSmartPvReader().removeFingerprintReaderTemplateListener(fingerprintReaderTemplateListener);
    DesktopReadersManager.get().getBioSmartPvReader().removeStateListener(stateListener);
    DesktopReadersManager.get().getBioSmartPvReader().removeImageListener(imageListener);

    BiometricEnroller.EnrollingState enrollingState;
    // Any cancellation, whether by the user or by a null template from the reader, ends in the
    // error state.
    if (!isCancelled)
    {
      enrollingState = BiometricEnroller.EnrollingState.ENROLLED_PALM;
      enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
      // OK is enabled only after both rounds succeed.
      okButton.setEnabled(true);
    }
    else
    {
      enrollingState = BiometricEnroller.EnrollingState.USB_DEVICE_ERROR;
      enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
    }
    onEnrollingStateChangedUiUpdate(enrollingState);
    stateLabel.setText("");
    Common.sleep(1000);
  }

  private void onEnrollingStateChangedUiUpdate(BiometricEnroller.EnrollingState enrollingState)
  {
    // Posts the label changes to the Swing event thread instead of setting them from the enrolling
    // loop.
    SwingUtilities.invokeLater(() -> {
      content.setText(enrollingState.toString());
      content.setForeground(enrollingState.enrollingStateColor);
      content2.setText(enrollingState.getSecondLine());
      content2.setForeground(enrollingState.enrollingStateColor);
    });
  }

  @Override
  public List<ByteBuffer> execute()
  {
    // enroll() starts the capture before the dialog is shown.
    enroll();
    setVisible(true);

    // Returns the templates in order 11, 12, 21, 22; any missing one gives null.
    if (template11 != null && template12 != null &&
      template21 != null && template22 != null)
    {
      List<ByteBuffer> templates = new LinkedList<>();
      templates.add(ByteBuffer.wrap(template11));
      templates.add(ByteBuffer.wrap(template12));
      templates.add(ByteBuffer.wrap(template21));
      templates.add(ByteBuffer.wrap(template22));
      return templates;
    }
    else
    {
      return null;
    }
  }

  /*******************************************************************************************/
  // States corresponding to the BioSmart PV USB reader

  /**
   * Enumeration of scanning states provided by BioSmart PV USB reader.
   */
  public enum ScanningState
  {
    /** Unknown state. */
    UNKNOWN(-1),
    /** Palm not detected. */
    BioSmartPV_NO_HADNDS(0x1000),
    /** Bad image. */
    BioSmartPV_BAD_IMAGE(0x1001),
    /** Keep palm steady. */
    BioSmartPV_DONT_MOVE(0x1002),
    /** Not enough image information. */
    BioSmartPV_LESS_INFO(0x1003),
    /** Move palm to the right. */
    BioSmartPV_MOVE_RIGHT(0x1004),
    /** Move palm to the left. */
    BioSmartPV_MOVE_LEFT(0x1005),
    /** Move palm down. */
    BioSmartPV_MOVE_DOWN(0x1006),
    /** Move palm up. */
    BioSmartPV_MOVE_UP(0x1007),
    /** Move palm farther from camera. */
    BioSmartPV_MOVE_FAR(0x1008),
    /** Move palm closer to camera. */
    BioSmartPV_MOVE_NEAR(0x1009),
    /** Capturing in progress. */
    BioSmartPV_CAPTURING(0x100A),

    /**
     * Diagonal hints; codes between 0x100A and 0x101C have no constant and map to UNKNOWN.
     */
    BioSmartPV_MOVE_UPLEFT(0x101C),
    BioSmartPV_MOVE_UPRIGHT(0x101D),

    BioSmartPV_MOVE_DOWNLEFT(0x101E),
    BioSmartPV_MOVE_DOWNRIGHT(0x101F);

    private final long code;

    ScanningState(int code)
    {
      this.code = code;
    }

    @Override
    public String toString()
    {
      // Looks up localized text by key "ScanningState." plus the constant name, for example
      // "ScanningState.BioSmartPV_MOVE_UP".
      return Common.getStr("ScanningState." + this.name());
    }

    /**
     * Get state with have the code.
     *
     * @param code state code
     *
     * @return {@code ScanningState}
     */
    public static ScanningState fromCode(long code)
    {
      // Linear search over all constants; a code with no match returns UNKNOWN.
      for (ScanningState scanningState : ScanningState.values())
      {
        if (scanningState.code == code)
        {
          return scanningState;
        }
      }
      return UNKNOWN;
    }
  }

}
