/*
 * Finds byte-identical rows in IMGDATA on a background thread, deletes them and reports through
 * the overridable onProgress and onLog hooks. execute first stops sphinxd if it is registered and
 * running. It then walks the images above a persisted last-processed ID and compares each one with
 * every later image, first by MD5 and then by full bytes. Each later duplicate goes into
 * removingIds after its PERSONALIMG references are moved to the kept image. Whether the scan ends
 * normally, through close() or through an error, the finally block saves the resume ID and deletes
 * the collected rows.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Common;
import com.zennenia.tc.adminui.StopSphinxdTask;
import com.zennenia.tc.adminui.servicecntl.ServiceMonitor;
import com.zennenia.tc.adminui.servicecntl.ServiceState;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class RemoveDuplicateImagesTask implements AutoCloseable {

    /**
     * A single worker thread, so one scan never overlaps another; close() shuts it down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    private CompletableFuture<Boolean> executeFuture = null;
    /**
     * Set by close() and checked by both scan loops, which stop at their next row.
     */
    private boolean toBeTerminated = false;

    /**
     * IDs of later copies already matched to a kept image; the scan reads it to skip them and
     * removeCompletedImages reads it to build the DELETE.
     */
    private ArrayList<Integer> removingIds = new ArrayList<>();

    /**
     * Empty hooks for subclasses to override; progress runs from 0 to 100.
     */
    public void onProgress(double progress){};

    public void onLog(String message, boolean isAlarming){};

    public synchronized Future<Boolean> execute(){
        // A second call fails, because the single future would otherwise be overwritten.
        if(executeFuture != null) throw new IllegalStateException("Future is not null!");
        if(AppTypeHolder.getAppType() != AppTypeHolder.AppType.ADMIN_UI &&
                AppTypeHolder.getAppType() != AppTypeHolder.AppType.ADMIN_UI_CMD) {
            throw new IllegalStateException("Unsupported app type: " + AppTypeHolder.getAppType().name());
        }
        executeFuture = new CompletableFuture<>();

        executorService.execute(() -> {
            onProgress(0.0);

            // sphinxd gets up to 10 seconds to stop; if that fails the future completes
            // exceptionally and no image is touched.
            ServiceState.State state = ServiceMonitor.get().getSphinxdState().getState();
            if (state != ServiceState.State.NOT_REGISTERED && state != ServiceState.State.SERVICE_STOPPED) {
                try (StopSphinxdTask stopSphinxdTask = new StopSphinxdTask()) {
                    if (!stopSphinxdTask.executeAndAwait(10L, TimeUnit.SECONDS)) {
                        throw new IllegalStateException("Unable to stop sphinxd after executeAndAwait()");
                    }
                } catch (Exception ex) {
                    executeFuture.completeExceptionally(ex);
                    return;
                }
            }

            SqlConnection connection = SqlPool.alloc();
            int lastId = 0;
            String paramName = "CLEANING_DUPLICATE_IMAGES_LAST_ID";

            try{
                ResultSet result;
                onLog(Common.getStr("AdminUI.Mysql.Service.Advanced.RemoveDuplicateImages.Log.LoadingData"), false);
                // Resume point kept in Globals; it is 0 on the first run, so every image is
                // scanned.
                lastId = Globals.get().computeIfAbsentInt(paramName, () -> 0);
                // Navigable results are required for result.absolute() below, which rewinds the
                // cursor after each inner scan.
                connection.setNavigableResultSet(true);
                result = connection.query("SELECT COUNT(*) AS C FROM IMGDATA WHERE ID>"+lastId);
                result.next();
                int countImages = result.getInt("C");
                // Number of image pairs, used as the progress denominator; 5 images give 5*4/2 =
                // 10 comparisons.
                int countIterations = countImages*(countImages-1)/2;
                result = connection.query("SELECT ID, MD5(DATA) AS CHECKSUM FROM IMGDATA WHERE ID>"+lastId+" ORDER BY ID");
                String tempHash;
                int tempId;
                int iter = 0;
                int iterRow;
                onLog(Common.getStr("AdminUI.Mysql.Service.Advanced.RemoveDuplicateImages.Log.SearchDuplicate"), false);

                while(result.next() && !toBeTerminated){
                    iterRow = result.getRow();
                    onProgress(iter/(double)countIterations*100);
                    tempHash = result.getString("CHECKSUM");
                    tempId = result.getInt("ID");
                    // A row already marked as a duplicate is not compared again, and its remaining
                    // pairs are added to iter; row 2 of 5 adds 3.
                    if(removingIds.contains(tempId)){
                        iter+=countImages-iterRow;
                        continue;
                    }else{
                        // lastId follows the last image used as a comparison base, and that value
                        // is saved as the resume point.
                        lastId = tempId;
                    }
                    // compare the current image with every following one, then return to it
                    while (result.next() && !toBeTerminated){
                        iter++;
                        onProgress(iter/(double)countIterations*100);
                        if(tempHash.equals(result.getString("CHECKSUM"))){
                            // An MD5 match is confirmed by comparing the full blobs; isEqualsBlob
                            // also moves references from the later row onto tempId.
                            if(isEqualsBlob(result.getInt("ID"), tempId)){
                                removingIds.add(result.getInt("ID"));
                            }
                        }
                    }
                    // Puts the cursor back on the base row so the outer next() moves to the row
                    // right after it. With rows 1..3 and base row 1, the inner loop reads rows 2
                    // and 3, then the outer loop continues at row 2.
                    result.absolute(iterRow);
                    if(toBeTerminated){
                        // Saving one less than the current base makes the next run's ID> query
                        // include this image again, because its comparisons were cut short. The
                        // future is completed with false here, so the later complete(true) has no
                        // effect.
                        lastId--;
                        executeFuture.complete(false);
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onLog(Common.getStr("AdminUI.Mysql.Service.Advanced.RemoveDuplicateImages.Log.Error"), true);
                executeFuture.completeExceptionally(ex);
                // The finally block still runs after this return, so the resume ID is saved and
                // the duplicates found so far are deleted.
                return;
            } finally {
                connection.setNavigableResultSet(false);
                SqlPool.release(connection);
                Globals.get().setInt(paramName, lastId);
                // Runs after the scan connection has been released; it allocates its own
                // connection.
                removeCompletedImages();
            }
            onProgress(100.0);
            executeFuture.complete(true);
        });
        return executeFuture;
    }

    /**
     * Deletes all collected IDs in one statement with an IN list such as "(7,12)", then optimizes
     * the table. The count is logged even when nothing was found, and SQL errors are only logged.
     */
    private void removeCompletedImages() {
        SqlConnection connection = SqlPool.alloc();

        try {
            if (!removingIds.isEmpty()) {
                connection.update(String.format("DELETE FROM IMGDATA WHERE ID IN %s",
                        removingIds.stream().map(String::valueOf).collect(Collectors.joining(",", "(", ")"))));
                connection.query("OPTIMIZE TABLE IMGDATA");
            }

            onLog(Common.getStr(
                    "AdminUI.Mysql.Service.Advanced.RemoveDuplicateImages.Log.Resume",
                    removingIds.size()),
                    false);
        } catch (SQLException e) {
            Common.logException(e);
        } finally {
            SqlPool.release(connection);
        }
    }

    /**
     * Loads both blobs, and a missing row leaves its array empty. On a byte match, references are
     * moved from oldId to newId before returning true. An SQL or repointing failure is logged and
     * yields false, so oldId is then not queued for deletion.
     */
    private boolean isEqualsBlob(int oldId, int newId){
        SqlConnection tempConn = SqlPool.alloc();
        byte[] data1, data2;
        try{
            ResultSet tempSet = tempConn.query("SELECT DATA FROM IMGDATA WHERE ID="+newId);
            data1 = new byte[0];
            data2 = new byte[0];
            if(tempSet.next()){
                data1 = tempSet.getBytes("DATA");
            }
            tempSet = tempConn.query("SELECT DATA FROM IMGDATA WHERE ID="+oldId);
            if(tempSet.next()){
                data2 = tempSet.getBytes("DATA");
            }
            
            if(!Arrays.equals(data1, data2)) {
                return false;
            }

            swapIds(oldId, newId);
            return true;
        }catch (SQLException | IllegalStateException e){
            Common.logException(e);
        } finally {
            SqlPool.release(tempConn);
        }

        return false;
    }

    /**
     * Repoints every PERSONALIMG row that uses oldId to newId, so deleting oldId afterwards leaves
     * none of them pointing at it. Failures are rethrown unchecked for isEqualsBlob to catch.
     */
    private void swapIds(int oldId, int newId){
        SqlConnection connection = SqlPool.alloc();
        try {
            connection.update("UPDATE PERSONALIMG SET IMGDATA_ID=? WHERE IMGDATA_ID=?", newId, oldId);
        } catch (SQLException e){
            throw new IllegalStateException(e);
        } finally {
            SqlPool.release(connection);
        }

    }

    @Override
    public void close() throws Exception {
        // The worker sees the stop through toBeTerminated at its next loop check; cancel() marks
        // the future as cancelled for callers.
        toBeTerminated = true;
        executeFuture.cancel(true);
        executorService.shutdown();
    }
}
