/*
 * Shows a photo of an employee or a guest, scaled to fit the panel with its aspect ratio kept and
 * centered, with the fill color painted around it. setEmp can first resolve a card id, at a given
 * time, through the guest bindings table into either a bound employee or a guest binding, then
 * asks the cache for the matching photo. The cache answers through onCacheDataReady, which updates
 * the image on the Swing event thread only when the answer belongs to the employee or guest
 * currently selected. paint reads img and fillColor and draws everything itself.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.cache.CacheCallback;
import com.zennenia.tc.db.SQLImage;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.tools.DefaultPhotoIcons;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PhotoPanel extends JPanel implements CacheCallback
{
    /**
     * Painted where there is no image and in the bars around a scaled image.
     */
    private Color fillColor = Color.GRAY;

    private BufferedImage defaultImg = null;
    private BufferedImage img = null;
    /**
     * -1 means none. setEmp resets guest and displayGuest resets emp, so the ready callback
     * accepts photos for only one kind of id at a time.
     */
    private int emp = -1; /** Используется для проверки принадлежности изображения к заданному сотруднику */
    private int guest = -1; /** Используется для проверки принадлежности изображения к заданному гостю */

    public PhotoPanel()
    {
        ImageIcon xIcon = DefaultPhotoIcons.getDefaultEmpPhotoIcon();
        Image xImage = xIcon.getImage();
        // The icon is redrawn into an opaque BGR buffer; drawing with a black background color
        // puts black where the icon is transparent.
        BufferedImage xDefaultImgEmp = new BufferedImage(xImage.getWidth(null), xImage.getHeight(null), BufferedImage.TYPE_3BYTE_BGR);
        Graphics xGraphics = xDefaultImgEmp.getGraphics();
        xGraphics.drawImage(xImage, 0, 0, xImage.getWidth(null), xImage.getHeight(null), Color.BLACK, null);
        defaultImg = xDefaultImgEmp;

        setFillColor(this.getBackground());
        // Starts on the default photo without touching the cache.
        setEmp(-1, null);
    }

    public void setFillColor(Color xValue)
    {
        fillColor = xValue;
    }

    /**
     * Устанавливает для отображения фотографию заданного работника.
     * Если имеется соответствующая привязка для заданной записи о проходе к гостю, то отобразится фотография не сотрудника, а гостя
     * @param iEmp Идентификатор сотрудника, чью фотографию отображать (при значении <= 0 отображается фотография по умолчанию)
     * @param logTime Время проверки привязанного гостя может быть null
     */
    public void setEmp(int iEmp, Date logTime)
    {
        emp = iEmp;
        guest = -1;

        // Ids of zero or less show the default photo and make no cache request.
        if (iEmp <= 0)
        {
            // default
            img = defaultImg;
            repaint();
            return;
        }

        // Without a time, no binding lookup happens and iEmp is used directly as the employee id.
        if (logTime != null)
        {
            final PersonalDataItem item = RepositoryProvider.getInstance().getRepository(PersonalRepo.class).get(emp);
            // The binding query runs only when the repository has no record for the id or the
            // record is a guest; for a regular employee it is skipped.
            if (item == null || item.isGuest()) {
                SqlConnection xSqlConnection = null;
                try
                {
                    // The connection is always returned to the pool in the finally block,
                    // including after an SQL error.
                    xSqlConnection = SqlPool.alloc();

                    String sLogTime = Common.formatDatetime(logTime);

                    // Selects a binding active at logTime: created at or before it, and either
                    // open-ended or ending at or after it. Only the first row is used.
                    ResultSet xSqlRes = xSqlConnection.query(
                            "SELECT ID,EMP_ID,TYPE" +
                                    " FROM GUESTBINDINGS" +
                                    " WHERE CARD_ID=" + emp + " AND DATECRE<='" + sLogTime + "' AND (DATEFIN IS NULL OR '" + sLogTime + "'<=DATEFIN)");
                    if (xSqlRes.next())
                    {
                        final String type = xSqlRes.getString("TYPE");
                        // An EMP binding swaps in the bound employee's id, so card 500 bound to
                        // employee 42 shows employee 42. Any other type stores the binding row's
                        // ID as the guest id.
                        if ("EMP".equals(type)) {
                            emp = xSqlRes.getInt("EMP_ID");
                        }
                        else {
                            guest = xSqlRes.getInt("ID");
                        }
                    }
                }
                catch(SQLException xSQLE)
                {
                    // On a query error the photo is requested for the id as given.
                    Common.logException(xSQLE);
                }
                finally
                {
                    SqlPool.release(xSqlConnection);
                }
            }
        }

        // The old photo is cleared right away so it is not left showing while the new one loads.
        img = null;
        repaint();
        if (guest != -1) {
            // A resolved guest takes priority over the employee id.
            Cache.get().getData(Cache.DataType.GUESTPHOTO_HR, guest, Cache.UpdateRule.QUERY_LOAD, this);
        }
        else {
            Cache.get().getData(Cache.DataType.OBJPHOTO_HR, emp, Cache.UpdateRule.QUERY_LOAD, this);
        }
    }

    /**
     * Устанавливает для отображения фотографию заданного гостя
     * @param bindingId Идентификатор привязки гостя
     */
    public void displayGuest(int bindingId)
    {
        // Skips the binding lookup; the binding id itself is the key for the guest photo.
        emp = -1;
        guest = bindingId;

        if (guest != -1) {
            Cache.get().getData(Cache.DataType.GUESTPHOTO_HR, guest, Cache.UpdateRule.QUERY_LOAD, this);
        }
        else {
            Cache.get().getData(Cache.DataType.OBJPHOTO_HR, emp, Cache.UpdateRule.QUERY_LOAD, this);
        }
    }

    @Override
    public void onCacheDataReady(Cache.DataType dataType, int dataId, byte[] data)
    {
        // All state changes run on the Swing event thread, where paint reads img.
        SwingUtilities.invokeLater(() -> {
            // WILL_FETCH is a marker compared by identity: the data will come in a later call, so
            // the panel shows only the fill color meanwhile.
            if (data == Cache.WILL_FETCH)
            {
                img = null;
                repaint();
            }
            else if (data == null)
            {
                // default
                img = defaultImg;
                repaint();
            }
            else
            {
                // Drops answers that no longer match the selection: after setEmp(5) then
                // setEmp(7), a late answer for 5 fails emp == dataId and is ignored.
                if ((dataType == Cache.DataType.OBJPHOTO_HR && emp == dataId) ||
                        (dataType == Cache.DataType.GUESTPHOTO_HR && guest == dataId)
                ) {
                    // An empty array shows the default photo; data that cannot be decoded leaves
                    // img null, so only the fill color is painted.
                    if (data.length < 1) {
                        img = defaultImg;
                    } else {
                        try {
                            SQLImage xSQLImage = new SQLImage(data);
                            img = xSQLImage.getImage();
                        } catch (Exception xE) {
                            img = null;
                        }
                    }
                    repaint();
                }
            }
        });
    }

    @Override
    public void paint(Graphics g)
    {
        // paint is overridden without calling the superclass, so every pixel of the panel is drawn
        // here.
        int iPanelWidth = this.getWidth();
        int iPanelHeight = this.getHeight();

        int iImgSrcWidth = -1;
        int iImgSrcHeight = -1;
        if (img != null)
        {
            iImgSrcWidth = img.getWidth();
            iImgSrcHeight = img.getHeight();
        }

        if (iPanelWidth < 1 || iPanelHeight < 1)
        {
            // nothing
        }
        else
        {
            if (iImgSrcWidth < 1 || iImgSrcHeight < 1)
            {
                g.setColor(fillColor);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
            else
            {
                int iImgDstX1, iImgDstY1;
                int iImgDstX2, iImgDstY2;

                double dTargetAr = (double)iImgSrcWidth / (double)iImgSrcHeight; // Указанный Target фотографии, по-простому, сопряжем с соотношением его сторон (что не соответствует строго правдивости логики этой функции, ведь Target должен быть углом обзора на фотографию).
                double dPanelAr = (double)iPanelWidth / (double)iPanelHeight; // AspectRatio полезной части панельки

                int iImgDstWidth = -1;
                int iImgDstHeight = -1;

                // A panel wider than the image fits by height with bars left and right, otherwise
                // by width. Image 300x400 in panel 600x400: 1.5 > 0.75, height 400, width 300, X1
                // 150, X2 450, bars over 0..150 and 450..600.
                if (dPanelAr > dTargetAr)
                {
                    iImgDstHeight = iPanelHeight;
                    iImgDstWidth = (int)((double)iImgDstHeight * dTargetAr);
                }
                else
                {
                    iImgDstWidth = iPanelWidth;
                    iImgDstHeight = (int)((double)iImgDstWidth / dTargetAr);
                }

                // Centering uses integer division, so an odd leftover leaves one pixel more on the
                // far side.
                iImgDstX1 = (iPanelWidth - iImgDstWidth) / 2;
                iImgDstY1 = (iPanelHeight - iImgDstHeight) / 2;
                iImgDstX2 = (iPanelWidth + iImgDstWidth) / 2;
                iImgDstY2 = (iPanelHeight + iImgDstHeight) / 2;

                // Each bar fills only the space outside the image; side bars span full height and
                // top and bottom bars full width.
                if (iImgDstX1 > 0)
                {
                    g.setColor(fillColor);
                    g.fillRect(0, 0, iImgDstX1, iPanelHeight);
                }

                if (iImgDstX2 < iPanelWidth)
                {
                    g.setColor(fillColor);
                    g.fillRect(iImgDstX2, 0, iPanelWidth - iImgDstX2, iPanelHeight);
                }

                if (iImgDstY1 > 0)
                {
                    g.setColor(fillColor);
                    g.fillRect(0, 0, iPanelWidth, iImgDstY1);
                }

                if (iImgDstY2 < iPanelHeight)
                {
                    g.setColor(fillColor);
                    g.fillRect(0, iImgDstY2, iPanelWidth, iPanelHeight - iImgDstY2);
                }

                // Skips the draw when scaling rounds a side to zero, as in a very thin panel.
                if (iImgDstX1 < iImgDstX2 && iImgDstY1 < iImgDstY2)
                    g.drawImage(img, iImgDstX1, iImgDstY1, iImgDstWidth, iImgDstHeight, null);
            }
        }
    }
}
