@NullMarked
package com.zennenia.tc.Integration.VideoChannelSelector.hikcentral.model;

import org.jspecify.annotations.NullMarked;
