/**
 * Treats every type use in this package as non-null unless annotated otherwise.
 */
@NullMarked
package com.zennenia.tc.fileimport.presentation.importdialog.contetnt.auto;

import org.jspecify.annotations.NullMarked;
