package com.zennenia.tc.param.scim;

import java.util.Collection;

/*
TODO:
  1) @throws annotations
*/
record ValidationErrorDto(String fieldName, Collection<String> attributeNames) {
}
