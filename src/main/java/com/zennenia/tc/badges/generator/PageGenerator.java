/*
 * Loads the available employee records, optionally limited to an id set, and turns each into one
 * or two badge records. It then draws them with cached badge templates in one of three modes: a
 * single scaled preview image, BMP page files laid out by PageLayout, or a Java print job.
 * generate drives the whole run: it fills badgeSourceData, then calls generateBadge for each
 * record, which uses ensureHavePage to advance the page state held in nextPageNum,
 * badgeIndexInPage and currentPage. In printer mode nothing is drawn during that loop; pages are
 * only mapped to record indices, and printPage later lets PrintInterface draw each page on demand.
 * The preview and print settings must be set before generate is called.
 */
package com.zennenia.tc.badges.generator;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.badges.base.Badge;
import com.zennenia.tc.badges.base.BadgeSourceData;
import com.zennenia.tc.badges.base.BadgesOverviewData;
import com.zennenia.tc.badges.ui.CordEditor;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.logdb.IdFilter;
import com.zennenia.tc.param.badges.BadgePrintConfigItem;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.ResolutionSyntax;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.PrinterResolution;
import javax.swing.JDialog;

public class PageGenerator
{
    /**
     * Unit conversion factors; PT_IN_INCH turns inch sizes into the 1/72-inch units that Paper
     * expects.
     */
    public static final double MM_IN_INCH = 25.4;
    public static final double PT_IN_INCH = 72.0;

    /**
     * Parent for error and info dialogs, also passed to each Badge template that is loaded.
     */
    JDialog owner;
    Vector<PageGeneratorProgressListener> progressListeners = new Vector<PageGeneratorProgressListener>();
    protected File targetDir;
    /**
     * Employee ids handed to IdFilter in generate to restrict which employees get badges.
     */
    protected HashSet<Integer> personal;
    protected PageLayout layout;
    protected boolean linesBetweenBadges;
    protected BadgePrintConfigItem printConfig = null;

    /**
     * One entry per badge to produce; its position here is the index that pageToBadgesIndex stores
     * and that PrintInterface looks up.
     */
    protected Vector<BadgeSourceData> badgeSourceData = new Vector<BadgeSourceData>();
    /**
     * In file mode, the number used in the next BMP file name, incremented on each flush; in
     * printer mode, the index of the page currently being filled.
     */
    protected int nextPageNum = 0;
    /**
     * Layout slot for the next badge, reset to 0 whenever a page starts and again in
     * PrintInterface.print before a page is drawn.
     */
    protected int badgeIndexInPage = 0;
    /**
     * Page image used only in file mode; null while no page is open.
     */
    protected BufferedImage currentPage = null;
    /**
     * Template cache keyed by badge id, filled by getBadge.
     */
    protected Hashtable<Integer, Badge> badges = new Hashtable<Integer, Badge>();
    protected GenerateMode generateMode;

    /**
     * Page number to indices into badgeSourceData, built by generate in printer mode and read by
     * PrintInterface.print.
     */
    protected HashMap<Integer, Vector<Integer>> pageToBadgesIndex= new HashMap<Integer, Vector<Integer>>();
    /**
     * Running record counter in printer mode; it grows by one per record, so it matches the
     * record's position in badgeSourceData.
     */
    protected int badgeIndex = 0;
    
    /**
     * Set by printPage when the page-size option swaps the page to landscape; generateBadgeToPrint
     * then draws ROTATED slots upright.
     */
    protected boolean rotationCanceled = false;

    protected BadgesOverviewData badgesOverviewData = null;

    private String printerName = "";
    
    /**
     * Template id used for every record in preview mode in place of the employee's own badge ids.
     */
    private int previewBadgeId = -1;
    private int previewWidth = 800;
    private int previewHeight = 600;
    /**
     * Overwritten for each record in preview mode, so after generate it holds the last record's
     * image, or null if that record's template could not be drawn.
     */
    private BufferedImage previewResultImage = null;
    
    /**
     * Only stores the settings and fetches the shared overview data holder; employee data is read
     * later, in generate.
     */
    public PageGenerator(JDialog owner, File targetDir, String printerName, HashSet<Integer> personal,
                         PageLayout layout, boolean linesBetweenBadges)
    {
        this.owner = owner;
        this.targetDir = targetDir;
        this.printerName = printerName;
        this.personal = personal;
        this.layout = layout;
        this.linesBetweenBadges = linesBetweenBadges;
        if(badgesOverviewData == null)
        {
            badgesOverviewData = Database.getBadgeDataHolder();
        }
        else
        {
            badgesOverviewData.downloadFromDb();
        }
    }

    public void setPreviewBadgeId(int value) {
        this.previewBadgeId = value;
    }
    
    public void setPreviewSize(int w, int h) {
        this.previewWidth = w;
        this.previewHeight = h;
    }
    public BufferedImage getPreviewResultImage() {
        return previewResultImage;
    }
    
    public void setPrintConfig(BadgePrintConfigItem printConfig)
    {
        this.printConfig = printConfig;
    }
    
    public void addProgressListener(PageGeneratorProgressListener l)
    {
        progressListeners.add(l);
    }

    /**
     * Called before each record is drawn, so with 3 records the listeners see (0,3), (1,3), (2,3)
     * and never processed equal to total.
     */
    protected void fireProgress(int badgesProcessed, int badgesInTotal)
    {
        for(PageGeneratorProgressListener l: progressListeners)
            l.onProgress(badgesProcessed, badgesInTotal);
    }

    /**
     * Reads the records, renders each one in the chosen mode, then writes the final page to file
     * or starts the print job.
     */
    public void generate(GenerateMode generateMode)
    {
        // A layout that holds no badges per page ends the run, except in preview mode, which never
        // uses the layout.
        if((layout != null) && (layout.getItemsPerPage() < 1) &&
           (generateMode != GenerateMode.PREVIEW))
            return;
        
        this.generateMode = generateMode;

        badgeSourceData.clear();
        SqlConnection sqlConnection = null;
        
        // When canBeOptimized is true the ids go into the SQL IN list; otherwise every available
        // employee is read and filtered row by row below.
        IdFilter idFilter = new IdFilter();
        idFilter.setActive(true);
        idFilter.setIdSet(personal);
        
        try
        {
            sqlConnection = SqlPool.alloc();

            ResultSet sqlRes = sqlConnection.query("SELECT ID,PARENT_ID,NAME,POS,TABID,DESCRIPTION,BADGE,BADGEB,EXPTIME,CODEKEYTIME,TABID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP'" +
                                                   (idFilter.canBeOptimized() ? " AND ID IN ("+idFilter.getWhereList()+")" : ""));
            while(sqlRes.next())
            {
                int emp = sqlRes.getInt("ID");
                // Rows outside the id set are skipped here only when the filter was not pushed
                // into the query.
                if(!idFilter.canBeOptimized() && !idFilter.isFiltered(emp)) continue;

                String name = Common.bytesToStr(sqlRes.getBytes("NAME"));
                int depId = sqlRes.getInt("PARENT_ID");
                String pos = Common.bytesToStr(sqlRes.getBytes("POS"));
                String num = Common.bytesToStr(sqlRes.getBytes("TABID")); 
                String desc = Common.bytesToStr(sqlRes.getBytes("DESCRIPTION")); 
                int badgeId = sqlRes.getInt("BADGE");
                int badgeIdB = sqlRes.getInt("BADGEB");
                Timestamp expTime = sqlRes.getTimestamp("EXPTIME");
                Timestamp issueTime = sqlRes.getTimestamp("CODEKEYTIME");
                // The TABID column is also read as an int for the bar code; if that read throws,
                // the exception is logged and barCode stays 0.
                int barCode = 0;
                try {
                    barCode = sqlRes.getInt("TABID");
                } catch (Exception ex) {
                    Common.logException(ex);
                }
                // Preview mode makes one record per employee with previewBadgeId; the other modes
                // make one record for BADGE and a second for BADGEB when that id is positive.
                if(this.generateMode == GenerateMode.PREVIEW) {
                    BadgeSourceData record = new BadgeSourceData(emp, depId, name, num, pos, desc, previewBadgeId, expTime, issueTime, barCode);
                    badgeSourceData.add(record);
                } else {
                    BadgeSourceData record = new BadgeSourceData(emp, depId, name, num, pos, desc, badgeId, expTime, issueTime, barCode);
                    badgeSourceData.add(record);
                    if (badgeIdB > 0) {
                        BadgeSourceData recordB = new BadgeSourceData(emp, depId, name, num, pos, desc, badgeIdB, expTime, issueTime, barCode);
                        badgeSourceData.add(recordB);
                    }
                }
            }

            // Department rows give the names for each record's parent id; a department that is not
            // found leaves an empty name.
            sqlRes = sqlConnection.query("SELECT ID,NAME FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='DEP'");
            HashMap<Integer, String> depNames = new HashMap<Integer, String>();
            while(sqlRes.next())
                depNames.put(new Integer(sqlRes.getInt("ID")), Common.bytesToStr(sqlRes.getBytes("NAME")));
            for(BadgeSourceData x: badgeSourceData)
            {
                String depName = depNames.get(new Integer(x.getDepId()));
                if(depName == null) depName = "";
                x.setDepName(depName);
            }
        }
        catch(SQLException xE)
        {
            // Records collected before the failure stay in badgeSourceData and are still rendered
            // by the loop below.
            Common.logException(xE);
            Common.error(owner, Common.getStr("Common.errorAccessingDb"));
        }
        finally
        {
            // The pooled connection is returned whether the queries succeeded or not.
            SqlPool.release(sqlConnection);
        }

        int total = badgeSourceData.size();
        int processed=0;
        for(BadgeSourceData x:badgeSourceData)
        {
            fireProgress(processed, total);

            generateBadge(x);//generate badge itself
            processed++;
            
            if(this.generateMode == GenerateMode.PREVIEW) this.generatePreviewImage(x);
            
            if( this.generateMode == GenerateMode.IMAGE_TO_PRINTER)
            {
                // Appends this record to page nextPageNum, which ensureHavePage has already
                // advanced once the previous page filled. With 2 badges per page and 5 records,
                // the pages become 0:[0,1], 1:[2,3], 2:[4], and nextPageNum ends at 2.
                if(pageToBadgesIndex.get(nextPageNum) == null)
                    pageToBadgesIndex.put(nextPageNum, new Vector<Integer>());
                Vector<Integer> tmp = pageToBadgesIndex.get(nextPageNum);
                tmp.add(badgeIndex);
                pageToBadgesIndex.put(nextPageNum, tmp);
                ++badgeIndex;
            }
        }

        // File mode still holds a partly or fully drawn last page that must be written; printer
        // mode prints only after every page has been mapped.
        if(this.generateMode == GenerateMode.IMAGE_TO_FILE)
            flushPage();
        else
            if(this.generateMode == GenerateMode.IMAGE_TO_PRINTER)
            {
                printPage();
            }
    }

    /**
     * Makes sure the next badge has a slot: it opens a white page image when file mode has none,
     * and when the slot count reaches getItemsPerPage it either writes the page and opens a fresh
     * one (file mode) or moves on to the next page number (printer mode).
     */
    protected void ensureHavePage()
    {
        if(this.generateMode == GenerateMode.PREVIEW)
            return;
        
        // The first page in file mode is created here and the method returns, since a fresh page
        // always has free slots.
        if((this.generateMode == GenerateMode.IMAGE_TO_FILE) &&
                (currentPage == null))
        {
            currentPage = new BufferedImage(layout.getPageWidth(), layout.getPageHeight(), BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = (Graphics2D)currentPage.getGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0,0, currentPage.getWidth() + 1, currentPage.getHeight() + 1);
            badgeIndexInPage = 0;
            return;
        }
        // Example with 4 badges per page: the fifth badge finds badgeIndexInPage at 4, so a new
        // page is started before it takes slot 0.
        if(badgeIndexInPage >= layout.getItemsPerPage())
        {
            if(this.generateMode == GenerateMode.IMAGE_TO_FILE)
            {
                flushPage();
                currentPage = new BufferedImage(layout.getPageWidth(), layout.getPageHeight(), BufferedImage.TYPE_3BYTE_BGR);
                Graphics2D g = (Graphics2D)currentPage.getGraphics();
                g.setColor(Color.WHITE);
                g.fillRect(0,0, currentPage.getWidth() + 1, currentPage.getHeight() + 1);
                badgeIndexInPage = 0;
            }
            else if(this.generateMode == GenerateMode.IMAGE_TO_PRINTER) //printer
            {
                badgeIndexInPage = 0;
                nextPageNum++;
            }
        }

    }

    /**
     * Writes currentPage as a BMP named from nextPageNum with four-digit zero padding, so page 7
     * becomes badges-0007.bmp, then clears the page state and advances the number.
     */
    protected void flushPage()
    {
        if(currentPage == null) return;
        
        Formatter formatter = new Formatter();
        String file = formatter.format("badges-%04d.bmp", nextPageNum).toString();
        formatter.close();

        String fn = targetDir.toString() + "\\" + file.toString();
        try
        {
            File f = new File(fn);
            // A file that already exists is reused and overwritten by ImageIO.write; createNewFile
            // runs only for a new name.
            if(!f.exists())
                if(!f.createNewFile())
                {
                    Common.error(owner, Common.getStr("Badges.Generator.errorCreatingImageFileExistAlready"));
                    return;
                }
            ImageIO.write(currentPage, "bmp", f);
        }
        catch(IOException xE)
        {
            Common.error(owner, Common.getStr("Badges.Generator.errorCreatingImageFile") + " "+xE);
        }
        // Reached after a write error too, so the page number still advances and the next page
        // gets a new name.
        currentPage = null;
        badgeIndexInPage = 0;
        nextPageNum++;
    }
    /**
     * Printable given to the print job, which calls print with page indices from 0 upward until
     * NO_SUCH_PAGE is returned.
     */
    public class PrintInterface implements Printable 
    {
        @Override
        public int print(Graphics graphicsObj, PageFormat pageForm, int pageNo) 
        {
            // Any index with no mapped badges ends the job; the debug option logs the paper and
            // page format the job supplied.
            if(pageNo > nextPageNum || pageToBadgesIndex.get(pageNo)== null)
            {
                if(Configuration.get().getValueBoolean("BadgePrint.DebugEnabled"))
                {
                    Common.log("PRINTER print() - Paper: width=" + pageForm.getPaper().getWidth() +
                                                 ", height=" + pageForm.getPaper().getHeight() +
                                                 ", imageableX=" + pageForm.getPaper().getImageableX() +
                                                 ", ImageableY=" + pageForm.getPaper().getImageableY() +
                                                 ", imageableWidth=" + pageForm.getPaper().getImageableWidth() +
                                                 ", imageableHeight=" + pageForm.getPaper().getImageableHeight());

                    Common.log("PRINTER print() - PageFormat: width=" + pageForm.getWidth() +
                                                     ", height=" + pageForm.getHeight() +
                                                     ", imageableX=" + pageForm.getImageableX() +
                                                     ", imageableY=" + pageForm.getImageableY() +
                                                     ", imageableWidth=" + pageForm.getImageableWidth() +
                                                     ", imageableHeight=" + pageForm.getImageableHeight());
                }
                return Printable.NO_SUCH_PAGE;
            }
            
            Graphics2D obj2D = (Graphics2D)graphicsObj;
            AffineTransform t0 = obj2D.getTransform();

            // Scales so that 254 drawing units span 72 points, one inch, which puts the layout's
            // coordinates in 1/254-inch units on the page.
            double scale = 72. / 254.;
            AffineTransform tX = AffineTransform.getScaleInstance(scale, scale);
            tX.concatenate(t0);
            obj2D.setTransform(tX);

            // The print system may call print several times for the same page, so the slot counter
            // restarts here to place the page's badges in slots 0..n-1 on every call.
            badgeIndexInPage = 0;
            for(int i=0;i < pageToBadgesIndex.get(pageNo).size();i++)
                generateBadgeToPrint(badgeSourceData.get(pageToBadgesIndex.get(pageNo).get(i)), obj2D);

            // Restores the job's own transform after drawing.
            obj2D.setTransform(t0);
            // возвращаем следующий статус страницы
            return Printable.PAGE_EXISTS; 
        }

    }
    /**
     * Picks the printer named printerName, else the default printer, else tells the user and
     * returns. It then builds the media area, resolution and paper format and runs the job with
     * PrintInterface.
     */
    protected void printPage()
    {
        PrintService printer = null;
        PrintService[] printers = PrinterJob.lookupPrintServices();
        for(PrintService ps: printers)
            if((ps.getName() != null) && (ps.getName().equals(printerName)))
            {
                printer = ps;
                break;
            }
        if(printer == null)
        {
            if(PrintServiceLookup.lookupDefaultPrintService() == null)
            {
                Common.info(owner, Common.getStr("Badges.Generator.Print.Inaccessible"));
                return;
            }
            printer = PrintServiceLookup.lookupDefaultPrintService();
        }
        
        int pageWidth = layout.getPageWidth();
        int pageHeight = layout.getPageHeight();
        
        // Optional correction for one-badge portrait pages: width and height are swapped to
        // landscape and rotationCanceled is set. For example, a 600x900 page becomes 900x600.
        if (Configuration.get().getValueBoolean("SmallerThanExpectedPageSizeFixEnabled")) 
        {
            if ((layout.getItemsPerPage() == 1) && layout.getPageHeight() > layout.getPageWidth()) 
            {
                this.rotationCanceled = true;
                pageWidth = Math.max(layout.getPageWidth(), layout.getPageHeight());
                pageHeight = Math.min(layout.getPageWidth(), layout.getPageHeight());
            }
        }
        
        HashPrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
        
        // Layout pixels divided by CordEditor.getPixPerInch give inches, then times 25.4 give
        // whole millimetres, truncated toward zero.
        MediaPrintableArea area = new MediaPrintableArea(0 ,
                                                         0, 
                                                         (int)(((double)pageWidth / CordEditor.getPixPerInch()) * 25.4), 
                                                         (int)(((double)pageHeight / CordEditor.getPixPerInch()) * 25.4), 
                                                         MediaPrintableArea.MM);
        
        attributes.add(area);
        
        // A positive ForceDpi value requests that resolution on both axes; zero or less leaves the
        // printer's own choice.
        if(Configuration.get().getValueInt("BadgePrint.ForceDpi") > 0) 
        {
            attributes.add(new PrinterResolution(Configuration.get().getValueInt("BadgePrint.ForceDpi"), 
                                                 Configuration.get().getValueInt("BadgePrint.ForceDpi"), 
                                                ResolutionSyntax.DPI));
        }
        attributes.add(Chromaticity.COLOR);
        
       
        PageFormat pageFormat = new PageFormat();
        
        Paper paper = new Paper();
        
        // Paper size in points, found as inches times 72; for example, 850 pixels at 100 pixels
        // per inch give 8.5 inches, or 612 points.
        paper.setSize((double)pageWidth / CordEditor.getPixPerInch() * PT_IN_INCH,
                      (double)pageHeight / CordEditor.getPixPerInch() * PT_IN_INCH);
        
        // The imageable area starts at the paper's origin, covers its full width and is 10 points
        // taller than the paper.
        paper.setImageableArea(0, 
                        0, 
                        (int)(((double)pageWidth / CordEditor.getPixPerInch()) * PT_IN_INCH), 
                        (int)(((double)pageHeight / CordEditor.getPixPerInch()) * PT_IN_INCH) + 10);
        pageFormat.setPaper(paper);
        
        // The debug option logs the chosen printer, the area, the paper and every attribute value
        // the printer supports for each doc flavor.
        if(Configuration.get().getValueBoolean("BadgePrint.DebugEnabled"))
        {
            Common.log("PRINTER - Printer name: " + printer.getName());
            Common.log("PRINTER - Area: " + area);
            
            Common.log("PRINTER - Paper: width=" + paper.getWidth() +
                                         ", height=" + paper.getHeight() +
                                         ", imageableX=" + paper.getImageableX() +
                                         ", ImageableY=" + paper.getImageableY() +
                                         ", imageableWidth=" + paper.getImageableWidth() +
                                         ", imageableHeight=" + paper.getImageableHeight());
            
            Class<?>[] categories = printer.getSupportedAttributeCategories();
            DocFlavor[] flavors = printer.getSupportedDocFlavors();
            AttributeSet aset  = printer.getAttributes();
 
            Object value;
            for (Class<?> category: categories) {
               for (DocFlavor flavor: flavors) {
                  value = printer.getSupportedAttributeValues(
                     (Class) category, flavor, aset);
                  if (value != null) {
                     if (value instanceof Attribute) {
                         Attribute attribute = (Attribute)value;
                        Common.log("PRINTER " + "- Attribute name: " +  attribute.getName() + ". Value: " + attribute.toString());
                     } else if (value instanceof Attribute[]) {
                        Attribute a[] = (Attribute[])value;
                        for (Attribute attribute : a) {
                           Common.log("PRINTER " + "- Attribute name: " +  attribute.getName() + ". Value: " + attribute.toString());
                       }
                     }
                  }
               }
            }
        }
        
        // print(attributes) makes the job call PrintInterface.print for each page; a
        // PrinterException is only logged and written to standard output, with no dialog.
        PrinterJob printJob = PrinterJob.getPrinterJob();
        
        try
        {
            printJob.setPrintService(printer);
            printJob.setCopies(1);
            printJob.setJobName(Common.getStr("Badges.Generator.Print.JobName"));
            
            printJob.setPrintable(new PrintInterface(), pageFormat);
            printJob.print(attributes);
        }
        catch(PrinterException xE)
        {
            Common.logException(xE);
            System.out.println(xE.getMessage());
        }
    }

    public Badge getBadge(int badgeId)
    {
        // Templates are cached by id; a template that fails to load is not cached, so this
        // lookup returns null and later lookups try again.
        Badge r = badges.get(new Integer(badgeId));
        if(r == null)
        {
            try
            {
                r = new Badge(owner, badgeId);
            }
            catch(Exception xE)
            {
                Common.logException(xE);
            }
            if(r != null)
                badges.put(new Integer(badgeId), r);
        }
        return r;
    }

    /**
     * File mode draws the badge into currentPage at its layout slot. Printer mode only counts the
     * slot so that page breaks line up with pageToBadgesIndex, and preview mode draws nothing
     * here.
     */
    protected void generateBadge(BadgeSourceData data)
    {
        ensureHavePage();
        
        if(this.generateMode == GenerateMode.IMAGE_TO_PRINTER)
        {
            badgeIndexInPage++;
            return;
        }
        if(this.generateMode == GenerateMode.PREVIEW) 
        {
            return;
        }
        
        // The slot is used up before the template check, so a missing template leaves an empty
        // slot instead of shifting the badges after it.
        PageLayout.BadgeLayout badgeLayout = layout.getItemLayout(badgeIndexInPage++);
        int x = badgeLayout.getX();
        int y = badgeLayout.getY();
        PageLayout.BadgeOrientation o = badgeLayout.getOrientation();
        
        int badgeId = data.getBadgeId();
        Badge badge = getBadge(badgeId);
        if(badge == null) return;

        
        Graphics2D g = (Graphics2D)currentPage.getGraphics();
        if(o == PageLayout.BadgeOrientation.ROTATED)
        {
            // Draw rotated on a copy of the graphics context.
            Graphics2D g1 = (Graphics2D)g.create();
            
            // Maps template point (u,v) to (x+v, y+badgeWidth-u), a quarter turn that makes the
            // template's width run upward from y+badgeWidth to y and its height run right from x.
            AffineTransform at = new AffineTransform(0, -1, 1, 0, x, y + layout.getBadgeWidth());
            g1.setTransform(at);
            badge.render(null, data, g1, 0, 0, 0, 0, null);
        }
        else
        {
            badge.render(null, data, g, x, y, 0, 0, null);
        }

        // The outline box has width and height swapped for rotated slots, to match the turned
        // badge.
        if(linesBetweenBadges)
        {
            int w = (o == PageLayout.BadgeOrientation.ROTATED) ? layout.getBadgeHeight() : layout.getBadgeWidth();
            int h = (o == PageLayout.BadgeOrientation.ROTATED) ? layout.getBadgeWidth() : layout.getBadgeHeight();
            g.setColor(Color.BLACK);
            g.drawRect(x, y, w, h);
        }
    }

    
    /**
     * Counterpart of generateBadge for the printer: it draws one badge onto the job's Graphics
     * with printConfig. The rotation is concatenated onto the current transform, so the point
     * scale set in PrintInterface.print stays in effect.
     */
    protected void generateBadgeToPrint(BadgeSourceData data, Graphics2D g)
    {
        PageLayout.BadgeLayout badgeLayout = layout.getItemLayout(badgeIndexInPage++);
        int x = badgeLayout.getX();
        int y = badgeLayout.getY();
        PageLayout.BadgeOrientation o = badgeLayout.getOrientation();
        
        int badgeId = data.getBadgeId();
        Badge badge = getBadge(badgeId);
        if(badge == null) return;

        // When rotationCanceled is set, ROTATED slots are drawn upright and outlined with
        // unswapped sizes.
        if((o == PageLayout.BadgeOrientation.ROTATED) && !rotationCanceled)
        {
            // Draw rotated on a copy of the graphics context.
            Graphics2D g1 = (Graphics2D)g.create();
            
            AffineTransform at = new AffineTransform(0, -1, 1, 0, x, y + layout.getBadgeWidth());
            AffineTransform af = g1.getTransform();
            af.concatenate(at);
            g1.setTransform(af);
            badge.render(printConfig, data, g1, 0, 0, 0, 0, null);
        }
        else
        {
            badge.render(printConfig, data, g, x, y, 0, 0, null);
        }

        if(linesBetweenBadges)
        {
            int w = ((o == PageLayout.BadgeOrientation.ROTATED) && !rotationCanceled) ? layout.getBadgeHeight() : layout.getBadgeWidth();
            int h = ((o == PageLayout.BadgeOrientation.ROTATED) && !rotationCanceled) ? layout.getBadgeWidth() : layout.getBadgeHeight();
            g.setColor(Color.BLACK);
            g.drawRect(x, y, w, h);
        }
    }
    
    
    /**
     * Fits the template into previewWidth x previewHeight while keeping its aspect ratio. For
     * example, an 800x600 preview with a 540x860 template is height-bound: the image is 377x600,
     * the scale is 600/860, about 0.698, and printDpi is 600/(860/254), about 177.
     */
    private void generatePreviewImage(BadgeSourceData data)
    {
        int badgeId = data.getBadgeId();
        Badge badge = getBadge(badgeId);
        this.previewResultImage = null;
        if(badge == null) return;

        double badgeWidth = badge.getWidth();
        double badgeHeight = badge.getHeight();
        
        // A template with a width or height below 1 would make the aspect ratio and DPI
        // meaningless, so no image is made.
        if(badgeWidth < 1. || badgeHeight < 1.)
            return;
        
        double previewAr = (double)previewWidth / (double)previewHeight;
        double badgeAr = badgeWidth / badgeHeight;
        
        double targetWidth;
        double targetHeight;
        double printDpi;
        
        if(previewAr >= badgeAr)
        {
            //preview is wider than badge template, vertical dimension used to calculate DPI
            targetWidth = badgeAr * previewHeight;
            targetHeight = previewHeight;
            printDpi = targetHeight / (badgeHeight / 254.);
        } else {
            //preview is taller than badge template, horizontal dimension used to calculate DPI
            targetWidth = previewWidth;
            targetHeight = previewWidth / badgeAr;
            printDpi = targetWidth / (badgeWidth / 254.);
        }

        // Sizes are rounded to the nearest pixel.
        previewResultImage = new BufferedImage((int)(targetWidth + 0.5), (int)(targetHeight + 0.5), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = (Graphics2D)previewResultImage.getGraphics();
        
        double scaleFactor = targetWidth / badgeWidth;
        
        // A local print config carrying the template size and the computed DPI; it is used instead
        // of the printPage configuration.
        BadgePrintConfigItem printConfig = new BadgePrintConfigItem();
        printConfig.setTemplateWidth(badge.getWidth());
        printConfig.setTemplateHeight(badge.getHeight());
        printConfig.setPrintDpi((int)(printDpi + 0.5));
        
        AffineTransform at = new AffineTransform(scaleFactor, 0, 0, scaleFactor, 0, 0);
        g.setTransform(at);
        badge.render(printConfig, data, g, 0, 0, 0, 0, null);
    }
    
}
