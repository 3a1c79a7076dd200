/*
 * Swing panel with a caption, a slider over the integer range [minValue, maxValue] and a value
 * label. The label shows the slider position mapped linearly onto [viewMinValue, viewMaxValue],
 * formatted with viewValueFormat and followed by viewName. Every slider change rebuilds the label
 * first and then sends the raw integer to the entity listeners.
 */
package com.zennenia.tc;

import com.zennenia.tc.tools.editor.EntityNotifier;

import java.awt.Dimension;
import java.util.Formatter;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Compound editor, containing description and slider.
 * View value of an underlying value can be different from internal value.
 */
public class RangeValueEditor extends JPanel implements EntityNotifier<Integer>
{
  protected String    fieldName;
  protected String    viewName;
  /**
   * When non-null, these strings replace the formatted number while the slider sits exactly at
   * minValue or maxValue.
   */
  protected String    specValueMin;
  protected String    specValueMax;
  protected int       minValue;
  protected int       maxValue;
  protected double    viewMinValue;
  protected double    viewMaxValue;
  protected String    viewValueFormat;

  protected JSlider   slider;
  protected JLabel    valueLabel;


  public int getValue()
  {
    return slider.getValue();
  }

  public String getStringValue()
  {
    return valueLabel.getText();
  }

  public void setValue( int iValue )
  {
    slider.setValue( iValue );
  }

  public void setUnitIncrement( int iValue )
  {
    slider.setMajorTickSpacing( iValue );
  }

  protected void updateValueLabel()
  {
    int iVal = getValue();
    if( iVal == minValue && specValueMin != null )
    {
      valueLabel.setText( specValueMin );
      return;
    }
    if( iVal == maxValue && specValueMax != null )
    {
      valueLabel.setText( specValueMax );
      return;
    }
    // Linear mapping example: with range 0..100, view range 0.0..1.0 and the slider at 25, the
    // fraction is 0.25, the view value is 0.25, and the label reads "0.25 " plus viewName under
    // the default format.
    double fVal = ( (double)iVal - minValue ) / ( maxValue - minValue );
    fVal = viewMinValue + fVal * ( viewMaxValue - viewMinValue );
    Formatter xFormatter = new Formatter();
    String sVal = xFormatter.format( viewValueFormat, fVal ).toString();
    valueLabel.setText( sVal + " " + viewName );
  }

  /**
   * Only stores the format, so the label keeps its old text until the slider next changes.
   */
  public void setViewValueFormat( String format )
  {
    viewValueFormat = format;
  }

  public void setSnapToTicks( boolean b )
  {
    slider.setSnapToTicks( b );
  }

  public RangeValueEditor( int iWidth, String sName, String sViewName, int iMinValue, int iMaxValue, double fViewMinValue, double fViewMaxValue, String sSpecValueMin, String sSpecValueMax )
  {
    super();
    viewName = sViewName;
    minValue = iMinValue;
    maxValue = iMaxValue;
    viewMinValue = fViewMinValue;
    viewMaxValue = fViewMaxValue;
    specValueMin = sSpecValueMin;
    specValueMax = sSpecValueMax;
    viewValueFormat = "%3.2f";

    // Uses a null layout with fixed bounds: the caption sits in the top 17 px row, the slider
    // takes the row below, and the rightmost 85 px of that row hold the value label.
    setSize( new Dimension( iWidth, 40 ) );
    setLayout( null );

    JLabel xCaptionLabel = new JLabel( sName );
    add( xCaptionLabel );
    xCaptionLabel.setBounds( 2, 0, iWidth - 4, 17 );

    slider = new JSlider( iMinValue, iMaxValue );
    add( slider );
    slider.setBounds( 2, 17, iWidth - 90, 17 );
    // The label is updated before listeners run, so getStringValue called from a listener already
    // returns the new text.
    slider.addChangeListener( e -> {
      updateValueLabel();
      notifyEntityListeners( getValue() );
    } );

    valueLabel = new JLabel();
    add( valueLabel );
    valueLabel.setBounds( iWidth - 85, 17, 85, 17 );
    // Fills the label at once, because no change event fires during construction.
    updateValueLabel();
  }
}
