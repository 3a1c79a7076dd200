package com.zennenia.tc.reports.fw;

import com.zennenia.tc.Common;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Nepravilnost dvostrukog ocitavanja: isti smer je zabelezen vise puta
 * zaredom.
 */
public class DoubleMark extends AbnormalSituation
{
  /** Vremena (u <code>long</code> formatu) kada su se desili dupli znakovi. */
  protected LinkedList<Long> dates;

  ////////////////////////////////////////////////////////////////////////////
 // PUBLIC SECTION: CONSTRUCTORS / DESTRUCTOR                              //
 ////////////////////////////////////////////////////////////////////////////

  /**
  * Pravi novu instancu klase <code>DoubleMark</code>.
  *
  * @param eDir Smer nepravilnosti
  *
  */
 public DoubleMark(Direction eDir)
 {
    super(eDir);
    // Starts with an empty list; addDate only appends, so the times keep insertion order.
    this.dates = new LinkedList<Long>();
  }

 ////////////////////////////////////////////////////////////////////////////
 // PUBLIC SECTION: METHODS IMPLEMENTING ABSTRACT METHODS                  //
 ////////////////////////////////////////////////////////////////////////////

  /**
   * Vraca kod za tip objekta, zavisno od smera.
   */
  @Override
  public final String getCode()
  {
    // Any direction other than IN, UNKNOWN included, gets the OUT code.
    if (this.dir == AbnormalSituation.Direction.IN)
    { return Common.getStr("reports.doubleMark.in.code"); }
    else
    { return Common.getStr("reports.doubleMark.out.code"); }
  }

  /**
   * Vraca tip nepravilnosti: <code>DOUBLE_MARK</code>.
   */
  @Override
  public final Type getType()
  { return AbnormalSituation.Type.DOUBLE_MARK; }

  /**
   * Vraca citljiv opis: prefiks, smer u zagradama prema modu, i vremena
   * ocitavanja razdvojena sa "; ".
   *
   * @see DoubleMark
   * @see Type
   */
  @Override
  public String getDesc(DescMode eMode)
  {
    StringBuilder xBuilder = new StringBuilder(128);

    // Prefiks
    xBuilder.append(Common.getStr("reports.doubleMark.desc"));
    xBuilder.append(" (");

    // Opis smera prema modu
    if (this.dir == AbnormalSituation.Direction.IN)
    {
      if (eMode == DescMode.DEFAULT)
      { xBuilder.append(Common.getStr("reports.doubleMark.in.desc.default")); }
      else
      { xBuilder.append(Common.getStr("reports.doubleMark.in.desc.autopark")); }
    }
    else
    {
      // UNKNOWN falls into this OUT branch as well.
      if (eMode == DescMode.DEFAULT)
      { xBuilder.append(Common.getStr("reports.doubleMark.out.desc.default")); }
      else
      { xBuilder.append(Common.getStr("reports.doubleMark.out.desc.autopark")); }
    }
    xBuilder.append("): ");

    // Vremena ocitavanja (razdvojena sa ;)
    Iterator<Long> xIter = this.dates.iterator();
    // Puts "; " only between times, so two times give "t1; t2" and an empty list ends right after
    // "): ".
    boolean bFirst = true;
    while (xIter.hasNext())
    {
      if (!bFirst)
      { xBuilder.append("; "); }
      else
      { bFirst = false; }

      xBuilder.append(Common.timeToStr(new Date(xIter.next().longValue())));
    }

    return xBuilder.toString();
  }


 ////////////////////////////////////////////////////////////////////////////
 // PUBLIC SECTION: METHODS                                                //
 ////////////////////////////////////////////////////////////////////////////
  /**
   * Dodaje vreme ocitavanja.
   *
   * @param lDate vreme ocitavanja u <code>long</code> formatu.
   *
   */
  public final void addDate(long lDate)
  { this.dates.add(Long.valueOf(lDate)); }

  /** Getter for the date list.
    * @return <code>LinkedList</code> of <code>Long</code> values.
    * Each value represents a time of duplicated marks.
    */
  public final LinkedList<Long> getDates()
  { return this.dates; }
}
