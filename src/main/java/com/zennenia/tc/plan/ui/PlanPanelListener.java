/*
 * Callbacks for zoom changes and requests to show a floor by id.
 */
package com.zennenia.tc.plan.ui;

public interface PlanPanelListener
{
  void onZoomChanged();
  void onFloorChangeRequested(int floorId);
}
