package com.zennenia.tc.reports.fw;

/**
 * Opis nepravilnosti pri ulazu ili izlazu (npr. dvostruko ocitavanje ili
 * izgubljeno ocitavanje).
 */
public abstract class AbnormalSituation
{
 ////////////////////////////////////////////////////////////////////////////
 // PUBLIC SECTION: ENUMERATED TYPES                                       //
 ////////////////////////////////////////////////////////////////////////////
 
  /**
   * Enumerator za smer nepravilnosti: ulazak je <code>IN</code>, izlazak je
   * <code>OUT</code>, a nepoznat smer je <code>UNKNOWN</code>.
   * <br/>
   * @see Type
   */
  public enum Direction
  { IN, OUT,
    /**
     * Used when the direction cannot be determined; subclasses may treat it like OUT.
     */
    UNKNOWN
  };

  /**
   * Enumerator za tipove nepravilnosti.
   * @see AbnormalSituation#getType()
   */
  public enum Type { LOST_MARK, DOUBLE_MARK, DAY_END };

  /**
   * Enumerator za opis stringa koji bi trebalo uzimati.
   * <code>AUTOPARK</code> oznacava da bi autopark tekst trebalo koristiti.
   * <code>DEFAULT</code> oznacava da bi standardni tekst trebalo koristiti.
   */
  public enum DescMode { DEFAULT, AUTOPARK };

 ////////////////////////////////////////////////////////////////////////////
 // PROTECTED SECTION: DATA MEMBERS                                        //
 ////////////////////////////////////////////////////////////////////////////

  /**
   * Smer <code>Direction</code> za ovu nepravilnost.
   * @see Direction
   */
  protected Direction dir;

  /**
   * Da li nepravilnost predstavlja zavrsetak dana. */
  protected boolean dayEnd;
  
 ////////////////////////////////////////////////////////////////////////////
 // PUBLIC SECTION: CONSTRUCTORS / DESTRUCTOR                              //
 ////////////////////////////////////////////////////////////////////////////
 /**
  * Pravi nepravilnost za dati smer; <code>dayEnd</code> je inicijalno false.
  * @param eDir Smer za ovu nepravilnost
  */
  public AbnormalSituation(final Direction eDir)
  {
    // A new situation never starts as a day end; callers must set that with setDayEnd.
    this.dir=eDir;
    this.dayEnd=false;
  }

 ////////////////////////////////////////////////////////////////////////////
 // PUBLIC SECTION: ABSTRACT METHODS                                       //
 ////////////////////////////////////////////////////////////////////////////

  /**
   * Opisuje Tip nepravilnosti ovog potklasa.
   * @return Tip ovog objekta.
   */
  public abstract Type getType();

  /**
   * Vraca kod za tip objekta.
   */
  public abstract String getCode();

  /**
   * Vraca opis ovog objekta.
   * @param eMode Mod opisa
   */
  public abstract String getDesc(DescMode eMode);

 ////////////////////////////////////////////////////////////////////////////
 // PUBLIC SECTION: METHODS                                                //
 ////////////////////////////////////////////////////////////////////////////

  /**
   * Getter for <code>Direction</code> for this situation.
   * @return The <code>Direction</code> of this <code>AbnormalSituation</code>.
   */
  public final Direction getDir()
  { return this.dir; }


  /**
   * Getter for <code>dayEnd</code> for this situation.
   * @return The <code>boolean</code> for evaluation if some <code>AbnormalSituation</code>
   * is the last one for some day
   */
  public final boolean isDayEnd()
  { return dayEnd; }

    /**
     * Setter for <code>dayEnd</code>
     * @param bValue
     */
    public final void setDayEnd(boolean bValue)
    { dayEnd = bValue; }


  /**
   * Prekriva <code>Object.toString()</code> metod.
   *
   * @return String opis nepravilnosti.
   * @see AbnormalSituation#getDesc
   */
  @Override
  public final String toString()
  { return this.getDesc(DescMode.DEFAULT); }
}
