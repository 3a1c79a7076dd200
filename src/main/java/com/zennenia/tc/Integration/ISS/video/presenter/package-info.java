/**
 * Types in this package are non-null unless marked otherwise.
 */
@NullMarked
package com.zennenia.tc.Integration.ISS.video.presenter;

import org.jspecify.annotations.NullMarked;
