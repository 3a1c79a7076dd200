/*
 * Holds a car record's applId, lpNumber, model, color and comment.
 */
package com.zennenia.tc.fileimport.model.core.entities;

public record GuestApplCarEntity(int applId, String lpNumber, String model, String color, String comment) {
}
