/*
 * Holds one plan page or catalog entry: its size, scale, background color, optional background
 * image, and whether it is a catalog or belongs to one through its parent id. Rows from a result
 * set fill it, with width, height and scale parsed from text. paint fills the page rectangle, then
 * draws the image, then draws the auto grid when it is turned on. Equality and hash use only the
 * id, so two floors that both still have id -1 are equal.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.Common;
import com.zennenia.tc.cacheddata.CachedData;
import com.zennenia.tc.plan.ui.GeomTools;
import com.zennenia.tc.plan.ui.GridTools;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.tools.image.AnyImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.sql.ResultSet;
import java.sql.SQLException;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PlanFloor {
	
	public static enum PlanFloorType {
		PLAN,
		CATALOG,
	}
	
	private int id = -1;
	private String name = "";
	private int orderIdx = -1;
	private double width = 31.5;
	private double height = 44.55;
	private double scale = 150;
	private Color color = Color.WHITE;
	private CachedData<AnyImage> bgImage = null;
	
	private boolean keepBgImageAr = false;
	
	private int parentId = 0;
	private PlanFloorType type = PlanFloorType.PLAN;

	private boolean modified;
		
	public PlanFloor() {
	}
	
	/**
	 * A catalog gets zero width, height and scale in place of the page defaults.
	 */
	public static PlanFloor createCatalog() {
		PlanFloor catalog = new PlanFloor();
		catalog.type = PlanFloorType.CATALOG;
		
		catalog.width = 0;
		catalog.height = 0;
		catalog.scale = 0;
		
		return catalog;
	}
	
	/**
	 * Throws NumberFormatException when the width, height or scale text is not a number, and
	 * IllegalArgumentException from valueOf when the type text is neither PLAN nor CATALOG.
	 */
	public PlanFloor(ResultSet row) throws SQLException, NumberFormatException {	
		id = row.getInt("ID");
		name = Common.bytesToStr(row.getBytes("NAME"));
		orderIdx = row.getInt("ORDERIDX");
		width = Double.parseDouble(row.getString("WIDTH"));
		height = Double.parseDouble(row.getString("HEIGHT"));
		scale = Double.parseDouble(row.getString("SCALE"));
		// Color(int) reads the value as RGB and makes the color fully opaque.
		color = new Color(row.getInt("COLOR"));
		keepBgImageAr = row.getBoolean("KEEPBGAR");
		
		parentId = row.getInt("parent_id");
		type = PlanFloorType.valueOf(row.getString("type"));
	}

	@Override
	public String toString() {
		return name;
	}
	
	public boolean isCatalog() {
		return type==PlanFloorType.CATALOG;
	}
	
	/**
	 * A catalog returns its own id, and a page returns the id of its parent catalog.
	 */
	public int getCatalogId() {
		return isCatalog() ? id : parentId;
	}
	
	public void paint(RenderingContext rc) {
		Graphics2D g = rc.getGraphics();
		
		Rectangle pageRect = rc.getPageRect();
		g.setColor(color);		
		g.fillRect(pageRect.x, pageRect.y, pageRect.width, pageRect.height);
		
		if(bgImage!=null) {
			// Both hints are saved and put back after drawing, so the image smoothing does not
			// affect later drawing; a null interpolation hint is replaced with nearest neighbor so
			// the restore sets a valid value.
			Object savedRhAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
			Object savedRhInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
			
			if(savedRhInterpolation==null)
				savedRhInterpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;

			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			
			if(keepBgImageAr) {
				// The image is placed in the rectangle that GeomTools computes from the page size
				// and the image's height-to-width ratio, offset by the page origin.
				Rectangle2D.Double imgRect = GeomTools.getOptInnerRectLocation(
						pageRect.width, pageRect.height,
						bgImage.getData().getHeight()/bgImage.getData().getWidth()
					);
				bgImage.getData().render(
					g, 
					pageRect.x+(int)imgRect.x, pageRect.y+(int)imgRect.y, 
					(int)imgRect.width, (int)imgRect.height
				);
			} else {
				// Without keeping the aspect ratio, the image is stretched over the whole page.
				bgImage.getData().render(g, pageRect.x, pageRect.y, pageRect.width, pageRect.height);
			}
			
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedRhAntialiasing);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, savedRhInterpolation);
		}
		
		// The grid is painted last, so it lies over the color and the image.
		if(rc.getShowAutoGrid()) {
			double gridStepM = GridTools.getAutoGridStep(rc);
			GridTools.paintGrid(rc, gridStepM);
		}
		
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;
		PlanFloor planFloor = (PlanFloor) o;
		return id == planFloor.id;
	}

	@Override
	public int hashCode() {
		return id;
	}
	
}
