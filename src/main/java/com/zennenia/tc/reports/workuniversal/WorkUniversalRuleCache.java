/*
 * Holds one shared RuleCache behind a lazily created single instance, so callers reach the same
 * rule lookups through get() and can reset them all with clear().
 */
package com.zennenia.tc.reports.workuniversal;

import com.zennenia.tc.rules.RuleCache;
import com.zennenia.tc.rules.RuleDataItem;

public class WorkUniversalRuleCache
{
  private static WorkUniversalRuleCache instance=null;
  private RuleCache ruleCache=new RuleCache();
  private WorkUniversalRuleCache()
  {
  }
  public static WorkUniversalRuleCache get()
  {
    if (instance==null)
    {
      instance=new WorkUniversalRuleCache();
    }
    return instance;
  }
  public RuleDataItem getRule(int iRuleId)
  {
    return ruleCache.get(iRuleId);
  }
  public void clear()
  {
    ruleCache.clear();
  }
}
