/*
 * Converts between the upgrade service's models and the table's ViewData records, and supplies the
 * initial ViewState. Service archives become unchanged rows with their build info, while locally
 * chosen files become rows queued for upload, with placeholder text until they are uploaded. Rows
 * are turned back into upload and remove requests when changes are committed.
 */
package com.zennenia.tc.param.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.hwtab.upgrade.model.DebugOptions;
import com.zennenia.tc.hwtab.upgrade.model.FwVersion;
import com.zennenia.tc.hwtab.upgrade.model.McuArchiveInfo;
import com.zennenia.tc.hwtab.upgrade.model.request.RemoveFilesRequest;
import com.zennenia.tc.hwtab.upgrade.model.request.UploadFileRequest;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

final class HwParamTabHelper {

    /**
     * Placeholder shown in the version, hash and build number columns of files that are not yet
     * uploaded.
     */
    private static final String NEED_APPLY = Common.getStr("HwParamTab.NeedApply");

    /**
     * Starts on the progress card with no rows and no error, so the tab's buttons stay disabled
     * until the first load completes.
     */
    static ViewState getDefaultViewState() {
        return new ViewState(
                ViewState.ActiveCard.PROGRESS,
                false,
                Collections.emptyList(),
                Collections.emptySet()
        );
    }

    static ViewData getViewData(McuArchiveInfo archiveInfo) {
        String fileName = archiveInfo.mcuArchiveName();
        FwVersion buildInfo = archiveInfo.buildInfo();
        // The build number is stored as text, like the other columns; debug options are parsed
        // only if present, else options is null, which keeps the extra-info button disabled for
        // this row.
        return new ViewData(
                fileName,
                buildInfo.version(),
                buildInfo.buildHash(),
                String.valueOf(buildInfo.buildNumber()),
                Optional.ofNullable(buildInfo.debugOptions()).map(DebugOptions::parse).orElse(null),
                null,
                ViewData.PersistingState.NOT_CHANGE
        );
    }

    static ViewData getViewData(File file) {
        // A local file has no build info until the service processes it, so three columns get the
        // placeholder and the row is marked PERSIST for the next commit.
        return new ViewData(
                file.getName(),
                NEED_APPLY,
                NEED_APPLY,
                NEED_APPLY,
                null,
                file,
                ViewData.PersistingState.PERSIST
        );
    }

    static UploadFileRequest getUploadRequest(ViewData data) {
        return new UploadFileRequest(data.file());
    }

    static RemoveFilesRequest getRemoveRequest(Collection<ViewData> files) {
        // Files are removed by name; two rows with the same name collapse into one name in the
        // request.
        Set<String> fileNames = files.stream().map(ViewData::fileName).collect(Collectors.toSet());
        return new RemoveFilesRequest(fileNames);
    }
}
