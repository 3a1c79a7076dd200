/*
 * Plain holder of one employee's fields; the id starts at -1 and each string starts empty.
 */
package com.zennenia.tc.reports.fw;

// Информация о сотруднике
public class EmployeeData {
    public int     m_iId = -1;
    public String  m_sName = "";
    public String  m_sNumber = "";
    public String  m_sPos = "";
    public String  m_sDep = "";
}
