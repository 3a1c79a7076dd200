@NullMarked
package com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.ui;

import org.jspecify.annotations.NullMarked;
