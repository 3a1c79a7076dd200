/*
 * Holds binary encodings of one access rule for formats 4, 5 and 6. The rule is either given
 * directly or loaded by the item's id from the repository on first use. getData checks the
 * version, fills that version's slot lazily through encodeRule with a zero access-point mask, and
 * returns a copy with the caller's mask added. clear empties the slots so the next getData encodes
 * again.
 */
package com.zennenia.tc.rules;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.AccessRule;
import com.zennenia.tc.db.orm.repository.AccessRuleRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;

public class RuleDataItemBinCache {

  private AccessRule rule = null;

  private byte[] v4binData = null;
  private byte[] v5binData = null;
  private byte[] v6binData = null;

  public RuleDataItemBinCache(AccessRule rule) {
    this.rule = rule;
  }

  /**
   * Cache of a rules tab item: the rule is encoded as stored in the database under the item's id,
   * read when first needed.
   */
  public RuleDataItemBinCache(RuleDataItem item) {
    this.item = item;
  }

  private RuleDataItem item = null;

  public void clear() {
    // An item's rule is read again after the item changed.
    if (item != null) rule = null;
    v4binData = null;
    v5binData = null;
    v6binData = null;
  }

  public byte[] getData(int apMask, int ver) {
    if (ver != 4 && ver != 5 && ver != 6) Common.fatalErrorNoOwner("ASSERT: ver!=4 && ver!=5 && ver!=6");
    updateCache(ver);
    byte[] binData = null;
    if (ver == 4) binData = v4binData;
    if (ver == 5) binData = v5binData;
    if (ver == 6) binData = v6binData;
    // This is null when no rule was found or encodeRule refused it. Nothing is cached then, so the
    // next call tries again.
    if (binData == null) return null;
    // The copy keeps the cached bytes free of any caller's mask. Byte 9 holds iFlags2, whose low
    // nibble is the access-point mask. That nibble is already 0x0F when powerIdx is 15, so ORing
    // leaves it unchanged.
    byte[] r = new byte[binData.length];
    System.arraycopy(binData, 0, r, 0, r.length);
    r[9] |= apMask & 0x0F;
    return r;
  }

  private void updateCache(int ver) {
    if (ver == 4 && v4binData != null) return;
    if (ver == 5 && v5binData != null) return;
    if (ver == 6 && v6binData != null) return;
    // This runs only for item-based caches whose rule is not yet loaded, or was dropped by clear.
    if (rule == null && item != null)
      rule = RepositoryProvider.getInstance().getRepository(AccessRuleRepo.class).getAccessRule(item.getId());
    if (rule == null) return;
    byte[] binDataNew = RuleDataItemBinCacheCommon.encodeRule(rule, 0, ver);
    if (binDataNew == null) {
      return;
    }
    if (ver == 4) v4binData = binDataNew;
    if (ver == 5) v5binData = binDataNew;
    if (ver == 6) v6binData = binDataNew;
  }
}
