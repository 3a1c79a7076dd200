/*
 * Lets the user crop an image to a given aspect ratio in an ImageCropPanel and returns the cropped
 * image or null. execute(owner, ar) calls selectImage, which opens a file chooser and decodes the
 * file with ImageIO, then passes the image to execute(owner, image, ar). That method shows the
 * dialog and reads the result field after setVisible returns. Only the OK button sets that field,
 * so Cancel leaves it null. The bottom strip holds three instruction labels and the two buttons,
 * placed with absolute bounds.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.platform.win32.NativeWin32Exception;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

public class ImageCropDialog extends TCDialog
{
	private ImageCropPanel m_xImageCropPanel;
	private JPanel m_xBottomPanel;
	private JPanel m_xTextPanel;
	private JLabel m_xLabel1;
	private JLabel m_xLabel2;
	private JLabel m_xLabel3;
	private JPanel m_xBottomBottomPanel;
	private JPanel m_xButtonsPanel;
	private JButton m_xOkButton;
	private JButton m_xCancelButton;

	/**
	 * Stays null unless OK is pressed.
	 */
	private Image m_xResImage = null;
	//========================================================================================================================================
	public ImageCropDialog(JFrame xOwner, Image xSourceImage, double dAr)
	{
		super(xOwner, Common.getStr("ImageCropDialog.Title"));

		initComponents(xSourceImage, dAr);
	}
	//========================================================================================================================================
	public void initComponents(Image xSourceImage, double dAr)
	{
		setSize(800,600);
		center();
		setResizable(true);

		setLayout(new BorderLayout());

		m_xImageCropPanel = new ImageCropPanel();
		add(m_xImageCropPanel, BorderLayout.CENTER);

		m_xImageCropPanel.setImage(xSourceImage);
		// The ratio dAr is passed through unchanged, and the panel applies it to the crop
		// selection.
		m_xImageCropPanel.setCropImageAspectRatio(dAr);

		m_xBottomPanel = new JPanel();
		m_xBottomPanel.setBorder(new LineBorder(Color.BLACK));

		// In BorderLayout.SOUTH the width is stretched to fill the dialog, so only the 110-pixel
		// height matters.
		m_xBottomPanel.setPreferredSize(new Dimension(1, 110));
		add(m_xBottomPanel, BorderLayout.SOUTH);

		m_xBottomPanel.setLayout(new BorderLayout());

		m_xTextPanel = new JPanel();
		// The null layout means each label is placed by setBounds, stacked at y 10, 30 and 50 with
		// a height of 20 each.
		m_xTextPanel.setLayout(null);
		m_xBottomPanel.add(m_xTextPanel, BorderLayout.CENTER);

		JLabel xLabel1 = new JLabel(Common.getStr("ImageCropDialog.Text.1"));
		m_xTextPanel.add(xLabel1);
		xLabel1.setBounds(10, 10, 400, 20);

		JLabel xLabel2 = new JLabel(Common.getStr("ImageCropDialog.Text.2"));
		m_xTextPanel.add(xLabel2);
		xLabel2.setBounds(10, 30, 400, 20);

		JLabel xLabel3 = new JLabel(Common.getStr("ImageCropDialog.Text.3"));
		m_xTextPanel.add(xLabel3);
		xLabel3.setBounds(10, 50, 400, 20);

		m_xBottomBottomPanel = new JPanel();

		m_xBottomBottomPanel.setPreferredSize(new Dimension(1, 30));
		m_xBottomBottomPanel.setLayout(new BorderLayout());
		m_xBottomPanel.add(m_xBottomBottomPanel, BorderLayout.SOUTH);

		m_xButtonsPanel = new JPanel();
		m_xButtonsPanel.setLayout(null);
		// In the EAST slot only the 340-pixel width counts; the buttons sit at x 0 and 170, each
		// 150 wide, ending at 320.
		m_xButtonsPanel.setPreferredSize(new Dimension(340, 1));
		m_xBottomBottomPanel.add(m_xButtonsPanel, BorderLayout.EAST);

		JButton xOkButton = new JButton(Common.getStr("Common.ok"));
		m_xButtonsPanel.add(xOkButton);
		xOkButton.setBounds(0, 0, 150, 20);

		xOkButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onOkClick();
			}
		});

		JButton xCancelButton = new JButton(Common.getStr("Common.cancel"));
		m_xButtonsPanel.add(xCancelButton);
		xCancelButton.setBounds(170, 0, 150, 20);

		xCancelButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				onCancelClick();
			}
		});
	}
	//========================================================================================================================================
	private void onOkClick()
	{
		// The crop is taken before dispose tears the dialog down.
		m_xResImage = m_xImageCropPanel.getCropImage();

		dispose();
	}
	//======================================================================================================================================
	private void onCancelClick()
	{
		dispose();
	}
	//======================================================================================================================================
	public static Image execute(JFrame xOwner, Image xSourceImage, double dAr)
	{
		ImageCropDialog xThisDialog = new ImageCropDialog(xOwner, xSourceImage, dAr);
		xThisDialog.setVisible(true);

		// The source is flushed only after the dialog is done with it, releasing its cached
		// resources.
		xSourceImage.flush();

		return xThisDialog.m_xResImage;
	}
	//========================================================================================================================================
	public static Image selectImage(JFrame xOwner) throws NativeWin32Exception
	{
		// A null file makes the method return null without reading anything.
		File xFile = OpenImageDialog.execute(xOwner);
		if (xFile == null)
			return null;

		ImageIcon xSourceImageIcon = null;

		try
		{
			Image image = ImageIO.read(xFile);		

			xSourceImageIcon = new ImageIcon(image);
		}catch (Exception xE)
		{
			// Any exception while decoding or wrapping the file is turned into a null result.
			return null;
		}

		return xSourceImageIcon.getImage();
	}
	//========================================================================================================================================
	public static Image execute(JFrame xOwner, double dAr) throws NativeWin32Exception
	{
		// A null image from selectImage ends the flow before any crop dialog is shown.
		Image xSourceImage = selectImage(xOwner);
		if (xSourceImage == null)
			return null;

		return execute(xOwner, xSourceImage, dAr);
	}
	//========================================================================================================================================
}
