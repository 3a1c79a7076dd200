/*
 * Immutable pairing of an empId with a devId; record equality and hashing use both ints.
 */
package com.zennenia.tc.db.orm.entities;

public record Devbinding(int empId, int devId)
{

}
