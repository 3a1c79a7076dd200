/*
 * Shows an image decoded from the item's binary data inside a centred panel. init registers a
 * listener that decodes the bytes once they have loaded and then removes itself. When the item's
 * display condition is not ALWAYS, the panel stays hidden until incoming event items toggle it.
 * release clears the image before the base release.
 */
package com.zennenia.tc.monitoringV3.itemblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.tools.DisplayCond;
import com.zennenia.tc.tools.ImagePanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageBlock extends MonItemBlock {

    private ImagePanel          drawPanel;

    @Override
    protected void init() {

        drawPanel = new ImagePanel();

        add(drawPanel, BorderLayout.CENTER);

        ActionListener binDataLoadListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Removing itself first makes the listener one-shot, so later data-load
                // notifications never decode the image again.
                item.removeBinDataLoadListener(this);
                tryLoadImage();
            }
        };
        item.addBinDataLoadListener(binDataLoadListener);

        // Conditional blocks start hidden, and onEventItemReceived reveals them when a non-null
        // event arrives.
        if(item.getDisplayCond().getDisplayCondType() != DisplayCond.DisplayCondType.ALWAYS)
            drawPanel.setVisible(false);
    }

    private void tryLoadImage() {
        BufferedImage           image;
        if(item.getBinData() != null) {
            try {
                // ImageIO.read returns null when no installed reader recognises the bytes, so the
                // panel can receive a null image.
                image = ImageIO.read(new ByteArrayInputStream(item.getBinData()));
                drawPanel.setImage(image);
            }
            catch (IOException xE) {
                Common.logException(xE);
            }
            drawPanel.repaint();
        }
    }

    @Override
    protected boolean onEventItemReceived(EventItem eItem) {
        // A null event hides the image and any other event shows it.
        drawPanel.setVisible(eItem != null);
        drawPanel.repaint();
        return true;
    }

    @Override
    protected String getBlockBorderName() {
        return null;
    }

    @Override
    public void release() {
        drawPanel.setImage(null);
        super.release();
    }

}
