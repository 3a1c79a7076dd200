/*
 * Names the board variant of serial controllers from the sub-branch id. Any branch that isn't
 * serial yields null, and an unlisted sub-branch id such as 5 yields "BoardVariant=5".
 */
package com.zennenia.tc.unit1.fw;

public class BoardVariantInfo {
    public static String getBoardVariantName(int branchId, int subBranchId) {
        if (!ControllerInfo.isSerialController(branchId)) {
            return null;
        }

        if (subBranchId == 0) {
            return "STM32H753";
        } else if (subBranchId == 1) {
            return "STM32H743";
        } else if (subBranchId == 2) {
            return "STM32F4";
        } else {
            return String.format("BoardVariant=%d", subBranchId);
        }
    }
}
