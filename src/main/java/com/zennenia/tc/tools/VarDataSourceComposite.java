/*
 * Chains several variable sources so one lookup checks each in the order they were added.
 */
package com.zennenia.tc.tools;

import java.util.ArrayList;

// Composite variable data source.
// For searching in multiple sources

public class VarDataSourceComposite implements StringVarDataSource
{
   ArrayList<StringVarDataSource> data = new ArrayList<StringVarDataSource>();
   
   public void add( StringVarDataSource s )
   {
      data.add( s );
   }
   
   public String getVarValue( String varName )
   {
      for( StringVarDataSource x : data )
      {
         // The first non-null value wins, so earlier-added sources shadow later ones; null means
         // no source knows the name.
         String s = x.getVarValue( varName );
         if ( s != null )
            return s;
      }
      
      return null;
   }
   
}
