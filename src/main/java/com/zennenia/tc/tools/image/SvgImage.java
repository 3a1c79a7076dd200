/*
 * Wraps an SVG diagram, loaded into the shared SVGCache universe, as an AnyImage and draws it
 * scaled, and optionally rotated, into a target rectangle. Each load registers its stream under a
 * unique name taken from an atomic counter, then fetches the diagram by the URI it gets back.
 * Rendering changes the Graphics2D transform for the duration of the draw and then restores the
 * one it saved.
 */
package com.zennenia.tc.tools.image;

import com.zennenia.tc.Common;
import com.kitfox.svg.SVGDiagram;

import java.awt.geom.AffineTransform;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

public class SvgImage implements AnyImage {
    
    /**
     * Shared by all instances and threads. getAndIncrement gives each load a distinct name, such
     * as image0 then image1, so concurrent loads never register under the same name in the shared
     * universe.
     */
    public static AtomicInteger imageNameCounter = new AtomicInteger(0);

    private com.kitfox.svg.SVGDiagram diagram;

    /**
     * Leaves diagram null; only load yields a usable instance, since fromBytes does nothing.
     */
    public SvgImage() {
    }
    private SvgImage(com.kitfox.svg.SVGDiagram diagram) {
        this.diagram = diagram;
    }

    @Override
    public double getWidth() {
        return this.diagram.getWidth();
    }
    @Override
    public double getHeight() {
        return this.diagram.getHeight();
    }
    
    @Override
    public void render(java.awt.Graphics2D g, int x, int y, int w, int h) {
        // A zero width or height returns early, before a zero scale factor would collapse the
        // transform.
        if(w == 0 || h == 0) return;
        AffineTransform originalAT = null;
        try {
            originalAT = g.getTransform();

            g.translate(x, y);
            // Maps the diagram's natural size onto the target box: a 100 × 50 diagram drawn at 200
            // × 150 gets scale factors 2.0 and 3.0. The int is divided by a double, so nothing is
            // truncated.
            g.scale(w / this.getWidth(), h / this.getHeight());
            /* render */
            this.diagram.render(g);
        } catch(Exception e) {
            Common.logException(e);
            System.out.println(e);
        } finally {
            if (originalAT != null) {
                // Restored on every path, including exceptions from the renderer, so later drawing
                // on g starts from the caller's transform.
                g.setTransform(originalAT);
            }
        }
    }

    @Override
    public void render(java.awt.Graphics2D g, int x, int y, int w, int h, double angle) {
        AffineTransform originalAT = null;
        try {
            originalAT = g.getTransform();

            g.translate(x, y);
            g.scale(w / this.getWidth(), h / this.getHeight());
            // The rotation is applied after the scale, so it pivots on the diagram's centre in its
            // own units, which lands on the centre of the target box.
            g.rotate(angle, this.getWidth() / 2, this.getHeight() / 2);
            /* render */
            this.diagram.render(g);
        } catch(Exception e) {
            Common.logException(e);
            System.out.println(e);
        } finally {
            if(originalAT != null) {
                g.setTransform(originalAT);
            }
        }
    }
    
    @Override
    public void render(java.awt.Graphics2D g, int x, int y) {
        // Rounds the natural size to whole pixels and uses the scaling overload, so the diagram
        // draws at scale 1.
        this.render(g, x, y, (int) Math.round(this.getWidth()), (int) Math.round(this.getHeight()));
    }

    public static SvgImage load(java.io.InputStream stream) throws java.io.IOException {
        // The stream is handed to the universe under the next counter name, and the returned URI
        // is then used to look up the parsed diagram.
        URI uri = com.kitfox.svg.SVGCache.getSVGUniverse()
                .loadSVG(stream, "image" + Integer.toString(getNextImageCounter()));
        SVGDiagram diagram = com.kitfox.svg.SVGCache.getSVGUniverse().getDiagram(uri);
        return new SvgImage(diagram);
    }
    public static SvgImage load(java.net.URL url) throws java.io.IOException {
        return load(url.openStream());
    }

    private static int getNextImageCounter() {
        // Atomically increment the value and return the previous value
        return imageNameCounter.getAndIncrement();
    }

    /**
     * The bytes are ignored, so an SvgImage made with the no-argument constructor keeps a null
     * diagram.
     */
    @Override
    public void fromBytes(byte[] bytes) {
        // Not supported
    }
}
