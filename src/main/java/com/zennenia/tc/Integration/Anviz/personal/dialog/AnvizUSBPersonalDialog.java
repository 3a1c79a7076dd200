/*
 * A fingerprint enrolment dialog for the Anviz USB reader. run registers a feature listener, waits
 * for two captures, draws each capture's image, and asks the reader whether their 256-byte feature
 * heads match. After a match it waits for OK and builds a 338-byte template from the first 169
 * bytes of each feature. The listener and the loop communicate through the template and
 * isCancelled fields, and execute returns the template only when OK set isAssign.
 */
package com.zennenia.tc.Integration.Anviz.personal.dialog;

import com.zennenia.tc.Common;
import com.zennenia.tc.personaltab.BiometricPersonalDialog;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.zennenia.tc.reader.biometrics.FingerprintReaderTemplateListener;
import com.zennenia.tc.tools.BiometricEnroller;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class AnvizUSBPersonalDialog extends BiometricPersonalDialog<ByteBuffer>
{
    private boolean isAssign = false;
    private BufferedImage bufferedImage = null;
    private final JPanel imagePanel;

    public AnvizUSBPersonalDialog(JFrame ownerFrame) {
        super(ownerFrame, Common.getStr("BiometricsDialog.TitleFP"));

        this.setSize(546, 336);

        imagePanel = new JPanel(null)
        {
            // With no image yet only a light gray border is drawn. Scaling y by -1 and then
            // translating by -296 maps row y to 296 - y, so the 256 by 296 image appears flipped
            // vertically; the finally block restores the transform for later painting.
            protected void paintComponent (Graphics g)
            {
                super.paintComponent( g );
                if (g == null)
                    return;

                Graphics2D g2D = (Graphics2D) g;
                synchronized ( this ){
                    if ( bufferedImage == null ){
                        g2D.setColor( Color.LIGHT_GRAY );
                        g2D.setStroke(new BasicStroke( 4.0f ));
                        g2D.drawRect( 0, 0, imagePanel.getWidth(), imagePanel.getHeight() );
                    }

                    AffineTransform affineTransform = ((Graphics2D)g).getTransform();

                    try{
                        g2D.scale(1.0, -1.0);
                        g2D.translate(0,-296);
                        g2D.drawImage( bufferedImage, 0, 0, 256, 296, null );
                    }
                    finally {
                        g2D.setTransform( affineTransform );
                    }
                }
            }
        };

        add(imagePanel);

        // OK's inherited listeners are removed so pressing OK only sets isAssign, which the
        // enrolment loop polls.
        ActionListener[] okActions = okButton.getActionListeners();
        Arrays.stream( okActions ).forEach( okButton::removeActionListener );
        okButton.addActionListener( e -> {isAssign = true;} );
        okButton.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {

            }

            @Override
            public void keyPressed(KeyEvent e) {

                if (!okButton.isEnabled())
                    return;

                // Escape hides the dialog only while OK is enabled.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    setVisible(false);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {

            }
        });

        imagePanel.setBounds(5, 5, 256, 296);
        content.setBounds(271, 200, 350, 20);
        content2.setBounds(271, 220, 350, 20);
        cancelButton.setBounds(440, 260, 80, 30);
        okButton.setBounds(350, 260, 80, 30);
    }

    /**
     * Sets isCancelled so every wait in run ends, then joins the enrolment thread; an interruption
     * is logged and not rethrown.
     */
    protected void enrollingFinishing()
    {
        isCancelled = true;
        if ( thread != null )
        {
            try{
                thread.join();
            }
            catch (InterruptedException e){
                Common.logException( e );
            }
        }
    }

    public void run()
    {
        // A null capture cancels enrolment; any other capture is wrapped as the template that the
        // waits below poll for.
        FingerprintReaderTemplateListener fingerprintReaderTemplateListener = (byte[] currentFeature) -> {
            if ( currentFeature == null )
                isCancelled = true;

            template = Optional.ofNullable( currentFeature ).map( ByteBuffer::wrap ).orElse( null );
        };

        byte[] feature1 = null;
        byte[] feature2 = null;

        DesktopReadersManager.get().getAnvizReader().addFeatureListener(fingerprintReaderTemplateListener);

        while (!isCancelled){

            BiometricEnroller.EnrollingState enrollingState;
            enrollingState = BiometricEnroller.EnrollingState.ANVIZ_FEATURE1;
            // The colour is stored on the shared enum constant, so it is set again each time just
            // before the UI update reads it.
            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
            onEnrollingStateChangedUiUpdate( enrollingState );

            while ( template == null && !isCancelled )
                Common.sleep( 100 );

            feature1 = Optional.ofNullable( template ).map( ByteBuffer::array ).orElse( null );
            feature2 = null;
            // Clearing the template means the next wait only ends on a new capture.
            template = null;

            if ( feature1 != null ){
                // Each capture is expected to hold 256 feature bytes followed by a 256 by 296
                // grayscale image, and 256 × 296 = 75776 bytes, so it needs at least 76032 bytes
                // or arraycopy throws.
                byte[] img = new byte[ 75776 ];
                System.arraycopy( feature1, 256, img, 0, 75776 );
                synchronized ( this ){
                    bufferedImage = getGrayscale( 256, 296, img );
                }
                imagePanel.repaint();

                enrollingState = BiometricEnroller.EnrollingState.ANVIZ_FEATURE2;
                enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
                onEnrollingStateChangedUiUpdate( enrollingState );

                while ( template == null && !isCancelled )
                    Common.sleep( 100 );

                feature2 = Optional.ofNullable( template ).map( ByteBuffer::array ).orElse( null );

                template = null;
            }

            // If either capture is missing, the loop condition is checked again, which ends
            // enrolment when it was cancelled.
            if ( feature1 == null || feature2 == null )
                continue;

            byte[] img = new byte[ 75776 ];
            System.arraycopy( feature2, 256, img, 0, 75776 );
            synchronized ( this ){
                bufferedImage = getGrayscale( 256, 296, img );
            }
            imagePanel.repaint();


            // Only the first 256 bytes of each capture are kept and passed to the reader's match.
            byte[] temp = feature1;
            feature1 = new byte[ 256 ];
            System.arraycopy( temp, 0, feature1, 0, 256 );
            temp = feature2;
            feature2 = new byte[ 256 ];
            System.arraycopy( temp, 0, feature2, 0, 256 );
            if ( !DesktopReadersManager.get().getAnvizReader().match( feature1, feature2 ) ){
                enrollingState = BiometricEnroller.EnrollingState.FINGERPRINTS_NOT_MATCH;
                enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.ERROR.getColor();
                onEnrollingStateChangedUiUpdate( enrollingState );
                // After a mismatch the error stays visible for one second, and then enrolment
                // restarts from the first capture.
                Common.sleep( 1000 );
                continue;
            }

            // The listener is removed while waiting for OK so new captures cannot change the
            // template; the later removal covers exits through cancellation.
            DesktopReadersManager.get().getAnvizReader().removeFeatureListener(fingerprintReaderTemplateListener);

            enrollingState = BiometricEnroller.EnrollingState.ASSIGN;
            enrollingState.enrollingStateColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
            onEnrollingStateChangedUiUpdate( enrollingState );
            okButton.setEnabled( true );
            okButton.requestFocus();
            while (!isAssign && !isCancelled)
                Common.sleep( 100 );

            // Only OK without cancellation keeps the features; otherwise they are cleared, so a
            // cancelled run ends with no template built.
            if ( isAssign && !isCancelled )
                break;

            feature1 = null;
            feature2 = null;
        }

        DesktopReadersManager.get().getAnvizReader().removeFeatureListener(fingerprintReaderTemplateListener);

        if ( feature1 != null && feature2 != null ){
            // 338 = 2 × 169: byte i of the first feature goes to index i and byte i of the second
            // to index i + 169, using absolute puts that leave the buffer position at 0.
            this.template = ByteBuffer.allocate( 338 );
            for ( int i = 0; i < 169; i++ ){
                this.template.put( i, feature1[i] );
                this.template.put( i+169, feature2[i] );
            }
        }

        this.setVisible(false);
    }

    /**
     * Label updates are posted to the Swing event thread with invokeLater, so the two lines change
     * together.
     */
    private void onEnrollingStateChangedUiUpdate( BiometricEnroller.EnrollingState enrollingState )
    {
        SwingUtilities.invokeLater( () -> {
            content.setText( enrollingState.toString() );
            content.setForeground( enrollingState.enrollingStateColor );

            content2.setText( enrollingState.getSecondLine() );
            content2.setForeground( enrollingState.enrollingStateColor );
        } );
    }

    /**
     * Any close without OK, such as Cancel or Escape, leaves isAssign false, so null is returned
     * even if a template was built.
     */
    public ByteBuffer execute()
    {
        enroll();

        this.setVisible( true );

        if ( !isAssign )
            this.template = null;

        return this.template;
    }
}
