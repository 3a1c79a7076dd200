/*
 * Pairs a query's text with its result columns; clone shares the immutable text and clones the
 * column set.
 */
package com.zennenia.tc.param.extdbsyncV2.onec;

public class Query {
  public String text = "";
  public ColumnSet resultColumns = new ColumnSet();


  @Override public Query clone()  {
    final Query r = new Query();

    r.text = this.text;
    r.resultColumns = this.resultColumns.clone();

    return r;
  }

  }
