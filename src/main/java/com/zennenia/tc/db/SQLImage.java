package com.zennenia.tc.db;

import com.zennenia.tc.Common;
import com.zennenia.tc.cache.Cache;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Provides handy services for photo scaling, image comparing and BufferedImage
 * to byte array conversion etc.
 */
public class SQLImage
{
    protected BufferedImage image;
    protected String format;

    public BufferedImage getImage()
    {
        return image;
    }

    public String getFormat()
    {
        return format;
    }

    public Dimension getDimension()
    {
        return new Dimension(image.getWidth(),image.getHeight());
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }

    public SQLImage(Image image)
    {
        this.image=null;
        // The image is redrawn into an opaque RGB buffer, so any alpha is dropped. The format is
        // set to jpeg, which getRaster will later use to encode.
        BufferedImage bimage=new BufferedImage(image.getWidth(null),image.getHeight(null),BufferedImage.TYPE_INT_RGB);
        Graphics2D gr=bimage.createGraphics();
        gr.drawImage(image,0,0,null);
        gr.dispose();
        this.image=bimage;
        format="jpeg";
    }

    /**
     * Never throws. Undecodable bytes are logged and give a white width-by-height ARGB image with
     * a null format.
     */
    public SQLImage(int width, int height, byte[] raster)
    {
        image = null;
        try (MemoryCacheImageInputStream stream = new MemoryCacheImageInputStream(new ByteArrayInputStream(raster)))
        {
            loadFromStream(stream);
        } catch (Exception e)
        {
            Common.logException(e);
            image = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0,0,width,height);
        }
    }

    public SQLImage(byte[] raster) throws IOException
    {
        image=null;
        // Null input is rejected. An empty array gets through here, finds no reader, and fails in
        // loadFromStream.
        if (raster==null)
            throw new IOException("raster byte array is empty");
        try
        {
            try (MemoryCacheImageInputStream stream=new MemoryCacheImageInputStream(new ByteArrayInputStream(raster)))
            {
                loadFromStream(stream);
            }
        }
        catch (Exception e)
        {
            Common.logException(e);
            throw e;
        }
    }

    public SQLImage(ImageInputStream stream) throws IOException
    {
        loadFromStream(stream);
    }

    private void loadFromStream(ImageInputStream stream) throws IOException
    {
        // Only the first reader that claims the stream is tried, and only image 0 is decoded.
        Iterator<ImageReader> iter=ImageIO.getImageReaders(stream);
        if (!iter.hasNext())
            throw new IOException("no registered ImageReader claims to be able to read the stream");

        //we've got our first reader
        ImageReader reader=iter.next();
        ImageReadParam param=reader.getDefaultReadParam();
        // seekForwardOnly and ignoreMetadata are both true, because a single forward read is all
        // that is needed.
        reader.setInput(stream,true,true);
        try
        {
            image=reader.read(0,param);
            format=reader.getFormatName();
        }
        finally
        {
            reader.dispose();
        }
    }

    /**
     * Returns null if encoding fails. It can also be empty when ImageIO has no writer for the
     * format, because write() then returns false without throwing.
     */
    public byte[] getRaster()
    {
        try
        {
            // Width times height is only an initial buffer capacity. The stream grows as needed.
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(image.getWidth() * image.getHeight()))
            {
                try (MemoryCacheImageOutputStream imageOutputStream = new MemoryCacheImageOutputStream(outputStream))
                {
                    ImageIO.write(image, format, imageOutputStream);
                    // The bytes are taken before the image stream is closed. Check that
                    // MemoryCacheImageOutputStream has flushed to the buffer by this point.
                    return outputStream.toByteArray();
                }
            }
        }
        catch(Exception e)
        {
            Common.logException(e);
            return null;
        }
    }

    /**
     * Resizes the image
     * @param targetSize new size
     * @return scaled instance
     */
    public SQLImage getScaledInstance(Dimension targetSize)
    {
        // The scaled image is drawn into ARGB, but the SQLImage(Image) constructor then copies it
        // to RGB with the jpeg format.
        Image scaled=image.getScaledInstance((int)targetSize.getWidth(),(int)targetSize.getHeight(),Image.SCALE_AREA_AVERAGING);
        BufferedImage dstImg=new BufferedImage((int)targetSize.getWidth(),(int)targetSize.getHeight(),BufferedImage.TYPE_INT_ARGB);
        Graphics dstGraphics=dstImg.getGraphics();
        dstGraphics.drawImage(scaled,0,0,null);
        return new SQLImage(dstImg);
    }

    /**
     * Calculates and returns recommended raster size based on DPI and size in inches
     * @param originalSize - originalSize in pixels
     * @param originalDPI - original resolution
     * @param recommendedDPI - recommended DPI
     * @param minimumDPI - minimum DPI
     * @param maxRasterLength - maximum length of raster array
     * @return new size or null
     */
    public static Dimension getRecommendedRasterSize(Dimension originalSize, double originalDPI,
                                                     int recommendedDPI, int minimumDPI, int maxRasterLength)
    {
        // Null is returned for non-positive inputs or a zero-sized original.
        if (originalDPI<=0 || recommendedDPI<=0 || minimumDPI<=0 || maxRasterLength<=0 || originalSize.getWidth()==0 || originalSize.getHeight()==0)
            return null;
        // The DPI is never raised above the original. The minimum is lowered as well, so it stays
        // at or below the recommended DPI.
        if (recommendedDPI>originalDPI)
        {
            recommendedDPI=(int)originalDPI;
            if (minimumDPI>recommendedDPI)
                minimumDPI=recommendedDPI;
        }
        double orgWidthInch=originalSize.getWidth()/originalDPI;
        double orgHeightInch=originalSize.getHeight()/originalDPI;
        double ar=orgHeightInch/orgWidthInch;
        int dstWidth=(int)(orgWidthInch*recommendedDPI+0.5);
        // The width is capped so that width × width × ar ≤ maxRasterLength. Example: 2000×1000 px
        // at 200 dpi, recommended 300 dpi, max 1,000,000 gives 10×5 in, ar 0.5, width 2000, cap
        // sqrt(2,000,000)=1414, so the result is 1414×707.
        int maxRasterWidth=(int)Math.sqrt(maxRasterLength/ar);
        if (dstWidth>maxRasterWidth) dstWidth=maxRasterWidth;
        double dstDPI=dstWidth/orgWidthInch;
        if (dstDPI<minimumDPI)
            return null;
        int dstHeight=(int)(dstWidth*ar);
        return new Dimension(dstWidth,dstHeight);
    } 
    
    /**
     * Compares two dimensions
     * @param dim1 dimension to compare
     * @param dim2 dimension to compare
     * @param acceptableDiff acceptable difference
     * @return if two dimensions have similar aspect ratios
     */
    public static boolean compareAspectRatio(Dimension dim1, Dimension dim2, double acceptableDiff)
    {
        double w1=dim1.getWidth();
        double h1=dim1.getHeight();
        double w2=dim2.getWidth();
        double h2=dim2.getHeight();
        // A zero side counts as a match, which avoids dividing by zero.
        if (w1==0 || h1==0 || w2==0 || h2==0)
            return true;
        double h2d=w2*(h1/w1);
        double w2d=h2*(w1/h1);
        // Both ratios are 1 for identical aspect ratios. Example: 100×50 against 200×110 gives h2m
        // ≈ 0.909 and w2m = 1.1.
        double h2m=h2d/h2;
        double w2m=w2d/w2;
        return Math.abs(w2m-1)<=acceptableDiff && Math.abs(h2m-1)<= acceptableDiff;
    }
    
    /**
     * Calculates new size of image that fits given bounds
     * @param originalSize - original dimension
     * @param bounds - container bounds
     * @return if allowEnlarge is false and originalSize is smaller than bounds, result will be equal to originalSize.
     * Result will have one dimension equal to 'bounds' and another smaller or equal
     * In any case result aspect ratio will be equal to original one
     */
    public static Dimension getSizeToFit(Dimension originalSize, Dimension bounds, boolean allowEnlarge)
    {
        int wo=(int)originalSize.getWidth();
        int ho=(int)originalSize.getHeight();
        int wb=(int)bounds.getWidth();
        int hb=(int)bounds.getHeight();
        if (wo==0 || ho==0 || wb==0 || hb==0)
            return null;
        double ws=(double)wb/wo;
        double hs=(double)hb/ho;
        // Uses the smaller scale, so both sides fit. Example: 400×300 into 200×200 gives s 0.5, so
        // 200×150.
        double s=Math.min(ws,hs);
        // Without enlargement, smaller images keep their size.
        if (s>1.0 && !allowEnlarge)
            s=1.0;
        return new Dimension((int)((wo*s)+0.5),(int)((ho*s)+0.5));
    }

    /**
     * Calculates new size of image that fits given bounds
     * @param originalSize - original dimension
     * @param bounds - container bounds
     * @return Result will have one dimension equal to 'bounds' and another smaller or equal
     * Result will have aspect ratio of original
     */
    public static Dimension getSizeToFit(Dimension originalSize, Dimension bounds)
    {
        return getSizeToFit(originalSize,bounds,true);
    }
    
    /**
     * Retrieves the scaled preview photo 
     * @param id number of photo
     * @param bounds bounds of preview
     * @param defaultImage default photo
     * @return preview photo, scaled
     */
    public static SQLImage getPreviewPhoto(int id, Dimension bounds, BufferedImage defaultImage)
    {
        SQLImage srcImg;
        try
        {
            byte[] jpeg = Cache.get().getData(Cache.DataType.OBJPHOTO_TH,id,Cache.UpdateRule.BLOCK_AND_LOAD,null);
            srcImg=new SQLImage(jpeg);
        }
        catch (Exception e)
        {
            //retrieved photo is unavailable, use default
            if (defaultImage==null)
                return null;
            srcImg=new SQLImage(defaultImage);
        }
        Dimension srcDim=srcImg.getDimension();
        Dimension dstDim=SQLImage.getSizeToFit(srcDim,bounds);
        return srcImg.getScaledInstance(dstDim);
    }

    public static SQLImage getPreviewGuestPhoto(int id, Dimension bounds)
    {
        SQLImage srcImg;
        try
        {
            byte[] jpeg = Cache.get().getData(Cache.DataType.GUESTPHOTO_TH,id,Cache.UpdateRule.BLOCK_AND_LOAD,null);
            srcImg=new SQLImage(jpeg);
        }
        catch (Exception e)
        {
            return null;
        }
        Dimension srcDim=srcImg.getDimension();
        Dimension dstDim=SQLImage.getSizeToFit(srcDim,bounds);
        return srcImg.getScaledInstance(dstDim);
    }

    /**
     * Retrieves the scaled default photo
     * @param bounds bounds of preview
     * @param defaultImage default photo
     * @return preview photo, scaled
     */
    public static SQLImage getPreviewDefaultPhoto(Dimension bounds, BufferedImage defaultImage)
    {
        SQLImage srcImg=new SQLImage(defaultImage);
        Dimension srcDim=srcImg.getDimension();
        Dimension dstDim=SQLImage.getSizeToFit(srcDim,bounds);
        return srcImg.getScaledInstance(dstDim);
    }

    /**
     * Resizes the image but makes sure not to enlarge it
     * @param bounds Bounds to fit into
     * @return Scaled or current image
     */
    public SQLImage resizeToFit(Dimension bounds)
    {
        Dimension srcSize=new Dimension(this.image.getWidth(null),this.image.getHeight(null));
        // The image is returned as it is when it already fits in both sides, so no copy is made.
        if (srcSize.getWidth()<=bounds.getWidth() && srcSize.getHeight()<=bounds.getHeight())
            return this;
        Dimension dstSize=SQLImage.getSizeToFit(srcSize,bounds,false);
        return this.getScaledInstance(dstSize);
    }

    public SQLImage getSubimage(int x, int y, int w, int h)
    {
        // The subimage shares its pixels with this image, but the constructor below redraws it
        // into a new RGB buffer with the jpeg format.
        BufferedImage newImage=image.getSubimage(x,y,w,h);
        return new SQLImage(newImage);
    }
}
