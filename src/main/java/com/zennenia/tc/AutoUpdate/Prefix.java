/*
 * Pairs a prefix kind with a name, where each kind returns its own label through
 * getPrefixTypeString. The no-argument constructor gives a local prefix with an empty name.
 */
package com.zennenia.tc.AutoUpdate;

public class Prefix
{
  public static enum PrefixType
  {
    SERVER_PREFIX
    {
      @Override
      public String getPrefixTypeString()
      {
        return "ServerPrefix";
      }
    },

    LOCAL_PREFIX
    {
      @Override
      public String getPrefixTypeString()
      {
        return "LocalPrefix";
      }
    };

    public abstract String getPrefixTypeString();
  }

  private PrefixType type;
  private String name;

  public Prefix(PrefixType type, String name)
  {
    this.type = type;
    this.name = name;
  }

  public Prefix()
  {
    this(PrefixType.LOCAL_PREFIX, "");
  }

  public PrefixType getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }
}
