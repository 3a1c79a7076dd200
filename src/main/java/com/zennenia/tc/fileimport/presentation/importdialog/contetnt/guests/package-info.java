/**
 * Every type in this package is treated as non-null unless it is marked otherwise.
 */
@NullMarked
package com.zennenia.tc.fileimport.presentation.importdialog.contetnt.guests;

import org.jspecify.annotations.NullMarked;

//making all types of this package NonNull by default
