/*
 * Loads a role model from the file path given as the command argument and hands it to
 * RolesUtils.updateRoleModel. The path must exist, be a regular file and be readable. The file is
 * then parsed and validated, and only a model that passes every check is stored. Parsing and
 * validation failures surface as IllegalStateException with a short message, and encoding and JSON
 * errors are wrapped so their cause is kept. Each step is logged through Common.log.
 */
package com.zennenia.tc.adminui.cli.roles;

import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.cli.CLIHelper;
import com.zennenia.tc.adminui.cli.CommandHandler;
import com.zennenia.tc.param.operatorrights.RoleModel;
import com.zennenia.tc.param.operatorrights.RolesUtils;
import com.fasterxml.jackson.core.JacksonException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UploadRolesCommandHandler implements CommandHandler {

    @Override
    public void run(String command) throws Exception {
        Common.log("Roles uploading is invoked. Command: " + command);
        if (!CLIHelper.checkDb()) {
            return;
        }
        // The whole argument is taken as the path, so spaces stay part of the file name.
        Path path = Path.of(command);
        Common.log("Trying to read the role model file with path: " + path);
        // A missing path and a directory both give FileNotFoundException. An existing file that
        // cannot be read gives SecurityException instead.
        if (Files.exists(path) && Files.isRegularFile(path)) {
            if (Files.isReadable(path)) {
                Common.log("Reading the role model from the file.");
                RoleModel roleModel = readRoleModel(path);
                Common.log("The role model was read from the file. The role model version: " + roleModel.getVersion());
                Common.log("Validating the role model.");
                validateRoleModel(roleModel);
                Common.log("The role model is valid.");
                // This is reached only after validateRoleModel has returned without throwing.
                RolesUtils.updateRoleModel(roleModel);
                System.out.println("Role model was uploaded successfully.");
                Common.log("Roles uploading is completed. Command: " + command);
            } else {
                throw new SecurityException("No permission to read file.");
            }
        } else {
            throw new FileNotFoundException("File not found or it's a directory.");
        }
    }

    @Override
    public String getHelp() {
        return "\"upload\" to load a new role model from a JSON file.";
    }

    @Override
    public String getCommand() {
        return "upload";
    }

    /**
     * MalformedInputException is itself an IOException, so it is caught before JacksonException
     * and wrapped. Any other IOException from reading propagates unchanged.
     */
    private RoleModel readRoleModel(Path path) throws IOException {
        try {
            return RolesUtils.readRoleModelFromFile(path);
        } catch (MalformedInputException exception) {
            throw new IllegalStateException("Invalid encoding.", exception);
        } catch (JacksonException exception) {
            throw new IllegalStateException("Invalid JSON file.", exception);
        }
    }

    /**
     * The checks run in order: a non-empty version, at least one role, then the name rules. The
     * first failure stops the upload.
     */
    private void validateRoleModel(RoleModel roleModel) {
        if (roleModel.getVersion() == null || roleModel.getVersion().isEmpty()) {
            throw new IllegalStateException("Field 'version' cannot be empty.");
        }
        if (roleModel.getRoles() == null || roleModel.getRoles().isEmpty()) {
            throw new IllegalStateException("The file not contain roles.");
        }
        validateRoleNames(roleModel);
    }

    private void validateRoleNames(RoleModel roleModel) {
        // Counts roles per name, rejecting blank or overlong names along the way
        Map<String, Long> map = roleModel.getRoles().stream()
                .collect(Collectors.groupingBy(item -> {
                    // This runs as the grouping key for every role, so one bad name aborts the
                    // whole collect. isBlank also rejects names made only of spaces.
                    if (item.getName() == null || item.getName().isBlank()) {
                        throw new IllegalStateException("The file contains roles with empty or null names.");
                    }
                    if (item.getName().length() > 255) {
                        throw new IllegalStateException("The file contains roles with a name longer than 255 characters.");
                    }
                    return item.getName();
                }, Collectors.counting()));

        // For the names admin, viewer and admin, the counts are admin=2 and viewer=1, so
        // duplicates is ["admin"] and the upload fails. Matching is exact, so "Admin" and "admin"
        // count separately.
        List<String> duplicates = map.entrySet().stream()
                .filter(e -> e.getValue() > 1)
                .map(Map.Entry::getKey)
                .toList();

        if (!duplicates.isEmpty()) {
            throw new IllegalStateException("There are the same role's names.");
        }
    }
}
