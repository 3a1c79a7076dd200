/*
 * Import messages: either one spreadsheet row of Apache POI cells, or a completion marker; sealing
 * allows no other kinds.
 */
package com.zennenia.tc.fileimport.model.core;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;

public sealed interface ImportMessage permits ImportMessage.RowMessage, ImportMessage.CompleteMessage {

  record RowMessage(List<Cell> row) implements ImportMessage {}
  record CompleteMessage() implements ImportMessage {}

}
