/*
 * Moves biometric templates from BS_TEMPLATES and EL_TEMPLATES into the single BIO_TEMPLATES
 * table, tagging each row with a type, and then drops the two source tables. One connection reads
 * the source rows while the other does every delete, insert and drop, so writes never touch the
 * open result set. Any exception is logged and returns false, and both connections are closed
 * either way.
 */
package com.zennenia.tc.adminui.dbservice.customupdate232;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.sql.ResultSet;

public class CustomUpdate232
{
    public static boolean execute()
    {
        SqlConnection xConnection1 = null;   // Соединение с БД для чтения данных
        SqlConnection xConnection2 = null;   // Соединение с БД для записи данных
        try
        {
            xConnection1 = SqlConnectionFactory.createSqlConnection();
            xConnection2 = SqlConnectionFactory.createSqlConnection();
            // The target is cleared first so that a repeated run does not add duplicate rows on
            // top of an earlier attempt.
            xConnection2.update("DELETE FROM BIO_TEMPLATES");
            ResultSet rs1 = xConnection1.query("SELECT EMP_ID,TEMPLATE FROM BS_TEMPLATES");
            while ( rs1.next() )
            {
                int empId=rs1.getInt("EMP_ID");
                byte[] data=rs1.getBytes("TEMPLATE");
                // Rows with an id below 1 or a null or empty template are skipped.
                if ( empId>=1 && data!=null && data.length>=1 )
                    xConnection2.update(String.format("INSERT INTO BIO_TEMPLATES (EMP_ID,TYPE,TEMPLATE) VALUES (%d,'BS_FP',?)",empId),new Object[]{data});
            }
            rs1 = xConnection1.query("SELECT EMP_ID,TEMPLATE_I1,TEMPLATE_M1,TEMPLATE_I2,TEMPLATE_M2 FROM EL_TEMPLATES");
            while ( rs1.next() )
            {
                int empId=rs1.getInt("EMP_ID");
                byte[] i1=rs1.getBytes("TEMPLATE_I1");
                byte[] m1=rs1.getBytes("TEMPLATE_M1");
                byte[] i2=rs1.getBytes("TEMPLATE_I2");
                byte[] m2=rs1.getBytes("TEMPLATE_M2");
                // One missing or empty part drops the whole row, because the combined template
                // needs all four parts.
                if ( !(empId>=1 && i1!=null && i1.length>=1 && m1!=null && m1.length>=1 && i2!=null && i2.length>=1 && m2!=null && m2.length>=1) )
                    continue;
                // Parts are joined in the order I1, M1, I2, M2. With lengths 3, 2, 4 and 1, the
                // array is 10 bytes and pos ends at 10.
                byte[] data = new byte[i1.length+m1.length+i2.length+m2.length];
                int pos=0;
                System.arraycopy(i1,0,data,pos,i1.length); pos+=i1.length;
                System.arraycopy(m1,0,data,pos,m1.length); pos+=m1.length;
                System.arraycopy(i2,0,data,pos,i2.length); pos+=i2.length;
                System.arraycopy(m2,0,data,pos,m2.length); pos+=m2.length;
                if ( pos!=data.length ) Common.fatalErrorNoOwner("ASSERT: pos!=data.length");
                xConnection2.update(String.format("INSERT INTO BIO_TEMPLATES (EMP_ID,TYPE,TEMPLATE) VALUES (%d,'EL',?)",empId),new Object[]{data});
            }
            // The source tables are dropped only after both copy loops finish without an
            // exception.
            xConnection2.update("DROP TABLE BS_TEMPLATES");
            xConnection2.update("DROP TABLE EL_TEMPLATES");
        }
        catch (Exception e)
        {
            Common.logException(e);
            return false;
        }
        finally
        {
            if ( xConnection1!=null )
            {
                xConnection1.close();
                xConnection1 = null;
            }
            if ( xConnection2!=null )
            {
                xConnection2.close();
                xConnection2 = null;
            }
        }
        return true;
    }
}
