/*
 * Static facade that stores session parameters in Configuration, under keys scoped to the current
 * server host and user. Every getter and setter joins an optional path and a name with ".", then
 * prefixes the result with getCfgParamsPrefix(). Each write flushes the configuration straight
 * away. The single instance is created lazily on the first get().
 */
package com.zennenia.tc;

import com.zennenia.tc.server.ServerConnectionConfigurationProvider;
import com.zennenia.tc.users.ActiveUser;

/**
 * Session data storage, currently based on cfg file.
 */
public class Session
{
  public static final String SESSION_PARAMS_PREFIX = "Session";
  private static Session instance = null;

  private Session()
  {
  }

  public static Session get()
  {
    if( instance == null )
      instance = new Session();
    return instance;
  }

  public static String getParam( String sParamName )
  {
    return get().getParamImpl( sParamName );
  }

  /**
   * A null path leaves the name unchanged; otherwise the key becomes "path.name".
   */
  public static String getParam( String sParamPath, String sParamName )
  {
    if( sParamPath != null )
      sParamName = sParamPath + "." + sParamName;
    return getParam( sParamName );
  }

  public static int getParamI( String sParamName )
  {
    String s = getParam( sParamName );
    // Returns -1 when the parameter is missing or does not parse as an int; parse failures are
    // also logged.
    int r = -1;
    if( s != null )
    {
      try
      {
        r = Integer.parseInt( s );
      }
      catch( Exception xE )
      {
        Common.logException( xE );
      }
    }
    return r;
  }

  public static int getParamI( String sParamPath, String sParamName )
  {
    if( sParamPath != null )
      sParamName = sParamPath + "." + sParamName;
    return getParamI( sParamName );
  }

  public static void setParam( String sParamName, String sParamValue )
  {
    get().setParamImpl( sParamName, sParamValue );
  }

  public static void setParam( String sParamPath, String sParamName, String sParamValue )
  {
    if( sParamPath != null )
      sParamName = sParamPath + "." + sParamName;
    setParam( sParamName, sParamValue );
  }

  public static void setParam( String sParamName, int iParamValue )
  {
    setParam( sParamName, Integer.toString( iParamValue ) );
  }

  public static void setParam( String sParamPath, String sParamName, int iParamValue )
  {
    setParam( sParamPath, sParamName, Integer.toString( iParamValue ) );
  }

  private String getParamImpl( String sParamName )
  {
    return Configuration.get().getValue( getCfgParamsPrefix() + "." + sParamName );
  }

  private void setParamImpl( String sParamName, String sParamValue )
  {
    Configuration.get().setValue( getCfgParamsPrefix() + "." + sParamName, sParamValue );
    // Flushes after every single write, so each setParam call pushes its change through at once.
    Configuration.get().flush();
  }

  private String getCfgParamsPrefix()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( SESSION_PARAMS_PREFIX );
    sb.append( "." );
    String sServer = ServerConnectionConfigurationProvider.getServerConfiguration().getServerHost();
    if( sServer == null )
      sb.append( "null" );
    else
    {
      if( "localhost".equals( sServer ) )
        sServer = "127.0.0.1";
      sb.append( "\"" );
      sb.append( sServer );
      sb.append( "\"" );
    }
    sb.append( "." );
    if( ActiveUser.getId() < 0 )
      sb.append( "null" );
    else
      sb.append( ActiveUser.getId() );
    return sb.toString();
  }
}
