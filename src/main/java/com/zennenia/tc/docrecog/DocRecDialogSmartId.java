package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.ExtFileFilter;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.WebcamCaptureDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Recognition dialog for the Smart ID engine: the operator picks a document type, takes the image
 * from the webcam or a file, sees the recognised fields and accepts them with OK. The engine must
 * be loaded before the dialog opens (see PreScanDialogCommon.executeForSmartId).
 */
public class DocRecDialogSmartId extends TCDialog {
    private static final int PREVIEW_WIDTH = 420;
    private static final int PREVIEW_HEIGHT = 300;

    private final JComboBox<DocType> docTypeCombo = new JComboBox<>();
    private final JLabel imageLabel = new JLabel();
    private final JTextArea fieldsArea = new JTextArea(12, 40);
    private final JButton okButton = new JButton(Common.getStr("Common.ok"));

    private DocumentSmartId document = null;
    private boolean success = false;

    public DocRecDialogSmartId(JFrame owner) {
        super(owner, Common.getStr("DocRecDialogSmartId.Title"));
        setLayout(new BorderLayout(5, 5));

        JPanel sourcePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        sourcePanel.add(new JLabel(Common.getStr("DocRecDialogSmartId.DocType")));
        // With no available types the combo stays empty and getSelectedItem is null, so both
        // source buttons then do nothing.
        for (DocType type : DocRecognitionSmartId.getAvailableDocTypes()) {
            docTypeCombo.addItem(type);
        }
        sourcePanel.add(docTypeCombo);
        JButton webcamButton = new JButton(Common.getStr("DocRecDialogSmartId.FromWebcam"));
        // The capture dialog is given the owner frame, and recognize ignores a null result from
        // it.
        webcamButton.addActionListener(e -> recognize(WebcamCaptureDialog.execute(owner), true));
        sourcePanel.add(webcamButton);
        JButton fileButton = new JButton(Common.getStr("DocRecDialogSmartId.FromFile"));
        fileButton.addActionListener(e -> recognize(chooseImageFile(), false));
        sourcePanel.add(fileButton);
        add(sourcePanel, BorderLayout.NORTH);

        imageLabel.setHorizontalAlignment(JLabel.CENTER);
        imageLabel.setPreferredSize(new java.awt.Dimension(PREVIEW_WIDTH, PREVIEW_HEIGHT));
        add(imageLabel, BorderLayout.WEST);
        fieldsArea.setEditable(false);
        add(new JScrollPane(fieldsArea), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // OK stays disabled until a recognition succeeds and is disabled again after a failed one,
        // so isSuccess true always comes with a non-null document.
        okButton.setEnabled(false);
        okButton.addActionListener(e -> {
            success = true;
            dispose();
        });
        buttonPanel.add(okButton);
        JButton cancelButton = new JButton(Common.getStr("Common.cancel"));
        // Cancel leaves success false while document may still hold the last recognition, so
        // callers check isSuccess first.
        cancelButton.addActionListener(e -> dispose());
        buttonPanel.add(cancelButton);
        add(buttonPanel, BorderLayout.SOUTH);

        pack();
        center();
    }

    public boolean isSuccess() {
        return success;
    }

    public DocumentSmartId getDocument() {
        return document;
    }

    private Image chooseImageFile() {
        ExtFileFilter filter = new ExtFileFilter(Common.getStr("Common.JpegGifPngBmpFilterDesc"));
        for (String extension : new String[] {"jpg", "jpeg", "gif", "png", "bmp"}) {
            filter.addExtension(extension);
        }
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileFilter(filter);
        fileChooser.setDialogTitle(Common.getStr("DocRecognition.SelectSourceFile"));
        if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = fileChooser.getSelectedFile();
        try {
            // ImageIO.read returns null when no installed reader handles the file, and that null
            // reaches recognize and changes nothing.
            return ImageIO.read(file);
        } catch (IOException e) {
            Common.logException(e);
            Common.error(this, Common.getStr("DocRecDialogSmartId.ImageReadFail"));
            return null;
        }
    }

    /**
     * A null image (cancelled capture or file choice) leaves the dialog as it is.
     */
    private void recognize(Image image, boolean fromWebcam) {
        DocType type = (DocType) docTypeCombo.getSelectedItem();
        if (image == null || type == null) {
            return;
        }
        // getGraphicFieldImage cuts the photo out of a BufferedImage, so the image is kept as one.
        BufferedImage bufferedImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = bufferedImage.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        // The preview is set before recognition, so it shows the new image even when recognition
        // fails.
        imageLabel.setIcon(new ImageIcon(scaleToPreview(bufferedImage)));

        DocumentSmartId result = DocRecognitionSmartId.scanImage(bufferedImage, type);
        if (result == null) {
            // The previous result is dropped so that OK cannot accept the fields of an earlier
            // image.
            document = null;
            okButton.setEnabled(false);
            fieldsArea.setText("");
            Common.error(this, Common.getStr("DocRecDialogSmartId.RecognitionFail"));
            return;
        }
        result.setImage(bufferedImage);
        result.setDocType(type);
        result.setFromWebcam(fromWebcam);
        document = result;

        StringBuilder text = new StringBuilder();
        // The lines follow the iteration order of the map returned by getFields.
        for (Map.Entry<DocumentSmartId.TextFieldType, String> field : result.getFields().entrySet()) {
            text.append(field.getKey()).append(": ").append(field.getValue()).append('\n');
        }
        fieldsArea.setText(text.toString());
        okButton.setEnabled(true);
    }

    private static Image scaleToPreview(BufferedImage image) {
        // The smaller ratio keeps the aspect ratio and fits both limits, and small images are
        // enlarged too. For example, 840x300 gives min(0.5, 1.0) = 0.5 and a 420x150 preview,
        // while 210x150 is doubled to 420x300.
        double scale = Math.min((double) PREVIEW_WIDTH / image.getWidth(), (double) PREVIEW_HEIGHT / image.getHeight());
        // Each side is kept at least 1 pixel, since getScaledInstance rejects a zero size. A
        // 4200x5 image scales by 0.1 to 420x0, which is kept as 420x1.
        return image.getScaledInstance(Math.max(1, (int) (image.getWidth() * scale)),
                Math.max(1, (int) (image.getHeight() * scale)), Image.SCALE_SMOOTH);
    }
}
