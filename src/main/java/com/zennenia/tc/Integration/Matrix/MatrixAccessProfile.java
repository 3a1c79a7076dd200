package com.zennenia.tc.Integration.Matrix;

import lombok.Value;

/**
 * An access profile of the Matrix system (MATRIX_ACCESSPROFILES row); equal when ID and name
 * match.
 */
@Value
public class MatrixAccessProfile {
    int id;
    String name;
}
